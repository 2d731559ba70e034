/*
 * Builds and saves a lineup for a locally stored team on one match day. onCreate reads the team,
 * its roster JSON, an optional previous lineup and the day from the intent, and closes the screen
 * if any required value is missing. It then creates empty starter and bench slots, adds the
 * formations the team's flags allow, and restores the previous lineup or a default one before
 * drawing the field and bench. The three static fields are shared by every instance and keep the
 * values last read, so a later intent without a team reuses the earlier team. Saving requires
 * every starter slot to be filled with a roster player, then writes through
 * TeamRepository.saveLineup.
 */
package com.torverex.fantamaster;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torverex.fantamaster.playersCompare.PlayerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import toast.ToastUtils;

public class LineupLocalTeamActivity extends LineupBaseActivity {

    /**
     * Set only when the intent carries teamInfo, otherwise it keeps the value from an earlier
     * instance; the code reads its "playmaker", "length_bench", "mod334", "mod424", "mod361" and
     * "id" keys.
     */
    private static ContentValues team;

    // The day the lineup is for, from the "day" extra; 0 means none.
    private int day;
    /**
     * Supplies "formation" for restoring, and is replaced either from the intent or by
     * onPrevDayClicked.
     */
    private static ContentValues previousLineup;
    /**
     * Ordered entries with a "player" key: indexes 0 to 10 are starters and later indexes fill the
     * bench in order.
     */
    private static List<ContentValues> previousLineupPlayers;

    /**
     * Recounts the bench by role for the summary labels; empty slots and names missing from
     * playersByName are skipped entirely.
     */
    @Override
    protected void onLineupChanged() {
        int totCount = 0;
        int gkCount = 0;
        int dfCount = 0;
        int mdCount = 0;
        int pmkCount = 0;
        int attCount = 0;
        for (String player : benchPlayers) {
            if (player == null) continue;
            JSONObject playerObj = playersByName.get(player);
            if (playerObj == null) continue;
            // The total is counted before the role is read, so a player with a missing or unknown
            // role adds to the total but to no role count.
            totCount++;
            try {
                String role = playerObj.getString("role");
                switch (role) {
                    case "P":
                        gkCount++;
                        break;
                    case "D":
                        dfCount++;
                        break;
                    case "C":
                        mdCount++;
                        break;
                    case "T":
                        pmkCount++;
                        break;
                    case "A":
                        attCount++;
                        break;
                }
            } catch (Exception e) {
                //DO NOTHING
            }
        }
        TextView totCountLabel = findViewById(R.id.benchTotCountLabel);
        TextView gkCountLabel = findViewById(R.id.benchGkCountLabel);
        TextView dfCountLabel = findViewById(R.id.benchDfCountLabel);
        TextView mdCountLabel = findViewById(R.id.benchMdCountLabel);
        TextView pmkCountLabel = findViewById(R.id.benchPmkCountLabel);
        TextView attCountLabel = findViewById(R.id.benchAttCountLabel);
        totCountLabel.setText(String.valueOf(totCount));
        gkCountLabel.setText(String.valueOf(gkCount));
        dfCountLabel.setText(String.valueOf(dfCount));
        mdCountLabel.setText(String.valueOf(mdCount));
        pmkCountLabel.setText(String.valueOf(pmkCount));
        attCountLabel.setText(String.valueOf(attCount));
        // The playmaker ("T") count row appears only when the team's "playmaker" flag is "YES" in
        // any letter case.
        if (team.containsKey("playmaker") && team.getAsString("playmaker").equalsIgnoreCase("YES")) {
            findViewById(R.id.benchPmkCountLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.benchPmkCountLayout).setVisibility(View.GONE);
        }
    }

    /**
     * Appends benchCount empty slots, 11 by default or the team's "length_bench" value, so it must
     * run once, before restorePreviousLineup sets entries by index.
     */
    protected void fillBenchSlots() {
        int benchCount = 11;
        if (team.containsKey("length_bench")) {
            benchCount = Integer.valueOf(team.getAsString("length_bench"));
        }
        for (int i = 0; i < benchCount; i++) benchPlayers.add(null);
    }

    /**
     * Returns false when no team is available, the roster extra is absent or cannot be parsed as a
     * JSON array, or the day is 0 or missing; onCreate then finishes the activity.
     */
    protected boolean readIntentExtras() {
        ContentValues teamInfo = getIntent().getParcelableExtra("teamInfo");
        if (teamInfo != null) team = teamInfo;
        if (team == null) return false;
        String playersStr = getIntent().getStringExtra("teamPlayers");
        if (playersStr != null) {
            try {
                teamPlayers = new JSONArray(playersStr);
            } catch (Exception e) {
                teamPlayers = null;
            }
        }
        if (teamPlayers == null) return false;
        // Both extras must be present, the lineup non-null and the player list non-empty; in every
        // other case both statics are cleared so a lineup kept from an earlier instance is not
        // restored.
        if (getIntent().hasExtra("prevLineup") && getIntent().hasExtra("prevLineupPlayers")) {
            ContentValues prevLineup = getIntent().getParcelableExtra("prevLineup");
            List<ContentValues> prevLineupPlayers = getIntent().getParcelableArrayListExtra("prevLineupPlayers");
            if (prevLineup != null && prevLineupPlayers != null && prevLineupPlayers.size() > 0) {
                LineupLocalTeamActivity.previousLineup = prevLineup;
                LineupLocalTeamActivity.previousLineupPlayers = prevLineupPlayers;
            } else {
                LineupLocalTeamActivity.previousLineup = null;
                LineupLocalTeamActivity.previousLineupPlayers = null;
            }
        } else {
            LineupLocalTeamActivity.previousLineup = null;
            LineupLocalTeamActivity.previousLineupPlayers = null;
        }
        // The previous-lineup statics are already updated at this point even when the missing day
        // makes the method return false.
        day = getIntent().getIntExtra("day", 0);
        if (day == 0) return false;
        return true;
    }

    /**
     * Seven base formations always come first, followed in order by the optional ones whose team
     * flags equal "YES" ignoring case.
     */
    protected void addAvailableFormations() {
        formations.addAll(new ArrayList<>(Arrays.asList("4-4-2", "3-4-3", "4-3-3", "3-5-2", "5-3-2", "4-5-1", "5-4-1")));
        if (team.containsKey("mod334") && team.getAsString("mod334").equalsIgnoreCase("YES")) formations.add("3-3-4");
        if (team.containsKey("mod424") && team.getAsString("mod424").equalsIgnoreCase("YES")) formations.add("4-2-4");
        if (team.containsKey("mod361") && team.getAsString("mod361").equalsIgnoreCase("YES")) formations.add("3-6-1");
        // The "playmaker" flag unlocks ten four-line formations.
        if (team.containsKey("playmaker") && team.getAsString("playmaker").equalsIgnoreCase("YES")) {
            formations.add("4-1-4-1");
            formations.add("4-2-2-2");
            formations.add("4-2-3-1");
            formations.add("4-3-2-1");
            formations.add("4-3-1-2");
            formations.add("4-4-1-1");
            formations.add("3-4-2-1");
            formations.add("3-4-1-2");
            formations.add("3-5-1-1");
            formations.add("5-3-1-1");
        }
    }

    /**
     * Relies on startingPlayers already having 11 slots and benchPlayers its full size, since
     * entries are written with set.
     */
    protected void restorePreviousLineup() {
        if (previousLineup != null && previousLineupPlayers != null && !previousLineupPlayers.isEmpty()) {
            formation = previousLineup.getAsString("formation");
            // The first 11 entries are the starters, the rest fill the bench
            for (int i = 0; i < previousLineupPlayers.size(); i++) {
                // Bench entries beyond the bench size are dropped; for example 14 entries with 11
                // bench slots fill all starters and bench slots 0 to 2.
                if (i < 11) {
                    startingPlayers.set(i, previousLineupPlayers.get(i).getAsString("player"));
                } else if (benchPlayers.size() > i - 11) {
                    benchPlayers.set(i - 11, previousLineupPlayers.get(i).getAsString("player"));
                }
            }
            // Continuing that example, bench slots 3 to 10 are then cleared, so players left from
            // a lineup shown earlier do not survive.
            if (previousLineupPlayers.size() < 11 + benchPlayers.size()) {
                for (int i = previousLineupPlayers.size(); i < 11 + benchPlayers.size(); i++) {
                    benchPlayers.set(i - 11, null);
                }
            }
        } else {
            // Used when no previous lineup with players is stored.
            resetToDefaultFormation();
        }
    }

    @Override
    public boolean isEmptySlot(int position) {
        // Only starter slots are checked here; bench slots are handled by onEmptyBenchSlotClicked.
        return startingPlayers.get(position) == null;
    }

    @Override
    public boolean isDragEnabled() {
        return false;
    }

    /**
     * Local lineups have no captain and no swaps: those sections stay hidden.
     */
    private void initViews() {
        findViewById(R.id.captainLayout).setVisibility(View.GONE);
        findViewById(R.id.swapLayout).setVisibility(View.GONE);
    }

    /**
     * Shows the formation of the restored lineup.
     */
    private void setupControls() {
        updateFormationLabel();
    }

    /**
     * Replaces the action bar title with a single-line, end-ellipsized, bold 22dp label.
     */
    protected void setupActionBarTitle() {
        TextView titleTextView = new TextView(getApplicationContext());
        titleTextView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleTextView.setText("Formazione");
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        titleTextView.setTextColor(ContextCompat.getColor(this, R.color.darkfmblue));
        titleTextView.setMaxLines(1);
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        titleTextView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        getSupportActionBar().setCustomView(titleTextView);
    }

    @Override
    public boolean isInteractive() {
        // Field slots always respond to taps on this screen.
        return true;
    }

    @Override
    public void onEmptySlotClick(int position) {
        openPlayerSelector(position);
    }

    /**
     * Loads the lineup saved for day - 1; for day 1 the repository is never queried and only the
     * toast is shown.
     */
    @Override
    protected void onPrevDayClicked() {
        if (day - 1 <= 0) {
            ToastUtils.normal(LineupLocalTeamActivity.this, "Non e' stato possibile recuperare la formazione della giornata precedente").show();
        } else {
            ContentValues prevLineup = TeamRepository.getLineupByTeamDay(team.getAsInteger("id"), day - 1);
            if (prevLineup != null && prevLineup.size() > 0) {
                List<ContentValues> prevLineupPlayers = TeamRepository.getLineupPlayers(prevLineup.getAsInteger("id"));
                if (prevLineupPlayers != null && prevLineupPlayers.size() > 0) {
                    // The statics are replaced only when both the lineup and its players were
                    // found, and the field, lists and bench are then redrawn from them.
                    LineupLocalTeamActivity.previousLineup = prevLineup;
                    LineupLocalTeamActivity.previousLineupPlayers = prevLineupPlayers;
                    restorePreviousLineup();
                    refreshAll();
                    refreshField();
                    notifyBenchChanged();
                } else {
                    ToastUtils.normal(LineupLocalTeamActivity.this, "Non e' stata trovata nessuna formazione per la giornata precedente").show();
                }
            } else {
                ToastUtils.normal(LineupLocalTeamActivity.this, "Non e' stata trovata nessuna formazione per la giornata precedente").show();
            }
        }
    }

    @Override
    public void bindPlayerView(PlayerView playerView, int position) {
        // Empty slots are left unbound.
        String player = startingPlayers.get(position);
        if (player != null) bindPlayerCard(playerView, player);
    }

    @Override
    protected void onSaveClicked() {
        // Any empty starter blocks saving, while empty bench slots are allowed and skipped below.
        if (startingPlayers.contains(null)) {
            ToastUtils.error(LineupLocalTeamActivity.this, "Non e' possibile salvare una formazione incompleta").show();
            return;
        }

        try {
            List<ContentValues> finalStarting = new ArrayList<>();
            List<ContentValues> finalBench = new ArrayList<>();
            for (String player : startingPlayers) {
                // A starter missing from playersByName aborts the save with an error before
                // anything is written.
                JSONObject playerObj = playersByName.get(player);
                if (playerObj == null) {
                    ToastUtils.error(LineupLocalTeamActivity.this, "Non puoi inviare una formazione che contiene giocatori non presenti in rosa").show();
                    return;
                }
                ContentValues playerValues = new ContentValues();
                playerValues.put("name", player);
                playerValues.put("role", playerObj.getString("role"));
                finalStarting.add(playerValues);
            }
            for (String player : benchPlayers) {
                if (player == null) continue;
                JSONObject playerObj = playersByName.get(player);
                if (playerObj == null) {
                    ToastUtils.error(LineupLocalTeamActivity.this, "Non puoi inviare una formazione che contiene giocatori non presenti in rosa").show();
                    return;
                }
                ContentValues playerValues = new ContentValues();
                playerValues.put("name", player);
                playerValues.put("role", playerObj.getString("role"));
                finalBench.add(playerValues);
            }

            // A return value of 1 is treated as success, which enables ads and shows the post-save
            // dialog; any other value, or an exception such as a missing "role", shows the same
            // error toast.
            int response = TeamRepository.saveLineup(team.getAsInteger("id"), day, formation, finalStarting, finalBench);
            if (response == 1) {
                adsEnabled = true;
                showPostSaveDialog();
            } else {
                ToastUtils.error(LineupLocalTeamActivity.this, "Errore durante l'invio della formazione").show();
            }

        } catch (Exception e) {
            ToastUtils.error(LineupLocalTeamActivity.this, "Errore durante l'invio della formazione").show();
        }
    }

    @Override
    protected void onEmptyBenchSlotClicked(int playerIndex) {
        // Switches the shared selection state to bench mode for this slot before the sheet opens.
        selectingMode = true;
        benchMode = true;
        selectedSlot = playerIndex;
        selectablePlayers.clear();
        // Players already placed as starters or on the bench are excluded, so no player can be
        // picked twice; the set also holds null from empty slots, which matches no roster name.
        Set<String> selectedPlayers = new HashSet<>();
        selectedPlayers.addAll(startingPlayers);
        selectedPlayers.addAll(benchPlayers);
        try {
            for (int i = 0; i < teamPlayers.length(); i++) {
                String player = teamPlayers.getJSONObject(i).getString("player");
                if (!selectedPlayers.contains(player)) selectablePlayers.add(player);
            }
        } catch (Exception e) {
            //DO NOTHING
        }
        // Sorts by role in the order P, D, C, T, A; a role outside that list gets index -1 and
        // sorts first, and players with the same role keep roster order because Collections.sort
        // is stable.
        final List<String> roles = Arrays.asList(new String[]{"P", "D", "C", "T", "A"});
        Collections.sort(selectablePlayers, new Comparator<String>() {
            @Override
            public int compare(String player0, String player1) {
                try {
                    JSONObject player0Obj = playersByName.get(player0);
                    JSONObject player1Obj = playersByName.get(player1);
                    String player0Role = player0Obj.getString("role");
                    String player1Role = player1Obj.getString("role");
                    int player0Index = roles.indexOf(player0Role);
                    int player1Index = roles.indexOf(player1Role);
                    if (player0Index > player1Index) return 1;
                    else if (player0Index < player1Index) return -1;
                } catch (Exception e) {
                    //DO NOTHING
                }
                // An exception while reading roles makes the two players compare as equal.
                return 0;
            }
        });
        showPlayerSelectSheet();
    }

    @Override
    public void onPlayerClick(int position) {
        // Tapping a placed starter removes it from its slot, and the save button state is
        // recomputed because the lineup is now incomplete.
        startingPlayers.set(position, null);
        fieldFragment.refreshSlot(position);
        updateSaveButton();
    }

    @Override
    public void onPlayerLongClick(PlayerView playerView, int position) {
        //DO NOTHING - NOT IMPLEMENTED
    }

    @Override
    public String getFormation() {
        return formation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When readIntentExtras fails, finish is called and the method returns before any view is
        // set up.
        super.onCreate(savedInstanceState);
        if (!readIntentExtras()) {
            finish();
            return;
        } else {
            initViews();
            // Slots are created before restorePreviousLineup because it writes into them by index.
            fillEmptySlots();
            fillBenchSlots();
            addAvailableFormations();
            indexPlayers();
            restorePreviousLineup();
            setupBench();
            refreshAll();
            refreshField();
            setupControls();
            setupButtons();
            setupActionBarTitle();
        }
        // Runs only when the extras were valid: the notifications toggle is shown greyed out and
        // made unclickable.
        notificationsLayout.setClickable(false);
        notificationsLayout.setAlpha(0.5f);
        notificationsLayout.setBackgroundResource(R.drawable.lineup_toggle_off_background);
        notificationsLabel.setText("NOTIFICHE DISATTIVATE");
        notificationsLabel.setTextColor(ContextCompat.getColor(this, R.color.bluegrey));
        notificationsIcon.setImageResource(R.drawable.notificationsoff);
        notificationsCheckmark.setVisibility(View.INVISIBLE);
        loadInterstitialAd();
    }
}
