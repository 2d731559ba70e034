/*
 * Shows a full-screen dialog where the user picks players to release from a given list, then
 * reports the pick to a listener. On creation the players are split by role in the order P, D, C,
 * T, A and sorted by name within each role. They are flattened into one list whose first entry per
 * role carries a header title, and a RecyclerView adapter draws that list. Tapping a row toggles
 * it in the shared selection and adjusts a running cost total, then redraws the row and the count
 * and budget labels. The confirm button opens a yes/no alert whose positive button hands the
 * selection to the ReleaseListener and dismisses the dialog.
 */
package com.torverex.fantamaster.newfreemarket;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.TeamRepository;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeMarketMyPlayersDialog extends AppCompatDialog {
    /**
     * Static, so every instance shares it, and each constructor overwrites it with
     * MyApplication.currentLeague. getPlayerCost and the row binder read its "options" object; if
     * it is null, their cost lookups end in the catch blocks.
     */
    private static JSONObject appConfig;
    /**
     * May be null; confirming the alert then just closes the dialog.
     */
    private FreeMarketMyPlayersDialog.ReleaseListener releaseListener = null;
    private RecyclerView playersList = null;
    private PlayerSelectorAdapter adapter = null;
    private TextView playersCountView = null;
    private TextView budgetView = null;
    /**
     * Copy of the players passed in, holding the same JSONObject references, so the header key
     * that groupAndSortPlayers writes also lands on the caller's objects.
     */
    private List<JSONObject> allPlayers = new ArrayList<>();
    /**
     * Current selection; membership is decided by a case-insensitive match on the "player" field,
     * not by object identity.
     */
    private List<JSONObject> selectedPlayers = new ArrayList<>();
    /**
     * Flattened, role-ordered list the adapter shows. It is filled once in onCreate and not
     * changed afterwards, which is what lets getItemId use the position as an id.
     */
    private List<JSONObject> sortedPlayers = new ArrayList<>();
    /**
     * Running sum of getPlayerCost over the selection. It starts from the value passed in and is
     * not recomputed, so the caller must pass a cost that matches initialSelection for the budget
     * label to be right.
     */
    private int totalCost = 0;

    public interface ReleaseListener {
        /**
         * Receives the dialog's live selection list, not a copy.
         */
        void onPlayersReleased(List<JSONObject> players);
    }

    /**
     * Either list may be null and is then treated as empty. No view work happens here; views are
     * built in onCreate.
     */
    public FreeMarketMyPlayersDialog(Context context, List<JSONObject> allPlayers, List<JSONObject> initialSelection, int initialCost, FreeMarketMyPlayersDialog.ReleaseListener listener) {
        super(context);
        appConfig = MyApplication.currentLeague;
        totalCost = initialCost;
        releaseListener = listener;
        if (allPlayers != null)
            this.allPlayers.addAll(allPlayers);
        if (initialSelection != null)
            selectedPlayers.addAll(initialSelection);
    }

    /**
     * Removes only the first selected entry whose name matches case-insensitively, and subtracts
     * the cost of the argument rather than of the stored entry. A null, empty or nameless player,
     * or an empty selection, changes nothing.
     */
    private void removePlayer(JSONObject player) {
        try {
            if (selectedPlayers.isEmpty()) return;
            if (player == null || player.length() == 0) return;

            String playerName = player.optString("player", "");
            if (playerName.isEmpty()) return;
            for (int i = 0; i < selectedPlayers.size(); i++) {
                JSONObject entry = selectedPlayers.get(i);
                if (playerName.equalsIgnoreCase(entry.optString("player", ""))) {
                    // If getPlayerCost hits an error it logs and returns 0, so the entry is
                    // removed with nothing subtracted.
                    int playerCost = getPlayerCost(player);
                    totalCost -= playerCost;
                    selectedPlayers.remove(i);
                    break;
                }
            }
        } catch (Exception ex) {
            Log.e("GNFD", ex.getLocalizedMessage());
        }
    }

    /**
     * Appends without a duplicate check; taps reach it through togglePlayer, which adds only when
     * isSelected is false.
     */
    private void addPlayer(JSONObject player) {
        if (player == null) return;
        try {
            selectedPlayers.add(player);
            totalCost += getPlayerCost(player);
        } catch (Exception ex) {
            Log.e("GNFD", ex.getLocalizedMessage());
        }
    }

    /**
     * Any exception from dismiss() is logged instead of propagating to the click handler.
     */
    private void closeDialog() {
        try {
            dismiss();
        } catch (Exception ex) {
            Log.e("GNFD", ex.getLocalizedMessage());
        }
    }

    /**
     * With nothing selected, the dialog closes at once without calling the listener. Otherwise the
     * listener fires only after the user taps the positive button.
     */
    private void showReleaseConfirm() {
        try {
            if (selectedPlayers == null || selectedPlayers.isEmpty()) {
                closeDialog();
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(null);
            builder.setMessage("Sei sicuro di voler svincolare i giocatori selezionati?");
            builder.setPositiveButton("SVINCOLA GIOCATORI".toUpperCase(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Passes the live selection list, then closes this dialog as well as the
                    // alert.
                    if (releaseListener != null) releaseListener.onPlayersReleased(selectedPlayers);
                    closeDialog();
                }
            });
            builder.setNegativeButton("ANNULLA", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final AlertDialog dialog = builder.create();
            // Colours are set in the show listener because the alert's buttons exist only once it
            // is shown. Each lookup is null-checked because no neutral button is added.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    try {
                        TextView btnConferma = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        TextView btnAutomatico = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        TextView btnAnnulla = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                        if (btnConferma != null) btnConferma.setTextColor(Color.parseColor("#090c65"));
                        if (btnAutomatico != null) btnAutomatico.setTextColor(Color.parseColor("#FF0040"));
                        if (btnAnnulla != null) btnAnnulla.setTextColor(Color.parseColor("#090c65"));
                    } catch (Exception ex) { }
                }
            });
            dialog.show();
        } catch (Exception ex) {
            Log.e("GNFD", ex.getLocalizedMessage());
        }
    }

    /**
     * Returns the price charged for a player. When "free_value" is COSTO (the default), it uses
     * the player's own "value"; otherwise it uses the value in the repository row found by name.
     * The price is scaled by "free_percentage" (default 100) and truncated: value 17 at 50% gives
     * 17*50/100.0 = 8.5, returned as 8. Any failure, such as a null league config, a missing
     * "options" or a non-numeric percentage, is logged and returns 0.
     */
    private int getPlayerCost(JSONObject pl) {
        int spesa = 0;
        if (pl == null || pl.length() == 0) return spesa;
        try {
            JSONObject op = appConfig.getJSONObject("options");
            String modalita = op.optString("free_value", "COSTO");
            int percentuale = Integer.valueOf(op.optString("free_percentage", "100"));
            int prezzo;
            if (modalita.equalsIgnoreCase("COSTO")) {
                prezzo = pl.getInt("value");
            } else {
                // getString throws if the player has no "player" field, which skips to the outer
                // catch and yields 0.
                ContentValues row = TeamRepository.getPlayerRowByName(pl.getString("player"));
                // Fall back to the stored value when the player row has no usable value
                try {
                    // getAsInteger gives null for a missing key, and unboxing that throws, as does
                    // a null row; either case takes the fallback below.
                    prezzo = row.getAsInteger("value");
                } catch (Exception ex) {
                    prezzo = pl.getInt("value");
                }
            }
            // The cast truncates toward zero: value 3 at 30% is 0.9, so it costs 0.
            spesa = (int) (prezzo * percentuale / 100.0F);
        } catch (Exception ex) {
            Log.e("GNFD", ex.getLocalizedMessage());
        }
        return spesa;
    }

    /**
     * budgetView exists only after onCreate; a call before that is logged instead of updating
     * anything.
     */
    private void updateBudgetText() {
        try {
            budgetView.setText(String.format("%d M", totalCost));
        } catch (Exception ex) {
            Log.e("GNFD", ex.getLocalizedMessage());
        }
    }

    /**
     * Entry point for row taps. It flips the selection by name, redraws only the tapped row so its
     * background and checkbox change, then refreshes both labels.
     */
    private void togglePlayer(JSONObject player, int currentPos) {
        try {
            if (isSelected(player))
                removePlayer(player);
            else
                addPlayer(player);
            // currentPos is the position captured when the row was bound; it stays valid because
            // sortedPlayers is never reordered.
            if (adapter != null) adapter.notifyItemChanged(currentPos);
            updateCounters();
        } catch (Exception ex) {
            Log.e("GNFD", ex.getLocalizedMessage());
        }
    }

    private void updateCountText() {
        try {
            int selectedCount = selectedPlayers.size();
            playersCountView.setText(String.format("%d", selectedCount));

        } catch (Exception ex) {
            Log.e("GNFD", ex.getLocalizedMessage());
        }
    }

    /**
     * Also called once in onCreate, so the labels start from initialSelection and initialCost
     * rather than from the "0" placeholders.
     */
    private void updateCounters() {
        try {
            updateCountText();
            updateBudgetText();
        } catch (Exception ex) {
            Log.e("GNFD", ex.getLocalizedMessage());
        }
    }

    /**
     * A different JSONObject with the same name, in any letter case, counts as selected. A player
     * with no name is always reported unselected.
     */
    private boolean isSelected(JSONObject player) {
        boolean selected = false;
        try {
            if (selectedPlayers.isEmpty()) return selected;
            if (player == null || player.length() == 0) return selected;

            String playerName = player.optString("player", "");
            if (playerName.isEmpty()) return selected;
            for (JSONObject entry : selectedPlayers)
                if (playerName.equalsIgnoreCase(entry.optString("player", "")))
                    return true;
        } catch (Exception ex) {
            Log.e("GNFD", ex.getLocalizedMessage());
        }
        return selected;
    }

    /**
     * Fills sortedPlayers by role in the fixed order P, D, C, T, A; a player whose role is missing
     * or not one of these five is left out of the list. Each group is sorted by name, and its
     * first player is tagged with "list_header_title" so the row binder shows a section header
     * above it. Empty groups add neither rows nor a header.
     */
    private void groupAndSortPlayers() {
        try {
            if (allPlayers == null || allPlayers.isEmpty()) return;
            List<JSONObject> goalkeepers = new ArrayList<>();
            List<JSONObject> defenders = new ArrayList<>();
            List<JSONObject> midfielders = new ArrayList<>();
            List<JSONObject> playmakers = new ArrayList<>();
            List<JSONObject> strikers = new ArrayList<>();
            // Separate players by role
            for (JSONObject player : allPlayers) {
                // Upper-casing means "d" and "D" land in the same group, while the row binder's
                // switch on role is case-sensitive.
                String role = player.optString("role", "").toUpperCase();
                if (role.equalsIgnoreCase("P"))
                    goalkeepers.add(player);
                else if (role.equalsIgnoreCase("D"))
                    defenders.add(player);
                else if (role.equalsIgnoreCase("C"))
                    midfielders.add(player);
                else if (role.equalsIgnoreCase("T"))
                    playmakers.add(player);
                else if (role.equalsIgnoreCase("A"))
                    strikers.add(player);
            }
            // Sort each group by name and add to sortedPlayers
            if (!goalkeepers.isEmpty()) {
                // String.compareTo is case-sensitive and puts upper-case letters before lower-case
                // ones; a player without a name compares equal to anyone.
                Collections.sort(goalkeepers, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        try {
                            return a.getString("player").compareTo(b.getString("player"));
                        } catch (JSONException e) {
                            return 0;
                        }
                    }
                });
                // The tag is written after sorting, so it goes on the alphabetically first player
                // of the group, and into the shared player object itself.
                goalkeepers.get(0).put("list_header_title", "Portieri");
                sortedPlayers.addAll(goalkeepers);
            }
            if (!defenders.isEmpty()) {
                Collections.sort(defenders, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        try {
                            return a.getString("player").compareTo(b.getString("player"));
                        } catch (JSONException e) {
                            return 0;
                        }
                    }
                });
                defenders.get(0).put("list_header_title", "Difensori");
                sortedPlayers.addAll(defenders);
            }
            if (!midfielders.isEmpty()) {
                Collections.sort(midfielders, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        try {
                            return a.getString("player").compareTo(b.getString("player"));
                        } catch (JSONException e) {
                            return 0;
                        }
                    }
                });
                midfielders.get(0).put("list_header_title", "Centrocampisti");
                sortedPlayers.addAll(midfielders);
            }
            if (!playmakers.isEmpty()) {
                Collections.sort(playmakers, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        try {
                            return a.getString("player").compareTo(b.getString("player"));
                        } catch (JSONException e) {
                            return 0;
                        }
                    }
                });
                playmakers.get(0).put("list_header_title", "Trequartisti");
                sortedPlayers.addAll(playmakers);
            }
            if (!strikers.isEmpty()) {
                Collections.sort(strikers, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        try {
                            return a.getString("player").compareTo(b.getString("player"));
                        } catch (JSONException e) {
                            return 0;
                        }
                    }
                });
                strikers.get(0).put("list_header_title", "Attaccanti");
                sortedPlayers.addAll(strikers);
            }
        } catch (Exception ex) {
            Log.e("GNFD", ex.getLocalizedMessage());
        }
    }

    /**
     * Builds the content view before calling super.onCreate. Players are grouped before the
     * adapter is attached so that its first getItemCount sees the full list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            View dialogView = LayoutInflater.from(this.getContext()).inflate(R.layout.new_free_market_my_players_dialog, null);
            final ImageView buttonClose = (ImageView) dialogView.findViewById(R.id.button_close);
            final LinearLayout buttonConfirm = (LinearLayout) dialogView.findViewById(R.id.button_confirm);
            playersCountView = (TextView) dialogView.findViewById(R.id.textPlayersCount);
            budgetView = (TextView) dialogView.findViewById(R.id.textBudget);
            playersCountView.setText("0");
            budgetView.setText("0 M");
            buttonClose.setClickable(true);
            buttonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDialog();
                }
            });
            buttonConfirm.setClickable(true);
            buttonConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showReleaseConfirm();
                }
            });
            groupAndSortPlayers();
            playersList = (RecyclerView) dialogView.findViewById(R.id.list);
            playersList.setHasFixedSize(true);
            playersList.setVerticalScrollBarEnabled(false);
            playersList.setLayoutManager(new LinearLayoutManager(getContext()));
            adapter = new PlayerSelectorAdapter();
            // Ids come from getItemId, which returns the position.
            adapter.setHasStableIds(true);
            playersList.setAdapter(adapter);
            playersList.setVisibility(View.VISIBLE);
            updateCounters();
            // The window feature has to be requested before setContentView adds content.
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setContentView(dialogView);
            // Back presses and outside taps do not close the dialog; only the close button, or
            // confirming the release, does.
            this.setCancelable(false);
        } catch (Exception ex) {
            Log.e("GNFD", ex.getLocalizedMessage());
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * The window is stretched to fill the screen only after super.show, once it exists.
     */
    @Override
    public void show() {
        try {
            super.show();
            this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } catch (Exception ex) {
            Log.e("GNFD", ex.getLocalizedMessage());
        }
    }

    private class PlayerSelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Returns null for a position outside sortedPlayers instead of throwing; bind then leaves
         * that row blank.
         */
        private JSONObject getPlayerAt(int position) {
            JSONObject retObj = null;
            try {
                retObj = sortedPlayers.get(position);
            } catch (Exception ex) {
            }
            return retObj;
        }

        /**
         * Holds one row's views, looked up once when the row is created and reused as RecyclerView
         * recycles it.
         */
        public class PlayerSelectorHolder extends RecyclerView.ViewHolder {
            private RelativeLayout headerLayout = null;
            private RelativeLayout mainLayout = null;
            private TextView headerText = null;
            private ImageView checkBox = null;
            private CircleImageView playerImage = null;
            private TextView roleLabel = null;
            private TextView budgetText = null;
            private TextView playerNameView = null;
            private ImageView teamImage = null;
            private TextView teamLabel = null;
            private TextView valueTitle = null;
            private TextView valueLabel = null;

            public PlayerSelectorHolder(View view) {
                super(view);
                headerLayout = (RelativeLayout) view.findViewById(R.id.layoutHeader);
                mainLayout = (RelativeLayout) view.findViewById(R.id.layoutMain);
                headerText = (TextView) view.findViewById(R.id.headerText);
                checkBox = (ImageView) view.findViewById(R.id.checkBox);
                playerImage = (CircleImageView) view.findViewById(R.id.playerImage);
                roleLabel = (TextView) view.findViewById(R.id.playerRole);
                budgetText = (TextView) view.findViewById(R.id.textBudget);
                playerNameView = (TextView) view.findViewById(R.id.playerName);
                // Lets the name text shrink so it fits the available width.
                me.grantland.widget.AutofitHelper.create(playerNameView);
                teamImage = (ImageView) view.findViewById(R.id.teamImage);
                teamLabel = (TextView) view.findViewById(R.id.teamLabel);
                valueTitle = (TextView) view.findViewById(R.id.valueTitle);
                valueLabel = (TextView) view.findViewById(R.id.valueLabel);
            }

            /**
             * A recycled row still shows the previous player's data, so every view is cleared
             * first. The header is hidden and the click listener removed so that neither carries
             * over to a player without them.
             */
            private void resetViews() {
                try {
                    headerLayout.setVisibility(View.GONE);
                    mainLayout.setBackgroundResource(R.drawable.new_free_transfers_settings_button_background);
                    mainLayout.setClickable(false);
                    headerText.setText("");
                    mainLayout.setOnClickListener(null);
                    checkBox.setImageResource(R.drawable.league_creation_check_box);
                    playerImage.setImageDrawable(null);
                    roleLabel.setText("");
                    roleLabel.setVisibility(View.INVISIBLE);
                    budgetText.setText("");
                    playerNameView.setText("");
                    teamImage.setImageDrawable(null);
                    teamLabel.setText("");
                    valueTitle.setText("");
                    valueLabel.setText("");
                } catch (Exception ex) { }
            }

            /**
             * The position passed in is captured by the click listener for togglePlayer's
             * notifyItemChanged. Any exception leaves the row partly filled rather than crashing
             * the list.
             */
            public void bind(final JSONObject player, final int position) {
                try {
                    resetViews();
                    // A null or empty player keeps the cleared, non-clickable row from resetViews.
                    if (player == null || player.length() == 0) return;
                    String listHeader = player.optString("list_header_title", "");
                    if (!listHeader.isEmpty()) {
                        headerText.setText(listHeader);
                        headerLayout.setVisibility(View.VISIBLE);
                    }
                    if (isSelected(player)) {
                        mainLayout.setBackgroundResource(R.drawable.new_free_transfers_settings_button_selected_background);
                        checkBox.setImageResource(R.drawable.league_creation_check_box_filled);
                    }
                    else {
                        mainLayout.setBackgroundResource(R.drawable.new_free_transfers_settings_button_background);
                        checkBox.setImageResource(R.drawable.league_creation_check_box);
                    }
                    mainLayout.setClickable(true);
                    mainLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            togglePlayer(player, position);
                        }
                    });
                    String playerName = player.optString("player", "").trim();
                    String team = player.optString("team", "");
                    String role = player.optString("role", "");
                    playerNameView.setText(playerName.toUpperCase());
                    roleLabel.setText(role);
                    // Only the exact upper-case codes get a coloured image border and a visible
                    // badge; any other role keeps the badge hidden, as resetViews left it.
                    switch (role) {
                        case "P":
                            playerImage.setBorderColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.goalkeeper));
                            roleLabel.setBackgroundResource(R.drawable.guida_gk_small_background);
                            roleLabel.setVisibility(View.VISIBLE);
                            break;
                        case "D":
                            playerImage.setBorderColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.defender));
                            roleLabel.setBackgroundResource(R.drawable.guida_df_small_background);
                            roleLabel.setVisibility(View.VISIBLE);
                            break;
                        case "C":
                            playerImage.setBorderColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.midfielder));
                            roleLabel.setBackgroundResource(R.drawable.guida_md_small_background);
                            roleLabel.setVisibility(View.VISIBLE);
                            break;
                        case "T":
                            playerImage.setBorderColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.playmaker));
                            roleLabel.setBackgroundResource(R.drawable.guida_pm_small_background);
                            roleLabel.setVisibility(View.VISIBLE);
                            break;
                        case "A":
                            playerImage.setBorderColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.attacker));
                            roleLabel.setBackgroundResource(R.drawable.guida_at_small_background);
                            roleLabel.setVisibility(View.VISIBLE);
                            break;
                        default: break;
                    }
                    MyApplication.loadPlayerImage(playerImage, playerName, team, true);
                    MyApplication.loadTeamLogo(teamImage, team);
                    // At most the first three characters of the team name are shown.
                    teamLabel.setText(team.substring(0, Math.min(3, team.length())).toUpperCase());
                    JSONObject op = appConfig.getJSONObject("options");
                    String modalita = op.optString("free_value", "COSTO");
                    int percentuale = Integer.valueOf(op.optString("free_percentage", "100"));
                    // The title shows the pricing mode: COSTO at 50% reads "C. (50%)", and any
                    // other mode reads "Q. (50%)"; %% prints a literal percent sign.
                    String descValue = modalita.equalsIgnoreCase("COSTO") ? String.format("C. (%d%%)", percentuale) : String.format("Q. (%d%%)", percentuale);
                    // Uses the same getPlayerCost as the totals, so the price shown matches what a
                    // tap adds or subtracts.
                    int finalValue = getPlayerCost(player);
                    valueTitle.setText(descValue);
                    valueLabel.setText(String.format("%d M", finalValue));
                } catch (Exception ex) { }
            }
        }

        @Override
        public int getItemCount() {
            int counter = 0;
            try {
                counter = sortedPlayers.size();
            } catch (Exception ex) { }
            return counter;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                PlayerSelectorHolder playerHolder = (PlayerSelectorHolder) holder;
                JSONObject playerDetails = getPlayerAt(position);
                playerHolder.bind(playerDetails, position);
            } catch (Exception ex) { }
        }

        /**
         * There is a single view type; section headers belong to the row layout and are shown or
         * hidden in bind.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            PlayerSelectorHolder playerHolder = null;
            try {
                View playerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fm_my_player_selector_item, parent, false);
                playerHolder = new PlayerSelectorHolder(playerView);
            } catch (Exception ex) { }
            return playerHolder;
        }

        /**
         * Positions double as ids, which holds only because the list stays fixed once the adapter
         * is attached.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

    }

}
