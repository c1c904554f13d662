/*
 * Cancels the running download through AppBox when the close-progress view is tapped, then hides
 * the float view's progress panel.
 */
package app.core.floatview;

import android.view.View;

import com.norrivik.appbox.AppBox;

/**
 * 取消下载的事件监听
 */
public class CancelDownloadListener implements View.OnClickListener {
    public final AppListFloatView floatView;

    public CancelDownloadListener(AppListFloatView floatView) {
        this.floatView = floatView;
    }

    @Override
    public void onClick(View view) {
        AppBox.cancelDownload();
        floatView.hideDownloadProgress();
    }
}
