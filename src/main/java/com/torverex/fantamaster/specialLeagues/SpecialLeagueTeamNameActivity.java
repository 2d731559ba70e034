/*
 * Collects a team name for one special league and submits the signup. onCreate reads the league
 * JSON from the launch intent, wires the screen's views, and keeps the continue button's look in
 * step with the text field through a TextWatcher. Tapping continue trims and filters the typed
 * name, then submitTeamName posts it with the league id while a progress dialog is showing. On a
 * 200 response the activity broadcasts SpecialLeaguesActivity.CLOSE_ACTION so the league list
 * closes as well, then finishes itself. On any other outcome the screen stays open and shows an
 * error toast.
 */
package com.torverex.fantamaster.specialLeagues;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.ProgressDialogs;
import com.torverex.fantamaster.R;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import text.EmojiFilter;

import toast.ToastUtils;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class SpecialLeagueTeamNameActivity extends AppCompatActivity {

    /**
     * Created by each submitTeamName call and dismissed in every response callback, unless the
     * activity is already destroyed.
     */
    private Dialog progressDialog;

    private TextView continueButton = null;
    private EditText teamNameInput = null;

    /**
     * Parsed from the "league" intent extra. It stays null when the extra is missing or is not
     * valid JSON, and then submitTeamName does nothing.
     */
    private JSONObject league = null;
    private JSONObject leagueDetail = null;

    private void submitTeamName(String teamName) {
        try {
            // A missing league or id returns before any dialog is shown, so nothing visible
            // happens when the user taps continue.
            if (league == null) { return; }
            if (!league.has("id") || league.isNull("id")) { return; }
            long leagueId = league.getLong("id");

            if (teamName == null || teamName.trim().isEmpty()) { return; }

            hideKeyboard();

            // The dialog is shown before the request starts, so every response path below has to
            // dismiss it.
            progressDialog = ProgressDialogs.show(this, "Special Leagues", "Iscrizione in corso...", true, false);

            ApiClient.signupSpecialLeague(leagueId, teamName, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                    try {
                        // The response can arrive after the screen has been closed. Showing toasts
                        // or finishing a destroyed activity is skipped.
                        if (isDestroyed()) { return; }
                        if (progressDialog != null) { progressDialog.dismiss(); }
                        // A success callback with any status other than 200 (for example 204) is
                        // still handled as a failure.
                        if (statusCode != HttpURLConnection.HTTP_OK) {
                            ToastUtils.error(SpecialLeagueTeamNameActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        AnalyticsHelper.trackEvent("User_Joined_SpecialLeague", SpecialLeagueTeamNameActivity.this);

                        ToastUtils.success(SpecialLeagueTeamNameActivity.this, "Iscrizione avvenuta con successo!", Toast.LENGTH_SHORT).show();
                        // Signup succeeded. The list screen and this one both close.
                        finishWithResult();
                    }
                    catch (Exception e) { }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Text or empty error bodies are sent to the JSON overload with json set to
                    // null. Its getString call then throws, so the catch shows the generic
                    // message.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {
                    if (isDestroyed()) { return; }
                    if (progressDialog != null) { progressDialog.dismiss(); }
                    try {
                        // The server's "error_message" is shown when the body has one. A missing
                        // key or a null body falls back to the short generic toast.
                        String message = json.getString("error_message");
                        ToastUtils.error(SpecialLeagueTeamNameActivity.this, message, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        ToastUtils.error(SpecialLeagueTeamNameActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) { }
    }

    private void updateContinueButton() {
        try
        {
            String teamName = teamNameInput.getText().toString();
            // Only an empty field disables the button. Whitespace such as "  " enables it, and
            // onContinueClicked rejects that case with its own toast.
            boolean enabled = !teamName.isEmpty();
            // The button is made unclickable and also given the disabled background, so it both
            // looks and behaves disabled.
            continueButton.setClickable(enabled);
            if (enabled) {
                continueButton.setBackgroundResource(R.drawable.background_special_leagues_button);
            } else {
                continueButton.setBackgroundResource(R.drawable.background_special_leagues_button_disabled);
            }
        }
        catch (Exception ex) {}
    }

    private void showProgressComplete() {
        try {
            ProgressBar progress = (ProgressBar)findViewById(R.id.progress);
            if (progress == null) { return; }
            // Max and progress are both 10, so the bar is drawn full.
            progress.setMax(10);
            progress.setProgress(10);
        } catch (Exception ex) {}
    }

    private void closeScreen() {
        finish();
    }

    private void finishWithResult() {
        // The broadcast is sent before finish, while this context is still valid for
        // LocalBroadcastManager.
        broadcastLeaguesClosed();
        finish();
    }

    private void broadcastLeaguesClosed() {
        try {
            Intent intent = new Intent(SpecialLeaguesActivity.CLOSE_ACTION);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (Exception e) {}
    }

    private void onContinueClicked() {
        try {
            String teamName = teamNameInput.getText().toString();
            // This matches the disabled state of the button and guards against taps that arrive
            // while the field is empty.
            if (teamName == null || teamName.length() == 0) { return; }

            hideKeyboard();

            // The trimmed text is what gets filtered and sent, so " Lupi " is submitted as "Lupi".
            String trimmed = teamName.trim();
            if (trimmed.length() == 0) {
                ToastUtils.error(this, "Il nome della squadra non puo' essere vuoto.", Toast.LENGTH_SHORT).show();
                return;
            }
            String filtered = EmojiFilter.filter(trimmed);
            // If filtering leaves nothing, for example a name made only of removed characters, the
            // name is rejected instead of being sent empty.
            if (filtered.length() == 0) {
                ToastUtils.error(this, "Il nome della squadra non puo' contenere emoji o altri caratteri speciali.", Toast.LENGTH_SHORT).show();
                return;
            }

            submitTeamName(filtered);
        } catch (Exception ex) {}
    }

    private void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // If no view has focus, getCurrentFocus returns null and this line throws. The catch
            // swallows it, and clearFocus is skipped too.
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            teamNameInput.clearFocus();
        }
        catch (Exception ex) { }
    }

    /**
     * Both extras are JSON strings under the keys "league" and "leagueDetail", the same keys
     * SpecialLeaguesActivity puts on its intent.
     */
    private void readLeagueExtras(Intent intent) {
        try
        {
            Bundle extras = intent.getExtras();
            if (extras == null) { return; }
            if (extras.containsKey("league")) {
                // A malformed string throws here. The catch then also skips reading
                // "leagueDetail".
                league = new JSONObject(extras.getString("league"));
            }
            if (extras.containsKey("leagueDetail")) {
                leagueDetail = new JSONObject(extras.getString("leagueDetail"));
            }
        }
        catch (Exception ex) { }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Portrait is locked on every API level except 26, where the requested orientation is left
        // unset.
        if(android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // requestWindowFeature must run before setContentView, because Android rejects window
        // features once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The keyboard opens with the screen, and the layout resizes so the continue button stays
        // visible above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_special_league_team_name);

        ImageButton buttonClose = (ImageButton)findViewById(R.id.button_close);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeScreen();
            }
        });

        // Extras are read before any listener exists that could call submitTeamName.
        readLeagueExtras(getIntent());
        final SpecialLeagueTeamNameActivity self = this;

        TextView title = (TextView)findViewById(R.id.label_title);
        title.setText("Nome squadra");

        continueButton = (TextView)findViewById(R.id.labelContinue);
        // The button starts clickable. The updateContinueButton call at the end of onCreate then
        // disables it while the field is empty.
        continueButton.setClickable(true);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinueClicked();
            }
        });

        teamNameInput = (EditText)findViewById(R.id.textTeamName);
        teamNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button state is refreshed on every edit, so it never lags behind the field's
                // contents.
                self.updateContinueButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
                self.updateContinueButton();
            }
        });

        // This sets the initial button state for the field's starting text, which is disabled when
        // the field is empty.
        updateContinueButton();
        showProgressComplete();
    }
}
