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

    private final Context context;
    private final String message;
    private final String cancelText;
    private final String confirmText;
    private final View.OnClickListener onCancel;
    private final View.OnClickListener onConfirm;

    public ConfirmDialog(Context context, String message, String cancelText, String confirmText,
                         View.OnClickListener onCancel, View.OnClickListener onConfirm) {
        this.context = context;
        this.message = message;
        this.cancelText = cancelText;
        this.confirmText = confirmText;
        this.onCancel = onCancel;
        this.onConfirm = onConfirm;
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
