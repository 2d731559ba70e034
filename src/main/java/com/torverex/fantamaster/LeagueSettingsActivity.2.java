package com.torverex.fantamaster;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;
import geo.Province;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import picker.StringPickerDialog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import toast.ToastUtils;

/**
 * Settings screen for creating or editing a league. A single method collects every setting into
 * one flat string map and sends it to the server. Whether it creates or updates depends on whether
 * leagueData is set.
 */
public class LeagueSettingsActivity extends MyBaseActivity implements StringPickerDialog.PickerListener {
    /**
     * Static, so it is shared by every instance of this activity. Null means the save creates a
     * new league; non-null means it updates the league with this object's "id". It also supplies
     * the fallback "description" when a public league is saved.
     */
    private static JSONObject leagueData = null;
    /**
     * Province chosen for a public league. Null or empty is sent as an empty "province".
     */
    private Province selectedProvince = null;
    /**
     * Sent as "mod_defense_values" in its JSON text form. The key is left out of the request
     * entirely while this is null.
     */
    private JSONArray modDefenseValues;
    private int currentValue = 0;

    /**
     * Reads every settings view and builds the request parameters. Picker buttons are sent as
     * their displayed label text and switches as "YES"/"NO". The live-substitution rules are
     * checked before any request is made, and each outcome is reported with a toast. The session
     * token is passed only when creating.
     */
    private void saveLeague(String sessionToken) {
        EditText leagueName = (EditText) findViewById(R.id.leagueName);
        Switch publicLeagueToggleButton = (Switch) findViewById(R.id.publicLeagueToggleButton);
        Switch publicLeagueApprovalButton = (Switch) findViewById(R.id.publicLeagueApprovalButton);
        TextView publicLeagueTarget = (TextView) findViewById(R.id.publicLeagueTarget);
        // The pickers are Buttons, but only their text is read, so they are held as TextView.
        TextView golValue = (Button) findViewById(R.id.golValue);
        TextView golGkValue = (Button) findViewById(R.id.golGkValue);
        TextView golDefValue = (Button) findViewById(R.id.golDefValue);
        TextView golMidValue = (Button) findViewById(R.id.golMidValue);
        TextView golPmkValue = (Button) findViewById(R.id.golPmkValue);
        TextView golAttValue = (Button) findViewById(R.id.golAttValue);
        TextView assistValue = (Button) findViewById(R.id.assistValue);
        TextView assistGkValue = (Button) findViewById(R.id.assistGkValue);
        TextView assistDefValue = (Button) findViewById(R.id.assistDefValue);
        TextView assistMidValue = (Button) findViewById(R.id.assistMidValue);
        TextView assistPmkValue = (Button) findViewById(R.id.assistPmkValue);
        TextView assistAttValue = (Button) findViewById(R.id.assistAttValue);
        TextView rigoreSegnatoValue = (Button) findViewById(R.id.rigoreSegnatoValue);
        TextView rigoreSegnatoGkValue = (Button) findViewById(R.id.rigoreSegnatoGkValue);
        TextView rigoreSegnatoDefValue = (Button) findViewById(R.id.rigoreSegnatoDefValue);
        TextView rigoreSegnatoMidValue = (Button) findViewById(R.id.rigoreSegnatoMidValue);
        TextView rigoreSegnatoPmkValue = (Button) findViewById(R.id.rigoreSegnatoPmkValue);
        TextView rigoreSegnatoAttValue = (Button) findViewById(R.id.rigoreSegnatoAttValue);
        TextView ammonizioneValue = (Button) findViewById(R.id.ammonizioneValue);
        TextView espulsioneValue = (Button) findViewById(R.id.espulsioneValue);
        TextView rigoreSbagliatoValue = (Button) findViewById(R.id.rigoreSbagliatoValue);
        TextView rigoreParatoValue = (Button) findViewById(R.id.rigoreParatoValue);
        TextView golSubitoValue = (Button) findViewById(R.id.golSubitoValue);
        TextView autogolValue = (Button) findViewById(R.id.autogolValue);
        TextView autogolPortiereValue = (Button) findViewById(R.id.autogolPortiereValue);
        TextView nogolValue = (Button) findViewById(R.id.nogolValue);
        TextView wingolValue = (Button) findViewById(R.id.wingolValue);
        TextView drawgolValue = (Button) findViewById(R.id.drawgolValue);
        TextView homeBonusValue = (Button) findViewById(R.id.homeBonusValue);
        Switch homeBonusCupValue = (Switch) findViewById(R.id.homeBonusCupValue);
        Switch playmaker = (Switch) findViewById(R.id.playmaker);
        Switch allowSquadEditing = (Switch) findViewById(R.id.allowSquadEditing);
        Switch milano = (Switch) findViewById(R.id.milano);
        Switch napoli = (Switch) findViewById(R.id.napoli);
        Switch roma = (Switch) findViewById(R.id.roma);
        Switch social = (Switch) findViewById(R.id.social);
        Switch assistFM = (Switch) findViewById(R.id.assistFM);
        Switch assistClassic = (Switch) findViewById(R.id.assistClassic);
        Switch modDifesa = (Switch) findViewById(R.id.modDifesa);
        Switch modCentrocampo = (Switch) findViewById(R.id.modCentrocampo);
        Switch modAttacco = (Switch) findViewById(R.id.modAttacco);
        Switch rispettaModulo = (Switch) findViewById(R.id.rispettaModulo);
        TextView numeroSostituzioni = (Button) findViewById(R.id.numeroSostituzioni);
        TextView lunghezzaPanchina = (Button) findViewById(R.id.lunghezzaPanchina);
        TextView numeroPortieri = (Button) findViewById(R.id.numeroPortieri);
        TextView numeroDifensori = (Button) findViewById(R.id.numeroDifensori);
        TextView numeroCentrocampisti = (Button) findViewById(R.id.numeroCentrocampisti);
        TextView numeroAttaccanti = (Button) findViewById(R.id.numeroAttaccanti);
        Switch mod334 = (Switch) findViewById(R.id.mod334);
        Switch mod424 = (Switch) findViewById(R.id.mod424);
        Switch mod361 = (Switch) findViewById(R.id.mod361);
        TextView goal1Value = (Button) findViewById(R.id.goal1Value);
        TextView goal2Value = (Button) findViewById(R.id.goal2Value);
        TextView goal3Value = (Button) findViewById(R.id.goal3Value);
        TextView goal4Value = (Button) findViewById(R.id.goal4Value);
        TextView goal5Value = (Button) findViewById(R.id.goal5Value);
        TextView goal6Value = (Button) findViewById(R.id.goal6Value);
        TextView goal7Value = (Button) findViewById(R.id.goal7Value);
        TextView goal8Value = (Button) findViewById(R.id.goal8Value);
        TextView goal9Value = (Button) findViewById(R.id.goal9Value);
        TextView goal10Value = (Button) findViewById(R.id.goal10Value);
        Switch usePreviousLineup = (Switch) findViewById(R.id.usePreviousLineup);
        TextView lineupSubmissionDeadline = (Button) findViewById(R.id.lineupSubmissionDeadline);
        TextView backupMarkValue = (Button) findViewById(R.id.backupMarkValue);
        TextView drawThresholdValue = (Button) findViewById(R.id.drawThresholdValue);
        TextView enableThreshold1Value = (Button) findViewById(R.id.enableThreshold1Value);
        TextView enableThreshold2Value = (Button) findViewById(R.id.enableThreshold2Value);
        Switch cambiaModulo = (Switch) findViewById(R.id.cambiaModulo);
        TextView captainBonusValue = (Button) findViewById(R.id.captainBonusValue);
        TextView captainMalusValue = (Button) findViewById(R.id.captainMalusValue);
        TextView captainMinValue = (Button) findViewById(R.id.captainMinValue);
        TextView captainMaxValue = (Button) findViewById(R.id.captainMaxValue);
        Switch enableLiveSubs = (Switch) findViewById(R.id.enableLiveSubs);
        TextView maxLiveSubs = (Button) findViewById(R.id.maxLiveSubs);
        Switch enableSwap = (Switch) findViewById(R.id.enableSwap);
        TextView maxSwap = (Button) findViewById(R.id.maxSwap);
        Switch hideLineups = (Switch) findViewById(R.id.hideLineups);
        Switch hideTeams = (Switch) findViewById(R.id.hideTeams);
        Switch isMarketOpen = (Switch) findViewById(R.id.isMarketOpen);
        TextView marketModeValue = (Button) findViewById(R.id.marketModeValue);
        TextView defaultBudgetValue = (Button) findViewById(R.id.defaultBudgetValue);
        TextView bidExpirationValue = (Button) findViewById(R.id.bidExpirationValue);
        TextView leagueBidExpirationValue = (Button) findViewById(R.id.leagueBidExpirationValue);
        TextView bidMinimumValue = (Button) findViewById(R.id.bidMinimumValue);
        TextView freePercentageValue = (Button) findViewById(R.id.freePercentageValue);
        TextView freeValueValue = (Button) findViewById(R.id.freeValueValue);
        Switch exchangeOpen = (Switch) findViewById(R.id.exchangeOpen);
        Switch isMarketLive = (Switch) findViewById(R.id.isMarketLive);
        Switch countTransferred = (Switch) findViewById(R.id.countTransferred);
        Switch hideBids = (Switch) findViewById(R.id.hideBids);
        Switch bidEndExpirationValue = (Switch) findViewById(R.id.bidEndExpirationValue);
        Switch leagueBidRoleLimitValue = (Switch) findViewById(R.id.leagueBidRoleLimitValue);
        Switch leagueBidBudgetLimitValue = (Switch) findViewById(R.id.leagueBidBudgetLimitValue);
        Switch leagueBidOpenEqualValue = (Switch) findViewById(R.id.leagueBidOpenEqualValue);
        Switch leagueBidDeleteValue = (Switch) findViewById(R.id.leagueBidDeleteValue);
        TextView teamGoalkeepersValue = (Button) findViewById(R.id.teamGoalkeepersValue);
        TextView teamDefendersValue = (Button) findViewById(R.id.teamDefendersValue);
        TextView teamMidfieldersValue = (Button) findViewById(R.id.teamMidfieldersValue);
        TextView teamPlaymakersValue = (Button) findViewById(R.id.teamPlaymakersValue);
        TextView teamAttackersValue = (Button) findViewById(R.id.teamAttackersValue);
        Switch teamLimitsValue = (Switch) findViewById(R.id.teamLimitsValue);
        TextView sameTeamLimit = (Button) findViewById(R.id.sameTeamLimit);
        Switch sameTeamLimitGks = (Switch) findViewById(R.id.sameTeamLimitGks);
        TextView startDay = (Button) findViewById(R.id.startDay);
        EditText publicLeaguePassword = (EditText) findViewById(R.id.publicLeaguePassword);
        EditText publicLeagueDescription = (EditText) findViewById(R.id.publicLeagueDescription);

        Map<String, String> params = new HashMap<String, String>();

        // Only the name is trimmed; every other label is sent exactly as displayed.
        params.put("name", leagueName.getText().toString().trim());
        params.put("admin_email", SessionManager.getInstance().getEmail());
        // The mode is always "points"; no view controls it.
        params.put("mode", "points");
        params.put("start_day", startDay.getText().toString());
        params.put("playmaker", playmaker.isChecked() ? "YES" : "NO");
        params.put("allow_squad_editing", allowSquadEditing.isChecked() ? "YES" : "NO");
        params.put("goal", golValue.getText().toString());
        params.put("goalgk", golGkValue.getText().toString());
        params.put("goaldef", golDefValue.getText().toString());
        params.put("goalmid", golMidValue.getText().toString());
        params.put("goalpmk", golPmkValue.getText().toString());
        params.put("goalatt", golAttValue.getText().toString());
        params.put("nogoal", nogolValue.getText().toString());
        params.put("wingoal", wingolValue.getText().toString());
        params.put("drawgoal", drawgolValue.getText().toString());
        params.put("owngoal", autogolValue.getText().toString());
        params.put("goalkeeper_owngoal", autogolPortiereValue.getText().toString());
        params.put("gotgoal", golSubitoValue.getText().toString());
        params.put("assist", assistValue.getText().toString());
        params.put("assistgk", assistGkValue.getText().toString());
        params.put("assistdef", assistDefValue.getText().toString());
        params.put("assistmid", assistMidValue.getText().toString());
        params.put("assistpmk", assistPmkValue.getText().toString());
        params.put("assistatt", assistAttValue.getText().toString());
        params.put("ycard", ammonizioneValue.getText().toString());
        params.put("rcard", espulsioneValue.getText().toString());
        params.put("penalty", rigoreSegnatoValue.getText().toString());
        params.put("penaltygk", rigoreSegnatoGkValue.getText().toString());
        params.put("penaltydef", rigoreSegnatoDefValue.getText().toString());
        params.put("penaltymid", rigoreSegnatoMidValue.getText().toString());
        params.put("penaltypmk", rigoreSegnatoPmkValue.getText().toString());
        params.put("penaltyatt", rigoreSegnatoAttValue.getText().toString());
        params.put("mpenalty", rigoreSbagliatoValue.getText().toString());
        params.put("spenalty", rigoreParatoValue.getText().toString());
        params.put("home", homeBonusValue.getText().toString());
        params.put("home_bonus_cup", homeBonusCupValue.isChecked() ? "YES" : "NO");

        // Order is fixed by the checks below, so the joined value is stable, e.g.
        // "gazzetta,corriere". With no switch checked "sources" is an empty string. The list is
        // also reused by the live-substitution check further down.
        List<String> sources = new ArrayList<String>();
        if (milano.isChecked()) {
            sources.add("gazzetta");
        }
        if (napoli.isChecked()) {
            sources.add("fantagazzetta");
        }
        if (roma.isChecked()) {
            sources.add("corriere");
        }
        if (social.isChecked()) {
            sources.add("social");
        }
        params.put("sources", TextUtils.join(",", sources));

        // Only the assistFM switch decides this value; anything other than checked sends
        // "classic".
        params.put("assistsource", assistFM.isChecked() ? "fantamaster" : "classic");
        if (modDefenseValues != null) {
            params.put("mod_defense_values", modDefenseValues.toString());
        }
        params.put("mod_defense", modDifesa.isChecked() ? "YES" : "NO");
        params.put("mod_midfield", modCentrocampo.isChecked() ? "YES" : "NO");
        params.put("mod_attack", modAttacco.isChecked() ? "YES" : "NO");
        params.put("keep_formation", rispettaModulo.isChecked() ? "YES" : "NO");
        params.put("mod334", mod334.isChecked() ? "YES" : "NO");
        params.put("mod424", mod424.isChecked() ? "YES" : "NO");
        params.put("mod361", mod361.isChecked() ? "YES" : "NO");
        params.put("max_replacements", numeroSostituzioni.getText().toString());
        params.put("length_bench", lunghezzaPanchina.getText().toString());
        params.put("nGoalkeepers", numeroPortieri.getText().toString());
        params.put("nDefenders", numeroDifensori.getText().toString());
        params.put("nMidfielders", numeroCentrocampisti.getText().toString());
        params.put("nAttackers", numeroAttaccanti.getText().toString());
        params.put("goal1", goal1Value.getText().toString());
        params.put("goal2", goal2Value.getText().toString());
        params.put("goal3", goal3Value.getText().toString());
        params.put("goal4", goal4Value.getText().toString());
        params.put("goal5", goal5Value.getText().toString());
        params.put("goal6", goal6Value.getText().toString());
        params.put("goal7", goal7Value.getText().toString());
        params.put("goal8", goal8Value.getText().toString());
        params.put("goal9", goal9Value.getText().toString());
        params.put("goal10", goal10Value.getText().toString());
        params.put("previous_day_lineup", usePreviousLineup.isChecked() ? "YES" : "NO");
        params.put("lineup_submission", lineupSubmissionDeadline.getText().toString());
        params.put("draw_threshold", drawThresholdValue.getText().toString());
        params.put("enable_threshold_1", enableThreshold1Value.getText().toString());
        params.put("enable_threshold_2", enableThreshold2Value.getText().toString());
        params.put("backup_mark", backupMarkValue.getText().toString());
        params.put("change_formation", cambiaModulo.isChecked() ? "YES" : "NO");
        params.put("mod_captain", captainBonusValue.getText().toString());
        params.put("captain_malus", captainMalusValue.getText().toString());
        params.put("captain_min", captainMinValue.getText().toString());
        params.put("captain_max", captainMaxValue.getText().toString());
        params.put("live_subs_enabled", enableLiveSubs.isChecked() ? "YES" : "NO");
        params.put("live_subs_max", maxLiveSubs.getText().toString());
        params.put("swap_enabled", enableSwap.isChecked() ? "YES" : "NO");
        params.put("swap_max", maxSwap.getText().toString());
        params.put("hide_lineups", hideLineups.isChecked() ? "YES" : "NO");
        params.put("hide_teams", hideTeams.isChecked() ? "YES" : "NO");
        params.put("market_mode", marketModeValue.getText().toString());
        params.put("default_budget", defaultBudgetValue.getText().toString());
        params.put("is_market_open", isMarketOpen.isChecked() ? "YES" : "NO");
        // The label is expected to end with one suffix character, which is dropped, e.g. "20%" is
        // sent as "20". An empty label would make substring throw, because the end index becomes
        // -1.
        String freePercentage = freePercentageValue.getText().toString();
        params.put("free_percentage", freePercentage.substring(0, freePercentage.length() - 1));
        // The bid expiration label is converted to minutes
        String bidExpiration = bidExpirationValue.getText().toString();
        if (bidExpiration.endsWith("GIORNO")) {
            params.put("bid_expiration", String.format("%d", 60 * 24));
        } else if (bidExpiration.endsWith("ORE")) {
            // The label must start with an integer followed by a space. Without a space indexOf
            // returns -1 and substring throws; a non-numeric prefix makes parseInt throw. Neither
            // is caught here.
            int hours = Integer.parseInt(bidExpiration.substring(0, bidExpiration.indexOf(" ")));
            params.put("bid_expiration", String.format("%d", hours * 60));
        } else if (bidExpiration.endsWith("ORA")) {
            params.put("bid_expiration", String.format("%d", 60));
        } else {
            int minutes = Integer.parseInt(bidExpiration.substring(0, bidExpiration.indexOf(" ")));
            params.put("bid_expiration", String.format("%d", minutes));
        }
        params.put("bid_minimum", bidMinimumValue.getText().toString());
        params.put("league_bids_end", leagueBidExpirationValue.getText().toString());
        params.put("free_value", freeValueValue.getText().toString());
        params.put("exchange_open", exchangeOpen.isChecked() ? "YES" : "NO");
        params.put("is_market_live", isMarketLive.isChecked() ? "YES" : "NO");
        params.put("count_transferred", countTransferred.isChecked() ? "YES" : "NO");
        params.put("hide_bids", hideBids.isChecked() ? "YES" : "NO");
        params.put("bid_end", bidEndExpirationValue.isChecked() ? "YES" : "NO");
        params.put("bid_role_limit", leagueBidRoleLimitValue.isChecked() ? "YES" : "NO");
        params.put("bid_budget_limit", leagueBidBudgetLimitValue.isChecked() ? "YES" : "NO");
        params.put("bid_open_equal", leagueBidOpenEqualValue.isChecked() ? "YES" : "NO");
        params.put("bid_allow_delete", leagueBidDeleteValue.isChecked() ? "YES" : "NO");
        params.put("teamGoalkeepers", teamGoalkeepersValue.getText().toString());
        params.put("teamDefenders", teamDefendersValue.getText().toString());
        params.put("teamMidfielders", teamMidfieldersValue.getText().toString());
        params.put("teamPlaymakers", teamPlaymakersValue.getText().toString());
        params.put("teamAttackers", teamAttackersValue.getText().toString());
        params.put("teamLimits", teamLimitsValue.isChecked() ? "YES" : "NO");
        params.put("sameTeamLimit", sameTeamLimit.getText().toString());
        params.put("sameTeamLimitGks", sameTeamLimitGks.isChecked() ? "YES" : "NO");

        // Public-league fields are filled only when the public toggle is on. Otherwise they are
        // all sent as empty strings, with "require_approval" sent as "NO", so the server receives
        // every key in both cases.
        if (publicLeagueToggleButton.isChecked()) {
            params.put("password", publicLeaguePassword.getText() != null && publicLeaguePassword.getText().toString() != null ? publicLeaguePassword.getText().toString() : "");
            params.put("require_approval", publicLeagueApprovalButton.isChecked() ? "YES" : "NO");
            if (selectedProvince != null && !selectedProvince.isDefault()) {
                params.put("province", selectedProvince.name);
            } else {
                params.put("province", "");
            }
            params.put("age", defenseBonusLabel());

            try {
                // Whenever the description view exists, its text wins, even if empty. The stored
                // league options are used only as a fallback.
                if (publicLeagueDescription != null && publicLeagueDescription.getText() != null && publicLeagueDescription.getText().toString() != null) {
                    params.put("description", publicLeagueDescription.getText().toString());
                } else if (leagueData != null && !leagueData.isNull("options") && !leagueData.getJSONObject("options").isNull("description")) {
                    params.put("description", leagueData.getJSONObject("options").getString("description"));
                } else {
                    params.put("description", "");
                }

                // "openleague_target" carries the raw number. "target" carries a bucket: below 8
                // gives "2", exactly 8 gives "8", 9–10 gives "10", 11–12 gives "12", 13–20 gives
                // "20", and anything above gives "40". For example, 9 players is sent as target
                // "10".
                if (publicLeagueTarget.getText().toString() != null) {
                    params.put("openleague_target", publicLeagueTarget.getText().toString());
                    // A non-numeric label throws NumberFormatException, which the catch below
                    // absorbs. In that case "description" and "openleague_target" are already in
                    // the map but "target" is never added.
                    Integer targetInt = Integer.valueOf(publicLeagueTarget.getText().toString());
                    if (targetInt == null) {
                        targetInt = 0;
                    }
                    if (targetInt < 8) {
                        params.put("target", "2");
                    } else if (targetInt == 8) {
                        params.put("target", "8");
                    } else if (targetInt <= 10) {
                        params.put("target", "10");
                    } else if (targetInt <= 12) {
                        params.put("target", "12");
                    } else if (targetInt <= 20) {
                        params.put("target", "20");
                    } else {
                        params.put("target", "40");
                    }
                } else if (leagueData != null && !leagueData.isNull("options") && !leagueData.getJSONObject("options").isNull("openleague_target")) {
                    params.put("openleague_target", leagueData.getJSONObject("options").getString("openleague_target"));
                    Integer targetInt = Integer.valueOf(leagueData.getJSONObject("options").getString("openleague_target"));
                    if (targetInt == null) {
                        targetInt = 0;
                    }
                    if (targetInt < 8) {
                        params.put("target", "2");
                    } else if (targetInt == 8) {
                        params.put("target", "8");
                    } else if (targetInt <= 10) {
                        params.put("target", "10");
                    } else if (targetInt <= 12) {
                        params.put("target", "12");
                    } else if (targetInt <= 20) {
                        params.put("target", "20");
                    } else {
                        params.put("target", "40");
                    }
                } else {
                    // The default when no target is known anywhere: 4 players, which falls in
                    // bucket "2".
                    params.put("openleague_target", "4");
                    params.put("target", "2");
                }
            } catch (Exception ex) {
                // noop
            }
        } else {
            params.put("require_approval", "NO");
            params.put("password", "");
            params.put("province", "");
            params.put("description", "");
            params.put("age", "");
            params.put("target", "");
        }

        // Live substitutions are accepted only when the sole selected source is "corriere", i.e.
        // only the roma switch is checked. They are also refused together with swap. Both checks
        // run after the map is built but before the progress dialog appears, so a rejected save
        // sends nothing and leaves the screen open.
        if (enableLiveSubs.isChecked() && (sources.size() != 1 || !sources.contains("corriere"))) {
            ToastUtils.warning(this, "Le Sostituzioni Live possono essere attivate solo con la fonte voti FantaMaster", Toast.LENGTH_SHORT).show();
            return;
        } else if (enableLiveSubs.isChecked() && enableSwap.isChecked()) {
            ToastUtils.warning(this, "Le Sostituzioni Live non possono essere attivate contemporaneamente allo Swap", Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog is not cancelable. Every callback path that runs on a live activity dismisses
        // it.
        final Dialog progressDialog = ProgressDialogs.show(this, "Lega", leagueData == null ? "Creazione Lega in corso..." : "Aggiornamento Lega in corso...", true, false);
        if (leagueData == null) {
            ApiClient.createLeague(params, sessionToken, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Once the activity is destroyed the callback does nothing at all. This
                    // includes not dismissing the dialog or showing a toast on a destroyed
                    // activity.
                    if (LeagueSettingsActivity.this.isDestroyed()) {
                        return;
                    }

                    progressDialog.dismiss();
                    ToastUtils.success(LeagueSettingsActivity.this, "Congratulazioni! La tua Lega e' stata creata con successo", Toast.LENGTH_LONG).show();
                    // A successful create closes the screen without calling setResult, unlike an
                    // update.
                    LeagueSettingsActivity.this.finish();
                    AnalyticsHelper.trackEvent("User_Created_League", LeagueSettingsActivity.this);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                    if (LeagueSettingsActivity.this.isDestroyed()) {
                        return;
                    }

                    progressDialog.dismiss();
                    try {
                        // The response may be null or lack "error_message". Either case throws
                        // here and falls back to the generic message.
                        ToastUtils.error(LeagueSettingsActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception ignored) {
                        ToastUtils.error(LeagueSettingsActivity.this, "Siamo spiacenti ma si e' verificato un errore", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            try {
                // Updates pass the league id from leagueData but no session token.
                ApiClient.updateLeague(leagueData.getLong("id"), params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (LeagueSettingsActivity.this.isDestroyed()) {
                            return;
                        }

                        progressDialog.dismiss();
                        ToastUtils.success(LeagueSettingsActivity.this, "Congratulazioni! La tua Lega e' stata modificata con successo", Toast.LENGTH_LONG).show();
                        try {
                            // Topic subscription failures are ignored so they cannot block closing
                            // the screen after a successful update.
                            MyApplication.subscribeLeagueTopic(leagueData.getLong("id"));
                        } catch (Exception ignored) {
                        }

                        // RESULT_OK tells the caller the league changed; it is set only on a
                        // successful update.
                        LeagueSettingsActivity.this.setResult(Activity.RESULT_OK);
                        LeagueSettingsActivity.this.finish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                        if (LeagueSettingsActivity.this.isDestroyed()) {
                            return;
                        }

                        progressDialog.dismiss();
                        try {
                            // The same fallback as on create: a missing body or error key shows
                            // the generic message.
                            ToastUtils.error(LeagueSettingsActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                        } catch (Exception ignored) {
                            ToastUtils.error(LeagueSettingsActivity.this, "Siamo spiacenti ma si e' verificato un errore", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } catch (JSONException e) {
            }
        }
    }

}
