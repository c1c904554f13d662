/*
 * Handles a dialog button: it cancels the dialog and, on Android 8.0 (API 26) or later, passes the
 * stored box and uri to AppBox.requestInstallPermission. On older versions the click only
 * dismisses the dialog.
 */
package app.box.ui;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.norrivik.appbox.AppBox;

public class InstallPermissionListener implements  DialogInterface.OnClickListener{

    public final Uri uri;
    public final AppBox box;

    public InstallPermissionListener(AppBox box, Uri uri) {
        this.box=box;
        this.uri=uri;
    }


    @Override
    public void onClick(final DialogInterface dialog, int which) {
        dialog.cancel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppBox.requestInstallPermission(box,this.uri);
            Log.d("AppBox","request install permission  ");
        }

    }


}
