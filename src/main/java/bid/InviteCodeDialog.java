/*
 * A non-cancelable dialog that shows an invite link and an invite code, each with a tap-to-copy
 * label, plus a close icon. The constructor stores the two strings. onCreate inflates the layout,
 * styles the text, wires the three click listeners and hands the view to the dialog before the
 * base onCreate runs. Both copy paths put their string on the system clipboard as plain text and
 * report the outcome with a toast. The code row is hidden, so only the link section is visible.
 */
package bid;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;

import toast.ToastUtils;

public class InviteCodeDialog extends AlertDialog {
    private String url;
    private String code;
    private final boolean enabled = true;

    public InviteCodeDialog(Context context, String url, String code) {
        super(context);
        this.url = url;
        this.code = code;
    }

    /**
     * A null or empty url goes to the same catch as a clipboard failure, so the user sees the
     * error toast instead of getting a blank clip, and nothing is thrown to the caller.
     */
    private void copyUrl() {
        try {
            if (url == null || url.length() == 0) {
                throw new Exception();
            }

            ClipData clipData = ClipData.newPlainText("FantaMaster", url);
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(clipData);

            ToastUtils.success(getContext(), "Link copiato negli appunti").show();
        } catch (Exception e) {
            ToastUtils.error(getContext(), "Errore durante la copia del link").show();
        }
    }

    /**
     * Works like copyUrl but for the code string; the clip label is the same, and only the copied
     * text and the toast messages differ.
     */
    private void copyCode() {
        try {
            if (code == null || code.length() == 0) {
                throw new Exception();
            }

            ClipData clipData = ClipData.newPlainText("FantaMaster", code);
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(clipData);

            ToastUtils.success(getContext(), "Codice copiato negli appunti").show();
        } catch (Exception e) {
            ToastUtils.error(getContext(), "Errore durante la copia del codice").show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            setTitle(null);

            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Inflated with a null parent because the view is not attached to a container here; it
            // is handed to the dialog later through setView.
            View view = inflater.inflate(R.layout.view_new_bid_invite_user_dialog, null);

            ImageView image_close = (ImageView) view.findViewById(R.id.image_close);

            TextView text_url_title = (TextView) view.findViewById(R.id.text_url_title);
            TextView text_url = (TextView) view.findViewById(R.id.text_url);
            TextView text_copy_url = (TextView) view.findViewById(R.id.text_copy_url);

            TextView text_code_title = (TextView) view.findViewById(R.id.text_code_title);
            TextView text_code = (TextView) view.findViewById(R.id.text_code);
            TextView text_copy_code = (TextView) view.findViewById(R.id.text_copy_code);
            LinearLayout layout_code = (LinearLayout) view.findViewById(R.id.layout_code);


            text_url_title.setTypeface(MyApplication.getTypeface("InterRegular"));
            text_url_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

            text_url.setText("");
            text_url.setTypeface(MyApplication.getTypeface("InterRegular"));
            text_url.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

            text_code_title.setTypeface(MyApplication.getTypeface("InterRegular"));
            text_code_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

            text_code.setText("");

            image_close.setClickable(true);
            image_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // setCancelable(false) blocks back-press and outside-touch cancelling, so
                        // this close icon is the user's way to close the dialog.
                        dismiss();
                    } catch (Exception e) {
                    }
                }
            });

            // The labels are blanked above and filled here; a null url or code shows as empty
            // text, and its copy label then shows the error toast.
            text_url.setText(url != null ? url : "");
            text_code.setText(code != null ? code : "");

            text_copy_url.setClickable(true);
            text_copy_url.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Exceptions are swallowed here as well, although copyUrl already catches
                        // its own.
                        copyUrl();
                    } catch (Exception e) {
                    }
                }
            });

            text_copy_code.setClickable(true);
            text_copy_code.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        copyCode();
                    } catch (Exception e) {
                    }
                }
            });

            // The code row starts hidden, so text_code and its copy label are filled and wired but
            // stay invisible unless this line changes.
            layout_code.setVisibility(View.GONE);

            // setView must come before super.onCreate, because AlertDialog's onCreate builds its
            // content from the view set at that point.
            setView(view);

            setCancelable(false);

        } catch (Exception e) {
            // Failed to setup the alert dialog
        }

        // Runs even when the setup above throws, so the dialog still opens, possibly without the
        // custom view.
        super.onCreate(savedInstanceState);
    }
}
