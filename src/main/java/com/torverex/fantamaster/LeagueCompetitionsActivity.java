/*
 * Shows a league's competitions as a list and lets the league admin change per-competition
 * options, open the fixtures editor, delete competitions and view per-round details in a bottom
 * sheet. onCreate indexes the league's teams by id, builds CompetitionAdapter over the shared
 * competitions list and calls loadCompetitions, whose success handler refills that list in place
 * and notifies the adapter. Admin rights are decided in several places by comparing the league's
 * admin_email with the session email, ignoring case. The option editors share activity fields: a
 * show…OptionsSheet method sets editedCompetition and either f1Points or rankingOrder/h2hOrder,
 * OptionsAdapter reads and changes those same lists, and saveOptions serialises them and reloads
 * the list. Server calls are wrapped by the dialog held in progressDialog, which the response
 * handlers dismiss.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;

public class LeagueCompetitionsActivity extends MyBaseActivity {

    /**
     * Static, so it is shared by every instance of this activity; onCreate reassigns it from
     * MyApplication.currentLeague each time. It supplies the league id for each API call, the
     * admin_email behind all admin checks and the teams array, and loadCompetitions writes the
     * fresh competitions array back into this same object.
     */
    private static JSONObject leagueData;

    /**
     * Team JSON objects keyed by numeric id, filled once in onCreate. List rows use it to turn
     * winner, second and third ids into names, and the details sheet uses it to turn round team
     * ids into team rows; ids missing from the map show as "Non disponibile" or are skipped.
     */
    private Map<Long,JSONObject> teamsById;
    /**
     * Compared with a competition's first and last day numbers to choose the status text in each
     * row; it is read once in onCreate and not refreshed while the activity lives.
     */
    private int currentSeason;

    /**
     * This is the same list object passed to CompetitionAdapter, which reads it by position, so
     * loadCompetitions must clear and refill it rather than assign a new list, or the adapter
     * would keep the old rows.
     */
    private List<JSONObject> competitions;
    /**
     * Holds the dialog currently shown, if any. Each new show overwrites the reference, so
     * response handlers dismiss whichever dialog is current, including one opened by an earlier
     * step such as saveOptions.
     */
    private Dialog progressDialog;
    private CompetitionAdapter competitionsAdapter;

    /**
     * The competition whose options sheet is open; saveOptions takes the competition id for the
     * payload from here, so it must be set before the Save button can be pressed.
     */
    private JSONObject editedCompetition;
    /**
     * When non-null, OptionsAdapter switches to Formula 1 mode (one header plus one row per value)
     * and ignores the two order lists. The +/- buttons change entries in place with set.
     */
    private List<Integer> f1Points;
    /**
     * Head-to-head criteria codes in priority order, or null when the edited competition type has
     * no such section. OptionsAdapter swaps entries in place and saveOptions sends the order as it
     * stands.
     */
    private List<String> h2hOrder;
    /**
     * Ranking criteria codes in priority order, or null when not used by the competition type;
     * placed before the head-to-head section in OptionsAdapter's flat positions.
     */
    private List<String> rankingOrder;

    /**
     * Binds each competition JSON to a swipe-layout row. getView reads the outer competitions list
     * by position, which is the same list given to the constructor, so both views of the data stay
     * in step.
     */
    private class CompetitionAdapter extends ArrayAdapter<JSONObject> {

        public CompetitionAdapter(Context context, int cellViewResourceId, List<JSONObject> rows) {
            super(context, cellViewResourceId, rows);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parentView) {

            View cellView = null;

            // Standard view recycling: a new cell is inflated only when there is no view to reuse,
            // so everything below must reset any state a reused row could carry over.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cellView = inflater.inflate(R.layout.league_competitions_cell, parentView, false);
            }
            else {
                cellView = convertView;
            }

            // The cell layout's root must be a SwipeLayout for this cast to hold. Swiping is
            // turned off and a recycled row is closed without animation, so a reused row never
            // appears with its action panel open.
            SwipeLayout swipeLayout = (SwipeLayout) cellView;
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            swipeLayout.setSwipeEnabled(false);
            swipeLayout.close(false, false);

            ((TextView)swipeLayout.findViewById(R.id.editFixturesLabel)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
            ((TextView)swipeLayout.findViewById(R.id.deleteLabel)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
            ((TextView)swipeLayout.findViewById(R.id.editOptionsLabel)).setTypeface(MyApplication.getTypeface("AkrobatBold"));

            // Captured as final so each listener below acts on this row's competition, even after
            // the same view is later rebound to another position with new listeners.
            final JSONObject competition = competitions.get(position);
            RelativeLayout rightLayout = (RelativeLayout) swipeLayout.findViewById(R.id.rightBox);
            rightLayout.setClickable(true);
            // Tapping the right box opens the action menu built by showCompetitionMenu, which
            // offers only the actions the user's role and the competition allow.
            rightLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     showCompetitionMenu(competition);
                }
            });
            final TextView competitionTypeLabel = (TextView)swipeLayout.findViewById(R.id.competitionTypeLabel);
            final TextView competitionStatusLabel = (TextView)swipeLayout.findViewById(R.id.competitionStatusLabel);
            final TextView competitionStartLabel = (TextView)swipeLayout.findViewById(R.id.competitionStartLabel);
            final TextView competitionEndLabel = (TextView)swipeLayout.findViewById(R.id.competitionEndLabel);
            final TextView competitionTypeText = (TextView)swipeLayout.findViewById(R.id.competitionType);
            final TextView competitionStatusText = (TextView)swipeLayout.findViewById(R.id.competitionStatus);
            final TextView competitionStartText = (TextView)swipeLayout.findViewById(R.id.competitionStart);
            final TextView competitionEndText = (TextView)swipeLayout.findViewById(R.id.competitionEnd);
            final TextView competitionNameText = (TextView)swipeLayout.findViewById(R.id.competitionName);
            final TextView firstTeamNameText = (TextView)swipeLayout.findViewById(R.id.firstName);
            final TextView secondTeamNameText = (TextView)swipeLayout.findViewById(R.id.secondName);
            final TextView thirdTeamNameText = (TextView)swipeLayout.findViewById(R.id.thirdName);
            final ImageView competitionIconView = (ImageView)swipeLayout.findViewById(R.id.competitionIcon);
            competitionTypeLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            competitionStatusLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            competitionStartLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            competitionEndLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            competitionTypeText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            competitionStatusText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            competitionStartText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            competitionEndText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            competitionNameText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            firstTeamNameText.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
            secondTeamNameText.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
            thirdTeamNameText.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

            // All fields are blanked before parsing because a recycled row still shows the
            // previous competition; if a JSON read below throws, the fields not yet reached stay
            // empty instead of showing stale values.
            competitionNameText.setText("");
            competitionStartText.setText("");
            competitionEndText.setText("");
            competitionStatusText.setText("");
            competitionTypeText.setText("");
            competitionIconView.setImageDrawable(null);
            firstTeamNameText.setText("");
            secondTeamNameText.setText("");
            thirdTeamNameText.setText("");
            try {
                competitionNameText.setText(competition.getString("name"));
                // Days are stored as strings and parsed to ints; the first and last entries give
                // the range shown, for example "5a" and "10a". An empty days array makes
                // getString(0) throw a JSONException, which skips the rest of the block and leaves
                // only the name filled.
                JSONArray daysArray = competition.getJSONArray("days");
                int firstDay = Integer.valueOf(daysArray.getString(0));
                int lastDay = Integer.valueOf(daysArray.getString(daysArray.length()-1));
                competitionStartText.setText(String.format("%da", firstDay));
                competitionEndText.setText(String.format("%da", lastDay));

                // Status is picked from currentSeason. With firstDay 5 and lastDay 10: a value of
                // 10 or more gives "Finita", 4 to 9 gives "In corso" (the day before the start
                // already counts), and 3 or less gives "Non iniziata".
                if ( currentSeason >= lastDay ) {
                    competitionStatusText.setText("Finita");
                }
                else if ( currentSeason >= (firstDay - 1) ) {
                    competitionStatusText.setText("In corso");
                }
                else {
                    competitionStatusText.setText("Non iniziata");
                }

                // Maps the type code to a label and icon: p and o share the points icon, f is a
                // league, c groups plus playoff, h playoff only. Unknown codes get an empty label
                // and no icon.
                switch ( competition.getString("type") ) {
                    case "p":
                        competitionTypeText.setText("Somma Punti");
                        competitionIconView.setImageResource(R.drawable.cmp_punti);
                        break;

                    case "o":
                        competitionTypeText.setText("Formula 1");
                        competitionIconView.setImageResource(R.drawable.cmp_punti);
                        break;

                    case "f":
                        competitionTypeText.setText("Campionato");
                        competitionIconView.setImageResource(R.drawable.cmp_campionato);
                        break;

                    case "c":
                        competitionTypeText.setText("Gironi + Playoff");
                        competitionIconView.setImageResource(R.drawable.cmp_gironi);
                        break;

                    case "h":
                        competitionTypeText.setText("Playoff");
                        competitionIconView.setImageResource(R.drawable.cmp_playoff);
                        break;

                    default:
                        competitionTypeText.setText("");
                        competitionIconView.setImageDrawable(null);
                        break;
                }

                // isNull is true both for a missing key and for a JSON null, so a podium slot
                // shows a team name only when the id is present and is a known team; otherwise it
                // reads "Non disponibile". Second and third below follow the same rule.
                if ( competition.isNull("winner") == false && teamsById.containsKey(competition.getLong("winner")) ) {
                    JSONObject winner = teamsById.get(competition.getLong("winner"));
                    firstTeamNameText.setText(winner.getString("team_name"));
                }
                else {
                    firstTeamNameText.setText("Non disponibile");
                }
                if ( competition.isNull("second") == false && teamsById.containsKey(competition.getLong("second")) ) {
                    JSONObject second = teamsById.get(competition.getLong("second"));
                    secondTeamNameText.setText(second.getString("team_name"));
                }
                else {
                    secondTeamNameText.setText("Non disponibile");
                }
                if ( competition.isNull("third") == false && teamsById.containsKey(competition.getLong("third")) ) {
                    JSONObject third = teamsById.get(competition.getLong("third"));
                    thirdTeamNameText.setText(third.getString("team_name"));
                }
                else {
                    thirdTeamNameText.setText("Non disponibile");
                }
            }
            catch (JSONException e) {}

            // The delete button is bound on every row; id 0 marks a built-in competition that
            // cannot be deleted, and that check runs before any dialog appears.
            ImageButton deleteButton = (ImageButton) swipeLayout.findViewById(R.id.deleteButton);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        long competitionId = competition.getLong("id");
                        if ( competitionId == 0 ) {
                            toast.ToastUtils.warning(LeagueCompetitionsActivity.this, "Questa competizione non puo' essere eliminata").show();
                            return;
                        }
                        // On SI a progress dialog is shown and leaveCompetition is called with the
                        // league and competition ids; on success that dialog is replaced by a
                        // loading dialog which loadCompetitions' handlers later dismiss.
                        // showDeleteConfirm runs the same flow from the menu.
                        AlertDialog dialog = new AlertDialog.Builder(LeagueCompetitionsActivity.this).setTitle("ELIMINA COMPETIZIONE").setMessage("Sei sicuro di voler eliminare questa competizione? L'operazione non e' reversibile!").setPositiveButton("SI", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                try {
                                    progressDialog = ProgressDialogs.show(LeagueCompetitionsActivity.this, "COMPETIZIONI", "Operazione in corso...", true, false);
                                    ApiClient.leaveCompetition(leagueData.getLong("id"), competition.getLong("id"), new JsonHttpResponseHandler() {
                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                            // The failure overload that receives a plain string
                                            // body forwards with a null JSON body, so in the
                                            // handler below response.getString throws and the
                                            // catch shows the generic error message instead.
                                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                                            // Network callbacks can arrive after the activity is
                                            // destroyed; returning early avoids touching dialogs
                                            // and toasts bound to a dead activity.
                                            if (isDestroyed()) return;
                                            if ( progressDialog != null ) progressDialog.dismiss();
                                            try {
                                                toast.ToastUtils.error(LeagueCompetitionsActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                                            }
                                            catch (Exception ex_2) {
                                                toast.ToastUtils.error(LeagueCompetitionsActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                            if (isDestroyed()) return;
                                            if ( progressDialog != null ) progressDialog.dismiss();
                                            // The first dialog is dismissed and a loading one is
                                            // shown at once, so the user sees continuous progress
                                            // while the list is fetched again.
                                            progressDialog = ProgressDialogs.show(LeagueCompetitionsActivity.this, "COMPETIZIONI", "Caricamento in corso...", true, false);
                                            loadCompetitions();
                                        }
                                    });
                                }
                                catch (JSONException e) {}
                            }
                        }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create();

                        // Dialog buttons exist only once the dialog is shown, so their colours are
                        // set in onShow; each button is null-checked because this dialog defines
                        // no neutral button.
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                try {
                                    TextView positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                    TextView negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                    TextView neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                                    if (positiveButton != null) positiveButton.setTextColor(Color.parseColor("#090c65"));
                                    if (negativeButton != null) negativeButton.setTextColor(Color.parseColor("#FF0040"));
                                    if (neutralButton != null) neutralButton.setTextColor(Color.parseColor("#090c65"));
                                }
                                catch (Exception ex) {}
                            }
                        });

                        dialog.show();
                    }
                    catch (JSONException ex) {}
                }
            });

            // Bound on every row, but options can change only for the admin and only on
            // non-default competitions of types f, c, h or o.
            ImageButton editOptionsButton = (ImageButton) swipeLayout.findViewById(R.id.editOptionsButton);
            editOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        String adminEmail = leagueData.getString("admin_email");
                        if ( !adminEmail.equalsIgnoreCase(SessionManager.getInstance().getEmail()) ) {
                            toast.ToastUtils.warning(LeagueCompetitionsActivity.this, "Solo l'admin puo' modificare le opzioni della competizione").show();
                            return;
                        }
                        // Id 0 (built-in) or a type outside f, c, h and o means there is nothing
                        // to configure; a "p" competition, for example, stops here with a warning.
                        if ( (competition.getLong("id") == 0) || (Arrays.asList(new String[]{"f", "c", "h", "o"}).contains(competition.getString("type")) == false) ) {
                            toast.ToastUtils.warning(LeagueCompetitionsActivity.this, "Questa competizione non prevede opzioni personalizzabili").show();
                            return;
                        }
                        // Type o goes to the Formula 1 points editor; f, c and h go to the ranking
                        // and head-to-head order editor, which decides itself which sections to
                        // show.
                        if ( competition.getString("type").equalsIgnoreCase("o") ) {
                            showF1Options(competition);
                        }
                        else {
                            showStandingsOptions(competition);
                        }
                    }
                    catch (Exception ex) {}
                }
            });

            ImageButton editFixturesButton = (ImageButton) swipeLayout.findViewById(R.id.editFixturesButton);
            editFixturesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Only rounds with with_ranking true and a ranking_type of "games",
                        // ignoring case, have editable fixtures. This filter runs before the admin
                        // check, so a round without either key makes getBoolean or getString throw
                        // and the catch ends the click with no message.
                        List<JSONObject> roundsWithFixtures = new ArrayList<>();
                        JSONArray rounds = competition.getJSONArray("rounds");
                        for (int i = 0; i < rounds.length(); i++) {
                            JSONObject round = rounds.getJSONObject(i);
                            if ((round.getBoolean("with_ranking") == true) && round.getString("ranking_type").equalsIgnoreCase("games")) {
                                roundsWithFixtures.add(round);
                            }
                        }
                        String adminEmail = leagueData.getString("admin_email");
                        if (!adminEmail.equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                            toast.ToastUtils.warning(LeagueCompetitionsActivity.this, "Solo l'admin puo' eseguire questa operazione").show();
                            return;
                        }
                        if (roundsWithFixtures.size() == 0) {
                            toast.ToastUtils.warning(LeagueCompetitionsActivity.this, "Questa competizione non prevede un calendario modificabile").show();
                            return;
                        }
                        // With exactly one such round the editor opens directly; with more, a
                        // picker lets the user choose. Either way the editor receives the whole
                        // competition and the chosen round as JSON strings in the intent extras.
                        if (roundsWithFixtures.size() == 1) {
                            Intent editFixturesIntent = new Intent(LeagueCompetitionsActivity.this, LeagueFixturesEditorActivity.class);
                            editFixturesIntent.putExtra("competition", competition.toString());
                            editFixturesIntent.putExtra("competition_round", roundsWithFixtures.get(0).toString());
                            startActivity(editFixturesIntent);
                        }
                        else {
                            app.ui.picker.PickerDialog picker = new app.ui.picker.PickerDialog(LeagueCompetitionsActivity.this, "Seleziona Calendario");
                            app.ui.picker.PickerItem[] pickerItems = new app.ui.picker.PickerItem[roundsWithFixtures.size()];
                            for (int i = 0; i < roundsWithFixtures.size(); i++) {
                                // Each picker item's id is its index i in roundsWithFixtures, and
                                // the click listener below uses id to fetch the round back from
                                // that list.
                                pickerItems[i] = new app.ui.picker.PickerItem(i, roundsWithFixtures.get(i).getString("name"), null);
                            }
                            picker.addItems(pickerItems);
                            picker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                    Intent editFixturesIntent = new Intent(LeagueCompetitionsActivity.this, LeagueFixturesEditorActivity.class);
                                    editFixturesIntent.putExtra("competition", competition.toString());
                                    editFixturesIntent.putExtra("competition_round", roundsWithFixtures.get((int) id).toString());
                                    startActivity(editFixturesIntent);
                                }
                            });
                            picker.show();
                        }
                    }
                    catch (JSONException ex) {}
                }
            });

            return swipeLayout;
        }
    }

    /**
     * Flattens the shared option fields into one RecyclerView. View types: 0 ranking header, 1
     * ranking criterion, 2 head-to-head header, 3 head-to-head criterion, 4 Formula 1 header, 5
     * Formula 1 points row. It keeps no data of its own, so counts and rows always come from the
     * activity fields at bind time.
     */
    private class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.OptionViewHolder> {

        public class OptionViewHolder extends RecyclerView.ViewHolder {

            public OptionViewHolder(View itemView, int viewType) {
                super(itemView);
            }
        }

        /**
         * Turns a criterion code into its Italian label; an unrecognised code is shown as the raw
         * code rather than dropped, so new server codes still appear.
         */
        private String criterionLabel(final String type) {
            switch (type) {
                case "vs": return "Scontri Diretti";
                case "fpoints": return "FantaPunti";
                case "wins": return "Vittorie";
                case "diff": return "Differenza Reti";
                case "goals": return "Gol Fatti";
                case "awaygoals": return "Gol in Trasferta";
            }
            return type;
        }

        @Override
        public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = null;
            switch (viewType) {
                case 0:
                case 2:
                case 4:
                    // Header item.
                    item = LayoutInflater.from(parent.getContext()).inflate(R.layout.league_competitions_options_header, parent, false);
                    break;
                case 1:
                case 3:
                    // Item with options.
                    item = LayoutInflater.from(parent.getContext()).inflate(R.layout.league_competitions_options_item, parent, false);
                    break;
                default:
                    // F1 item.
                    item = LayoutInflater.from(parent.getContext()).inflate(R.layout.league_competitions_f1_item, parent, false);
                    break;
            }
            return new OptionViewHolder(item, viewType);
        }

        @Override
        public void onBindViewHolder(OptionViewHolder holder, final int position) {
            // The type comes from the same position maths as getItemViewType, so binding and
            // layout choice always agree on what a position holds.
            final int viewType = getItemViewType(position);
            final View item = holder.itemView;

            switch (viewType) {
                case 0: // Ranking order header item.
                case 2: // H2H order header item.
                case 4: // F1 header item.
                    TextView headerLabel = (TextView) item.findViewById(R.id.header);
                    switch (viewType) {
                        case 0:
                            headerLabel.setText("Ordinamento Classifica");
                            break;
                        case 2:
                            headerLabel.setText("Criterio Passaggio Turno");
                            break;
                        case 4:
                            headerLabel.setText("Punteggi Formula 1");
                            break;
                    }
                    break;

                case 1: // Ranking line item.
                case 3: // H2H line item.
                    // Recomputes section sizes each bind. With 5 ranking criteria and 2
                    // head-to-head criteria, rankingCount is 6 (header at 0, rows 1 to 5), the
                    // head-to-head header sits at 6, and its rows at 7 and 8.
                    int rankingCount = (rankingOrder != null) ? (rankingOrder.size() + 1) : 0;
                    int h2hCount = (h2hOrder != null) ? (h2hOrder .size() + 1) : 0;
                    // Converts an adapter position into an index inside its own list: ranking
                    // position 3 gives index 2, and head-to-head position 7 gives 7 - 6 - 1 = 0.
                    // When rankingOrder is null, rankingCount is 0, so head-to-head position 1
                    // gives index 0.
                    final int positionInType = (viewType == 1) ? (position - 1) : (position - rankingCount - 1);
                    // listCount equals the size of the list this row belongs to, since both counts
                    // include one header.
                    int listCount = (viewType == 1) ? (rankingCount - 1) : (h2hCount - 1);
                    final List<String> order = (viewType == 1) ? rankingOrder : h2hOrder;
                    String criterion = criterionLabel(order.get(positionInType));
                    TextView labelText = (TextView) item.findViewById(R.id.criteriaLabel);
                    labelText.setText(criterion);
                    ImageButton moveUpButton = (ImageButton) item.findViewById(R.id.moveUpButton);
                    ImageButton moveDownButton = (ImageButton) item.findViewById(R.id.moveDownButton);
                    // The first criterion cannot move up, so its button is hidden but keeps its
                    // space; the listener is also cleared so a recycled row cannot fire a stale
                    // swap.
                    if (positionInType > 0) {
                        moveUpButton.setVisibility(View.VISIBLE);
                        moveUpButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                List<String> list = (viewType == 1) ? rankingOrder : h2hOrder;
                                // Swaps the two entries and rebinds both rows. For ranking
                                // position 3 (index 2), up swaps indices 2 and 1 and rebinds
                                // positions 2 and 3. The rebind matters because each row's
                                // listeners capture its position and index at bind time.
                                Collections.swap(list, positionInType, positionInType - 1);
                                notifyItemRangeChanged(position - 1, 2);
                            }
                        });
                    }
                    else {
                        moveUpButton.setVisibility(View.INVISIBLE);
                        moveUpButton.setOnClickListener(null);
                    }
                    // Only the last criterion hides move-down; with 5 criteria, indices 0 to 3
                    // show it and index 4 does not.
                    if (positionInType < (listCount - 1)) {
                        moveDownButton.setVisibility(View.VISIBLE);
                        moveDownButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                List<String> list = (viewType == 1) ? rankingOrder : h2hOrder;
                                // Down swaps the index with the next one and rebinds this position
                                // and the one after it, the mirror case of move-up.
                                Collections.swap(list, positionInType, positionInType + 1);
                                notifyItemRangeChanged(position, 2);
                            }
                        });
                    }
                    else {
                        moveDownButton.setVisibility(View.INVISIBLE);
                        moveDownButton.setOnClickListener(null);
                    }
                    break;

                default: // F1 points item.
                    // Position 0 is the Formula 1 header, so row positions 1 to N map to f1Points
                    // indices 0 to N-1.
                    final int positionInPoints = position - 1;
                    TextView labelView = (TextView) item.findViewById(R.id.pointsLabel);
                    TextView pointsText = (TextView) item.findViewById(R.id.pointsValue);
                    // Indices 0 to 9 read as single places, 1° to 10°; index 10 covers places 11
                    // to 15, and any later index reads as places 16 to 20. With the default 12
                    // values, each label appears once.
                    if (positionInPoints < 10) {
                        labelView.setText(String.format("%d° Posto", positionInPoints + 1));
                    } else if (positionInPoints == 10) {
                        labelView.setText("Dall'11° al 15° Posto");
                    } else {
                        labelView.setText("Dal 16° al 20° Posto");
                    }
                    pointsText.setText(String.valueOf(f1Points.get(positionInPoints)));
                    ImageButton increaseButton = (ImageButton) item.findViewById(R.id.increaseButton);
                    ImageButton decreaseButton = (ImageButton) item.findViewById(R.id.decreaseButton);
                    increaseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Increase has no upper limit; decrease stops at 0. Descending order
                            // is not enforced while editing, only when saveOptions runs.
                            int oldValue = f1Points.get(positionInPoints);
                            int newValue = oldValue + 1;
                            f1Points.set(positionInPoints, newValue);
                            notifyItemChanged(position);
                        }
                    });
                    decreaseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int oldValue = f1Points.get(positionInPoints);
                            int newValue = Math.max(0, oldValue - 1);
                            f1Points.set(positionInPoints, newValue);
                            notifyItemChanged(position);
                        }
                    });
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Formula 1 mode wins over the order lists; showF1OptionsSheet nulls those lists
            // anyway, so the two modes never mix.
            if (f1Points != null) {
                return ((position == 0) ? 4 /* F1 header item. */ : 5 /* F1 points item. */);
            }
            int rankingCount = (rankingOrder != null) ? (rankingOrder.size() + 1) : 0; // +1 for header item.
            int h2hCount = (h2hOrder != null) ? (h2hOrder.size() + 1) : 0; // +1 for header item.
            // The rankingCount > 0 guard is needed because when rankingOrder is null, position 0
            // must fall through to the head-to-head header instead.
            if ((rankingCount > 0) && (position == 0)) {
                return 0; // Ranking order header item.
            }
            else if (position < rankingCount) {
                return 1; // Options item.
            }
            else if (position == rankingCount) {
                return 2; // H2H order header item.
            }
            else {
                return 3; // Options item.
            }
        }

        @Override
        public int getItemCount() {
            // Default Formula 1 values give 12 + 1 = 13 rows; type c with default orders gives (5
            // + 1) + (2 + 1) = 9 rows; type f gives 6; type h gives 3.
            if (f1Points != null) {
                return (f1Points.size() + 1);
            }
            int count = (rankingOrder != null) ? (rankingOrder.size() + 1) : 0; // +1 for header item.
            if (h2hOrder != null) {
                count += h2hOrder.size() + 1; // +1 for header item.
            }
            return count;
        }
    }

    /**
     * Same round filter and one-or-many choice as the row's fixtures button, without an admin
     * check; it is reached from showCompetitionMenu, which lists this action only for the admin.
     */
    private void openFixturesEditor(final JSONObject competition) {
        try {
            List<JSONObject> roundsWithFixtures = new ArrayList<>();
            JSONArray rounds = competition.getJSONArray("rounds");
            for (int i = 0; i < rounds.length(); i++) {
                JSONObject round = rounds.getJSONObject(i);
                // A round counts only when with_ranking is true and ranking_type equals "games"
                // ignoring case; rounds missing either key make the read throw, and the catch
                // below ends the action with no message.
                if ((round.getBoolean("with_ranking") == true) && round.getString("ranking_type").equalsIgnoreCase("games")) {
                    roundsWithFixtures.add(round);
                }
            }
            if (roundsWithFixtures.size() == 0) {
                toast.ToastUtils.warning(LeagueCompetitionsActivity.this, "Questa competizione non prevede un calendario modificabile").show();
                return;
            }
            // A single matching round skips the picker, and the return keeps the picker code below
            // from running too.
            if (roundsWithFixtures.size() == 1) {
                Intent editFixturesIntent = new Intent(LeagueCompetitionsActivity.this, LeagueFixturesEditorActivity.class);
                editFixturesIntent.putExtra("competition", competition.toString());
                editFixturesIntent.putExtra("competition_round", roundsWithFixtures.get(0).toString());
                startActivity(editFixturesIntent);
                return;
            }
            // Picker item ids are indices into roundsWithFixtures, which is captured by the
            // listener and used to fetch the chosen round when an item is tapped.
            app.ui.picker.PickerDialog picker = new app.ui.picker.PickerDialog(LeagueCompetitionsActivity.this, "Seleziona Calendario");
            app.ui.picker.PickerItem[] pickerItems = new app.ui.picker.PickerItem[roundsWithFixtures.size()];
            for (int i = 0; i < roundsWithFixtures.size(); i++) {
                pickerItems[i] = new app.ui.picker.PickerItem(i, roundsWithFixtures.get(i).getString("name"), null);
            }
            picker.addItems(pickerItems);
            picker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    Intent editFixturesIntent = new Intent(LeagueCompetitionsActivity.this, LeagueFixturesEditorActivity.class);
                    editFixturesIntent.putExtra("competition", competition.toString());
                    editFixturesIntent.putExtra("competition_round", roundsWithFixtures.get((int) id).toString());
                    startActivity(editFixturesIntent);
                }
            });
            picker.show();
        }
        catch (Exception ex) {}
    }

    /**
     * Loads the stored Formula 1 points from options.f1 when present, otherwise uses 12 default
     * values, then opens the editor sheet. If f1 exists but is not an array, getJSONArray throws
     * and the catch returns without showing anything.
     */
    private void showF1Options(final JSONObject competition) {
        try {
            List<Integer> currentPoints = null;
            // has and isNull are both checked because a key holding JSON null would make
            // getJSONObject throw.
            if (competition.has("options") && (competition.isNull("options") == false)) {
                JSONObject options = competition.getJSONObject("options");
                if (options.has("f1")) {
                    JSONArray pointsArray = options.getJSONArray("f1");
                    currentPoints = new ArrayList<>();
                    for (int i = 0; i < pointsArray.length(); i++) {
                        currentPoints.add(pointsArray.getInt(i));
                    }
                }
            }
            if (currentPoints == null) {
                // Arrays.asList returns a fixed-size list; it supports set, which is all the +/-
                // buttons use, but not add or remove, so any edit that changes the length would
                // need a copy first.
                currentPoints = Arrays.asList(20, 15, 12, 10, 8, 6, 4, 3, 2, 1, 0, 0);
            }
            showF1OptionsSheet(competition, currentPoints);
        }
        catch (Exception ex) {}
    }

    /**
     * Reads the stored ranking and head-to-head orders from options, filling either missing one
     * with defaults, then hands both to the sheet, which keeps only the sections the competition
     * type uses.
     */
    private void showStandingsOptions(final JSONObject competition) {
        try {
            List<String> currentRankingOrder = null;
            List<String> currentH2hOrder = null;
            if (competition.has("options") && (competition.isNull("options") == false)) {
                JSONObject options = competition.getJSONObject("options");
                if (options.has("ranking_order")) {
                    JSONArray rankingOrderArray = options.getJSONArray("ranking_order");
                    currentRankingOrder = new ArrayList<>();
                    for (int i = 0; i < rankingOrderArray.length(); i++) {
                        currentRankingOrder.add(rankingOrderArray.getString(i));
                    }
                }
                if (options.has("h2h")) {
                    JSONArray h2hOrderArray = options.getJSONArray("h2h");
                    currentH2hOrder = new ArrayList<>();
                    for (int i = 0; i < h2hOrderArray.length(); i++) {
                        currentH2hOrder.add(h2hOrderArray.getString(i));
                    }
                }
            }
            if (currentRankingOrder == null) {
                // These defaults are fixed-size lists, but Collections.swap only calls set, so
                // reordering works on them unchanged.
                currentRankingOrder = Arrays.asList("vs", "fpoints", "diff", "goals", "wins");
            }
            if (currentH2hOrder == null) {
                currentH2hOrder = Arrays.asList("awaygoals", "fpoints");
            }
            showStandingsOptionsSheet(competition, currentRankingOrder, currentH2hOrder);
        }
        catch (Exception ex) {}
    }

    /**
     * Opens a bottom sheet listing each round of the competition through DetailsAdapter. The sheet
     * is shown first and filled after, with a missing name giving an empty title.
     */
    private void showDetails(final JSONObject competition) {
        try {
            final BottomSheetLayout bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
            View sheetView = LayoutInflater.from(this).inflate(R.layout.league_competitions_details, bottomSheet, false);
            bottomSheet.showWithSheetView(sheetView);

            TextView titleLabel = (TextView) sheetView.findViewById(R.id.text_title);
            titleLabel.setText(competition.optString("name", ""));

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

            DetailsAdapter detailsAdapter = new DetailsAdapter(competition);

            RecyclerView detailsList = (RecyclerView) sheetView.findViewById(R.id.detailsRecycler);
            detailsList.setLayoutManager(layoutManager);
            detailsList.setAdapter(detailsAdapter);
        }
        catch (Exception ex) {}
    }

    /**
     * Called from the menu's options entry; type o uses the points editor and every other type
     * uses the order editor. A missing type throws and the catch closes nothing because nothing
     * was opened.
     */
    private void showOptions(final JSONObject competition) {
        try {
            if (competition.getString("type").equalsIgnoreCase("o")) {
                showF1Options(competition);
            }
            else {
                showStandingsOptions(competition);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Puts the activity into Formula 1 editing mode. The shared fields are set before
     * OptionsAdapter is created, since the adapter reads them for its count and rows; nulling the
     * order lists clears state left by a previous standings sheet.
     */
    private void showF1OptionsSheet(final JSONObject competition, final List<Integer> points) {
        editedCompetition = competition;
        f1Points = points;
        h2hOrder = null;
        rankingOrder = null;

        final BottomSheetLayout bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
        // Fixed heights: the sheet peeks 500 dp up and the list inside is capped at 430 dp, so the
        // 13 default rows scroll inside the list.
        bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(500));
        View sheetView = LayoutInflater.from(this).inflate(R.layout.league_competitions_options, bottomSheet, false);
        RecyclerView optionsList = (RecyclerView) sheetView.findViewById(R.id.optionsRecycler);
        ViewGroup.LayoutParams viewParams = optionsList.getLayoutParams();
        viewParams.height = DimensionUtils.dpToPx(430);
        optionsList.setLayoutParams(viewParams);

        bottomSheet.showWithSheetView(sheetView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        OptionsAdapter optionsAdapter = new OptionsAdapter();

        optionsList.setLayoutManager(layoutManager);
        optionsList.setAdapter(optionsAdapter);

        Button cancelButton = (Button) sheetView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheet.dismissSheet();
            }
        });

        Button saveButton = (Button) sheetView.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sheet is dismissed before saving, but the shared fields stay set, so
                // saveOptions still sees the edited values.
                bottomSheet.dismissSheet();
                saveOptions();
            }
        });
    }

    /**
     * Sets standings editing mode: f uses only the ranking order, c uses both, and h uses only the
     * head-to-head order. f1Points is nulled so OptionsAdapter does not stay in Formula 1 mode
     * from an earlier sheet.
     */
    private void showStandingsOptionsSheet(final JSONObject competition, final List<String> rankingList, final List<String> h2hList) {
        try {
            editedCompetition = competition;
            f1Points = null;
            String type = competition.getString("type");
            if (Arrays.asList(new String[]{"f", "c"}).contains(type)) {
                rankingOrder = rankingList;
            }
            else {
                rankingOrder = null;
            }
            if (Arrays.asList(new String[]{"c", "h"}).contains(type)) {
                h2hOrder = h2hList;
            }
            else {
                h2hOrder = null;
            }

            final BottomSheetLayout bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
            // Peek height is 70 dp plus, per shown section, 30 dp for the header and 40 dp per
            // criterion. With defaults: type c gives 70 + 230 + 110 = 410 dp, type f gives 300 dp,
            // type h gives 180 dp.
            int panelHeight = 70;
            if (rankingOrder != null) {
                panelHeight += 30;
                panelHeight += rankingOrder.size() * 40;
            }
            if (h2hOrder != null) {
                panelHeight += 30;
                panelHeight += h2hOrder.size() * 40;
            }
            bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(panelHeight));
            View sheetView = LayoutInflater.from(this).inflate(R.layout.league_competitions_options, bottomSheet, false);

            bottomSheet.showWithSheetView(sheetView);

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

            OptionsAdapter optionsAdapter = new OptionsAdapter();

            RecyclerView optionsList = (RecyclerView) sheetView.findViewById(R.id.optionsRecycler);
            optionsList.setLayoutManager(layoutManager);
            optionsList.setAdapter(optionsAdapter);

            Button cancelButton = (Button) sheetView.findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bottomSheet.dismissSheet();
                }
            });

            Button saveButton = (Button) sheetView.findViewById(R.id.saveButton);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same order as the Formula 1 sheet: the sheet closes, then saveOptions reads
                    // the lists that the adapter has been changing in place.
                    bottomSheet.dismissSheet();
                    saveOptions();
                }
            });
        }
        catch (Exception ex) {}
    }

    /**
     * Sends the edited options of editedCompetition to the server, then reloads the list. Formula
     * 1 values must not rise from one place to the next: equal neighbours such as 0, 0 pass, while
     * 20, 15, 16 fails at index 1 because 16 > 15.
     */
    private void saveOptions() {

        if ( f1Points != null ) {
            for (int i = 0; i < f1Points.size() - 1; i++) {
                int thisPoints = f1Points.get(i);
                int nextPoints = f1Points.get(i + 1);
                if (nextPoints > thisPoints) {
                    toast.ToastUtils.warning(LeagueCompetitionsActivity.this, "I punteggi devono essere in ordine decrescente").show();
                    return;
                }
            }
        }

        try {
            // Only the sections in use are added, so the options object holds ranking_order and/or
            // h2h in standings mode, or only f1 in Formula 1 mode.
            JSONObject options = new JSONObject();
            if (rankingOrder != null) {
                JSONArray rankingOrderArray = new JSONArray();
                for (String option : rankingOrder) {
                    rankingOrderArray.put(option);
                }
                options.put("ranking_order", rankingOrderArray);
            }
            if (h2hOrder != null) {
                JSONArray h2hOrderArray = new JSONArray();
                for (String option : h2hOrder) {
                    h2hOrderArray.put(option);
                }
                options.put("h2h", h2hOrderArray);
            }
            if (f1Points != null) {
                JSONArray pointsArray = new JSONArray();
                for (Integer points : f1Points) {
                    pointsArray.put(points.intValue());
                }
                options.put("f1", pointsArray);
            }
            // The payload has update_type "options", the competition id and the options object;
            // the league id goes as a separate argument to saveCompetitionsJson.
            JSONObject payload = new JSONObject();
            payload.put("update_type", "options");
            payload.put("competition", editedCompetition.getLong("id"));
            payload.put("options", options);

            // Not dismissed in onSuccess: loadCompetitions' handlers dismiss whatever
            // progressDialog is current, which is still this one.
            progressDialog = ProgressDialogs.show(LeagueCompetitionsActivity.this, "COMPETIZIONI", "Operazione in corso", true, false);
            ApiClient.saveCompetitionsJson(leagueData.getLong("id"), payload, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    if (isDestroyed()) return;
                    if ( progressDialog != null ) progressDialog.dismiss();
                    try {
                        toast.ToastUtils.error(LeagueCompetitionsActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                    }
                    catch (Exception ex) {
                        toast.ToastUtils.error(LeagueCompetitionsActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed()) return;
                    // Reloading the list gives each row the saved options, which the next sheet
                    // opening reads back from the competition's options field.
                    loadCompetitions();
                }
            });
        }
        catch (Exception ex) {}
    }

    /**
     * Builds the action menu for one row from the user's role and the competition. Each item
     * carries a fixed code (0 details, 1 options, 2 fixtures, 3 delete) and the click listener
     * branches on the same codes, so omitted items do not shift which action runs.
     */
    private void showCompetitionMenu(final JSONObject competition) {
        try {
            String adminEmail = leagueData.getString("admin_email");
            boolean isAdmin = adminEmail.equalsIgnoreCase(SessionManager.getInstance().getEmail());
            // optLong with default 0 means a competition with no id is treated as built-in, the
            // same as id 0.
            boolean isDefault = (competition.optLong("id", 0) == 0);
            List<app.ui.picker.PickerItem> items = new ArrayList<>();
            items.add(new app.ui.picker.PickerItem(0, "Visualizza Dettaglio", null));
            // Options appear only for the admin on non-default competitions of types f, c, h or o,
            // matching the checks on the row's options button.
            if (isAdmin && (isDefault == false)) {
                if (Arrays.asList(new String[]{"f", "c", "h", "o"}).contains(competition.getString("type"))) {
                    items.add(new app.ui.picker.PickerItem(1, "Opzioni Competizione", null));
                }
            }
            // Fixture editing is gated only on admin rights and on having at least one round with
            // ranking_type "games", so it can appear even for a built-in competition.
            if (isAdmin) {
                List<JSONObject> roundsWithFixtures = new ArrayList<>();
                JSONArray rounds = competition.getJSONArray("rounds");
                for (int i = 0; i < rounds.length(); i++) {
                    JSONObject round = rounds.getJSONObject(i);
                    if ((round.getBoolean("with_ranking") == true) && round.getString("ranking_type").equalsIgnoreCase("games")) {
                        roundsWithFixtures.add(round);
                    }
                }
                if (roundsWithFixtures.size() != 0) {
                    items.add(new app.ui.picker.PickerItem(2, "Modifica Calendario", null));
                }
            }
            // Delete is offered to the admin only on non-default competitions; everyone else sees
            // just the details entry.
            if (isAdmin && (isDefault == false)) {
                items.add(new app.ui.picker.PickerItem(3, "Elimina", null));
            }
            app.ui.picker.PickerItem[] pickerItems = items.toArray(new app.ui.picker.PickerItem[items.size()]);
            app.ui.picker.PickerDialog picker = new app.ui.picker.PickerDialog(LeagueCompetitionsActivity.this, null);
            picker.addItems(pickerItems);
            picker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    try {
                        if (id == 0) {
                            showDetails(competition);
                        }
                        else if (id == 1) {
                            showOptions(competition);
                        }
                        else if (id == 2) {
                            openFixturesEditor(competition);
                        }
                        else if (id == 3) {
                            showDeleteConfirm(competition);
                        }
                    }
                    catch (Exception ex) {}
                }
            });
            picker.show();
        }
        catch (Exception ex) {}
    }

    /**
     * Asks for confirmation, then runs the same delete-and-reload flow as the row's delete button.
     * The dialog is held in a final variable so the onShow listener can reach its buttons once
     * they exist.
     */
    private void showDeleteConfirm(final JSONObject competition) {
        try {
            final AlertDialog dialog = new AlertDialog.Builder(LeagueCompetitionsActivity.this).setTitle("ELIMINA COMPETIZIONE").setMessage("Sei sicuro di voler eliminare questa competizione? L'operazione non e' reversibile!").setPositiveButton("SI", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    try {
                        progressDialog = ProgressDialogs.show(LeagueCompetitionsActivity.this, "COMPETIZIONI", "Operazione in corso...", true, false);
                        ApiClient.leaveCompetition(leagueData.getLong("id"), competition.getLong("id"), new JsonHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                onFailure(statusCode, headers, throwable, (JSONObject) null);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                                if (isDestroyed()) return;
                                if ( progressDialog != null ) progressDialog.dismiss();
                                try {
                                    toast.ToastUtils.error(LeagueCompetitionsActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                                }
                                catch (Exception ex) {
                                    toast.ToastUtils.error(LeagueCompetitionsActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
                                }
                            }
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                if (isDestroyed()) return;
                                // The operation dialog is swapped for a loading one that stays up
                                // until loadCompetitions gets a response.
                                if ( progressDialog != null ) progressDialog.dismiss();
                                progressDialog = ProgressDialogs.show(LeagueCompetitionsActivity.this, "COMPETIZIONI", "Caricamento in corso...", true, false);
                                loadCompetitions();
                            }
                        });
                    }
                    catch (JSONException ex) {}
                }
            }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            }).create();

            // Buttons exist only after the dialog is shown, so recolouring is done in onShow; the
            // neutral button is null-checked because none is defined.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    try {
                        TextView positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        TextView negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        TextView neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                        if (positiveButton != null) positiveButton.setTextColor(Color.parseColor("#090c65"));
                        if (negativeButton != null) negativeButton.setTextColor(Color.parseColor("#FF0040"));
                        if (neutralButton != null) neutralButton.setTextColor(Color.parseColor("#090c65"));
                    }
                    catch (Exception ex) {}
                }
            });

            dialog.show();
        }
        catch (Exception ex) {}
    }

    /**
     * One item per round of the given competition, each showing its name and type, day count, a
     * grid of day cells and an expandable team list. Expanded rounds are remembered by round id in
     * expandedIds, and every toggle rebinds all items.
     */
    private class DetailsAdapter extends RecyclerView.Adapter<DetailsAdapter.DetailsViewHolder> {

        public class DetailsViewHolder extends RecyclerView.ViewHolder {

            private TextView nameLabel = null;
            private TextView daysLabel = null;
            private TextView teamsLabel = null;
            private TextView showHideTeams = null;
            private RecyclerView capsList = null;
            private RecyclerView teamsList = null;

            public DetailsViewHolder(@NonNull View view) {
                super(view);
                nameLabel = view.findViewById(R.id.text_name);
                daysLabel = view.findViewById(R.id.text_days);
                teamsLabel = view.findViewById(R.id.text_teams);
                showHideTeams = view.findViewById(R.id.textShowHideTeams);
                capsList = view.findViewById(R.id.capsList);
                teamsList = view.findViewById(R.id.teamsList);
            }

            /**
             * Sizes a 10-column grid of day cells to the screen. On a 360 dp screen listWidth is
             * 360 - 32 + 24 = 352, capSize is (352 - 72) / 10 = 28 with integer division, rows are
             * 32 dp, and the list is set to 128 dp for four rows.
             */
            private void showCaps(final JSONObject competitionRound) {
                try {
                    int listWidth = DimensionUtils.getScreenWidthDp() - 32 + 24;
                    capsList.setHasFixedSize(true);
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(LeagueCompetitionsActivity.this, 10);
                    capsList.setLayoutManager(gridLayoutManager);
                    int capSize = (listWidth - (8 * 9)) / 10;
                    int rowHeight = capSize + 4;
                    ViewGroup.LayoutParams viewParams = capsList.getLayoutParams();
                    viewParams.height = DimensionUtils.dpToPx( rowHeight * 4 ); // 4 rows
                    capsList.setLayoutParams(viewParams);
                    CapsAdapter adapter = new CapsAdapter(LeagueCompetitionsActivity.this, competitionRound, capSize);
                    capsList.setAdapter(adapter);
                    capsList.setVisibility(View.VISIBLE);
                }
                catch (Exception ex) {}
            }

            /**
             * An empty or null team list hides the view. Otherwise the height is fixed at 48 dp
             * per team, 384 dp for 8 teams, so the list lays out fully inside the outer
             * RecyclerView.
             */
            private void showTeams(final List<JSONObject> teams) {
                try {
                    if ((teams == null) || teams.isEmpty()) {
                        teamsList.setVisibility(View.GONE);
                        return;
                    }
                    teamsList.setHasFixedSize(true);
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(LeagueCompetitionsActivity.this);
                    linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                    teamsList.setLayoutManager(linearLayoutManager);
                    int listHeight = teams.size() * 48;
                    ViewGroup.LayoutParams viewParams = teamsList.getLayoutParams();
                    viewParams.height = DimensionUtils.dpToPx(listHeight);
                    teamsList.setLayoutParams(viewParams);
                    TeamsAdapter adapter = new TeamsAdapter(LeagueCompetitionsActivity.this, teams);
                    teamsList.setAdapter(adapter);
                    teamsList.setVisibility(View.VISIBLE);
                }
                catch (Exception ex) {}
            }

            /**
             * Maps a round type code to a label; c1, c2 and c4 are matched with case, unlike the
             * other codes. Unknown codes, or a null or empty round, give an empty string, and bind
             * then shows the name alone.
             */
            private String typeLabel(final JSONObject competitionRound) {
                String label = "";
                try {
                    if ((competitionRound == null) || (competitionRound.length() == 0)) {
                        return "";
                    }
                    String roundType = competitionRound.optString("type", "");
                    if (roundType.equalsIgnoreCase("g")) {
                        label = "Campionato";
                    }
                    else if (roundType.equalsIgnoreCase("d")) {
                        label = "Andata e ritorno";
                    }
                    else if (roundType.equalsIgnoreCase("s")) {
                        label = "Solo andata";
                    }
                    else if (roundType.equalsIgnoreCase("p")) {
                        label = "Somma punti";
                    }
                    else if (roundType.equalsIgnoreCase("o")) {
                        label = "Formula 1";
                    }
                    else if (Arrays.asList(new String[]{"c1", "c2", "c4"}).contains(roundType)) {
                        label = "Girone";
                    }
                }
                catch (Exception ex) {}
                return label;
            }

            /**
             * Resets every view, including listeners and adapters, because ViewHolders are reused
             * and bind may return early on a null round.
             */
            private void clearViews() {
                try {
                    nameLabel.setText("");
                    daysLabel.setText("");
                    teamsLabel.setText("");
                    showHideTeams.setText("");
                    showHideTeams.setClickable(false);
                    showHideTeams.setOnClickListener(null);
                    showHideTeams.setVisibility(View.GONE);
                    capsList.setAdapter(null);
                    capsList.setVisibility(View.GONE);
                    teamsList.setAdapter(null);
                    teamsList.setVisibility(View.GONE);
                }
                catch (Exception ex) {}
            }

            /**
             * Called for each position with the round, its resolved teams and its current expanded
             * state. The name gets the type label in brackets when there is one, for example
             * "Girone A (Girone)".
             */
            public void bind(final JSONObject competitionRound, final List<JSONObject> teams, final boolean expanded) {
                try {
                    clearViews();
                    if (competitionRound == null) {
                        return;
                    }
                    String roundName = competitionRound.optString("name", "");
                    String typeLabel = typeLabel(competitionRound);
                    if ((typeLabel == null) || typeLabel.isEmpty()) {
                        nameLabel.setText(roundName);
                    }
                    else {
                        nameLabel.setText(String.format("%s (%s)", roundName, typeLabel));
                    }
                    // The day count stays 0 when days is missing or null; isNull covers both
                    // cases, so getJSONArray only runs when a value is present.
                    int daysCount = 0;
                    if ((competitionRound.isNull("days") == false)) {
                        JSONArray days = competitionRound.getJSONArray("days");
                        if ((days != null) && (days.length() > 0)) {
                            daysCount = days.length();
                        }
                    }
                    daysLabel.setText(String.format("Giornate (%d)", daysCount));
                    showCaps(competitionRound);
                    // A round with no resolvable teams, for example teams not yet drawn, shows
                    // "Squadre da definire" and no toggle.
                    if (teams.isEmpty()) {
                        teamsLabel.setText("Squadre da definire");
                        showHideTeams.setVisibility(View.GONE);
                        teamsList.setAdapter(null);
                        teamsList.setVisibility(View.GONE);
                    }
                    else {
                        teamsLabel.setText(String.format("Squadre (%d)", teams.size()));
                        showHideTeams.setText(expanded ? "NASCONDI" : "MOSTRA");
                        showHideTeams.setClickable(true);
                        // Passes the state from bind time to setExpanded, which flips it: true
                        // collapses, false expands. Because setExpanded rebinds all items, the
                        // listener is rebuilt with the new state before the next tap.
                        showHideTeams.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setExpanded(competitionRound, expanded);
                            }
                        });
                        showHideTeams.setVisibility(View.VISIBLE);
                        if (expanded) {
                            showTeams(teams);
                        }
                        else {
                            teamsList.setAdapter(null);
                            teamsList.setVisibility(View.GONE);
                        }
                    }
                }
                catch (Exception ex) {}
            }
        }

        /**
         * The competition whose rounds array supplies items; it is read on each bind, not copied.
         */
        private JSONObject competition;
        /**
         * Ids of rounds whose team list is open; it starts empty, so every round opens collapsed,
         * and it lasts only as long as this adapter.
         */
        private Set<Long> expandedIds = null;

        public DetailsAdapter(final JSONObject competition) {
            this.competition = competition;
            this.expandedIds = new HashSet<>();
        }

        /**
         * Returns null when the competition or its rounds are missing, or when position is out of
         * range, since getJSONObject throws and the catch returns null; bind then shows a cleared
         * item.
         */
        public JSONObject getCompetitionRound(final int position) {
            try {
                if ((this.competition == null) || this.competition.isNull("rounds")) {
                    return null;
                }
                JSONArray rounds = this.competition.getJSONArray("rounds");
                if ( (rounds == null) || (rounds.length() == 0) ) {
                    return null;
                }
                return rounds.getJSONObject(position);
            }
            catch (Exception ex) {}
            return null;
        }

        /**
         * Resolves the round's team ids, stored in any form that reads as a numeric string,
         * through teamsById. Unknown ids are skipped; a non-numeric id throws, is logged, and the
         * teams found before it are still returned.
         */
        private List<JSONObject> getTeams(final JSONObject competitionRound) {
            List<JSONObject> gameTeams = new ArrayList<>();
            JSONObject team = null;
            try {
                if ((competitionRound == null) || competitionRound.isNull("teams")) {
                    return gameTeams;
                }
                JSONArray teams = competitionRound.getJSONArray("teams");
                if ((teams == null) || (teams.length() == 0)) {
                    return gameTeams;
                }
                for (int i = 0; i < teams.length(); i++) {
                    long teamId = Long.parseLong(teams.getString(i));
                    team = teamsById.get(teamId);
                    if ( team == null ) {
                        continue;
                    }
                    gameTeams.add(team);
                }
            }
            catch (Exception ex) {
                Log.e("LeagueCompetitions", ex.getMessage());
            }
            return gameTeams;
        }

        /**
         * Rounds without a usable id, missing, null or negative, always read as collapsed, since
         * the default -1 is rejected like a negative id.
         */
        private boolean isExpanded(final JSONObject competitionRound) {
            try {
                long competitionRoundId = 0;
                if ((competitionRound == null) || competitionRound.isNull("id")) {
                    return false;
                }
                competitionRoundId = competitionRound.optLong("id", -1);
                if (competitionRoundId < 0) {
                    return false;
                }
                return this.expandedIds.contains(competitionRoundId);
            }
            catch (Exception ex) {}
            return false;
        }

        /**
         * Flips one round's state. When the caller says it is expanded, its id is removed if
         * present; otherwise it is added. notifyDataSetChanged rebinds every item so the toggle
         * label and listener update.
         */
        private void setExpanded(final JSONObject competitionRound, final boolean expanded) {
            try {
                long competitionRoundId = 0;
                if ((competitionRound == null) || competitionRound.isNull("id")) {
                    return;
                }
                competitionRoundId = competitionRound.optLong("id", -1);
                if (competitionRoundId < 0) {
                    return;
                }
                if (expanded == true) {
                    if (this.expandedIds.contains(competitionRoundId) == true) {
                        this.expandedIds.remove(competitionRoundId);
                        this.notifyDataSetChanged();
                    }
                }
                else {
                    this.expandedIds.add(competitionRoundId);
                    this.notifyDataSetChanged();
                }
            }
            catch (Exception ex) {}
        }

        /**
         * Each bind looks up the round, resolves its teams and reads its expanded state afresh, so
         * changes in teamsById or expandedIds show on the next rebind.
         */
        @Override
        public void onBindViewHolder(DetailsViewHolder holder, int position) {
            try {
                final JSONObject competitionRound = getCompetitionRound(position);
                final List<JSONObject> teams = getTeams(competitionRound);
                final boolean expanded = isExpanded(competitionRound);
                holder.bind(competitionRound, teams, expanded);
            }
            catch (Exception ex) {}
        }

        /**
         * Item count is the length of the rounds array, 0 when it is missing or null.
         */
        @Override
        public int getItemCount() {
            try {
                if ((this.competition == null) || this.competition.isNull("rounds")) {
                    return 0;
                }
                JSONArray rounds = this.competition.getJSONArray("rounds");
                return rounds.length();
            }
            catch (Exception ex) {}
            return 0;
        }

        /**
         * The catch would leave holder null; RecyclerView does not accept a null ViewHolder, so
         * the inflate must succeed.
         */
        @Override
        public DetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            DetailsViewHolder holder = null;
            try {
                View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.league_competitions_details_view, parent, false);
                holder = new DetailsViewHolder(item);
            }
            catch (Exception ex) {}
            return holder;
        }
    }

    /**
     * Grid of numbered day cells for one round, where a cell is green when its number is in the
     * round's days array and gray otherwise. The days are read once, in the constructor, into a
     * set of strings.
     */
    private class CapsAdapter extends RecyclerView.Adapter<CapsAdapter.CapViewHolder> {

        public class CapViewHolder extends RecyclerView.ViewHolder {

            private RelativeLayout container = null;
            private TextView titleText = null;

            public CapViewHolder(@NonNull View view) {
                super(view);
                container = view.findViewById(R.id.layoutContainer);
                titleText = view.findViewById(R.id.textTitle);
            }

            /**
             * Membership is a plain string match on the outer adapter's days set, so cell "3"
             * matches a stored "3" but would not match "03".
             */
            private boolean isDayPlayed(final String day, final JSONObject competition) {
                return days.contains(day);
            }

            /**
             * Clears a reused cell to the gray, empty, non-clickable state before bindDay decides
             * its look.
             */
            private void resetCell(final Context context) {
                try {
                    container.setClickable(false);
                    container.setOnClickListener(null);
                    container.setBackgroundResource(R.drawable.new_stats_caps_gray_background);
                    titleText.setText("");
                    titleText.setTextColor(ContextCompat.getColor(context, R.color.darktext));
                }
                catch (Exception ex_1) {}
            }

            /**
             * Only the background differs between played and not played; both states use the same
             * text colour.
             */
            private void setCellState(final Context context, boolean played) {
                try {
                    if (played == true) {
                        container.setBackgroundResource(R.drawable.new_stats_caps_green_background);
                        titleText.setTextColor(ContextCompat.getColor(context, R.color.darktext));
                    } else {
                        container.setBackgroundResource(R.drawable.new_stats_caps_gray_background);
                        titleText.setTextColor(ContextCompat.getColor(context, R.color.darktext));
                    }
                }
                catch (Exception ex_1) {}
            }

            /**
             * A null or empty day leaves the reset cell blank. Otherwise the label is the day
             * number plus "a", so day 7 shows "7a", and the colour follows the days set.
             */
            public void bindDay(final Context context, final String day, final JSONObject competition) {
                try {
                    resetCell(context);
                    if (day == null || day.isEmpty()) {
                        return;
                    }
                    titleText.setText(day.concat("a"));
                    if (isDayPlayed(day, competition) == false) {
                        setCellState(context, false);
                    }
                    else {
                        setCellState(context, true);
                    }
                }
                catch (Exception ex_1) {}
            }
        }

        private Context context = null;
        private JSONObject competition = null;
        /**
         * Day numbers as strings from the round's days array, used only for membership checks by
         * isDayPlayed.
         */
        private Set<String> days = new HashSet<>();
        private int capSize;

        /**
         * A round without a days array throws here and the catch leaves the set empty, so every
         * cell shows gray.
         */
        public CapsAdapter(final Context context, final JSONObject roundData, int cellSize) {
            try {
                this.context = context;
                this.competition = roundData;
                this.capSize = cellSize;
                days.clear();
                JSONArray daysArray = competition.getJSONArray("days");
                for (int i = 0; i < daysArray.length(); i++) {
                    days.add(daysArray.getString(i));
                }
            }
            catch (Exception ex) {}
        }

        /**
         * Cells are numbered from 1, so position 0 is day "1".
         */
        public String dayLabel(final int position) {
            return String.valueOf(position + 1);
        }

        @Override
        public void onBindViewHolder(CapViewHolder holder, int position) {
            try {
                holder.bindDay(context, dayLabel(position), competition);
            }
            catch (Exception ex) {}
        }

        @Override
        public int getItemCount() {
            // Always 38 cells, numbered 1 to 38 whatever the round's days. In the 10-column grid
            // they fill four rows (10, 10, 10, 8), which matches the four-row height set in
            // showCaps.
            return 38;
        }

        @Override
        public CapViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.league_competitions_caps_item_view, parent, false);
            // The cast depends on capsList having a GridLayoutManager, set in showCaps before the
            // adapter, because the RecyclerView asks its layout manager to build child layout
            // params. Cells are made square at capSize dp.
            GridLayoutManager.LayoutParams viewParams = (GridLayoutManager.LayoutParams)item.getLayoutParams();
            viewParams.width = DimensionUtils.dpToPx(capSize);
            viewParams.height = DimensionUtils.dpToPx(capSize);
            item.setLayoutParams(viewParams);
            return new CapViewHolder(item);
        }
    }

    /**
     * Shows one row per team, with name and logo; the list passed in is copied so later changes to
     * the caller's list do not affect rows.
     */
    private class TeamsAdapter extends RecyclerView.Adapter<TeamsAdapter.TeamViewHolder> {

        public class TeamViewHolder extends RecyclerView.ViewHolder {

            private TextView nameText = null;
            private CircleImageView teamImage = null;

            public TeamViewHolder(@NonNull View view) {
                super(view);
                nameText = view.findViewById(R.id.textName);
                teamImage = view.findViewById(R.id.teamImage);
            }

            private void clearView(final Context context) {
                try {
                    nameText.setText("");
                    teamImage.setImageDrawable(null);
                }
                catch (Exception ex) {}
            }

            /**
             * Uses the team_logo URL when there is one; otherwise draws a default logo from the
             * team's colours. The image is cleared first so a recycled row never shows another
             * team's logo while the new one loads.
             */
            public void bindTeam(final Context context, final JSONObject team) {
                try {
                    clearView(context);
                    if (team == null) {
                        return;
                    }
                    nameText.setText(team.optString("team_name", ""));
                    if (team.has("team_logo") && (team.isNull("team_logo") == false)) {
                        String teamImageUrl = team.getString("team_logo");
                        teamImage.setImageDrawable(null);
                        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(teamImageUrl, teamImage, AppUtils.DISPLAY_OPTIONS);
                    }
                    else {
                        // Stored colours are hex without "#", so it is added before parsing;
                        // missing or null values fall back to "000000" and "FFFFFF". An unparsable
                        // value throws and the catch leaves the row with its name and no image.
                        String primaryColor = (team.isNull("primary_color") ? "000000" : team.getString("primary_color"));
                        String secondaryColor = (team.isNull("secondary_color") ? "FFFFFF" : team.getString("secondary_color"));
                        MyApplication.setDefaultTeamLogo(teamImage, Color.parseColor("#" + primaryColor), Color.parseColor("#" + secondaryColor));
                    }
                }
                catch (Exception ex) {}
            }
        }

        private List<JSONObject> teams = null;
        private Context context = null;

        /**
         * A null list gives an empty adapter instead of failing in getItemCount.
         */
        public TeamsAdapter(final Context context, final List<JSONObject> teams) {
            try {
                this.context = context;
                this.teams = new ArrayList<>();
                if (teams != null) {
                    this.teams.addAll(teams);
                }
            }
            catch (Exception ex) {}
        }

        /**
         * An out-of-range position returns null, which bindTeam shows as an empty row.
         */
        public JSONObject getTeam(final int position) {
            try {
                JSONObject team = this.teams.get(position);
                return team;
            }
            catch (Exception ex) {}
            return null;
        }

        @Override
        public void onBindViewHolder(TeamViewHolder holder, int position) {
            try {
                JSONObject team = getTeam(position);
                holder.bindTeam(context, team);
            }
            catch (Exception ex) {}
        }

        @Override
        public int getItemCount() {
            return this.teams.size();
        }

        @Override
        public TeamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.league_competitions_details_team_view, parent, false);
            return new TeamViewHolder(item);
        }
    }

    /**
     * Fetches the league's competitions and refreshes the list. Callers show progressDialog first;
     * both handlers dismiss it, so every caller gets the dialog closed however the request ends.
     */
    private void loadCompetitions() {

        try {
            ApiClient.getLeagueCompetitions(leagueData.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A failure with a plain string body is forwarded with a null JSON body, which
                    // ends in the generic error toast below.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    if (isDestroyed()) return;
                    if ( progressDialog != null ) progressDialog.dismiss();
                    try {
                        toast.ToastUtils.error(LeagueCompetitionsActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                    }
                    catch (Exception ex) {
                        toast.ToastUtils.error(LeagueCompetitionsActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed()) return;
                    if ( progressDialog != null ) progressDialog.dismiss();
                    try {
                        JSONArray competitionsArray = response.getJSONArray("competitions");
                        // Filled in place because CompetitionAdapter holds this same list; a new
                        // list would leave the adapter showing old rows.
                        competitions.clear();
                        for (int i = 0; i < competitionsArray.length(); i++) {
                            JSONObject competition = competitionsArray.getJSONObject(i);
                            competitions.add(competition);
                        }
                        // Stores the fresh array on leagueData, which is the object taken from
                        // MyApplication.currentLeague in onCreate, so other code reading that
                        // league sees the same competitions.
                        leagueData.put("competitions", competitionsArray);
                        // Null only if a response arrived before onCreate created the adapter; the
                        // guard keeps that case from throwing.
                        if (competitionsAdapter != null) {
                            competitionsAdapter.notifyDataSetChanged();
                        }
                    }
                    catch (JSONException ex) {
                        Log.e("LeagueCompetitions", ex.getMessage());
                    }
                }
            });
        }
        catch (JSONException ex) {
            Log.e("LeagueCompetitions", ex.getMessage());
        }
    }

    /**
     * Request code 1 is the one used when starting LeagueNewCompetitionActivity; only a RESULT_OK
     * return triggers a reload, so a cancelled creation leaves the list unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == 1) && (resultCode == RESULT_OK) ) {
            progressDialog = ProgressDialogs.show(LeagueCompetitionsActivity.this, "COMPETIZIONI", "Caricamento in corso...", true, false);
            loadCompetitions();
        }
    }

    /**
     * Setup order matters: leagueData and teamsById must be ready before the adapter's first
     * getView, and the competitions list and adapter must exist before loadCompetitions' success
     * handler fills them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_competitions);

        leagueData = MyApplication.currentLeague;

        // Without a current league there is nothing to show and every later step would fail on
        // leagueData, so the activity closes at once.
        if (leagueData == null) {
            finish();
            return;
        }

        try {
            // A team without an id throws and stops the loop; the teams read before it stay in the
            // map, and later ones show as "Non disponibile".
            teamsById = new HashMap<>();
            JSONArray teams = leagueData.getJSONArray("teams");
            for (int i = 0; i < teams.length(); i++) {
                JSONObject team = teams.getJSONObject(i);
                teamsById.put(team.getLong("id"), team);
            }
        }
        catch (JSONException ex) {}

        currentSeason = TeamRepository.getLastDay(2025);

        try {
            FloatingActionButton newCompetitionButton = (FloatingActionButton) findViewById(R.id.newCompetitionButton);
            String adminEmail = leagueData.getString("admin_email");
            // Only the admin sees the button for a new competition; everyone else gets it removed
            // from the layout.
            if (adminEmail.equalsIgnoreCase(SessionManager.getInstance().getEmail()) == true) {
                newCompetitionButton.setVisibility(View.VISIBLE);
                newCompetitionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent newCompetitionIntent = new Intent(LeagueCompetitionsActivity.this, LeagueNewCompetitionActivity.class);
                        // Started for a result with request code 1, so onActivityResult knows to
                        // reload after a successful creation.
                        startActivityForResult(newCompetitionIntent, 1);
                    }
                });
            }
            else {
                newCompetitionButton.setVisibility(View.GONE);
            }
        }
        catch (JSONException ex) {}

        // Created empty and shared with the adapter; rows appear only after loadCompetitions
        // succeeds.
        competitions = new ArrayList<>();
        competitionsAdapter = new CompetitionAdapter(this, R.layout.league_competitions_cell, competitions);
        ListView competitionsList = (ListView) findViewById(R.id.competitionsList);
        competitionsList.setAdapter(competitionsAdapter);

        // This dialog stays up until the first loadCompetitions response, which dismisses it in
        // either handler.
        progressDialog = ProgressDialogs.show(LeagueCompetitionsActivity.this, "COMPETIZIONI", "Caricamento in corso...", true, false);
        loadCompetitions();

        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(LeagueCompetitionsActivity.this);
        }
        catch (Exception ex) {}
        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeagueCompetitions");
    }
}
