/*
 * Shows a progress window for one app download and, during construction, restores the saved app
 * ids into downedIds. initView both attaches the window and reads the cache, so it needs the store
 * and runs before the callback is assigned. updateProgress makes the window visible on every call
 * and hides it again at 100. The close button hides it independently through
 * CancelDownloadListener.
 */
package app.box.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrivik.appbox.IDownPermissionCheckCallback;
import com.norrivik.appbox.R;

import app.box.model.AppInfo;
import app.box.net.FileStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Full-screen download progress overlay, which also loads the downloaded app ids from the
 * "appDownIds" file.
 */
public class DownloadIconView extends FrameLayout implements  View.OnTouchListener {
    public Context context;
    public WindowManager windowManager;
    /**
     * Holds ids as strings in file order; the list stays empty when the cache file is missing or
     * empty.
     */
    public ArrayList<String> downedIds=new ArrayList<>();
    public ArrayList<Integer> order=new ArrayList<>();
    public TextView progressText;
    public ProgressBar progressBar;
    public TextView downText;
    public IDownPermissionCheckCallback callback;
    public ArrayList<AppInfo> items;
    public String currentName="";
    public TextView closeButton;
    public FileStore store;
    public View view;
    public AppInfo info;
    public DownloadIconView(Context context,IDownPermissionCheckCallback callback) {
        super(context);
        this.context = context;
        // Must be set before initView, which uses its context and fileName to find the cache file.
        store = new FileStore("appDownIds", context);
        initView();
        this.callback = callback;
        Log.d("AppBox","AppDownloadIcon Constructor");
    }

    /**
     * Expects a percentage; only exactly 100 hides the window. For example, 40 shows "40%" with
     * the bar at 40, while 100 updates the text and bar and then hides the window.
     */
    public void updateProgress(int progress) {
        this.setVisibility(View.VISIBLE);
        // The fixed label is prefixed to currentName, which stays empty until a caller sets it.
        this.downText.setText("正在下载:"+this.currentName);
        this.progressText.setText(progress + "%");
        this.progressBar.setProgress(progress);
        if (progress == 100) {
            this.setVisibility(View.GONE);
        }
    }

    public final void initView(){
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        final WindowManager.LayoutParams WmParams = new WindowManager.LayoutParams();
        WmParams.format = PixelFormat.RGBA_8888;
        WmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;


        WmParams.gravity = Gravity.LEFT | Gravity.TOP;
        WmParams.x = 0;
        WmParams.y = 0;
        // MATCH_PARENT in both directions makes the window cover the screen, though it stays GONE
        // until the first progress update.
        WmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        WmParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        // Looked up by name like the icon layout, so the four ids read below must exist in the
        // appboxdice layout.
        view = LayoutInflater.from(context).inflate(context.getResources().getIdentifier("appboxdice", "layout", context.getPackageName()), null);
        progressText=view.findViewById(R.id.mTextView);
        progressBar=view.findViewById(R.id.mProgressBar);
        downText=view.findViewById(R.id.downTxt);
        closeButton=view.findViewById(R.id.closeProgress);
        closeButton.setOnClickListener(new CancelDownloadListener(this));

        view.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        DownloadIconView.this.setVisibility(View.GONE);

        DownloadIconView.this.addView(view);
        Log.d("AppBox","AppDownloadIcon -addView ");
        windowManager.addView(DownloadIconView.this, WmParams);
//check cache
        if (this.store != null)
        {
            // Builds the same path FileStore.saveCache writes to: the data directory beside the
            // files directory, plus the store's file name.
            File file = new File(this.store.context.getFilesDir().getParent() + File.separator + "data", this.store.fileName);
            FileInputStream fis = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            String str = "";
            try {
                fis = new FileInputStream(file);
                FileChannel channel = fis.getChannel();
                // Reads in 8 KB chunks; flip and clear reset the buffer on each pass, so every
                // chunk starts at index 0 and writing bb.array() from 0 to read copies exactly the
                // new bytes.
                ByteBuffer bb = ByteBuffer.allocate(8192);
                int read;
                while ((read = channel.read(bb)) != -1)  {
                    bb.flip();
                    baos.write(bb.array(), 0, read);
                    bb.clear();
                }
                str = baos.toString();
            }
            catch (IOException e) {
                // A missing cache file ends up here as a FileNotFoundException, leaving str empty
                // and downedIds unchanged.
                e.printStackTrace();
            }
            finally {
                if (fis != null) {
                    try {
                        fis.close();
                        baos.close();
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            Log.d("AppBox"," cache Content  -addView "+str);
            if(!str.isEmpty()){
                // Splits the comma-separated ids, so "3,7,12" becomes ["3","7","12"]; split drops
                // trailing empty strings, and copying into an ArrayList makes the list growable.
                this.downedIds=new ArrayList<>(Arrays.asList(str.split(",")));
            }
                }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;

    }
}
