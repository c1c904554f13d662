/*
 * Switches the float view between visible and gone on each click of its close text. Only the
 * hiding branch notifies AppBox.onCloseFloatView, as hide() does.
 */
package app.core.floatview;

import android.view.View;

import com.norrivik.appbox.AppBox;

public class ToggleClickListener implements View.OnClickListener {
    public final AppListFloatView floatView;

    public ToggleClickListener(AppListFloatView floatView) {
        this.floatView = floatView;
    }

    @Override
    public void onClick(View view) {
        if (floatView.getVisibility() == View.VISIBLE) {
            floatView.setVisibility(View.GONE);
            AppBox.onCloseFloatView();
        } else {
            floatView.setVisibility(View.VISIBLE);
        }
    }
}
