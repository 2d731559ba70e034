package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks the user to confirm a message: the cancel and confirm buttons run their listeners (with the
 * dialog's window view) and close the dialog.
 */
public class ConfirmDialog extends DialogFragment {

    private Context context;
    private String message;
    private String cancelText;
    private String confirmText;
    private View.OnClickListener onCancel;
    private View.OnClickListener onConfirm;

    /** Used by the framework to recreate the dialog (a rotation), which then closes. */
    public ConfirmDialog() {
    }

    public ConfirmDialog(Context context, String message, String cancelText, String confirmText,
                         View.OnClickListener onCancel, View.OnClickListener onConfirm) {
        this.context = context;
        this.message = message;
        this.cancelText = cancelText;
        this.confirmText = confirmText;
        this.onCancel = onCancel;
        this.onConfirm = onConfirm;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated without its message and listeners, it closes rather than ask in vain.
        if (context == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setNegativeButton(cancelText, (dialog, which) -> {
                    if (onCancel != null) onCancel.onClick(getDialog().getWindow().getDecorView());
                })
                .setPositiveButton(confirmText, (dialog, which) -> {
                    if (onConfirm != null) onConfirm.onClick(getDialog().getWindow().getDecorView());
                })
                .create();
    }
}
