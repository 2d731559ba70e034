/*
 * Manages the second coach of one team from a bottom sheet. setData stores the league, the row id,
 * the current second coach and the main coach, then fills and shows the sheet. The sheet offers
 * two actions. Edit opens a two-field email dialog, checks the address against the league data and
 * sends it with the row id. Delete removes the second coach for that row. Each request shows a
 * modal progress dialog, then routes its result to onSaveResult or onDeleteResult. On success
 * these close the sheet and tell the listener the new second-coach object, or null after a delete.
 */
package com.torverex.fantamaster;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import cz.msebera.android.httpclient.Header;
import toast.ToastUtils;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoachPicker {

    public interface SecondCoachListener {
        void onSecondCoachChanged(JSONObject newValue);
    }

    private BottomSheetLayout bottomSheet = null;
    private AppCompatActivity activity = null;
    private SecondCoachListener listener = null;
    private Long teamId = null;
    private JSONObject leagueData = null;
    private JSONObject secondCoachData = null;
    /**
     * The id sent with both update and remove requests. Validation also skips this team when
     * checking which emails are taken.
     */
    private Long rowId = null;
    private JSONObject mainCoachData = null;
    /**
     * Holds only the latest progress dialog, which the handler of whichever request finishes
     * dismisses.
     */
    private Dialog progressDialog;

    public CoachPicker(AppCompatActivity activity) {
        try {
            this.activity = activity;
        }
        catch (Exception e) { }
    }

    /**
     * The progress dialog is not cancelable, so it stays until a handler below dismisses it.
     */
    private void deleteSecondCoach() {

        try {
            progressDialog = ProgressDialogs.show(activity, "FantaSocio", "Operazione in corso...", true, false);
            ApiClient.removeSecondCoach(rowId, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode,
                                     Header[] headers,
                                     String responseString,
                                     Throwable throwable) {
                    // A failure with a plain-text body is passed to the JSON overload with null.
                    // There, getString on null throws and the generic message is shown.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode,
                                     Header[] headers,
                                     Throwable throwable,
                                     JSONObject errorResponse) {

                    // If the activity is gone, the method returns before touching the dialog or
                    // showing a toast.
                    if (activity.isDestroyed()) return;

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    try {
                        // Shows the server's "error_message" when the body has one. A missing key
                        // or a null body falls to the catch.
                        onDeleteResult(false, errorResponse.getString("error_message"));
                    }
                    catch (Exception e) {
                        onDeleteResult(false, "Si e' verificato un errore");
                    }

                }

                @Override
                public void onSuccess(int statusCode,
                                     Header[] headers,
                                     JSONObject response) {

                    try {

                        if (activity.isDestroyed()) return;

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                    }
                    catch (Exception e) { }
                    finally {
                        // Because it sits in finally, this also runs after the return above and
                        // after a failed dismiss.
                        onDeleteResult(true, null);
                    }

                }

            });

        }
        catch (Exception e) { }
    }

    /**
     * Uses the window token of the activity's content view, so it hides the keyboard no matter
     * which field had focus.
     */
    private void hideKeyboard(Activity activity) {
        try {
            View view = activity.findViewById(android.R.id.content);
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        catch (Exception e) { }

    }

    /**
     * Loads only when the current second coach has a non-null, non-blank "profile_pic_url". The
     * image is cached in memory and on disk. Otherwise the image view keeps what the layout gave
     * it.
     */
    private void loadAvatar(ImageView avatar) {

        try {
            if (avatar != null && secondCoachData != null && !secondCoachData.isNull("profile_pic_url")) {

                String picUrl = secondCoachData.getString("profile_pic_url");

                if (picUrl != null && !picUrl.trim().isEmpty()) {
                    DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();

                    ImageLoader.getInstance().displayImage(picUrl.trim(), avatar, options, new ImageLoadingListener() {
                        @Override
                        public void onLoadingFailed(String imgUri, View view, FailReason failReason) {
                            // A failed download falls back to the bundled player drawable.
                            avatar.setImageResource(R.drawable.player);
                        }

                        @Override
                        public void onLoadingStarted(String imgUri, View view) {
                        }

                        @Override
                        public void onLoadingComplete(String imgUri, View view, Bitmap loadedImage) {
                        }

                        @Override
                        public void onLoadingCancelled(String imgUri, View view) {
                        }

                    });
                }

            }
        }
        catch (Exception e) { }

    }

    private void showEditDialog() {

        try {

            LayoutInflater inflater = activity.getLayoutInflater();
            View dialoglayout = inflater.inflate(R.layout.dialog_second_coach, null);

            final EditText emailText = (EditText) dialoglayout.findViewById(R.id.edit1);
            emailText.setHint("Email");

            final EditText emailTextConfirm = (EditText) dialoglayout.findViewById(R.id.edit2);
            emailTextConfirm.setHint("Ripeti email");

            // Both fields get the current email, so sending it unchanged passes the match check
            // but is then rejected as the current second coach's address.
            if (secondCoachData != null && !secondCoachData.isNull("email")) {
                String email = secondCoachData.optString("email", "").trim();
                emailText.setText(email);
                emailTextConfirm.setText(email);
            }
            else {
                emailText.setText("");
                emailTextConfirm.setText("");
            }

            // Not cancelable, so only the two buttons close the dialog.
            final AlertDialog dialog =
                    new AlertDialog.Builder(activity).setTitle("Gestione FantaSocio")
                            .setMessage("Inserisci l’email del secondo fantallenatore di questa squadra")
                            .setView(dialoglayout)
                            .setCancelable(false)
                            .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {

                                        hideKeyboard(activity);
                                    }
                                    catch (Exception e) { }
                                    finally {
                                        dialog.dismiss();
                                    }
                                }
                            })
                            .setPositiveButton("Invia", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {

                                        hideKeyboard(activity);
                                        String email1 = emailText.getText().toString();
                                        String email2 = emailTextConfirm.getText().toString();

                                        // Only a passing validation sends the request. On a
                                        // failure the toast explains why, and the dialog still
                                        // closes in finally, so the user must reopen it to retry.
                                        if (validateEmails(email1, email2)) {
                                            assignSecondCoach(email1);
                                        }

                                    }
                                    catch (Exception e) { }
                                    finally {
                                        dialog.dismiss();
                                    }
                                }
                            })
                            .create();

            // The dialog's buttons can only be looked up once it is shown, so colours, focus and
            // the forced soft keyboard are applied here.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {

                    try {
                        TextView btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        TextView btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                        if (btnPositive != null)
                            btnPositive.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));

                        if (btnNegative != null)
                            btnNegative.setTextColor(ContextCompat.getColor(activity, R.color.red));

                        emailText.requestFocus();
                        dialog.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                    catch (Exception e) { }

                }

            });

            dialog.show();
        }
        catch (Exception e) { }
    }

    /**
     * On success the sheet closes and the listener receives null, meaning no second coach. On
     * failure a null or empty message is replaced by the generic text, shown as a long toast, and
     * the sheet stays open.
     */
    private void onDeleteResult(boolean success, String errorMessage) {

        try {

            if (success) {
                ToastUtils.success(activity, "FantaSocio eliminato", Toast.LENGTH_SHORT).show();
                dismissSheet();

                if (listener != null) {
                    listener.onSecondCoachChanged(null);
                }

                return;
            }

            if (errorMessage == null || errorMessage.isEmpty()) {
                errorMessage = "Si \u00e8 verificato un errore";
            }

            ToastUtils.error(activity, errorMessage, Toast.LENGTH_LONG).show();
        }
        catch (Exception e) { }

    }

    /**
     * Works like onDeleteResult, but on success the listener receives the second-coach object
     * returned by the server.
     */
    private void onSaveResult(boolean success, String errorMessage, JSONObject newCoachData) {

        try {

            if (success) {
                ToastUtils.success(activity, "FantaSocio impostato correttamente", Toast.LENGTH_SHORT).show();
                dismissSheet();

                if (listener != null) {
                    listener.onSecondCoachChanged(newCoachData);
                }

                return;
            }

            if (errorMessage == null || errorMessage.isEmpty()) {
                errorMessage = "Si \u00e8 verificato un errore";
            }

            ToastUtils.error(activity, errorMessage, Toast.LENGTH_LONG).show();
        }
        catch (Exception e) { }

    }

    private boolean isValidEmail(String email) {

        boolean result = false;

        try {

            Pattern pattern = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}");
            Matcher matcher = pattern.matcher(email);

            return matcher.matches();
        }
        catch (Exception e) { }

        return result;
    }

    private void assignSecondCoach(String email) {

        try {

            // A blank email sends nothing and shows nothing. Callers only reach here after
            // validateEmails, which rejects blanks.
            if (email == null || email.trim().isEmpty()) return;

            progressDialog = ProgressDialogs.show(activity, "FantaSocio", "Operazione in corso...", true, false);
            // The email is trimmed before sending, matching the trimmed form validateEmails
            // checked.
            ApiClient.updateSecondCoach(rowId, email.trim(), new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode,
                            Header[] headers,
                            String responseString,
                            Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode,
                            Header[] headers,
                            Throwable throwable,
                            JSONObject errorResponse) {

                    if (activity.isDestroyed()) return;

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    try {
                        onSaveResult(false, errorResponse.getString("error_message"), null);
                    }
                    catch (Exception e) {
                        onSaveResult(false, "Si e' verificato un errore", null);
                    }

                }

                @Override
                public void onSuccess(int statusCode,
                            Header[] headers,
                            JSONObject response) {

                    try {

                        if (!activity.isDestroyed()) {

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }

                            boolean success = false;
                            JSONObject newCoachData = null;

                            // A 2xx reply counts as success only when it carries a "second_coach"
                            // object. An empty or different body is reported as a failure with the
                            // generic message.
                            if (response != null && response.length() > 0 && response.has("second_coach")) {
                                newCoachData = response.getJSONObject("second_coach");
                                success = true;
                            }

                            onSaveResult(success, null, newCoachData);
                            return;
                        }
                    }
                    catch (Exception e) { }

                    // Reached when the activity is destroyed or reading the response threw. Both
                    // report a failure.
                    onSaveResult(false, null, null);
                }

            });

        }
        catch (Exception e) { }
    }

    /**
     * Needs a BottomSheetLayout with id bottomsheet in the activity's layout. The content is
     * inflated with attachToRoot false because showWithSheetView adds it to the sheet.
     */
    private void populateSheet() {

        try {
            if (activity == null) return;

            bottomSheet = (BottomSheetLayout) activity.findViewById(R.id.bottomsheet);
            View sheetContentView = LayoutInflater.from(activity).inflate(R.layout.second_coach_picker_layout, bottomSheet, false);
            bottomSheet.showWithSheetView(sheetContentView);

            final TextView textEdit = (TextView) sheetContentView.findViewById(R.id.labelEdit);
            textEdit.setClickable(true);
            textEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditDialog();
                }
            });

            final TextView textDelete = (TextView) sheetContentView.findViewById(R.id.labelDelete);
            textDelete.setClickable(true);
            textDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteSecondCoach();
                }
            });

            // With no current second coach there is nothing to remove, so the delete action is
            // hidden.
            textDelete.setVisibility(secondCoachData == null ? View.GONE : View.VISIBLE);

            RoundedImageView imageAvatar = (RoundedImageView) sheetContentView.findViewById(R.id.imageAvatar);
            TextView textName = (TextView) sheetContentView.findViewById(R.id.labelCoachName);
            TextView textEmail = (TextView) sheetContentView.findViewById(R.id.labelCoachEmail);

            textName.setText("");
            textEmail.setText("");

            if (secondCoachData == null) {
                textName.setText("Non inserito");
            }
            else {
                // JSON null name or email fields are shown as empty text rather than the string
                // "null".
                String name = secondCoachData.isNull("name") ? "" : secondCoachData.getString("name");
                textName.setText(name);

                String email = secondCoachData.isNull("email") ? "" : secondCoachData.getString("email");
                textEmail.setText(email);

                loadAvatar(imageAvatar);
            }

        }
        catch (Exception e) { }
    }

    private boolean validateEmails(String email1, String email2) {

        boolean result = false;

        try {

            if (email1 == null) email1 = "";
            else {
                email1 = email1.trim();
            }

            if (email2 == null) email2 = "";
            else {
                email2 = email2.trim();
            }

            if (email1.isEmpty() || !isValidEmail(email1) || email2.isEmpty() || !isValidEmail(email2)) {
                ToastUtils.error(activity, "Inserire un indirizzo email valido", Toast.LENGTH_SHORT).show();
                return result;
            }
            else if (!email1.equalsIgnoreCase(email2)) {
                ToastUtils.error(activity, "Gli indirizzi email non coincidono", Toast.LENGTH_SHORT).show();
                return result;
            }

            if (mainCoachData != null) {
                String mainEmail = mainCoachData.optString("team_user_email", "").trim();

               if (email1.equalsIgnoreCase(mainEmail)) {
                   ToastUtils.error(activity, "L'indirizzo email inserito appartiene al fantallenatore principale", Toast.LENGTH_SHORT).show();
                   return result;
               }

            }

            if (leagueData != null && !leagueData.isNull("teams")) {

                JSONArray teams = leagueData.getJSONArray("teams");
                JSONObject team = null;
                // Teams with no id get -1 so they are never mistaken for the edited row.
                Long teamId = -1L;

                for (int i = 0; i < teams.length(); i++) {

                    team = teams.getJSONObject(i);

                    teamId = team.isNull("id") ? -1L : team.getLong("id");

                    if (teamId.equals(rowId)) continue; // Skip the team being edited

                    // A team's second coach is only checked when its main email does not match,
                    // which is enough since either match rejects the address.
                    if (!team.isNull("team_user_email") &&
                            (team.getString("team_user_email")).equalsIgnoreCase(email1)) {
                        ToastUtils.error(activity, "L'indirizzo email appartiene ad un altro fantallenatore", Toast.LENGTH_SHORT).show();
                        return result;
                    }
                    else if (!team.isNull("second_coach")) {
                        String secondCoachEmail = team.getJSONObject("second_coach").isNull("email") ? "" : team.getJSONObject("second_coach").getString("email");

                        if (secondCoachEmail.equalsIgnoreCase(email1)) {
                            ToastUtils.error(activity, "L'indirizzo email appartiene ad un altro FantaSocio", Toast.LENGTH_SHORT).show();
                            return result;
                        }
                    }

                }

            }

            if (secondCoachData != null) {
                String currentSecondCoachemail = secondCoachData.optString("email", "").trim();

                if (email1.equalsIgnoreCase(currentSecondCoachemail)) {
                    ToastUtils.error(activity, "L'indirizzo inserito appartiene all'attuale FantaSocio", Toast.LENGTH_SHORT).show();
                    return result;
                }
            }

            //All validations passed. Returning success
            result = true;

        }
        catch (Exception e) { }

        return result;

    }

    public void dismissSheet() {
        try {
            if (bottomSheet != null) {
                bottomSheet.dismissSheet();
            }
        }
        catch (Exception e) { }
    }

    public void setListener(SecondCoachListener listener) {
        this.listener = listener;
    }

    /**
     * All four values are stored first. A null rowId then stops before the sheet is shown, since
     * no request could name a row.
     */
    public void setData(JSONObject leagueData, Long rowId, JSONObject secondCoachData, JSONObject mainCoachData) {
        try {
            this.leagueData = leagueData;
            this.mainCoachData = mainCoachData;
            this.rowId = rowId;
            this.secondCoachData = secondCoachData;

            if (rowId == null) return;

            // teamId is taken from the league object's "id", not from the team.
            if (this.leagueData != null && !this.leagueData.isNull("id")) {
                this.teamId = this.leagueData.getLong("id");
            }

            this.populateSheet();
        }
        catch (Exception e) { }
    }

}
