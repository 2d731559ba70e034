/*
 * Shows the point adjustments recorded for the current league and lets the league admin add or
 * delete them. The league JSON is copied into a static field at creation, so the picker listeners
 * can read its teams and competitions, and teams are indexed by id for the list cells.
 * loadPenalties fetches the server list into the list that backs PenaltiesAdapter. Saving and
 * deleting both call the server and, on success, call loadPenalties again, whose callback
 * dismisses whichever progress dialog the shared field then holds.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.daimajia.swipe.SwipeLayout;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import cz.msebera.android.httpclient.Header;
import toast.ToastUtils;

public class LeaguePenaltiesActivity extends MyBaseActivity {

    /**
     * Static so the picker listener classes can read it as LeaguePenaltiesActivity.league. Every
     * onCreate reassigns it from MyApplication.currentLeague.
     */
    static JSONObject league;
    /**
     * Current choices in the add sheet. They are reset to the first team and the first competition
     * each time the sheet opens, and the points buttons and the save handler read them.
     */
    JSONObject selectedTeam;
    JSONObject selectedCompetition;
    private BottomSheetLayout bottomSheet;
    /**
     * Backing list shared with the adapter. loadPenalties clears and refills it in place, so the
     * adapter shows the new contents after notifyDataSetChanged.
     */
    private List<JSONObject> penalties;
    /**
     * Team objects keyed by id, built once in onCreate. If two teams share an id, the later one
     * wins.
     */
    private Map<Long, JSONObject> teamsById;
    private PenaltiesAdapter adapter;
    /**
     * One field holds every progress dialog. Each save or delete overwrites it, and the next load
     * callback dismisses whichever dialog it refers to.
     */
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_penalties);

        league = MyApplication.currentLeague;
        // Without a current league nothing else here can run, so the screen closes before any view
        // is set up.
        if (league == null) {
            finish();
            return;
        }
        penalties = new ArrayList<>();
        teamsById = new HashMap<>();
        // A malformed teams array leaves the map only partly filled. Cells whose team is missing
        // then show dashes.
        try {
            JSONArray jsonArray = league.getJSONArray("teams");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject team = jsonArray.getJSONObject(i);
                teamsById.put(team.getLong("id"), team);
            }
        } catch (JSONException ignored) {}

        adapter = new PenaltiesAdapter(this, R.layout.league_penalties_cell, penalties);
        ListView penaltiesList = (ListView) findViewById(R.id.penaltiesList);
        penaltiesList.setAdapter(adapter);

        try {
            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.addPenalty);
            // Only the league admin gets the add button; the email match ignores case. Everyone
            // else has it hidden, and the adapter checks admin rights again on each delete tap.
            if (SessionManager.getInstance().getEmail().equalsIgnoreCase(league.getString("admin_email"))) {
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAddPenaltySheet();
                    }
                });
            } else {
                fab.setVisibility(View.GONE);
            }
        } catch (JSONException ignored) {}
        // Shown before the first load; the loadPenalties callbacks dismiss it.
        progressDialog = ProgressDialogs.show(this, "Modifica Punti Classifica", "Caricamento in corso...", true, false);
        loadPenalties();

        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        } catch (Exception ignored) {}

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeaguePenalties");
    }

    private void showAddPenaltySheet() {

        try {
            // The layout is looked up again on every show, but the dismiss listener must be
            // attached only once. The null check taken before the assignment records whether this
            // is the first opening.
            boolean firstShow = bottomSheet == null;
            bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
            // A fresh sheet view is inflated each time, so every field below starts from its
            // layout defaults.
            bottomSheet.showWithSheetView(LayoutInflater.from(LeaguePenaltiesActivity.this).inflate(R.layout.add_penalty, bottomSheet, false));

            int peekHeight = DimensionUtils.dpToPx(360);
            bottomSheet.setPeekSheetTranslation(peekHeight);
            if (firstShow) bottomSheet.addOnSheetDismissedListener(new OnSheetDismissedListener() {
                @Override
                public void onDismissed(BottomSheetLayout bottomSheetLayout) {
                    // Hides any soft keyboard, such as the one opened for the reason field, when
                    // the sheet is dismissed.
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            });


            final TextView teamView = (TextView) bottomSheet.getSheetView().findViewById(R.id.teamName);
            final TextView competitionView = (TextView) bottomSheet.getSheetView().findViewById(R.id.competitionName);
            final TextView pointsView = (TextView) bottomSheet.getSheetView().findViewById(R.id.points);
            final EditText reason = (EditText) bottomSheet.getSheetView().findViewById(R.id.reason);
            reason.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Expands the sheet from its 360dp peek position while the reason field has
                    // focus.
                    if (hasFocus) {
                        bottomSheet.expandSheet();
                    }
                }
            });
            Button teamButton = (Button) bottomSheet.getSheetView().findViewById(R.id.teamButton);
            Button competitionButton = (Button) bottomSheet.getSheetView().findViewById(R.id.competitionButton);
            Button saveButton = (Button) bottomSheet.getSheetView().findViewById(R.id.saveButton);
            ImageButton increaseButton = (ImageButton) bottomSheet.getSheetView().findViewById(R.id.increaseButton);
            ImageButton decreaseButton = (ImageButton) bottomSheet.getSheetView().findViewById(R.id.decreaseButton);

            ((TextView) bottomSheet.getSheetView().findViewById(R.id.teamLabel)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
            ((TextView) bottomSheet.getSheetView().findViewById(R.id.competitionLabel)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
            ((TextView) bottomSheet.getSheetView().findViewById(R.id.pointsLabel)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
            teamView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            competitionView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            teamButton.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
            competitionButton.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
            saveButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            pointsView.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            // Resets the selection to the first team and the first competition. If either array is
            // empty, getJSONObject(0) throws and the outer catch skips all the wiring below,
            // leaving the sheet shown without handlers.
            teamView.setText((selectedTeam = league.getJSONArray("teams").getJSONObject(0)).getString("team_name"));
            competitionView.setText((selectedCompetition = league.getJSONArray("competitions").getJSONObject(0)).getString("name"));
            // Competitions of type "p" (any case) step by 0.5 and show one decimal. All other
            // types step by 1 and show whole numbers.
            if (selectedCompetition.getString("type").equalsIgnoreCase("p")) {
                pointsView.setText("+1.0");
            } else {
                pointsView.setText("+1");
            }

            decreaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        float increment = 1.0f;
                        if (selectedCompetition.getString("type").equalsIgnoreCase("p")) {
                            increment = 0.5f;
                        }
                        // Float.valueOf accepts the leading plus sign. Zero is skipped: from +1
                        // the first subtraction gives 0 and the second gives -1. With type p, +0.5
                        // goes to 0 and then on to -0.5.
                        Float points = Float.valueOf(pointsView.getText().toString()) - increment;
                        if (points == 0) {
                            points -= increment;
                        }
                        String plus = "";
                        if (points > 0) {
                            plus = plus + "+";
                        }
                        if (selectedCompetition.getString("type").equalsIgnoreCase("p")) {
                            // %.1f follows the default locale, which may write a decimal comma.
                            // Replacing it with a dot keeps the text parseable by Float.valueOf on
                            // the next tap and on save.
                            pointsView.setText(plus + String.format("%.1f", points).replace(",", "."));
                        } else {
                            // Math.round on a float returns an int, which matches %d.
                            pointsView.setText(plus + String.format("%d", Math.round(points)));
                        }
                        // Because zero is skipped, the value is either positive and green or
                        // negative and red.
                        if (points > 0) {
                            pointsView.setTextColor(ContextCompat.getColor(LeaguePenaltiesActivity.this, R.color.emeraldgreen));
                        } else {
                            pointsView.setTextColor(ContextCompat.getColor(LeaguePenaltiesActivity.this, R.color.red));
                        }
                    } catch (JSONException ignored) {}
                }
            });

            increaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        float increment = 1.0f;
                        if (selectedCompetition.getString("type").equalsIgnoreCase("p")) {
                            increment = 0.5f;
                        }
                        // Mirrors the decrease handler. From -1 the first addition gives 0 and the
                        // second gives +1, so the value jumps from -1 straight to +1.
                        Float points = Float.valueOf(pointsView.getText().toString()) + increment;
                        if (points == 0) {
                            points += increment;
                        }
                        String plus = "";
                        if (points > 0) {
                            plus = plus + "+";
                        }
                        if (selectedCompetition.getString("type").equalsIgnoreCase("p")) {
                            pointsView.setText(plus + String.format("%.1f", points).replace(",", "."));
                        } else {
                            pointsView.setText(plus + String.format("%d", Math.round(points)));
                        }
                        if (points > 0) {
                            pointsView.setTextColor(ContextCompat.getColor(LeaguePenaltiesActivity.this, R.color.emeraldgreen));
                        } else {
                            pointsView.setTextColor(ContextCompat.getColor(LeaguePenaltiesActivity.this, R.color.red));
                        }
                    } catch (JSONException ignored) {}
                }
            });

            // The team picker receives the activity and the team label it updates.
            teamButton.setOnClickListener(new TeamPickerClickListener(this, teamView));

            // The competition picker also gets the points view, because the chosen competition's
            // type decides the step and the format.
            competitionButton.setOnClickListener(new CompetitionPickerClickListener(this, competitionView,pointsView));
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Kept in the shared field. On success the reload callback dismisses it; on
                    // failure the handler below does.
                    progressDialog = ProgressDialogs.show(LeaguePenaltiesActivity.this, "Modifica Punti Classifica", "Salvataggio in corso...", true, false);
                    try {
                        // The shown value is negated before sending, so +2 goes out as -2, and the
                        // list cells negate it again for display. An empty reason is sent as null.
                        ApiClient.updateTeamPenalty(league.getLong("id"), selectedTeam.getLong("id"), selectedCompetition.getLong("id"), -Float.valueOf(pointsView.getText().toString()),reason.getText().toString().isEmpty()?null:reason.getText().toString(), new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                // The sheet closes right away, while the progress dialog stays
                                // until the reload callback.
                                bottomSheet.dismissSheet();
                                loadPenalties();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                // A plain-text error body is routed to the JSON variant with a
                                // null body. errorResponse.getString then throws, and the generic
                                // message is shown.
                                onFailure(statusCode, headers, throwable, (JSONObject) null);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                try {
                                    // Shows the server's error_message when present. A null body
                                    // or one without that key throws, and the generic toast is
                                    // shown instead.
                                    ToastUtils.normal(LeaguePenaltiesActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    ToastUtils.normal(LeaguePenaltiesActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } catch (JSONException e) {
                        // Reached when the league, team or competition has no id. The dialog just
                        // opened is closed and no request is sent.
                        progressDialog.dismiss();
                    }
                }
            });


        } catch (JSONException ignored) {}
    }

    /**
     * Deletes one penalty on the server. The caller has already shown the progress dialog; the
     * reload after success or the failure handler dismisses it.
     */
    private void deletePenalty(Long id) {
        try {
            ApiClient.deletePenalty(league.getLong("id"), id, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    loadPenalties();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    try {
                        ToastUtils.normal(LeaguePenaltiesActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        ToastUtils.normal(LeaguePenaltiesActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (JSONException ignored) {}
    }

    /**
     * Fetches every penalty for the league and replaces the list contents. Both callbacks return
     * early once the activity is destroyed, so a late response touches no views and shows no
     * toasts.
     */
    private void loadPenalties() {
        try {
            ApiClient.getPenalties(league.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed()) {
                        return;
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    try {
                        // Cleared before parsing. If parsing fails partway, the list keeps only
                        // the entries added so far and the adapter is not notified.
                        penalties.clear();
                        JSONArray jsonArray = response.getJSONArray("penalties");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            penalties.add(jsonArray.getJSONObject(i));
                        }
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        ToastUtils.normal(LeaguePenaltiesActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isDestroyed()) {
                        return;
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    try {
                        ToastUtils.normal(LeaguePenaltiesActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        ToastUtils.normal(LeaguePenaltiesActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (JSONException ignored) {
            // Without a league id no list can be fetched, so the screen closes.
            finish();
        }
    }



    /**
     * Adapter over the activity's penalties list with two row types: 0 for a penalty and 1 for a
     * single placeholder row when the list is empty.
     */
    private class PenaltiesAdapter extends ArrayAdapter<JSONObject> {

        public PenaltiesAdapter(Context context, int resource, List<JSONObject> objects) {
            super(context, resource, objects);
        }

        @Override
        public int getCount() {
            // Always reports at least one row, so an empty list still shows the placeholder.
            return Math.max(penalties.size(), 1);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The type depends only on whether the list is empty, because the placeholder is then
            // the only row.
            if (penalties.size() == 0) {
                return 1;
            }
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Two declared view types keep recycled placeholder rows and penalty rows from being
            // handed to each other as convertView.
            if (getItemViewType(position) == 1) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                            (Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.no_items_cell, parent, false);
                }

                // Typefaces
                TextView noInfoText = (TextView) convertView.findViewById(R.id.noInfoText);
                noInfoText.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                // Set texts
                noInfoText.setText("Non sono presenti modifiche");
            } else {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                            (Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.league_penalties_cell, parent, false);
                }

                final JSONObject penalty = penalties.get(position);

                SwipeLayout swipeLayout = (SwipeLayout) convertView;
                swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                // A recycled row may still be swiped open from another item, so it is closed
                // without animation before binding.
                swipeLayout.close(false, false);

                // Init views
                final CircleImageView teamImage = (CircleImageView) convertView.findViewById(R.id.teamImage);
                TextView teamName = (TextView) convertView.findViewById(R.id.teamName);
                TextView competitionName = (TextView) convertView.findViewById(R.id.competitionName);
                TextView pointsLabel = (TextView) convertView.findViewById(R.id.pointsLabel);
                TextView date = (TextView) convertView.findViewById(R.id.dateValue);
                TextView reason = (TextView) convertView.findViewById(R.id.reason);

                // Typefaces
                teamName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                competitionName.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
                pointsLabel.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
                date.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                reason.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
                ((TextView)convertView.findViewById(R.id.dateLabel)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
                ((TextView)convertView.findViewById(R.id.deleteLabel)).setTypeface(MyApplication.getTypeface("AkrobatBold"));

                // Delete button
                ImageButton deleteButton = (ImageButton) convertView.findViewById(R.id.deleteButton);
                // The penalty is captured on each bind, so each button deletes the id of its own
                // row.
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Admin rights are checked on every tap. Non-admins get a warning and
                            // no request is sent.
                            if (SessionManager.getInstance().getEmail().equalsIgnoreCase(league.getString("admin_email"))) {
                                progressDialog = ProgressDialogs.show(LeaguePenaltiesActivity.this, "Modifica Punti Classifica", "Caricamento in corso...", true, false);
                                deletePenalty(penalty.getLong("id"));
                            } else {
                                ToastUtils.warning(LeaguePenaltiesActivity.this, "Solo l'admin puo' eliminare una modifica", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException ignored) {}
                    }
                });

                try {
                    Long teamId = penalty.getLong("team");
                    if (teamsById.containsKey(teamId)) {
                        JSONObject team = teamsById.get(teamId);
                        teamName.setText(team.getString("team_name"));
                        Long competitionId = penalty.getLong("competition");
                        // Competition id -1 is labelled Punti and 0 is labelled Campionato. Any
                        // other id is looked up among the league's competitions, and the label
                        // stays a dash if none matches.
                        if (competitionId == -1) {
                            competitionName.setText("Punti");
                        } else if (competitionId != 0) {
                            competitionName.setText("-");
                            JSONArray jsonArray = league.getJSONArray("competitions");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Stops at the first competition whose id matches.
                                if (jsonArray.getJSONObject(i).getLong("id") != 0 && jsonArray.getJSONObject(i).getLong("id") == competitionId) {
                                    competitionName.setText(jsonArray.getJSONObject(i).getString("name"));
                                    break;
                                }
                            }
                        } else {
                            competitionName.setText("Campionato");
                        }

                        // Missing colours fall back to black and white. The stored values lack the
                        // leading # that Color.parseColor expects, so it is prepended.
                        String primaryColor = team.isNull("primary_color") ? "000000" : team.getString("primary_color");
                        String secondaryColor = team.isNull("secondary_color") ? "FFFFFF" : team.getString("secondary_color");
                        MyApplication.setDefaultTeamLogo(teamImage, Color.parseColor("#" + primaryColor), Color.parseColor("#" + secondaryColor));
                    } else {
                        // A penalty whose team is not in the league shows dashes and the default
                        // black-and-white logo.
                        teamName.setText("-");
                        competitionName.setText("-");
                        MyApplication.setDefaultTeamLogo(teamImage, Color.parseColor("#000000"), Color.parseColor("#FFFFFF"));
                    }
                    date.setText(penalty.getString("penalty_datetime"));
                    Double points = penalty.getDouble("points");
                    // Stored points are shown negated, undoing the sign flip made on save. A
                    // stored 2.0 displays as -2.0 in red, and a stored -1.5 displays as +1.5 in
                    // green.
                    pointsLabel.setText(String.format(points > 0 ? "%.1f" : "+%.1f", -points));
                    pointsLabel.setTextColor(ContextCompat.getColor(LeaguePenaltiesActivity.this, points > 0 ? R.color.red : R.color.emeraldgreen));
                    // A null or empty reason is replaced by placeholder text.
                    reason.setText(penalty.isNull("reason")||penalty.getString("reason").isEmpty()?"Motivazione non inserita":penalty.getString("reason"));
                } catch (JSONException e) {
                    // A missing field stops binding for this row. Texts already set stay, and
                    // later views keep whatever the recycled view held.
                    Log.e("LeaguePenalties", "Error: " + e.getMessage());
                }
            }
            return convertView;
        }
    }
}
