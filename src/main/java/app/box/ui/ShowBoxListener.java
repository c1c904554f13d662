/*
 * Handles clicks on the floating icon; each click calls the static AppBox.showBox.
 */
package app.box.ui;

import android.view.View;

import com.norrivik.appbox.AppBox;

public class ShowBoxListener implements  View.OnClickListener {
    public ShowBoxListener(BoxIconView iconView) {
    }

    @Override
    public void onClick(View v) {
        AppBox.showBox();
    }
}
