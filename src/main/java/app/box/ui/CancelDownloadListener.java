/*
 * Handles the download overlay's close button: it cancels the download through AppBox and hides
 * the overlay that owns the button.
 */
package app.box.ui;

import android.view.View;

import com.norrivik.appbox.AppBox;

public class CancelDownloadListener implements  View.OnClickListener {
    public final DownloadIconView owner;
    public CancelDownloadListener(DownloadIconView owner) {
        this.owner=owner;
    }
    @Override
    public void onClick(View v) {
        AppBox.cancelDownload();
        owner.setVisibility(View.GONE);

    }
}
