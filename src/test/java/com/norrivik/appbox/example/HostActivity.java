package com.norrivik.appbox.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.norrivik.appbox.AppBox;
import com.norrivik.appbox.AppDiceListener;

/**
 * The README's example: a host game's Activity that embeds AppBox. The tests run it as their host.
 */
public class HostActivity extends Activity implements AppDiceListener {
    public static final String APP_ID = "demo";
    public boolean allowDownload = true;
    public int closed;
    public int installRequests;
    public ImageView dice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dice = new ImageView(this);
        // A tap on the dice is passed to AppBox, which opens or downloads the app shown.
        dice.setOnClickListener(v -> AppBox.onClickAppIcon());
        setContentView(dice);

        AppBox.init(this, APP_ID);
        // asked before an app is downloaded in the app: say whether it may be (storage, network...)
        AppBox.setDownPermission(() -> allowDownload);
        AppBox.setClose(() -> closed++);
        // the user was sent to the settings that allow this app to install packages
        AppBox.setRequestInstallPermission(() -> installRequests++);
        AppBox.showIcon(AppBox.ICON_RAND);
    }

    /** Shows one app of the box on the host's own dice image; a tap on it opens or downloads it. */
    public void rollDice() {
        // The icon arrives later through onSuccess.
        AppBox.getAppIcon(this);
    }

    @Override
    public void onSuccess(Bitmap bm) {
        dice.setImageBitmap(bm);
    }

    @Override
    protected void onDestroy() {
        // AppBox.onDestroy goes first, and it takes the floating views out of the window and
        // cancels a running download.
        AppBox.onDestroy();
        super.onDestroy();
    }
}
