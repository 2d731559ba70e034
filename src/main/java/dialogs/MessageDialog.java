package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * A message for the user: either an icon with a short text (shown with show(transaction, tag)),
 * or a success or error alert with a title, a text and one button (shown with show()), whose
 * OnConfirmListener runs when the button is tapped.
 */
public class MessageDialog extends DialogFragment {

    public enum Type { success, error }

    public interface OnConfirmListener {
        void onConfirm();
    }

    private Context context;
    private Type type;
    private String title;
    private String message;
    private String buttonText;
    private int iconRes;
    private OnConfirmListener onConfirmListener;

    /** Used by the framework to recreate the dialog (a rotation), which then closes. */
    public MessageDialog() {
    }

    public MessageDialog(Context context, String message, int iconRes) {
        this(context, null, null, message, null, iconRes);
    }

    public MessageDialog(Context context, Type type, String title, String message, String buttonText) {
        this(context, type, title, message, buttonText, type == Type.success
                ? android.R.drawable.checkbox_on_background : android.R.drawable.ic_dialog_alert);
    }

    private MessageDialog(Context context, Type type, String title, String message, String buttonText, int iconRes) {
        this.context = context;
        this.type = type;
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
        this.iconRes = iconRes;
    }

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    public void show() {
        show(((FragmentActivity) context).getSupportFragmentManager(), "MessageDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated without its text and listener, it closes.
        if (context == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setIcon(iconRes)
                .setTitle(title)
                .setMessage(message);
        if (buttonText != null) {
            builder.setPositiveButton(buttonText, (dialog, which) -> {
                if (onConfirmListener != null) onConfirmListener.onConfirm();
            });
        }
        AlertDialog dialog = builder.create();
        if (type == Type.error) {
            dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED));
        }
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
