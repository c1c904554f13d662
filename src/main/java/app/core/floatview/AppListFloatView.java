/*
 * Builds a full-width overlay window holding an app list, a close control and a download progress
 * panel, and offers methods to show progress and hide itself. The constructor runs init, which
 * inflates the layout, wires this package's listener classes to its views, adds the view to the
 * WindowManager and then hides it, so the window exists from construction on but starts gone.
 * DownloadClickListener sets currentName before starting a download so that updateProgress can
 * label the panel. CancelDownloadListener and a 100% update both close the panel through
 * hideDownloadProgress.
 */
package app.core.floatview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import app.box.model.AppInfo;

import com.norrivik.appbox.AppBox;
import com.norrivik.appbox.IDownPermissionCheckCallback;
import com.norrivik.appbox.R;

import java.util.ArrayList;
import java.util.Timer;

public class AppListFloatView extends FrameLayout implements View.OnTouchListener {
    public int screenWidth;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    public TableLayout appList;
    public ArrayList<AppInfo> items;
    public TextView closeText;
    public Timer timer;

    public Context context;
    public IDownPermissionCheckCallback downloadCallback;
    public int columns = 0;

    public FrameLayout downloadBg;
    public FrameLayout downloadLayout;
    public ProgressBar progressBar;
    public TextView progressText;
    public TextView downloadText;
    public TextView closeProgressView;

    public String currentName = "";

    public AppListFloatView(Context context, IDownPermissionCheckCallback callback) {
        super(context);
        this.context = context;
        this.downloadCallback = callback;
        this.init();
    }

    /**
     * Returning false leaves the event unconsumed, so the ToggleClickListener on the close text
     * still receives the click.
     */
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Besides hiding, this reports the close to AppBox; init calls it too, so
     * AppBox.onCloseFloatView also runs once during construction.
     */
    public void hide() {
        this.setVisibility(View.GONE);
        AppBox.onCloseFloatView();
    }

    /**
     * Every call makes the panel visible again, so any later update reopens it after a cancel.
     * Example: 40 sets the bar and the text to 40%, while 100 sets them and then hides the panel
     * at once.
     */
    public void updateProgress(int progress) {
        downloadText.setText("正在下载:" + currentName);
        downloadBg.setVisibility(View.VISIBLE);
        downloadLayout.setVisibility(View.VISIBLE);
        progressText.setText(progress + "%");
        progressBar.setProgress(progress);
        if (progress == 100) {
            hideDownloadProgress();
        }
    }

    public void hideDownloadProgress() {
        downloadBg.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.GONE);
    }

    public final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    public final void init() {
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        this.windowManager.getDefaultDisplay().getMetrics(dm);
        this.screenWidth = dm.widthPixels;
        this.layoutParams = new WindowManager.LayoutParams();
        this.layoutParams.format = PixelFormat.RGBA_8888;
        this.layoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        this.layoutParams.width = this.screenWidth;
        this.layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        View layout = LayoutInflater.from(this.context).inflate(this.context.getResources().getIdentifier("appboxlist", "layout", this.context.getPackageName()), null);
        layout.setBackgroundColor(16776960);
        this.appList = layout.findViewById(R.id.app_list);
        this.closeText = layout.findViewById(R.id.CloseTxt);
        this.closeText.setOnTouchListener(this);
        this.closeText.setOnClickListener(new ToggleClickListener(this));
        this.progressText = layout.findViewById(R.id.mTextView);
        this.downloadBg = layout.findViewById(R.id.downBg);
        this.downloadLayout = layout.findViewById(R.id.downLayout);
        this.progressBar = layout.findViewById(R.id.mProgressBar);
        // The progress panel starts hidden; within this class only updateProgress makes it
        // visible.
        this.downloadBg.setVisibility(View.GONE);
        this.downloadLayout.setVisibility(View.GONE);
        this.downloadText = layout.findViewById(R.id.downTxt);
        this.closeProgressView = layout.findViewById(R.id.closeProgress);
        this.closeProgressView.setOnClickListener(new CancelDownloadListener(this));
        layout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        this.addView(layout);
        // The window receives this view itself, with the inflated layout as its child, and hide
        // then sets it to gone.
        this.windowManager.addView(this, this.layoutParams);
        this.hide();
    }
}
