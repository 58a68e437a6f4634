/*
 * Wraps a non-cancelable ProgressDialog behind a fluent builder. Callers create it, chain the
 * setters, call show, and then feed it values through setProgress, which can close the dialog once
 * the maximum is reached.
 */
package app.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class FProgressHUD {

    public enum Style { PIE_DETERMINATE }

    private final ProgressDialog dialog;
    private boolean autoDismiss;

    private FProgressHUD(Context context) {
        dialog = new ProgressDialog(context);
        // Back presses cannot close it; only dismiss() or the auto-dismiss in setProgress do.
        dialog.setCancelable(false);
    }

    public static FProgressHUD create(Context context) {
        return new FProgressHUD(context);
    }

    /**
     * The enum has a single value, and every call selects the horizontal bar style.
     */
    public FProgressHUD setStyle(Style style) {
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        return this;
    }

    public FProgressHUD setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
        return this;
    }

    public FProgressHUD setLabel(String label) {
        dialog.setMessage(label);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void setMaxProgress(int maxProgress) {
        dialog.setMax(maxProgress);
    }

    public void setProgress(int progress) {
        dialog.setProgress(progress);
        // For example, with a max of 100 and autoDismiss on, setProgress(100) or setProgress(120)
        // dismisses the dialog, while 99 leaves it open. The check reads the dialog's current max,
        // so call setMaxProgress before feeding progress.
        if (autoDismiss && progress >= dialog.getMax()) {
            dismiss();
        }
    }
}
