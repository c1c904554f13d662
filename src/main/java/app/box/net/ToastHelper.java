/*
 * Keeps one static Toast, created with the first caller's context, so a new message replaces the
 * text of the toast already shown instead of queuing another.
 */
package app.box.net;

import android.content.Context;
import android.widget.Toast;

public  class ToastHelper {
    public    static Toast toast;

    public static void show(Context context, String text) {
        if (toast == null) {
            toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        }
        toast.setText(text);
        toast.show();
    }
}
