/*
 * A static singleton that holds at most one Dialog. show does nothing while that dialog is up;
 * otherwise it builds a fresh untitled dialog holding only a ProgressBar. dismiss always drops the
 * reference, so the next show builds a new dialog for the context it is then given.
 */
package mds.dragonlords.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * The one progress dialog the app shows over its activity.
 */
public class ProgressDialog {

    private static final ProgressDialog instance = new ProgressDialog();
    private Dialog dialog;

    public static ProgressDialog getInstance() {
        return instance;
    }

    public void show(Context context) {
        if (isShowing()) {
            return;
        }
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(context));
        // Not cancelable, so back presses and outside taps leave it up and only dismiss closes it.
        dialog.setCancelable(false);
        dialog.show();
    }

    public void dismiss() {
        if (isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
