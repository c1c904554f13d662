/*
 * Handles a tap on one list row's download button by sending a "down" stat and then either opening
 * the URL in another app or starting an in-app download. The in-app path needs the float view's
 * permission callback. It stores the name and URL in AppBox and asks the callback. Only when the
 * callback returns true does it record the name for the progress panel and call AppBox.download.
 */
package app.core.floatview;

import app.box.ui.AppApi;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.norrivik.appbox.AppBox;

// 下载按钮点击监听
public class DownloadClickListener implements View.OnClickListener {
    /**
     * Holds one list row's target app. Its id is sent with the "down" stat.
     */
    public final String appName;
    public final String downloadUrl;
    public final boolean inAppDownload;
    public final int id;
    public final AppListFloatView floatView;

    public DownloadClickListener(AppListFloatView floatView, int id, boolean inAppDownload, String appName, String downloadUrl) {
        this.floatView = floatView;
        this.id = id;
        this.inAppDownload = inAppDownload;
        this.appName = appName;
        this.downloadUrl = downloadUrl;
    }

    @Override
    public void onClick(View view) {
        AppApi.sendStat(AppBox.getAppId(), "down", id);
        if (!inAppDownload) {
            Toast.makeText(floatView.context, "打开：" + appName, Toast.LENGTH_LONG).show();
            // 跳转网页进行下载
            Uri uri = Uri.parse(downloadUrl);
            Intent it = new Intent();
            it.setAction(Intent.ACTION_VIEW);
            it.setData(uri);
            try {
                // If no activity matches, startActivity throws; the catch then shows the message
                // instead of crashing.
                floatView.context.startActivity(it);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(floatView.context, "打开异常" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            if (floatView.downloadCallback == null) {
                Toast.makeText(floatView.context, "下载未设置回调 : Activity  AppBox.setDownloadCallback ", Toast.LENGTH_LONG).show();
            } else {
                // These are stored before the check, so the info is set even when the check
                // returns false.
                AppBox.setDownInfo(appName, downloadUrl);
                boolean checkFlag = floatView.downloadCallback.onPermissionCheck();
                if (checkFlag) {
                    Log.d("AppBox", "下载 " + downloadUrl);
                    // updateProgress reads this to label the progress panel.
                    floatView.currentName = appName;
                    AppBox.download();
                }
            }
        }
    }
}
