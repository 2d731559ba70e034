/*
 * Shows the teams of the league held in MyApplication.currentLeague as a searchable list, and lets
 * a user whose email matches the league's "super_admin_email" add, edit, promote, demote and
 * delete teams and share invite links. onCreate copies the league into the static field, works out
 * the two role flags from the session email and calls loadTeams, whose response fills teams.
 * filterTeams then copies the matching subset into filteredTeams, which MembersAdapter draws. Each
 * row's edit area opens showMemberMenu, which hands off to one dialog per action. Every server
 * action shows a progress dialog kept in loadingDialog, dismisses it in its callback and, on HTTP
 * 200, calls loadTeams again so the list reflects the change.
 */
package com.torverex.fantamaster;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import norvara.InviteLinkCreator;
import norvara.InviteLinkSharer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.ui.picker.PickerDialog;
import app.ui.picker.PickerItem;
import toast.ToastUtils;

public class LeagueMembersActivity extends MyBaseActivity {
    /**
     * The league JSON this screen works on, set in onCreate from MyApplication.currentLeague.
     * Because it is static, every instance of this activity shares it and each onCreate overwrites
     * it. Its "id" goes with every request, and loadTeams writes the fresh "teams" array back into
     * this same object.
     */
    private static JSONObject league;

    /**
     * Progress dialog of the most recent request. Each action reassigns it before calling the
     * server, and the callbacks dismiss whatever it holds when they run. So a callback dismisses
     * the latest dialog, not necessarily the one its own request opened.
     */
    private Dialog loadingDialog;

    /**
     * True when the session email equals the league's "admin_email", ignoring case. Set once in
     * onCreate and read only by setCoachInfo, to choose between full and masked emails.
     * showMemberMenu declares a local variable with the same name that hides this field there.
     */
    private boolean isAdmin = false;
    /**
     * True when the session email equals the league's "super_admin_email". Set once in onCreate
     * and not refreshed by loadTeams. It controls the invite and add buttons, the per-row edit
     * area and showMemberMenu.
     */
    private boolean isSuperAdmin = false;

    /**
     * All teams from the last successful loadTeams, in the order the server sent them; cleared and
     * refilled on each load.
     */
    private List<JSONObject> teams;
    /**
     * The subset of teams that matches the search query, rebuilt by filterTeams. The adapter
     * indexes this list, so row positions refer to it and not to teams.
     */
    private List<JSONObject> filteredTeams;

    /**
     * Created in onCreate before the first load; filterTeams notifies it after each rebuild of
     * filteredTeams.
     */
    private MembersAdapter adapter;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Opens the add-team form and, on submit, checks the input locally before calling
     * ApiClient.addTeam with the league id. The checks run in this order: email validity, email
     * confirmation, team name. The first one that fails shows its toast and keeps the form open.
     */
    private void showAddTeamDialog() {
        Dialog dialog = new Dialog(LeagueMembersActivity.this);
        dialog.setContentView(R.layout.league_members_new_team);
        dialog.setCancelable(true);

        Button submitButton = dialog.findViewById(R.id.newTeamButton);
        EditText nameEdit = dialog.findViewById(R.id.newTeamName);
        EditText emailEdit = dialog.findViewById(R.id.newTeamEmail);
        EditText emailRepeatEdit = dialog.findViewById(R.id.newTeamEmailRepeat);

        submitButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        nameEdit.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        emailEdit.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        emailRepeatEdit.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        ((TextView) dialog.findViewById(R.id.newTeamTitle)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView) dialog.findViewById(R.id.newTeamLabel)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String teamname = nameEdit.getText().toString().trim();
                String email = emailEdit.getText().toString().trim();
                String emailRepeat = emailRepeatEdit.getText().toString().trim();
                if (email.isEmpty() || !AppUtils.isValidEmail(email)) {
                    ToastUtils.error(LeagueMembersActivity.this, "L'indirizzo email non e' valido", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The two fields are compared exactly after trimming, so a difference in letter
                // case alone makes them disagree.
                if (!email.equals(emailRepeat)) {
                    ToastUtils.error(LeagueMembersActivity.this, "Controlla l'indirizzo email", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (teamname.isEmpty()) {
                    ToastUtils.error(LeagueMembersActivity.this, "Il nome della squadra e' vuoto", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The form closes before the request, so only the progress dialog stays on screen.
                // If the request then fails, a toast appears and the typed values are gone.
                dialog.dismiss();
                loadingDialog = ProgressDialogs.show(LeagueMembersActivity.this, "AGGIUNGI SQUADRA", "Operazione in corso...", true, false);
                try {
                    // getLong throws JSONException if the league has no numeric "id". The catch
                    // below then dismisses the progress dialog and no request is sent.
                    ApiClient.addTeam(league.getLong("id"), teamname, email, new JsonHttpResponseHandler() {
                        // The library calls this overload when the error body is not JSON. It
                        // forwards to the JSON overload with a null body, where getString throws
                        // and the generic message is shown.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            // The response can arrive after the activity is gone; returning here
                            // avoids dismissing dialogs and showing toasts for a destroyed window.
                            if (isDestroyed())
                                return;
                            loadingDialog.dismiss();
                            try {
                                // Shows the server's "error_message" when the body has one. A null
                                // body or a missing key throws and falls through to the generic
                                // text.
                                ToastUtils.error(LeagueMembersActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                            } catch (Exception ex) {
                                ToastUtils.error(LeagueMembersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            if (isDestroyed())
                                return;
                            loadingDialog.dismiss();
                            // Only an exact 200 counts as success. Any other code that reaches
                            // onSuccess shows the error toast, and the list is reloaded only on
                            // 200.
                            if (statusCode == HttpURLConnection.HTTP_OK) {
                                ToastUtils.success(LeagueMembersActivity.this, "Operazione eseguita con successo", Toast.LENGTH_LONG).show();
                                loadTeams();
                            }
                            else
                                ToastUtils.error(LeagueMembersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (JSONException e) {
                    loadingDialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * Grants the admin flag of a team through promoteAdmin (promote true) or revokes it through
     * removeAdmin (promote false). Two cases are refused before any dialog or request: the session
     * user's own team, matched by email ignoring case, and a team whose "super_admin" is 1. A
     * missing "team_user_email" or "id" throws JSONException, which the empty catch at the end
     * swallows, so nothing is shown at all.
     */
    private void setAdminRole(JSONObject team, final boolean promote) {
        try {
            String email = team.getString("team_user_email").trim();
            // Only the team's email is trimmed. If the session email is null, equalsIgnoreCase
            // returns false and the check passes.
            if (email.equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                ToastUtils.warning(LeagueMembersActivity.this, "Non puoi promuovere/declassare te stesso, sei gia' admin").show();
                return;
            }
            // optInt treats a missing flag as 0, so only an explicit 1 blocks the change.
            if (team.optInt("super_admin", 0) == 1) {
                ToastUtils.warning(LeagueMembersActivity.this, "Non puoi modificare un super admin").show();
                return;
            }
            long leagueId = league.getLong("id");
            long teamId = team.getLong("id");
            // The progress title follows the direction of the change. The dialog opens only after
            // both ids were read, so a JSON error above never leaves it on screen.
            loadingDialog = ProgressDialogs.show(LeagueMembersActivity.this, promote ? "PROMUOVI ADMIN" : "RIMUOVI ADMIN", "Operazione in corso...", true, false);
            // The two branches differ only in the endpoint. Both handlers behave like the one in
            // showAddTeamDialog and reload the list on HTTP 200.
            if (promote) {
                ApiClient.promoteAdmin(leagueId, teamId, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        if (isDestroyed())
                            return;
                        loadingDialog.dismiss();
                        try {
                            ToastUtils.error(LeagueMembersActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                        } catch (Exception ex) {
                            ToastUtils.error(LeagueMembersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (isDestroyed())
                            return;
                        loadingDialog.dismiss();
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            ToastUtils.success(LeagueMembersActivity.this, "Operazione eseguita con successo", Toast.LENGTH_LONG).show();
                            loadTeams();
                        }
                        else
                            ToastUtils.error(LeagueMembersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                ApiClient.removeAdmin(leagueId, teamId, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        if (isDestroyed())
                            return;
                        loadingDialog.dismiss();
                        try {
                            ToastUtils.error(LeagueMembersActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                        } catch (Exception ex) {
                            ToastUtils.error(LeagueMembersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (isDestroyed())
                            return;
                        loadingDialog.dismiss();
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            ToastUtils.success(LeagueMembersActivity.this, "Operazione eseguita con successo", Toast.LENGTH_LONG).show();
                            loadTeams();
                        }
                        else
                            ToastUtils.error(LeagueMembersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                });
            }

        } catch (JSONException e) {}
    }

    /**
     * Asks for confirmation and, on the positive button, deletes the team with
     * ApiClient.deleteTeam. A JSON null "team_user_email" becomes "", so a team without a user can
     * still be deleted. Only the session user's own team is refused.
     */
    private void confirmDeleteTeam(JSONObject team) {
        try {
            String email = team.isNull("team_user_email") ? "" : team.getString("team_user_email").trim();
            if (email.equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                ToastUtils.warning(LeagueMembersActivity.this, "Non puoi eliminare te stesso dalla Lega").show();
                return;
            }
            // The message names the team's email, or its "team_name" when the email key is absent
            // altogether.
            String msg = String.format("Sei sicuro di voler eliminare %s? L'operazione e' irreversibile.", team.optString("team_user_email", team.optString("team_name")));
            AlertDialog dialog = new AlertDialog.Builder(LeagueMembersActivity.this)
                    .setTitle("ELIMINA SQUADRA")
                    .setMessage(msg)
                    .setCancelable(true)
                    .setPositiveButton("SI, SONO SICURO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The confirmation is dismissed before the request starts, so the
                            // progress dialog replaces it instead of stacking on top of it.
                            dialog.dismiss();
                            loadingDialog = ProgressDialogs.show(LeagueMembersActivity.this, "ELIMINA SQUADRA", "Operazione in corso...", true, false);
                            try {
                                ApiClient.deleteTeam(league.getLong("id"), team.getLong("id"), new JsonHttpResponseHandler() {
                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                        if (isDestroyed())
                                            return;
                                        loadingDialog.dismiss();
                                        try {
                                            ToastUtils.error(LeagueMembersActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                                        } catch (Exception ex) {
                                            ToastUtils.error(LeagueMembersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        if (isDestroyed())
                                            return;
                                        loadingDialog.dismiss();
                                        if (statusCode == HttpURLConnection.HTTP_OK) {
                                            ToastUtils.success(LeagueMembersActivity.this, "Operazione eseguita con successo", Toast.LENGTH_LONG).show();
                                            loadTeams();
                                        }
                                        else
                                            ToastUtils.error(LeagueMembersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                                    }
                                });
                            } catch (JSONException e) {
                                loadingDialog.dismiss();
                            }
                        }
                    })
                    .setNegativeButton("NO, CI HO RIPENSATO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            // Button colours are set in the show listener because AlertDialog creates its buttons
            // only when shown. The null checks cover a button that was not configured, such as the
            // neutral one here. Any error leaves the default colours.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    try {
                        TextView positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        TextView negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        TextView neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                        if (positiveButton != null)
                            positiveButton.setTextColor(Color.parseColor("#090c65"));
                        if (negativeButton != null)
                            negativeButton.setTextColor(Color.parseColor("#FF0040"));
                        if (neutralButton != null)
                            neutralButton.setTextColor(Color.parseColor("#090c65"));
                    } catch (Exception ex) {}
                }
            });
            dialog.show();

        } catch (JSONException e) {}
    }

    /**
     * Lets the user replace a team's email through ApiClient.changeTeamEmail, using an EditText
     * built in code as the dialog body. The session user's own team is refused with a pointer to
     * the account section.
     */
    private void showEditEmailDialog(JSONObject team) {
        try {
            String email = team.isNull("team_user_email") ? "" : team.getString("team_user_email").trim();
            if (email.equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                ToastUtils.warning(LeagueMembersActivity.this, "Per modificare il tuo indirizzo email, accedi alla sezione Account").show();
                return;
            }
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(LeagueMembersActivity.this);
            builder.setTitle("MODIFICA EMAIL");
            builder.setMessage("Inserisci il nuovo indirizzo email");
            final EditText emailEdit = new EditText(LeagueMembersActivity.this);
            emailEdit.setHint("Il nuovo indirizzo email");
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            emailEdit.setLayoutParams(lp);
            builder.setView(emailEdit);
            builder.setPositiveButton("MODIFICA", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // This local holds the new address, read from the field at click time. It
                    // hides the outer variable that held the team's current email.
                    String email = emailEdit.getText().toString().trim();
                    // Same format check as in the add form, but there is no confirmation field
                    // here.
                    if (email.length() <= 0 || !AppUtils.isValidEmail(email)) {
                        ToastUtils.error(LeagueMembersActivity.this, "L'indirizzo email non e' valido", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    dialog.dismiss();
                    loadingDialog = ProgressDialogs.show(LeagueMembersActivity.this, "MODIFICA EMAIL", "Operazione in corso...", true, false);
                    try {
                        // Both the league id and the team id must be present as numbers. Otherwise
                        // the catch below closes the progress dialog and no request is sent.
                        ApiClient.changeTeamEmail(league.getLong("id"), team.getLong("id"), email, new JsonHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                onFailure(statusCode, headers, throwable, (JSONObject) null);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                if (isDestroyed())
                                    return;
                                loadingDialog.dismiss();
                                try {
                                    ToastUtils.error(LeagueMembersActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                                } catch (Exception ex) {
                                    ToastUtils.error(LeagueMembersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                if (isDestroyed())
                                    return;
                                loadingDialog.dismiss();
                                if (statusCode == HttpURLConnection.HTTP_OK) {
                                    ToastUtils.success(LeagueMembersActivity.this, "Operazione eseguita con successo", Toast.LENGTH_LONG).show();
                                    loadTeams();
                                }
                                else
                                    ToastUtils.error(LeagueMembersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (JSONException e) {
                        loadingDialog.dismiss();
                    }
                }
            });
            builder.setNegativeButton("ANNULLA", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // The dialog is created from the builder only now, so the show listener below can
            // reach its buttons through this final reference.
            final androidx.appcompat.app.AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    try {
                        TextView positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        TextView negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        TextView neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                        if (positiveButton != null)
                            positiveButton.setTextColor(Color.parseColor("#090c65"));
                        if (negativeButton != null)
                            negativeButton.setTextColor(Color.parseColor("#FF0040"));
                        if (neutralButton != null)
                            neutralButton.setTextColor(Color.parseColor("#090c65"));
                    } catch (Exception ex) {}
                }
            });
            dialog.show();

        } catch (JSONException e) {}
    }

    /**
     * Rebuilds filteredTeams from teams using the current SearchView text, then redraws the list.
     * The query is trimmed and lower-cased, and a team is kept when its "team_name" or its "coach"
     * starts with it. For example, " Ro " becomes "ro" and keeps both a team named "Roma Club" and
     * one coached by "Rossi". An empty query keeps every team in server order.
     */
    private void filterTeams() {
        SearchView searchView = findViewById(R.id.searchView);
        String query = searchView.getQuery() != null ? searchView.getQuery().toString() : "";
        query = query.trim().toLowerCase();
        filteredTeams.clear();
        if (query.isEmpty()) {
            filteredTeams.addAll(teams);
        }
        else {
            // A team missing "team_name" throws and is left out of the results, and so is one
            // whose name did not match and that has no "coach". The loop carries on with the next
            // team.
            for (JSONObject team : teams) {
                try {
                    if (team.getString("team_name").toLowerCase().startsWith(query) ||
                        team.getString("coach").toLowerCase().startsWith(query))
                        filteredTeams.add(team);
                } catch (Exception ex) {}
            }
        }
        // adapter is null only before onCreate creates it. onCreate attaches it before calling
        // loadTeams, so the first load already finds it.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void checkAndEditTeam(JSONObject member) {
        try {
            if (league == null || member == null)
                return;
            String leagueAdminEmail = league.isNull("super_admin_email") ? "" : league.getString("super_admin_email");
            String teamEmail = member.isNull("team_user_email") ? "" : member.getString("team_user_email");
            boolean isFirstCoach = member.isNull("first_coach") ? false : member.getInt("first_coach") == 1;
            String userEmail = SessionManager.getInstance().getEmail() != null ? SessionManager.getInstance().getEmail() : "";
            if (!leagueAdminEmail.equalsIgnoreCase(userEmail) && !(teamEmail.equalsIgnoreCase(userEmail) && isFirstCoach))
                ToastUtils.info(this, "Solo il super admin della lega o il fantallenatore di questa squadra sono autorizzati a fare questa modifica").show();
            else
                openTeamEditor(member);
        } catch (Exception ex) {}
    }

    /**
     * Fetches the league's invite links and shows them with InviteLinkSharer. When the list is
     * empty it opens InviteLinkCreator instead, whose onFinished callback calls this method again,
     * so the links are fetched anew once the creator finishes.
     */
    private void showInviteLink() {
        loadingDialog = ProgressDialogs.show(LeagueMembersActivity.this, "Link di Invito", "Caricamento in corso...", true, false);
        try {
            ApiClient.getInviteLinks(league.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isDestroyed())
                        return;
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    try {
                        ToastUtils.error(LeagueMembersActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        ToastUtils.error(LeagueMembersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed())
                        return;
                    // The progress dialog is dismissed before the response is examined, so a bad
                    // "links" value below still leaves no dialog on screen.
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    try {
                        // getJSONArray throws when "links" is absent or not an array, and the
                        // catch then shows nothing.
                        JSONArray linksArray = response.getJSONArray("links");
                        if (linksArray == null || linksArray.length() == 0)
                            showInviteOptions();
                        else
                            showInviteLinks(linksArray);
                    } catch (JSONException e) {}
                }

            });
        } catch (JSONException e) {}
    }

    /**
     * Loads the league's teams; every successful action calls it as the common refresh. On success
     * it stores the array in the league object, replaces teams, reapplies the current search and
     * subscribes to the league topic. A response without a "teams" array returns before the
     * subscription and leaves the old list in place.
     */
    private void loadTeams() {
        loadingDialog = ProgressDialogs.show(LeagueMembersActivity.this, "Partecipanti", "Caricamento in corso...", true, false);
        try {
            ApiClient.getLeagueTeams(league.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isDestroyed())
                        return;
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    try {
                        ToastUtils.error(LeagueMembersActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        ToastUtils.error(LeagueMembersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed())
                        return;
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    try {
                        JSONArray teamsArray = response.getJSONArray("teams");
                        // league is the same instance that onCreate read from
                        // MyApplication.currentLeague, so this update lands in that object too.
                        league.put("teams", teamsArray); // Update cached league
                        // teams is cleared only after the array was read, so a malformed response
                        // leaves the previous teams untouched.
                        teams.clear();
                        for (int i = 0; i < teamsArray.length(); i++)
                            teams.add(teamsArray.getJSONObject(i));
                        // Reapplies the current search text to the new list and redraws it.
                        // Without this call the adapter would keep showing the old filteredTeams.
                        filterTeams();
                    } catch (JSONException e) {
                        return;
                    }
                    // The subscription runs after every successful load. Its failure is ignored
                    // and does not affect the list.
                    try {
                        MyApplication.subscribeLeagueTopic(league.getLong("id"));
                    } catch (Exception ex) {}
                }

            });
        } catch (JSONException e) {}
    }

    /**
     * Hands the super admin role to another team through ApiClient.transferSuperAdmin, after a
     * confirmation warning that the current user loses it. On HTTP 200 the list is not reloaded.
     * Instead the code re-subscribes to the league topic and returns to MainActivity, because this
     * screen's role flags were computed in onCreate and do not reflect the transfer.
     */
    private void promoteToSuperAdmin(JSONObject team) {
        try {
            // Unlike confirmDeleteTeam, this reads the email with getString, so a team without
            // "team_user_email" throws here and no dialog appears.
            String email = team.getString("team_user_email").trim();
            if (email.equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                ToastUtils.warning(LeagueMembersActivity.this, "Non puoi promuovere te stesso, sei gia' admin").show();
                return;
            }
            String msg = String.format("Sei sicuro di voler promuovere %s come admin? Tu non lo sarai piu'.", team.getString("team_user_email"));
            AlertDialog dialog = new AlertDialog.Builder(LeagueMembersActivity.this)
                    .setTitle("PROMUOVI ADMIN")
                    .setMessage(msg)
                    .setCancelable(true)
                    .setPositiveButton("SI, SONO SICURO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            loadingDialog = ProgressDialogs.show(LeagueMembersActivity.this, "PROMUOVI ADMIN", "Operazione in corso...", true, false);
                            try {
                                ApiClient.transferSuperAdmin(league.getLong("id"), team.getLong("id"), new JsonHttpResponseHandler() {
                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                        if (isDestroyed())
                                            return;
                                        loadingDialog.dismiss();
                                        try {
                                            ToastUtils.error(LeagueMembersActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                                        } catch (Exception ex) {
                                            ToastUtils.error(LeagueMembersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        if (isDestroyed())
                                            return;
                                        loadingDialog.dismiss();
                                        if (statusCode == HttpURLConnection.HTTP_OK) {
                                            ToastUtils.success(LeagueMembersActivity.this, "Operazione eseguita con successo", Toast.LENGTH_LONG).show();
                                            try {
                                                MyApplication.subscribeLeagueTopic(league.getLong("id"));
                                            } catch (Exception ex) {}
                                            // FLAG_ACTIVITY_CLEAR_TOP finishes the activities
                                            // above an existing MainActivity in the task, this one
                                            // included, instead of stacking a new screen on top.
                                            Intent intent = new Intent(LeagueMembersActivity.this, MainActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        }
                                        else
                                            ToastUtils.error(LeagueMembersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                                    }
                                });
                            } catch (JSONException e) {
                                loadingDialog.dismiss();
                            }
                        }
                    })
                    .setNegativeButton("NO, CI HO RIPENSATO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    try {
                        TextView positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        TextView negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        TextView neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                        if (positiveButton != null)
                            positiveButton.setTextColor(Color.parseColor("#090c65"));
                        if (negativeButton != null)
                            negativeButton.setTextColor(Color.parseColor("#FF0040"));
                        if (neutralButton != null)
                            neutralButton.setTextColor(Color.parseColor("#090c65"));
                    } catch (Exception ex) {}
                }
            });
            dialog.show();

        } catch (JSONException e) {}
    }

    /**
     * Sends an app-local broadcast that carries only an action and no extras. It is skipped once
     * the activity is destroyed, and any error is swallowed.
     */
    private void sendBroadcastAction(final String action) {
        try {
            if (isDestroyed())
                return;
            Intent intent = new Intent(action);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        catch (Exception ex) {}
    }

    /**
     * Opens the link-creation sheet for the league. When the creator reports onFinished,
     * showInviteLink runs again to fetch the links.
     */
    private void showInviteOptions() {
        try {
            if (isDestroyed())
                return;
            InviteLinkCreator creator = new InviteLinkCreator(this, league);
            creator.listener = new InviteLinkCreator.Callback() {
                @Override
                public void onFinished() {
                    showInviteLink();
                }
            };
            creator.showSheet();
        }
        catch (Exception ex) {}
    }

    /**
     * Opens CoachPicker for a team, passing the league, the team id (left null when the team has
     * no "id"), the "second_coach" object or null, and the team itself. When the picker reports a
     * change, the list is reloaded and a "reload_league" broadcast is sent. Any error, including a
     * null team, is swallowed and nothing opens.
     */
    private void openTeamEditor(JSONObject team) {
        try {
            Long teamId = null;
            if (team != null && !team.isNull("id"))
                teamId = team.getLong("id");
            JSONObject secondCoach = !team.isNull("second_coach") ? team.getJSONObject("second_coach") : null;
            CoachPicker secondCoachController = new CoachPicker(LeagueMembersActivity.this);
            secondCoachController.setListener(new CoachPicker.SecondCoachListener() {
                @Override
                public void onSecondCoachChanged(JSONObject secondCoach) {
                    loadTeams();
                    sendBroadcastAction("reload_league");
                }
            });
            secondCoachController.setData(league, teamId, secondCoach, team);
        }
        catch (Exception ex) {}
    }

    /**
     * Called from the links callback; it returns early for a destroyed activity so no sheet is
     * built.
     */
    private void showInviteLinks(JSONArray links) {
        if (isDestroyed())
            return;
        InviteLinkSharer sharer = new InviteLinkSharer(this, league, links);
        sharer.showSheet();
    }

    /**
     * Builds the action menu for one team. Items carry the ids 0 to 4 and the click listener maps
     * each id to one action. Item 3 reads "Promuovi Admin" with an up arrow, or "Rimuovi Admin"
     * with a down arrow when the team's "admin" is 1.
     */
    private void showMemberMenu(JSONObject team, final int position) {
        try {
            // Checked here as well as in bind, so a user who is not super admin gets no menu even
            // if this method is reached.
            if (!isSuperAdmin)
                return;
            PickerDialog pickerDialog = new PickerDialog(this, "");
            Drawable emailIcon = ContextCompat.getDrawable(this, R.drawable.ic_mail_outline_white_48dp);
            emailIcon.setTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
            Drawable fantaPartnerIcon = ContextCompat.getDrawable(this, R.drawable.ic_people_white_48dp);
            fantaPartnerIcon.setTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
            Drawable promoteIcon = ContextCompat.getDrawable(this, R.drawable.baseline_star_white_48);
            promoteIcon.setTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
            Drawable deleteIcon = ContextCompat.getDrawable(this, R.drawable.ic_delete_white_48dp);
            deleteIcon.setTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.red)));
            String adminTitle = "Promuovi Admin";
            Drawable adminIcon = ContextCompat.getDrawable(this, R.drawable.arrow_up);
            // This local hides the isAdmin field: here it is the selected team's "admin" flag, not
            // the session user's role.
            boolean isAdmin = (team.optInt("admin", 0) == 1);
            if (isAdmin) {
                adminTitle = "Rimuovi Admin";
                adminIcon = ContextCompat.getDrawable(this, R.drawable.arrow_down);
            }
            pickerDialog.addItems(new PickerItem[] {
                    new PickerItem(0, "Modifica Email", emailIcon),
                    new PickerItem(1, "Fanta Socio", fantaPartnerIcon),
                    new PickerItem(2, "Promuovi Super Admin", promoteIcon),
                    new PickerItem(3, adminTitle, adminIcon),
                    new PickerItem(4, "Elimina", deleteIcon)
            });
            // Copied into a final variable for the anonymous listener. setAdminRole receives its
            // negation, so an admin team is demoted and any other team is promoted.
            final boolean localIsAdmin = isAdmin;
            pickerDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Each action below runs its own checks and dialogs; the menu only chooses
                    // which action to run.
                    if (id == 0)
                        showEditEmailDialog(team);
                    else if (id == 1)
                        checkAndEditTeam(team);
                    else if (id == 2)
                        promoteToSuperAdmin(team);
                    else if (id == 3)
                        setAdminRole(team, !localIsAdmin);
                    else if (id == 4)
                        confirmDeleteTeam(team);
                }
            });
            pickerDialog.show();

        } catch (Exception ex) {}

    }

    /**
     * Sets up the screen and starts the first load, finishing at once when there is no current
     * league. The invite and add buttons get listeners only for the super admin. For anyone else
     * the bottom button bar is hidden.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_members);
        // A null league means there is nothing to show, so the activity ends before any view is
        // wired.
        league = MyApplication.currentLeague;
        if (league == null) {
            finish();
            return;
        }

        // Both lists are created before loadTeams is called, because its callback clears and fills
        // them.
        teams = new ArrayList<>();
        filteredTeams = new ArrayList<>();

        // Both comparisons ignore case and treat a missing league key as an empty text.
        String email = SessionManager.getInstance().getEmail();
        isSuperAdmin = email.equalsIgnoreCase(league.optString("super_admin_email", ""));
        isAdmin = email.equalsIgnoreCase(league.optString("admin_email", ""));

        Button inviteButton = findViewById(R.id.inviteButton);
        inviteButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        if (isSuperAdmin) {
            inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInviteLink();
                }
            });
        }

        Button addButton = findViewById(R.id.addButton);
        addButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        if (isSuperAdmin) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddTeamDialog();
                }
            });
        }

        // Hiding the whole bar also hides the buttons that received no listener.
        if (!isSuperAdmin)
            findViewById(R.id.bottomButtonsLayout).setVisibility(View.GONE);

        SearchView searchView = findViewById(R.id.searchView);
        // Typing and submitting both refilter the whole list, so the results follow each
        // keystroke.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterTeams();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterTeams();
                return true;
            }
        });

        adapter = new MembersAdapter();
        RecyclerView rv = findViewById(R.id.membersList);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(llm);
        rv.setAdapter(adapter);
        // The first load starts after the adapter is attached. The interstitial and analytics
        // calls below run without waiting for it, and an interstitial error is ignored.
        loadTeams();
        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        }
        catch (Exception ex) {}
        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeagueMembers");
    }

    /**
     * Adapter over filteredTeams, which it reads straight from the activity. It must be notified
     * whenever that list changes, and filterTeams does this.
     */
    private class MembersAdapter extends RecyclerView.Adapter<MembersAdapter.MemberViewHolder> {

        @Override
        public MemberViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            try {
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.league_members_new_cell, viewGroup, false);
                return new MemberViewHolder(itemView);
            }
            catch (Exception ex) {return null;}
        }

        @Override
        public void onBindViewHolder(MemberViewHolder memberViewHolder, int i) {
            try {
                // An index outside filteredTeams throws and is swallowed here, leaving the row as
                // it was.
                memberViewHolder.bind(filteredTeams.get(i),i);
            }
            catch (Exception ex) {}
        }

        @Override
        public int getItemCount() {
            return filteredTeams.size();
        }

        /**
         * Holds one row's views. Rows are recycled, so bind always starts from resetViews and then
         * fills in only what the current team provides.
         */
        public class MemberViewHolder extends RecyclerView.ViewHolder {

            private TextView roleText = null;
            private ImageView teamImage = null;
            private RelativeLayout editLayout = null;
            private TextView teamNameText = null;
            private RelativeLayout layoutMember2 = null;
            private ImageView coachImage1 = null;
            private ImageView coachImage2 = null;
            private TextView name1 = null;
            private TextView email1 = null;
            private TextView name2 = null;
            private TextView email2 = null;

            public MemberViewHolder(View itemView) {
                super(itemView);
                roleText = itemView.findViewById(R.id.textRole);
                teamImage = itemView.findViewById(R.id.teamImage);
                editLayout = itemView.findViewById(R.id.editLayout);
                teamNameText = itemView.findViewById(R.id.textTeamName);
                layoutMember2 = itemView.findViewById(R.id.layoutMember2);
                coachImage1 = itemView.findViewById(R.id.coachImage1);
                coachImage2 = itemView.findViewById(R.id.coachImage2);
                name1 = itemView.findViewById(R.id.textName1);
                email1 = itemView.findViewById(R.id.textEmail1);
                name2 = itemView.findViewById(R.id.textName2);
                email2 = itemView.findViewById(R.id.textEmail2);
            }

            /**
             * Clears everything bind may set: texts, the role background, both images, the edit
             * area's listener and visibility, and the second-coach block. Without it, a recycled
             * row could keep another team's coach, or an edit listener that opens the menu for a
             * different team.
             */
            private void resetViews() {
                try {
                    roleText.setText("");
                    teamNameText.setText("");
                    name1.setText("");
                    email1.setText("");
                    name2.setText("");
                    email2.setText("");
                    roleText.setBackgroundResource(R.drawable.background_league_member_gray);
                    teamImage.setImageDrawable(null);
                    editLayout.setClickable(false);
                    editLayout.setOnClickListener(null);
                    editLayout.setVisibility(View.GONE);
                    coachImage1.setImageDrawable(null);
                    coachImage2.setImageDrawable(null);
                    layoutMember2.setVisibility(View.GONE);
                } catch (Exception ex) {}
            }

            /**
             * Fills a coach's name and email pair. On Android, optString returns the text "null"
             * for a JSON null value, which is why "null" is treated like an absent value here. A
             * missing name shows "Non registrato" and a missing email leaves the field empty.
             */
            private void setCoachInfo(String coach, String coachEmail, TextView nameText, TextView emailText) {
                try {
                    if (coach == null || coach.isEmpty() || coach.equalsIgnoreCase("null"))
                        nameText.setText("Non registrato");
                    else
                        nameText.setText(coach);
                    if (coachEmail == null || coachEmail.isEmpty() || coachEmail.equalsIgnoreCase("null"))
                        emailText.setText("");
                    else {
                        if (isAdmin)
                            emailText.setText(coachEmail);
                        else
                            // Mask every character before the @ except the first three
                            emailText.setText(coachEmail.replaceAll("(^[^@]{3}|(?!^)\\G)[^@]", "$1*"));
                    }
                } catch (Exception ex) {}
            }

            /**
             * Shows a coach picture from a URL. An empty, "null" or failing URL, or a cancelled
             * load, shows the fallback drawable instead.
             */
            private void loadCoachImage(String imgUrl, final ImageView imageView) {
                try {
                    if (imgUrl == null || imgUrl.isEmpty() || imgUrl.equalsIgnoreCase("null"))
                        imageView.setImageResource(R.drawable.playerfield);
                    else {
                        // The old picture is cleared first so a recycled row does not show the
                        // previous coach while the new image loads.
                        imageView.setImageDrawable(null);
                        ImageLoader.getInstance().displayImage(imgUrl, imageView, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {}

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                                imageView.setImageResource(R.drawable.playerfield);
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {}

                            @Override
                            public void onLoadingCancelled(String s, View view) {
                                imageView.setImageResource(R.drawable.playerfield);
                            }
                        });
                    }
                } catch (Exception ex) {}
            }

            /**
             * Fills one row from a team object. The role label has a fixed precedence: "quit" 1
             * wins over "super_admin" 1, which wins over "admin" 1, so a super admin who has left
             * shows HA ABBANDONATO. The edit area appears only for the session super admin, and
             * the second-coach block only when "second_coach" is a non-empty object. Any error
             * stops binding at that point and leaves the remaining views as resetViews left them.
             */
            public void bind(JSONObject team, final int position) {
                try {
                    resetViews();
                    // An empty object leaves the row blank instead of throwing on its missing
                    // keys.
                    if (team == null || team.length() == 0)
                        return;
                    boolean isQuit = (team.optInt("quit", 0) == 1);
                    if (isQuit) {
                        roleText.setText("HA ABBANDONATO");
                        roleText.setTextColor(ContextCompat.getColor(LeagueMembersActivity.this, R.color.white));
                        roleText.setBackgroundResource(R.drawable.background_league_member_red);
                    }
                    else if (team.optInt("super_admin", 0) == 1) {
                        roleText.setText("SuperAdmin");
                        roleText.setTextColor(ContextCompat.getColor(LeagueMembersActivity.this, R.color.darktext));
                        roleText.setBackgroundResource(R.drawable.background_league_member_green);
                    }
                    else if (team.optInt("admin", 0) == 1) {
                        roleText.setText("Admin");
                        roleText.setTextColor(ContextCompat.getColor(LeagueMembersActivity.this, R.color.darktext));
                        roleText.setBackgroundResource(R.drawable.background_league_member_green);
                    }
                    else {
                        roleText.setText("Partecipante");
                        roleText.setTextColor(ContextCompat.getColor(LeagueMembersActivity.this, R.color.darktext));
                        roleText.setBackgroundResource(R.drawable.background_league_member_gray);
                    }
                    teamNameText.setText(team.optString("team_name", ""));

                    // isNull is true for a missing key as well as a JSON null, so both fall back
                    // to the fixed defaults. The colours are used only when there is no logo.
                    String primaryHex = team.isNull("primary_color") ? "000000" : team.getString("primary_color");
                    String secondaryHex = team.isNull("secondary_color") ? "FFFFFF" : team.getString("secondary_color");
                    // Without a "team_logo" value, a logo is drawn from the two colours after "#"
                    // is prefixed, so "112233" becomes "#112233". A colour text that
                    // Color.parseColor rejects throws and ends the binding here.
                    if (!team.has("team_logo") || team.isNull("team_logo")) {
                        int primaryColor = Color.parseColor("#" + primaryHex);
                        int secondaryColor = Color.parseColor("#" + secondaryHex);
                        MyApplication.setDefaultTeamLogo(teamImage, primaryColor, secondaryColor);
                    }
                    else {
                        // The logo is cleared before loading so a recycled row does not show the
                        // previous team's logo while the new one downloads.
                        teamImage.setImageDrawable(null);
                        ImageLoader.getInstance().displayImage(team.getString("team_logo"), teamImage, AppUtils.DISPLAY_OPTIONS);
                    }

                    // The clickable state, the listener and the visibility are set together;
                    // resetViews undoes all three for rows of other users.
                    if (isSuperAdmin) {
                        editLayout.setClickable(true);
                        editLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showMemberMenu(team, position);
                            }
                        });
                        editLayout.setVisibility(View.VISIBLE);
                    }

                    // A null, missing or empty "second_coach" means a single coach: the team's own
                    // user fills slot 1 and slot 2 stays hidden.
                    if (team.isNull("second_coach") || team.getJSONObject("second_coach").length() == 0) {
                        loadCoachImage(team.optString("coach_pic", ""), coachImage1);
                        setCoachInfo(team.optString("coach", ""), team.optString("team_user_email", ""), name1, email1);
                    }
                    else {
                        // With two coaches, the team's own user takes slot 1 when its
                        // "first_coach" is 1 and the second_coach person takes slot 2. Otherwise
                        // the two swap slots.
                        if (team.optInt("first_coach", 0) == 1) {
                            loadCoachImage(team.optString("coach_pic", ""), coachImage1);
                            setCoachInfo(team.optString("coach", ""), team.optString("team_user_email", ""), name1, email1);
                            loadCoachImage(team.getJSONObject("second_coach").optString("profile_pic_url", ""), coachImage2);
                            setCoachInfo(team.getJSONObject("second_coach").optString("name", ""), team.getJSONObject("second_coach").optString("email", ""), name2, email2);
                        }
                        else {
                            loadCoachImage(team.optString("coach_pic", ""), coachImage2);
                            setCoachInfo(team.optString("coach", ""), team.optString("team_user_email", ""), name2, email2);
                            loadCoachImage(team.getJSONObject("second_coach").optString("profile_pic_url", ""), coachImage1);
                            setCoachInfo(team.getJSONObject("second_coach").optString("name", ""), team.getJSONObject("second_coach").optString("email", ""), name1, email1);
                        }
                        // The second slot is made visible only after both slots are filled, so an
                        // exception earlier keeps it hidden.
                        layoutMember2.setVisibility(View.VISIBLE);
                    }
                }
                catch (Exception ex) {}
            }
        }
    }
}
