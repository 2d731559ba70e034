/*
 * Asks for an email address and requests a password reset for it through ApiClient. onCreate wires
 * the email field, an inline error label and the send button. A send validates the trimmed
 * address, then either shows the inline error or hides the keyboard and starts the request. A
 * progress dialog held in a field stays up while the request runs. The response leads either to a
 * success dialog, whose confirm closes the screen, or to an error dialog, and most methods discard
 * any exception they hit.
 */
package com.torverex.fantamaster;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import dialogs.MessageDialog;
import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

public class ResetPasswordActivity extends MyBaseActivity {

    /**
     * Kept in a field so the asynchronous callbacks can dismiss the dialog that
     * requestPasswordReset opened. Each request replaces it.
     */
    private Dialog progressDialog;
    private EditText emailField = null;
    private TextView errorText = null;

    /**
     * Shows a success dialog with a single button. Confirming calls finish, which returns to
     * whatever screen started this one.
     */
    private void showSuccessDialog(String title, String message, boolean goToLogin) {
        try {
            MessageDialog dialog = new MessageDialog(ResetPasswordActivity.this, MessageDialog.Type.success, title, message, "TORNA ALLA LOGIN");
            dialog.setOnConfirmListener(new MessageDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    try {
                        finish();
                    } catch (Exception ex) {
                    }
                }
            });
            dialog.show();
        } catch (Exception ex) {
        }
    }

    private void onSendClicked() {
        try {
            CharSequence emailAddress = emailField.getText();
            // Validation runs on the trimmed text, and that same trimmed text is what gets sent. A
            // rejected address only sets the inline error, and no request is made.
            if (emailAddress == null || !AppUtils.isValidEmail(emailAddress.toString().trim())) {
                errorText.setText("L'email inserita non è valida");
            } else {
                hideKeyboard(ResetPasswordActivity.this);
                requestPasswordReset(emailAddress.toString().trim());
            }
        } catch (Exception ex) {
        }
    }

    private void hideKeyboard(Activity activity) {
        try {
            // Clears focus from the email field, then asks the input method manager to hide the
            // soft keyboard for the window that holds the content view.
            emailField.clearFocus();
            View view = activity.findViewById(android.R.id.content);
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        catch (Exception ex) {
        }
    }

    private void requestPasswordReset(String emailAddress) {
        progressDialog = ProgressDialogs.show(this, "Operazione...", "Caricamento in corso...", true, false);
        ApiClient.resetPassword(emailAddress, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Skips all UI work when the activity was destroyed while the request was in
                // flight.
                if (isDestroyed()) return;
                if (progressDialog != null) progressDialog.dismiss();
                showSuccessDialog("Operazione eseguita con successo!", "A breve riceverai un'email con le istruzioni per eseguire il login.", true);
                AnalyticsHelper.logEvent("AccountResetPassword");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (isDestroyed()) return;
                if (progressDialog != null) progressDialog.dismiss();
                try {
                    // errorResponse may be null, and a missing error_message also throws. The
                    // catch then shows the generic message instead.
                    showError("Errore", errorResponse.getString("error_message"));
                } catch (Exception e) {
                    showError("Errore","Siamo spiacenti ma si e' verificato un errore");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (isDestroyed()) return;
                if (progressDialog != null) progressDialog.dismiss();
                showError("Errore","Siamo spiacenti ma si e' verificato un errore");
            }
        });
    }

    /**
     * Shows an error MessageDialog with a single CHIUDI button.
     */
    private void showError(String title, String message) {
        try {
            MessageDialog dialog = new MessageDialog(ResetPasswordActivity.this, MessageDialog.Type.error, message, null, "CHIUDI");
            dialog.show();
        }
        catch (Exception ex) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_reset_password);

            emailField = (EditText)findViewById(R.id.text_email);
            errorText = (TextView)findViewById(R.id.text_error);

            // The screen starts with an empty field and no error text.
            emailField.setText("");
            errorText.setText(null);
            errorText.setTypeface(MyApplication.getTypeface("InterRegular"));
            errorText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);

            emailField.addTextChangedListener(new TextWatcher() {
                // Any edit clears the inline error, so the error shows only until the user changes
                // the address.
                public void afterTextChanged(Editable s) {
                    try {
                        errorText.setText(null);
                    } catch (Exception ex) {
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });

            Button btn = (Button)findViewById(R.id.button_send);
            btn.setClickable(true);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSendClicked();
                }
            });
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
