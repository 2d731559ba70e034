/*
 * Shows the players of one saved list, chosen by the "positionList" intent extra, as a header row
 * followed by one swipeable row per player, and lets the user edit notes and list membership
 * through bottom sheets. loadData fills lists and playerCounters from MyApplication,
 * refreshCurrentList turns the chosen list's names into database rows in playerValues, and the
 * adapter reads that map on every bind. Membership edits change lists and counters and save them,
 * note edits go to default SharedPreferences, and both re-resolve the list and broadcast
 * "guideChanged". The activity's own receiver catches that broadcast and rebinds every row, so
 * edits reach the screen through the broadcast rather than a direct adapter call.
 */
package com.torverex.fantamaster.newguida;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.torverex.fantamaster.TeamRepository;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.RewardedAdManager;

import de.hdodenhof.circleimageview.CircleImageView;

import com.flipboard.bottomsheet.OnSheetDismissedListener;
import dialogs.ConfirmDialog;
import dialogs.MessageDialog;
import guide.SkillIcons;
import promo.PremiumPromptBuilder;
import promo.PromoDialog;
import ui.sheet.BottomSheetHelper;
import ui.sheet.Option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The package-private sheetCallback and bottomSheet fields, together with the package-private
 * showCreateListSheet and showEditNoteSheet, are what the listener classes in this package use to
 * chain one bottom sheet into the next.
 */
public class GuidaNewListPlayersActivity extends MyBaseActivity {

    // LIST
    private List<Map<String, Object>> lists;
    /**
     * Entry of lists at listPosition; its "players" value is the Set<String> of names shown here.
     * Only refreshCurrentList assigns it, and onCreate reads its "name" for the title.
     */
    private Map<String, Object> currentList;
    /**
     * Player name to database row, holding only names TeamRepository found. It is a HashMap, so
     * the adapter's row order follows its iteration order, not the order players were added to the
     * list.
     */
    private Map<String, ContentValues> playerValues;

    // COUNTERS
    private Map<String, Integer> playerCounters;

    // OTHERS
    OnSheetDismissedListener sheetCallback;
    /**
     * Looked up with findViewById the first time it is needed, by each method here that shows a
     * sheet.
     */
    BottomSheetLayout bottomSheet;
    /**
     * Index into lists, read from the "positionList" extra with 0 as default. An out-of-range
     * value makes refreshCurrentList throw before it assigns anything, leaving currentList and
     * playerValues as they were.
     */
    private int listPosition = 0;

    // COMPONENTS
    private RecyclerView recyclerView = null;
    /**
     * Stays null until setupRecyclerView runs, which is why refreshGuide checks it before
     * notifying.
     */
    private PlayerListAdapter adapter = null;

    // DATA
    private boolean astaGuideEnabled = false;

    // BROADCAST RECEIVER
    private BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A null action throws here and is swallowed by the outer catch; only the two
                // actions registered in registerChangeReceiver lead to a refresh.
                if (intent.getAction().equalsIgnoreCase("guideChanged") ||
                        intent.getAction().equalsIgnoreCase("productPurchased")) {
                    // runOnUiThread runs the Runnable at once when already on the main thread and
                    // posts it otherwise, so refreshGuide always touches the adapter from the UI
                    // thread.
                    GuidaNewListPlayersActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Rereads the feature flag and rebinds all rows; list and note
                                // edits only call refreshCurrentList and then broadcast
                                // "guideChanged", so this call is what makes their changes
                                // visible.
                                refreshGuide();
                            } catch (Exception ex) {

                            }
                        }
                    });
                }
            } catch (Exception ex) {

            }
        }
    };

    // RECYCLER VIEW ADAPTER
    private class PlayerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        // CONSTANTS
        private final int playerViewType = 1;
        /**
         * getItemViewType returns headerViewType for position 0 and playerViewType for every other
         * position; onCreateViewHolder and onBindViewHolder switch on these values.
         */
        private final int headerViewType = 2;

        // METHODS
        private ContentValues getPlayerValues(int position) {
            // Maps an adapter position to a player row by copying playerValues' values into a list
            // and taking index position - 1, so position 3 yields the third value. Returns null
            // for the header, for a null or empty map, and when the index is out of range, since
            // the exception is caught. The copy is rebuilt on each call.
            ContentValues values = null;
            try {
                int type = getItemViewType(position);
                if (type == playerViewType) {
                    if (GuidaNewListPlayersActivity.this.playerValues != null && !GuidaNewListPlayersActivity.this.playerValues.isEmpty()) {
                        // The unqualified playerValues is the same outer field checked on the line
                        // above.
                        ArrayList<ContentValues> array = new ArrayList<>(playerValues.values());
                        // position 0 is the header
                        values = array.get(position - 1);
                    }
                }
            } catch (Exception ex) {

            }
            return values;
        }

        @Override
        public int getItemCount() {
            int count = 0;
            try {
                if (GuidaNewListPlayersActivity.this.playerValues == null) {
                    count = 0;
                } else {
                    // One header plus one row per resolved player, e.g. 4 players give 5 items; an
                    // empty but non-null map still gives 1, the header alone, while a null map
                    // gives no rows at all.
                    count = GuidaNewListPlayersActivity.this.playerValues.size() + 1;
                }
            } catch (Exception ex) {
            }
            return count;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            try {
                int type = getItemViewType(position);
                if (type == playerViewType) {
                    PlayerViewHolder playerViewHolder = (PlayerViewHolder) viewHolder;
                    // getPlayerValues may return null here; PlayerViewHolder.bind then leaves the
                    // row blank and not clickable.
                    playerViewHolder.bind(this.getPlayerValues(position), position);
                }
                else if (type == headerViewType) {
                    HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
                    headerViewHolder.bind();
                }
            } catch (Exception ex) {
                Log.e("dsds", ex.getLocalizedMessage());
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Stays null if inflation throws or viewType matches neither constant.
            RecyclerView.ViewHolder viewHolder = null;
            try {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                if (viewType == playerViewType) {
                    View view = inflater.inflate(R.layout.guida_new_player_item, parent, false);
                    viewHolder = new PlayerViewHolder(view);
                }
                else if (viewType == headerViewType) {
                    View view = inflater.inflate(R.layout.guida_new_player_header, parent, false);
                    viewHolder = new HeaderViewHolder(view);
                }
            } catch (Exception ex) {
                Log.e("dsds", ex.getLocalizedMessage());
            }
            return viewHolder;
        }

        @Override
        public long getItemId(int position) {
            // With setHasStableIds(true) the id is the slot, not the player, so after the list
            // changes a slot keeps its id while showing a different player.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return headerViewType;
            }
            return playerViewType;
        }

        //---------------------
        // ViewHolders
        //---------------------
        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            // COMPONENTS
            private TextView titleLabel = null;

            public HeaderViewHolder(View itemView) {
                super(itemView);

                // Cached once per holder so bind does not search the view tree again on each
                // rebind.
                this.titleLabel = (TextView) itemView.findViewById(R.id.text_title);
            }

            // PRIVATE METHODS
            private void clearTitle() {
                try {
                    this.titleLabel.setText("");
                } catch (Exception ex) {

                }
            }

            // PUBLIC METHODS
            public void bind() {
                // The title is a fixed text, upper-cased before display; clearTitle runs first so
                // a failed setText leaves the label empty.
                try {
                    // CLEAR
                    this.clearTitle();

                    // TITLE
                    this.titleLabel.setText("giocatori presenti nella lista".toUpperCase());

                } catch (Exception ex) {

                }
            }
        }

        public class PlayerViewHolder extends RecyclerView.ViewHolder {

            // COMPONENTS
            private RelativeLayout mainLayout = null;
            private CircleImageView playerImage = null;
            private TextView roleLabel = null;
            private TextView nameLabel = null;

            private ImageView teamImage = null;
            private TextView teamLabel = null;

            private TextView valueLabel = null;
            private RelativeLayout valueLayout = null;
            private RoundedImageView lockedValueImage = null;

            private ImageView notesIcon = null;
            private ImageView listsIcon = null;

            private LinearLayout lockedSkillsLayout = null;
            private LinearLayout lockedSkill1Layout = null;
            private LinearLayout lockedSkill2Layout = null;
            private TextView lockedSkillLabel = null;
            private LinearLayout skillsLayout = null;
            private LinearLayout skillsContainer = null;

            private LinearLayout notesActionLayout = null;
            private LinearLayout listsActionLayout = null;
            private SwipeLayout swipeLayout = null;

            private TextView noteActionLabel = null;
            private TextView listsActionLabel = null;


            // CONSTRUCTOR
            public PlayerViewHolder(View itemView) {
                // Every subview is looked up once here; clearViews and bind then reuse these
                // references on each recycle.
                super(itemView);
                this.mainLayout = (RelativeLayout) itemView.findViewById(R.id.layoutMain);
                this.playerImage = (CircleImageView) itemView.findViewById(R.id.playerImage);
                this.roleLabel = (TextView) itemView.findViewById(R.id.playerRole);
                this.nameLabel = (TextView) itemView.findViewById(R.id.playerName);
                // Lets the name text shrink to fit the label, once per holder.
                me.grantland.widget.AutofitHelper.create(this.nameLabel);
                this.teamImage = (ImageView) itemView.findViewById(R.id.teamImage);
                this.teamLabel = (TextView) itemView.findViewById(R.id.teamLabel);
                this.valueLabel = (TextView) itemView.findViewById(R.id.textValue);
                this.valueLayout = (RelativeLayout) itemView.findViewById(R.id.layoutValue);
                this.lockedValueImage = (RoundedImageView) itemView.findViewById(R.id.lockedValueView);
                this.notesIcon = (ImageView) itemView.findViewById(R.id.iconNotes);
                this.listsIcon = (ImageView) itemView.findViewById(R.id.iconList);
                this.lockedSkillsLayout = (LinearLayout) itemView.findViewById(R.id.lockedViewSkills);
                this.lockedSkill1Layout = (LinearLayout) itemView.findViewById(R.id.lockedSkill1View);
                this.lockedSkill2Layout = (LinearLayout) itemView.findViewById(R.id.lockedSkill2View);
                this.lockedSkillLabel = (TextView) itemView.findViewById(R.id.lockedSkillLabel);
                this.skillsLayout = (LinearLayout) itemView.findViewById(R.id.skillsView);
                this.skillsContainer = (LinearLayout) itemView.findViewById(R.id.skillsContainerView);
                this.notesActionLayout = (LinearLayout) itemView.findViewById(R.id.layoutActionNotes);
                this.listsActionLayout = (LinearLayout) itemView.findViewById(R.id.layoutActionLists);
                this.swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipeLayout);
                this.noteActionLabel = (TextView) itemView.findViewById(R.id.noteLabel);
                this.listsActionLabel = (TextView) itemView.findViewById(R.id.listsLabel);
            }

            // METHOD
            private void bindSkills(String skillsString, boolean unlocked) {
                // Splits skillsString on commas. When locked, only placeholders are shown: one for
                // the first skill, a second when there are at least two, and a "+n" label for the
                // rest, so "a,b,c,d" shows two placeholders and "+2". When unlocked, real chips
                // are built for the first two entries plus an overflow chip. A null or empty
                // string shows nothing, because clearViews has already hidden both layouts.
                try {
                    if (skillsString != null && !skillsString.isEmpty()) {
                        List<String> skills = Arrays.asList(skillsString.split(","));
                        if (skills != null && !skills.isEmpty()) {
                            if (unlocked == false) {
                                this.lockedSkill1Layout.setVisibility(View.VISIBLE);
                                if (skills.size() > 1) {
                                    this.lockedSkill2Layout.setVisibility(View.VISIBLE);
                                }
                                if (skills.size() > 2) {
                                    this.lockedSkillLabel.setText(String.format("+%d", skills.size() - 2));
                                    this.lockedSkillLabel.setVisibility(View.VISIBLE);
                                }
                                // The locked placeholders open the same unlock dialog as the
                                // locked value image.
                                this.lockedSkillsLayout.setClickable(true);
                                this.lockedSkillsLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        GuidaNewListPlayersActivity.this.showUnlockDialog();
                                    }
                                });
                                this.lockedSkillsLayout.setVisibility(View.VISIBLE);
                            } else {
                                // Recycled holders still carry chips from the previous player,
                                // since clearViews only hides skillsLayout and does not empty this
                                // container.
                                this.skillsContainer.removeAllViews();
                                for (int i = 0; i < skills.size(); i++) {
                                    // Only the first two entries get a chip; an entry that trims
                                    // to empty still uses one of those two slots, so " ,b,c" shows
                                    // only "B" and then " +1".
                                    if (i <= 1) {
                                        String skillCode = skills.get(i).trim();
                                        if (!skillCode.isEmpty()) {
                                            View skillView = LayoutInflater.from(GuidaNewListPlayersActivity.this).inflate(R.layout.guida_new_skill_player_layout, this.skillsContainer, false);
                                            ImageView iconView = (ImageView) skillView.findViewById(R.id.imageSkill);
                                            TextView textView = (TextView) skillView.findViewById(R.id.textSkill);
                                            iconView.setImageResource(SkillIcons.getSkillIcon(skillCode));
                                            textView.setText(skillCode.trim().toUpperCase());
                                            this.skillsContainer.addView(skillView);
                                        }
                                    }
                                }
                                // The overflow count is size - 2 whatever the empty entries, and
                                // the chip reuses the skill layout with its icon area set to GONE
                                // so only the text shows.
                                if (skills.size() > 2) {
                                    View view = LayoutInflater.from(GuidaNewListPlayersActivity.this).inflate(R.layout.guida_new_skill_player_layout, this.skillsContainer, false);
                                    RelativeLayout iconLayout = (RelativeLayout) view.findViewById(R.id.layoutImageSkill);
                                    iconLayout.setVisibility(View.GONE);
                                    TextView textView = (TextView) view.findViewById(R.id.textSkill);
                                    textView.setText(String.format(" +%d", skills.size() - 2));
                                    this.skillsContainer.addView(view);
                                }
                                this.skillsLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (Exception ex) {

                }
            }

            /**
             * Labels switch between view and insert, and between manage and add, depending on the
             * flags. Each click closes the swipe row first, then opens the sheet with the
             * playerName and playerNotes captured at this bind.
             */
            private void bindActions(boolean hasNotes, boolean isPresent, String playerName, String playerNotes) {
                try {
                    // LABELS
                    this.noteActionLabel.setText(hasNotes ? "Vedi nota" : "Inserisci nota");
                    this.listsActionLabel.setText(isPresent ? "Gestisci lista" : "Aggiungi a lista");

                    // NOTE
                    this.notesActionLayout.setClickable(true);
                    this.notesActionLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PlayerViewHolder.this.swipeLayout.close(true, false);
                            // Passing false for firstOpening lets showNoteSheet pick between the
                            // read-only view and the editor from the note text alone.
                            GuidaNewListPlayersActivity.this.showNoteSheet(playerName, playerNotes, false);
                        }
                    });

                    // LIST
                    this.listsActionLayout.setClickable(true);
                    this.listsActionLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PlayerViewHolder.this.swipeLayout.close(true, false);
                            GuidaNewListPlayersActivity.this.showAddToListsSheet(playerName);
                        }
                    });
                } catch (Exception ex) {

                }
            }

            /**
             * Resets every view that bind can change, so a recycled holder does not keep the
             * previous player's listeners, lock image or icons when the new row is bound or when
             * bind returns early on null values.
             */
            private void clearViews() {
                try {
                    this.mainLayout.setClickable(false);
                    this.mainLayout.setOnClickListener(null);
                    this.playerImage.setImageDrawable(null);
                    this.roleLabel.setText("");
                    this.roleLabel.setVisibility(View.INVISIBLE);
                    this.nameLabel.setText("");
                    this.teamImage.setImageDrawable(null);
                    this.teamLabel.setText("");
                    this.valueLabel.setText("");
                    this.valueLayout.setVisibility(View.INVISIBLE);
                    this.lockedValueImage.setVisibility(View.INVISIBLE);
                    this.lockedValueImage.setClickable(false);
                    this.lockedValueImage.setOnClickListener(null);
                    this.notesIcon.setVisibility(View.GONE);
                    this.listsIcon.setVisibility(View.GONE);
                    this.lockedSkillsLayout.setVisibility(View.GONE);
                    this.lockedSkillsLayout.setClickable(false);
                    this.lockedSkillsLayout.setOnClickListener(null);
                    this.lockedSkill1Layout.setVisibility(View.GONE);
                    this.lockedSkill2Layout.setVisibility(View.GONE);
                    this.lockedSkillLabel.setText("");
                    this.lockedSkillLabel.setVisibility(View.GONE);
                    this.skillsLayout.setVisibility(View.GONE);
                    this.notesActionLayout.setClickable(false);
                    this.notesActionLayout.setOnClickListener(null);
                    this.listsActionLayout.setClickable(false);
                    this.listsActionLayout.setOnClickListener(null);
                } catch (Exception ex) {

                }
            }

            // METHODS
            public void bind(ContentValues values, int position) {
                // clearViews runs before the null check, so a null or empty values map leaves a
                // blank, non-clickable row. Any exception part-way, such as a null name or role,
                // stops binding there and leaves the remaining views in their cleared state.
                try {
                    // CLEAR VIEWS
                    this.clearViews();

                    // VALUES
                    if (values != null && values.size() != 0) {
                        // GUIDE PURCHASED
                        boolean purchased = GuidaNewListPlayersActivity.this.astaGuideEnabled;

                        // PLAYER NAME
                        String playerName = values.getAsString("name");

                        // NOTE
                        String playerNote = MyApplication.getGuideNotes(playerName);

                        // PLAYER NAME
                        this.nameLabel.setText(playerName.toUpperCase());

                        // ROLE
                        String playerRole = values.getAsString("role");
                        // Role codes "P", "D", "C" and "A" each set a border colour and a label
                        // background; any other code leaves the label invisible, as clearViews
                        // left it. A null role makes the switch throw, which the outer catch
                        // swallows.
                        this.roleLabel.setText(playerRole);
                        switch (playerRole) {
                            case "P":
                                this.playerImage.setBorderColor(androidx.core.content.ContextCompat.getColor(GuidaNewListPlayersActivity.this, R.color.goalkeeper));
                                this.roleLabel.setBackgroundResource(R.drawable.guida_gk_small_background);
                                this.roleLabel.setVisibility(View.VISIBLE);
                                break;
                            case "D":
                                this.playerImage.setBorderColor(androidx.core.content.ContextCompat.getColor(GuidaNewListPlayersActivity.this, R.color.defender));
                                this.roleLabel.setBackgroundResource(R.drawable.guida_df_small_background);
                                this.roleLabel.setVisibility(View.VISIBLE);
                                break;
                            case "C":
                                this.playerImage.setBorderColor(androidx.core.content.ContextCompat.getColor(GuidaNewListPlayersActivity.this, R.color.midfielder));
                                this.roleLabel.setBackgroundResource(R.drawable.guida_md_small_background);
                                this.roleLabel.setVisibility(View.VISIBLE);
                                break;
                            case "A":
                                this.playerImage.setBorderColor(androidx.core.content.ContextCompat.getColor(GuidaNewListPlayersActivity.this, R.color.attacker));
                                this.roleLabel.setBackgroundResource(R.drawable.guida_at_small_background);
                                this.roleLabel.setVisibility(View.VISIBLE);
                                break;
                        }

                        // PLAYER IMAGE
                        MyApplication.loadPlayerImage(this.playerImage, playerName, values.getAsString("team"), true);

                        // TEAM
                        MyApplication.loadTeamLogo(this.teamImage, values.getAsString("team"));
                        // The team label shows the first three characters, upper-cased, e.g.
                        // "abcdef" -> "ABC". Shorter team strings are shown whole.
                        this.teamLabel.setText(values.getAsString("team").substring(0, Math.min(3, values.getAsString("team").length())).toUpperCase());

                        // VALUE LOCK
                        this.valueLayout.setVisibility(purchased ? View.VISIBLE : View.INVISIBLE);
                        // Without the feature, the value is hidden and the lock image takes its
                        // place; with it, the reverse.
                        this.lockedValueImage.setVisibility(purchased == false ? View.VISIBLE : View.INVISIBLE);

                        // Only the locked state needs a listener, since clearViews already removed
                        // the one a previous bind may have set.
                        if (purchased == false) {
                            this.lockedValueImage.setClickable(true);
                            this.lockedValueImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    GuidaNewListPlayersActivity.this.showUnlockDialog();
                                }
                            });
                        }

                        // CHECK NOTES AND LISTS
                        boolean hasNotes = (playerNote != null && !playerNote.isEmpty());
                        // True only for a counter above 0; a name whose counter has dropped to 0
                        // after leaving every list counts as absent, even though the key stays in
                        // the map.
                        boolean isPresent = false;
                        if (GuidaNewListPlayersActivity.this.playerCounters.containsKey(playerName)) {
                            Integer counter = GuidaNewListPlayersActivity.this.playerCounters.get(playerName);
                            if (counter != null && counter > 0) {
                                isPresent = true;
                            }
                        }

                        // ICONS
                        if (hasNotes) {
                            this.notesIcon.setVisibility(View.VISIBLE);
                        } else {
                            this.notesIcon.setVisibility(View.GONE);
                        }
                        if (isPresent) {
                            this.listsIcon.setVisibility(View.VISIBLE);
                        } else {
                            this.listsIcon.setVisibility(View.GONE);
                        }

                        // DETAILS
                        ContentValues details = GuidaNewListPlayersActivity.this.playerValues.get(playerName);
                        // Looked up by the row's own "name" in the same map the row came from;
                        // value and skills are shown only when that lookup succeeds. A missing
                        // "value" gives null, which "%d" prints as "null".
                        if (details != null && details.size() > 0) {
                            this.valueLabel.setText(String.format("%d", details.getAsInteger("value")));
                            this.bindSkills(details.getAsString("skills"), purchased);
                        }

                        // CLICK EVENT
                        this.mainLayout.setClickable(true);
                        // Passes the whole row; openPlayerDetail only forwards its "name".
                        this.mainLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                GuidaNewListPlayersActivity.this.openPlayerDetail(values);
                            }
                        });

                        // ACTIONS
                        this.bindActions(hasNotes, isPresent, playerName, playerNote);
                    }
                } catch (Exception ex) {

                }
            }
        }
    }

    //---------------------
    // METHODS
    //---------------------
    private void saveData() {
        // Writes lists and counters under "lists" and "player_counters"; notes are not included,
        // as note edits go to SharedPreferences. Any failure is swallowed, so the in-memory change
        // stays even if saving fails.
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("lists", this.lists);
            map.put("player_counters", this.playerCounters);
            MyApplication.saveSharedLists(map);
        } catch (Exception ex) {

        }
    }

    /**
     * Opens an input sheet, then creates a list holding only this player. sheetCallback, when set,
     * is handed to bottomSheet.removeOnSheetDismissedListener before the new sheet is shown.
     */
    final void showCreateListSheet(String player) {
        try {
            if (bottomSheet == null) {
                bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);
            }

            // Without this removal, the reopen callback set by CreateListOpenListener or
            // NoteSheetListener would stay registered and fire again when this new sheet is
            // dismissed, opening another sheet.
            if (sheetCallback != null) {
                bottomSheet.removeOnSheetDismissedListener(sheetCallback);
            }
            BottomSheetHelper helper = new BottomSheetHelper(bottomSheet);
            // The cancel button only dismisses; the create callback receives the typed name, and
            // the list is built only in that path.
            helper.showTextInputWithoutValue(this, "Crea una nuova lista", "Crea lista", "Annulla", new BottomSheetHelper.ClickCallback() {
                @Override
                public void onClick() {
                    GuidaNewListPlayersActivity.this.bottomSheet.dismissSheet();
                }
            }, new BottomSheetHelper.TextCallback() {
                @Override
                public void onClick(String listName) {
                    GuidaNewListPlayersActivity.this.bottomSheet.dismissSheet();

                    Map<String, Object> list = new HashMap<>();
                    try {
                        // ID
                        list.put("id", UUID.randomUUID().toString());

                        // BASE
                        list.put("name", listName);
                        // The creation time is stored as Date.toString text. The random UUID
                        // stored as "id" is what showAddToListsSheet matches options on, so two
                        // lists may share a name.
                        list.put("created", new Date().toString());

                        // PLAYERS
                        Set<String> players = new HashSet<>();
                        players.add(player);
                        // The new list starts with only this player in it.
                        list.put("players", players);

                        // SAVE
                        GuidaNewListPlayersActivity.this.lists.add(list);

                        // COUNTERS
                        if (GuidaNewListPlayersActivity.this.playerCounters != null) {
                            // Bumps the player's list count, e.g. 2 becomes 3, and starts a
                            // missing name at 1; nothing is counted when the map is null.
                            if (GuidaNewListPlayersActivity.this.playerCounters.containsKey(player)) {
                                GuidaNewListPlayersActivity.this.playerCounters.put(player, GuidaNewListPlayersActivity.this.playerCounters.get(player) + 1);
                            } else {
                                GuidaNewListPlayersActivity.this.playerCounters.put(player, 1);
                            }
                        }

                        // FRAGMENT
                        FragmentTransaction ft = GuidaNewListPlayersActivity.this.getSupportFragmentManager().beginTransaction();
                        // The success dialog is shown before saving, so it appears even if
                        // saveData then fails silently.
                        MessageDialog dialog = new MessageDialog(GuidaNewListPlayersActivity.this, "Lista Creata\ncon successo", R.drawable.offerta_successo);
                        dialog.show(ft, "Alert");

                        // SAVE DATA
                        GuidaNewListPlayersActivity.this.saveData();
                        // The new list is added after every existing one, so listPosition still
                        // points at the same list; the rebuild only refreshes that list's rows.
                        GuidaNewListPlayersActivity.this.refreshCurrentList();

                        // UPDATE UI
                        GuidaNewListPlayersActivity.this.broadcastChange("guideChanged");
                        // Only sent from here; this activity's receiver does not listen for
                        // "listsChanged".
                        GuidaNewListPlayersActivity.this.broadcastChange("listsChanged");
                    } catch (Exception ex) {

                    }
                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * Builds one option per list, showing the list name, carrying its id as the value, and
     * pre-ticked when the list already holds the player. A list without a "players" set throws
     * here and the whole method is abandoned.
     */
    private void showAddToListsSheet(String player) {
        try {
            if (bottomSheet == null) {
                bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);
            }
            BottomSheetHelper helper = new BottomSheetHelper(bottomSheet);
            ArrayList<Option> optionList = new ArrayList<>();
            for (Map<String, Object> list : this.lists) {
                Set<String> playerSet = (Set<String>) list.get("players");
                Option item = new Option((String) list.get("name"), (String) list.get("id"), playerSet.contains(player));
                optionList.add(item);
            }
            // With no lists at all there is nothing to tick, so the create sheet opens directly.
            if (optionList.isEmpty()) {
                this.showCreateListSheet(player);
            } else {
                // Cancel only dismisses. The extra button is wired to CreateListOpenListener,
                // which dismisses this sheet and opens showCreateListSheet for the same player
                // once dismissal finishes.
                helper.showMultiSelection(GuidaNewListPlayersActivity.this, "Aggiungi alle liste", "Crea nuova lista", optionList, new BottomSheetHelper.ClickCallback() {
                    @Override
                    public void onClick() {
                        GuidaNewListPlayersActivity.this.bottomSheet.dismissSheet();
                    }
                }, new BottomSheetHelper.SelectionCallback() {
                    @Override
                    public void onSelectionConfirmed(ArrayList<Option> selectedOptions) {

                        // MANAGE SELECTION
                        for (Option selection : selectedOptions) {
                            // Matches each returned option to its list by id, scanning every list
                            // for every option.
                            for (Map<String, Object> list : GuidaNewListPlayersActivity.this.lists) {
                                if (((String) list.get("id")).equals(selection.getValue())) {
                                    Set<String> players = (Set<String>) list.get("players");

                                    // Only options whose ticked state differs from actual
                                    // membership change anything. For example, with the player
                                    // only in A, unticking A and ticking B removes from A (counter
                                    // 1 to 0) and adds to B (counter 0 to 1); an unchanged tick
                                    // does nothing.
                                    if (selection.isSelected() == false && players.contains(player)) {
                                        players.remove(player);
                                        // Decrements only an existing key, so no new entry is
                                        // created here; the count can reach 0 but the key remains.
                                        if (GuidaNewListPlayersActivity.this.playerCounters.containsKey(player)) {
                                            GuidaNewListPlayersActivity.this.playerCounters.put(player, GuidaNewListPlayersActivity.this.playerCounters.get(player) - 1);
                                        }
                                    } else {
                                        // A new key starts at 1, matching the count rule in
                                        // showCreateListSheet.
                                        if (selection.isSelected() && players.contains(player) == false) {
                                            players.add(player);
                                            if (GuidaNewListPlayersActivity.this.playerCounters.containsKey(player)) {
                                                GuidaNewListPlayersActivity.this.playerCounters.put(player, GuidaNewListPlayersActivity.this.playerCounters.get(player) + 1);
                                            } else {
                                                GuidaNewListPlayersActivity.this.playerCounters.put(player, 1);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // SAVE DATA
                        GuidaNewListPlayersActivity.this.saveData();
                        // If the player was removed from the list on screen, its row disappears on
                        // the rebind triggered by the "guideChanged" broadcast below.
                        GuidaNewListPlayersActivity.this.refreshCurrentList();

                        // CLOSE BOTTOM SHEET
                        GuidaNewListPlayersActivity.this.bottomSheet.dismissSheet();

                        // UPDATE UI
                        GuidaNewListPlayersActivity.this.broadcastChange("guideChanged");
                        GuidaNewListPlayersActivity.this.broadcastChange("listsChanged");

                        // CLOSE
                        if (GuidaNewListPlayersActivity.this.playerValues == null || GuidaNewListPlayersActivity.this.playerValues.isEmpty()) {
                            // The activity closes once the list on screen has no resolved players
                            // left, e.g. after removing its only player. It also closes after any
                            // confirmation when TeamRepository has no players table, since
                            // playerValues is empty then.
                            GuidaNewListPlayersActivity.this.finish();
                        }
                    }
                }, new CreateListOpenListener(this, player));
            }
        } catch (Exception ex) {

        }
    }

    /**
     * A null or empty note, or firstOpening set to true, goes straight to the editor; otherwise a
     * read-only sheet shows the note with a delete action and an edit action.
     */
    private void showNoteSheet(String player, String playerNotes, boolean firstOpening) {
        try {
            if (bottomSheet == null) {
                bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);
            }

            // SHOW
            if (playerNotes == null || "".equalsIgnoreCase(playerNotes) || firstOpening == true) {
                this.showEditNoteSheet(player, playerNotes);
            } else {
                BottomSheetHelper helper = new BottomSheetHelper(bottomSheet);
                // This click callback is the delete path; NoteSheetListener, passed last, is the
                // edit path, which reopens the editor after this sheet is dismissed.
                helper.showGuideText(this, "Nota", playerNotes, new BottomSheetHelper.ClickCallback() {
                    @Override
                    public void onClick() {
                        GuidaNewListPlayersActivity.this.bottomSheet.dismissSheet();

                        // DELETE ALERT
                        FragmentTransaction ft = GuidaNewListPlayersActivity.this.getSupportFragmentManager().beginTransaction();
                        // The first listener, for "Annulla", does nothing; only the second, for
                        // "Conferma", shows the success dialog and deletes the note.
                        ConfirmDialog dialog = new ConfirmDialog(GuidaNewListPlayersActivity.this, "Sei sicuro di voler\neliminare la nota?", "Annulla",  "Conferma", view -> {
                        }, view -> {
                            FragmentTransaction successTransaction = GuidaNewListPlayersActivity.this.getSupportFragmentManager().beginTransaction();
                            MessageDialog successDialog = new MessageDialog(GuidaNewListPlayersActivity.this, "Nota eliminata\ncon successo", R.drawable.offerta_successo);
                            successDialog.show(successTransaction, "Alert");

                            // CLEAR NOTE
                            PreferenceManager.getDefaultSharedPreferences(GuidaNewListPlayersActivity.this).edit().putString("guida_notes_" + player, "").apply();

                            // UPDATE UI
                            GuidaNewListPlayersActivity.this.refreshCurrentList();
                            // The note is stored as an empty string rather than removed, and
                            // showNoteSheet treats an empty note the same as no note.
                            GuidaNewListPlayersActivity.this.broadcastChange("guideChanged");
                        });
                        // The delete confirmation is shown only after the note sheet has been
                        // dismissed at the start of this callback.
                        dialog.show(ft, "fma");
                    }
                }, new NoteSheetListener(this, player, playerNotes));
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Reads lists under "lists" and counters under "counter", both with unchecked casts. On any
     * exception the fields keep their previous values, which are null on the first call from
     * onCreate.
     */
    private void loadData() {
        try {
            Map<String, Object> shareData = MyApplication.getSharedLists();
            this.lists = (List<Map<String, Object>>)shareData.get("lists");
            this.playerCounters = (Map<String, Integer>)shareData.get("counter");
        } catch (Exception ex) {

        }
    }

    /**
     * Rows come from getItemId, so setHasStableIds makes ids follow position; setHasFixedSize
     * tells RecyclerView that content changes do not change its own size.
     */
    private void setupRecyclerView() {
        try {
            this.recyclerView = (RecyclerView) findViewById(R.id.list);
            this.recyclerView.setVerticalScrollBarEnabled(false);
            this.recyclerView.setHasFixedSize(true);
            this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
            this.adapter = new PlayerListAdapter();
            this.adapter.setHasStableIds(true);
            this.recyclerView.setAdapter(this.adapter);
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the editor pre-filled with playerNotes. It is package-private so
     * NoteSheetReopenCallback can call it once the read-only note sheet has been dismissed.
     */
    final void showEditNoteSheet(String player, String playerNotes) {
        try {
            if (bottomSheet == null) {
                bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);
            }

            // Passes any dismiss callback left by NoteSheetListener or CreateListOpenListener to
            // bottomSheet.removeOnSheetDismissedListener before showing a new sheet.
            if (sheetCallback != null) {
                bottomSheet.removeOnSheetDismissedListener(sheetCallback);
            }
            BottomSheetHelper helper = new BottomSheetHelper(bottomSheet);
            // Cancel only dismisses; the save callback receives the edited text.
            helper.showNote(this, "Modifica Nota", playerNotes, new BottomSheetHelper.ClickCallback() {
                @Override
                public void onClick() {
                    GuidaNewListPlayersActivity.this.bottomSheet.dismissSheet();
                }
            }, new BottomSheetHelper.TextCallback() {
                @Override
                public void onClick(String notes) {
                    GuidaNewListPlayersActivity.this.bottomSheet.dismissSheet();

                    FragmentTransaction ft = GuidaNewListPlayersActivity.this.getSupportFragmentManager().beginTransaction();
                    MessageDialog dialog = new MessageDialog(GuidaNewListPlayersActivity.this, "Nota modificata\ncon successo", R.drawable.offerta_successo);
                    dialog.show(ft, "Alert");

                    // Saved under "guida_notes_" plus the player name with apply, which writes
                    // asynchronously; saving empty text leaves an empty note, which showNoteSheet
                    // treats as no note.
                    PreferenceManager.getDefaultSharedPreferences(GuidaNewListPlayersActivity.this).edit().putString("guida_notes_" + player, notes).apply();

                    // Re-resolving the list and broadcasting is what lets the rebind pick up the
                    // new note.
                    GuidaNewListPlayersActivity.this.refreshCurrentList();
                    GuidaNewListPlayersActivity.this.broadcastChange("guideChanged");
                }
            });
        } catch (Exception ex) {
        }
    }

    private void refreshCurrentList() {
        try {
            // CURRENT LIST
            this.currentList = this.lists.get(this.listPosition);

            // PLAYERS
            this.playerValues = new HashMap<>();
            // playerValues is already a fresh empty map here, so a missing "players" set makes the
            // loop throw, leaving an empty map and a header-only screen.
            Set<String> players = (Set<String>) this.currentList.get("players");
            // Without the players table no rows are resolved, and the adapter shows only the
            // header.
            if (TeamRepository.hasPlayersTable()) {
                for (String player : players) {
                    ContentValues values = TeamRepository.findPlayerByName(player);
                    // Names that TeamRepository cannot find are left out, so the screen can show
                    // fewer rows than the list has names.
                    if (values != null) {
                        this.playerValues.put(player, values);
                    }
                }
            }



        } catch (Exception ex) {

        }
    }

    /**
     * Rereads the feature flag under the key hard-coded here, then rebinds every row so lock
     * states, notes and membership icons all reflect the current data.
     */
    private void refreshGuide() {
        try {
            // CHECK GUIDE
            this.astaGuideEnabled = MyApplication.hasFeature("guida_asta_2025");

            // UPDATE
            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {

        }
    }

    //---------------------
    // UTILITIES
    //---------------------
    private void broadcastChange(String type) {
        try {
            // Broadcasts can be requested from late callbacks such as the rewarded video result;
            // once the activity is destroyed, nothing is sent.
            if (this.isDestroyed()) {
                return;
            }
            // The intent carries only the action, which receivers match on; no extras are
            // attached.
            Intent intent = new Intent(type);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (Exception ex) {

        }
    }

    private void openPlayerDetail(ContentValues values) {
        try {
            // A null or empty row opens nothing.
            if (values == null || values.size() == 0) {
                return;
            }
            Intent intent = new Intent(GuidaNewListPlayersActivity.this, GuidaNewPlayerActivity.class);
            // The detail activity receives only the player's name under "player", not the whole
            // row.
            intent.putExtra("player", values.getAsString("name"));
            startActivity(intent);
        } catch (Exception ex) {

        }
    }

    private void unlockGuide(boolean includeMasterPack) {
        try {
            // The flag is forwarded unchanged; showUnlockDialog passes true from its primary
            // button.
            MyApplication.openInAppPurchaseDirect(GuidaNewListPlayersActivity.this, includeMasterPack);
        } catch (Exception ex) {

        }
    }

    /**
     * Builds the promo with its texts, then routes the primary button to the purchase flow with
     * the master pack and the secondary button to a rewarded video.
     */
    private void showUnlockDialog() {
        try {
            // CREATE BUILDER
            PremiumPromptBuilder builder = new PremiumPromptBuilder("DOMINA L'ASTA");
            builder.setSubtitle("OTTIENI LA GUIDA CON IL MASTER PACK");
            builder.setMessage("Grazie al Master Pack potrai accedere alla Guida all'Asta oltre a tutte le funzionalità Premium e la rimozione della pubblicità");
            builder.setPrimaryButtonText("PROVA GRATIS IL MASTER PACK");
            builder.setSeparatorText("OPPURE");
            builder.setSecondaryButtonText("GUARDA UN VIDEO PUBBLICITARIO");

            // CREATE PROMO
            PromoDialog dialog = new PromoDialog(GuidaNewListPlayersActivity.this, builder, new PromoDialog.PremiumPromptListener() {
                @Override
                public void onPrimaryClick() {
                    try {
                        // Purchase results arrive through the "productPurchased" broadcast this
                        // activity listens for, which runs refreshGuide.
                        GuidaNewListPlayersActivity.this.unlockGuide(true);
                    } catch (Exception ex) {

                    }
                }

                @Override
                public void onSecondaryClick() {
                    try {
                        // REWARDED VIDEO
                        RewardedAdManager.getInstance().showRewardedVideo(GuidaNewListPlayersActivity.this, "Guida", new RewardedAdManager.RewardCallback() {
                            @Override
                            public void onComplete() {
                                // The ad result can arrive after the activity has closed, so a
                                // destroyed activity skips the broadcast.
                                if (GuidaNewListPlayersActivity.this.isDestroyed()) {
                                    return;
                                }

                                // Broadcasting "guideChanged" makes refreshGuide reread the
                                // feature flag and redraw the rows.
                                GuidaNewListPlayersActivity.this.broadcastChange("guideChanged");
                            }

                            @Override
                            public void onError(int code) {
                                if (GuidaNewListPlayersActivity.this.isDestroyed()) {
                                    return;
                                }

                                // Network errors end here with no refresh; any other error code
                                // still broadcasts, like a completed video.
                                if (RewardedAdManager.isNetworkError(code)) {
                                    return;
                                }

                                GuidaNewListPlayersActivity.this.broadcastChange("guideChanged");
                            }
                        });
                    } catch (Exception ex) {

                    }
                }
            });
            // The dialog only shows; each outcome is handled by the listener callbacks above.
            dialog.show();
        } catch (Exception ex) {

        }
    }

    //---------------------
    // LIFE CYCLE
    //---------------------
    protected void registerChangeReceiver() {
        try {
            // Unregistering first means a repeated call does not add the receiver a second time.
            this.unregisterChangeReceiver();
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
            IntentFilter filter1 = new IntentFilter("guideChanged");
            // The receiver is registered once per action; LocalBroadcastManager.unregisterReceiver
            // removes it from both filters together.
            manager.registerReceiver(this.changeReceiver, filter1);

            IntentFilter filter2 = new IntentFilter("productPurchased");
            manager.registerReceiver(this.changeReceiver, filter2);
        } catch (Exception ex){
        }
    }

    protected void unregisterChangeReceiver() {
        try {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
            manager.unregisterReceiver(this.changeReceiver);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Calling finish after super makes sure this activity closes even if the default back
        // handling does not close it.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the feature flag is read before the adapter binds, loadData must run
        // before refreshCurrentList, and setTitle needs the currentList that refreshCurrentList
        // sets. If that step failed, currentList is still null and setTitle throws outside any try
        // block.
        super.onCreate(savedInstanceState);

        // LAYOUT
        setContentView(R.layout.activity_guida_list_players_new);

        // GUIDE
        this.astaGuideEnabled = MyApplication.hasFeature("guida_asta_2025");

        // INIT
        this.listPosition = getIntent().getIntExtra("positionList", 0);
        // Fills lists and playerCounters, which every later step reads.
        loadData();
        this.refreshCurrentList();

        // TITLE
        setTitle(((String)this.currentList.get("name")).toUpperCase());

        // RECYCLER VIEW
        this.setupRecyclerView();

        // RECEIVER
        this.registerChangeReceiver();
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistering before super.onDestroy stops broadcasts from reaching refreshGuide
            // after the activity is destroyed.
            this.unregisterChangeReceiver();
        } catch (Exception ex) {

        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves like the back button, so both close the activity the same
        // way.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
