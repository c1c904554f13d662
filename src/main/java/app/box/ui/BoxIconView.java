/*
 * Adds a small floating icon directly to the window manager as its own window and starts it
 * hidden. Tapping the icon calls AppBox.showBox through ShowBoxListener. onTouch returns false, so
 * the touch is not consumed and the click listener still fires. All setup runs from the
 * constructor, so creating the view already attaches the window.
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
import android.widget.ImageView;

import com.norrivik.appbox.R;

public class BoxIconView extends FrameLayout implements  View.OnTouchListener {
    public Context context;
    public ImageView icon;
    public WindowManager windowManager;
    public View iconView;

    public BoxIconView(Context context) {
        super(context);
        this.context = context;
        initView();
        Log.d("AppBox","AppBoxIcon Constructor");
    }

    public final void initView() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);


        final WindowManager.LayoutParams WmParams = new WindowManager.LayoutParams();
        // FLAG_NOT_FOCUSABLE keeps key input going to the window below.
        WmParams.format = PixelFormat.RGBA_8888;
        WmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;


        WmParams.gravity = Gravity.LEFT | Gravity.TOP;
        WmParams.x = 3;
        // With LEFT|TOP gravity, y counts from the top, so half the display height puts the icon's
        // top edge at mid-screen; x = 3 leaves a 3-pixel gap from the left edge.
        WmParams.y = windowManager.getDefaultDisplay().getHeight() / 2;
        WmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        WmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // The layout is found by name at runtime through getIdentifier, while the image id comes
        // from R, so a layout named appboxicon containing iconView must be present in the package.
        iconView = LayoutInflater.from(context).inflate(context.getResources().getIdentifier("appboxicon", "layout", context.getPackageName()), null);
        icon = iconView.findViewById(R.id.iconView);
        icon.setOnTouchListener(this);
        icon.setOnClickListener(new ShowBoxListener(this));
        iconView.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // The view is hidden before it is attached, so the window exists but shows nothing until a
        // caller makes it VISIBLE.
        BoxIconView.this.setVisibility(View.GONE);

        BoxIconView.this.addView(iconView);

        Log.d("AppBox","AppBoxIcon -addView ");
        windowManager.addView(BoxIconView.this, WmParams);

    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;

    }
}
