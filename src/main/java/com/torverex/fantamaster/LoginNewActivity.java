/*
 * Checks email and password locally, sends them through ApiClient.login and, on success, gives the
 * returned user to SessionManager, then finishes with RESULT_OK. Every error appears in one text
 * view rather than a toast: failed checks, the server's error_message, a failure to read the
 * reply, and connection failures. progressDialog is shared between onLoginClicked and the response
 * handlers, which dismiss it on every answer.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

/**
 * Signs the user in with email and password. The server's user (with its auth_token) goes to
 * SessionManager, which hands the token to ApiClient and tells the screens that the user changed;
 * the screen then closes and the one below reloads for the user. "Forgot password" opens
 * ResetPasswordActivity.
 */
public class LoginNewActivity extends MyBaseActivity {
    /**
     * Replaced on each login attempt; the handlers dismiss whichever dialog is current.
     */
    private Dialog progressDialog;
    private EditText emailField = null;
    private EditText passwordField = null;
    private TextView errorText = null;

    /**
     * Checks the fields before any request: a valid email and a password that isn't empty.
     */
    private void onLoginClicked() {
        // The email is trimmed but the password is not, so spaces in a password are sent as typed.
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        if (!AppUtils.isValidEmail(email)) {
            errorText.setText("L'email inserita non è valida");
            return;
        }
        if (password.isEmpty()) {
            errorText.setText("Inserisci la password");
            return;
        }
        // Clears any earlier error before the request goes out.
        errorText.setText(null);
        progressDialog = ProgressDialogs.show(this, "Accesso...", "Caricamento in corso...", true, false);
        ApiClient.login(email, password, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (isDestroyed()) return;
                if (progressDialog != null) progressDialog.dismiss();
                try {
                    // SessionManager holds the user before the purchases load starts.
                    SessionManager.getInstance().login(response.getJSONObject("user"));
                    SessionManager.getInstance().loadPurchases(true);
                    AnalyticsHelper.logEvent("AccountLogin");
                    // Only here is RESULT_OK set; leaving any other way keeps Android's default
                    // RESULT_CANCELED.
                    setResult(RESULT_OK);
                    finish();
                } catch (Exception e) {
                    // A missing "user" object or a failure inside login keeps the screen open with
                    // the generic message.
                    errorText.setText("Siamo spiacenti ma si e' verificato un errore");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (isDestroyed()) return;
                if (progressDialog != null) progressDialog.dismiss();
                // errorResponse may be null or lack error_message.
                try {
                    errorText.setText(errorResponse.getString("error_message"));
                } catch (Exception e) {
                    errorText.setText("Siamo spiacenti ma si e' verificato un errore");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (isDestroyed()) return;
                if (progressDialog != null) progressDialog.dismiss();
                // A non-JSON failure is reported as a connection error, separate from the server's
                // own messages.
                errorText.setText("Errore di connessione. Riprova.");
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);

        emailField = (EditText) findViewById(R.id.text_email);
        passwordField = (EditText) findViewById(R.id.text_password);
        errorText = (TextView) findViewById(R.id.text_error);
        errorText.setTypeface(MyApplication.getTypeface("InterRegular"));

        Button loginButton = (Button) findViewById(R.id.button_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginClicked();
            }
        });

        TextView forgotPassword = (TextView) findViewById(R.id.text_forgot_password);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginNewActivity.this, ResetPasswordActivity.class));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes the screen without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
