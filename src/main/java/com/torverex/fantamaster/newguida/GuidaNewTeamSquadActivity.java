/*
 * Shows the squad of one team as a list of player rows and gates part of each row behind the
 * auction-guide feature. onCreate reads the team from the "team" extra, loads the per-player list
 * counters from the application's shared map and the players from TeamRepository, then attaches
 * TeamSquadAdapter and registers guideReceiver. Each row reads guideUnlocked when it binds: locked
 * rows show placeholders whose tap opens the premium dialog, whose buttons start a purchase or a
 * rewarded video. A finished video, or a "productPurchased" local broadcast, reaches
 * guideReceiver, which re-reads the feature flag and rebinds every row.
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

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.RewardedAdManager;
import com.torverex.fantamaster.TeamRepository;
import guide.SkillIcons;
import promo.PremiumPromptBuilder;
import promo.PromoDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import me.grantland.widget.AutofitHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GuidaNewTeamSquadActivity extends MyBaseActivity {

    /**
     * Team record taken from the intent; onCreate finishes the activity when it is still null or
     * empty, and otherwise reads its "name" key into teamName.
     */
    private ContentValues team = null;
    /**
     * Team name used for the title, the player query, image loading and the three-letter team
     * label on every row; it stays empty if the activity finishes early.
     */
    private String teamName = "";

    private RecyclerView recyclerView = null;
    private TeamSquadAdapter adapter = null;

    /**
     * Rows of the list, one ContentValues per player; getItemCount reads its size, so a null list
     * shows no rows.
     */
    private List<ContentValues> players;
    /**
     * Whether the guide feature is available; rows read it at bind time, so a change shows only
     * after the adapter is notified, as refreshGuide does.
     */
    private boolean guideUnlocked = false;
    /**
     * Per-player counts keyed by player name; a count above zero shows the lists icon on that row.
     * bind reads this map directly, so loadCounters must run before the first row binds.
     */
    private Map<String, Integer> counters;
    private List<Map<String, Object>> lists;

    /**
     * A missing extra leaves team null, which onCreate treats the same as an empty record and
     * finishes.
     */
    private void readTeamExtra() {
        try {
            Intent intent = getIntent();
            ContentValues teamExtra = intent.getParcelableExtra("team");
            if(teamExtra != null)
                team = teamExtra;
        } catch (Exception ignored) {
        }
    }

    /**
     * Stable ids are requested here and getItemId supplies the position as the id; this runs after
     * loadPlayers so the first layout pass already sees the loaded players.
     */
    private void setupRecycler() {
        try {
            recyclerView = (RecyclerView) findViewById(R.id.list);
            recyclerView.setVerticalScrollBarEnabled(false);
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(GuidaNewTeamSquadActivity.this);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new TeamSquadAdapter();
            adapter.setHasStableIds(true);
            recyclerView.setAdapter(adapter);
        } catch (Exception ignored) {
        }
    }

    /**
     * Pulls two entries from the application's shared map with unchecked casts; if the map itself
     * is missing, the exception is swallowed and both fields stay null.
     */
    private void loadCounters() {
        try {
            Map<String, Object> map = MyApplication.getSharedLists();
            lists = (List<Map<String, Object>>) map.get("lists");
            counters = (Map<String, Integer>) map.get("counter");
        } catch (Exception ignored) {
        }
    }

    private void loadPlayers() {
        try {
            // The list is created empty first, so a missing players table, or a query that throws,
            // yields zero rows instead of a null list.
            players = new ArrayList<>();
            if(TeamRepository.hasPlayersTable()) {
                players = TeamRepository.getTeamPlayersFull(teamName);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Re-reads the feature flag and rebinds all rows, which is how an unlock reported through
     * guideReceiver becomes visible; the receiver calls it on the UI thread.
     */
    private void refreshGuide() {
        try {
            guideUnlocked = MyApplication.hasFeature("guida_asta_2025");
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends a local broadcast that this activity's own guideReceiver also receives; nothing is
     * sent once the activity is destroyed.
     */
    private void broadcastGuideChange(String action) {
        try {
            if(isDestroyed())
                return;
            Intent intent = new Intent(action);
            LocalBroadcastManager.getInstance(GuidaNewTeamSquadActivity.this).sendBroadcast(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Only the player's name is forwarded, as the "player" extra; a null or empty record opens
     * nothing.
     */
    private void openPlayer(ContentValues player) {
        try {
            if (player == null || player.size() == 0)
                return;

            Intent intent = new Intent(GuidaNewTeamSquadActivity.this, GuidaNewPlayerActivity.class);
            intent.putExtra("player", player.getAsString("name"));
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * The flag is passed unchanged to MyApplication.openInAppPurchaseDirect; the dialog's primary
     * button calls it with true.
     */
    private void applyPremium(boolean annual) {
        try {
            MyApplication.openInAppPurchaseDirect(GuidaNewTeamSquadActivity.this, annual);
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds a fresh prompt on each call, so each tap on a locked element shows a new dialog. The
     * primary button leads to the purchase flow; the secondary one plays a rewarded video tagged
     * "Guida".
     */
    private void showPremiumDialog() {
        try {
            PremiumPromptBuilder builder = new PremiumPromptBuilder("DOMINA L'ASTA");
            builder.setSubtitle("OTTIENI LA GUIDA CON IL MASTER PACK");
            builder.setMessage("Grazie al Master Pack potrai accedere alla Guida all'Asta oltre a tutte le funzionalità Premium e la rimozione della pubblicità");
            builder.setPrimaryButtonText("PROVA GRATIS IL MASTER PACK");
            builder.setSeparatorText("OPPURE");
            builder.setSecondaryButtonText("GUARDA UN VIDEO PUBBLICITARIO");
            PromoDialog dialog = new PromoDialog(GuidaNewTeamSquadActivity.this, builder, new PromoDialog.PremiumPromptListener() {
                @Override
                public void onPrimaryClick() {
                    try {
                        applyPremium(true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onSecondaryClick() {
                    try {
                        RewardedAdManager.getInstance().showRewardedVideo(GuidaNewTeamSquadActivity.this, "Guida", new RewardedAdManager.RewardCallback() {
                            @Override
                            public void onComplete() {
                                // The callback can arrive after the user has left the screen,
                                // hence the destroyed check before broadcasting.
                                if(isDestroyed())
                                    return;
                                // The broadcast only makes guideReceiver re-read the feature flag;
                                // rows unlock only if MyApplication.hasFeature now reports the
                                // feature.
                                broadcastGuideChange("guideChanged");
                            }

                            @Override
                            public void onError(int reward) {
                                if(isDestroyed())
                                    return;
                                // only blocking errors keep the guide locked
                                if (!RewardedAdManager.isNetworkError(reward)) {
                                    broadcastGuideChange("guideChanged");
                                }
                            }
                        });
                    } catch (Exception ignored) {
                    }
                }
            });
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Handles the two actions registered in registerGuideReceiver; the action is compared
     * case-insensitively, and an intent without an action throws inside the try and is ignored.
     */
    private BroadcastReceiver guideReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                if (intent.getAction().equalsIgnoreCase("guideChanged") || intent.getAction().equalsIgnoreCase("productPurchased")) {
                    // The refresh is posted to the UI thread because refreshGuide notifies the
                    // adapter, which has to happen on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                refreshGuide();
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
            } catch (Exception ignored) {
            }

        }
    };

    protected void registerGuideReceiver() {
        try {
            // drop any previous registration before registering again
            unregisterGuideReceiver();
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(GuidaNewTeamSquadActivity.this);
            // Each action gets its own filter on the same receiver;
            // LocalBroadcastManager.unregisterReceiver removes both registrations in one call.
            IntentFilter filter1 = new IntentFilter("guideChanged");
            lbm.registerReceiver(guideReceiver, filter1);
            IntentFilter filter2 = new IntentFilter("productPurchased");
            lbm.registerReceiver(guideReceiver, filter2);
        } catch (Exception ignored) {
        }
    }

    protected void unregisterGuideReceiver() {
        try {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(GuidaNewTeamSquadActivity.this);
            lbm.unregisterReceiver(guideReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guida_new_team_squad);

        // Read before the adapter exists so the first bind already uses the current feature state.
        guideUnlocked = MyApplication.hasFeature("guida_asta_2025");
        readTeamExtra();
        // Without a team record the screen has nothing to show, so it closes before any loading or
        // receiver registration.
        if(team == null || team.size() == 0) {
            finish();
        } else {
            teamName = team.getAsString("name");
            // For example a team named "Inter" gives the title "ROSA INTER".
            setTitle(String.format("Rosa %s", teamName).toUpperCase());

            // Order matters: counters and players must be loaded before the adapter starts binding
            // rows, and the receiver is registered last, once there is an adapter for refreshGuide
            // to notify.
            loadCounters();
            loadPlayers();
            setupRecycler();
            registerGuideReceiver();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistered before super.onDestroy so no further broadcast reaches the activity
            // while it is torn down.
            unregisterGuideReceiver();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {

            case android.R.id.home:
                // The toolbar's home arrow behaves the same as the back button.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Maps positions one to one onto the players list; getItemViewType returns typePlayer for
     * every position.
     */
    private class TeamSquadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int typePlayer = 1;
        private final int typeHeader = 2;

        /**
         * Returns null for a non-player position, an empty list or an index outside the list (the
         * exception is caught); bind then leaves the row blank after its reset.
         */
        private ContentValues getPlayer(int index) {
            try {
                if(getItemViewType(index) == typePlayer && players != null && ! players.isEmpty())
                    return players.get(index);
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        public int getItemCount() {
            try {
                if(players == null)
                    return 0;
                return players.size();
            } catch (Exception ignored) {
            }
            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
            try {
                // Dispatches on the same type values that onCreateViewHolder uses to pick the
                // holder class, so the cast matches the holder created for that type.
                final int type = getItemViewType(position);

                if (type == typePlayer) {
                    ((PlayerViewHolder) h).bind(getPlayer(position), position);
                } else if (type == typeHeader)
                    ((HeaderViewHolder) h).bind();
            } catch (Exception e) {
                Log.e("dsds", e.getLocalizedMessage());
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;

            try {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                if (viewType == typePlayer) {
                    View view = inflater.inflate(R.layout.guida_new_player_item, parent, false);
                    viewHolder = new PlayerViewHolder(view);
                } else if (viewType == typeHeader) {
                    View view = inflater.inflate(R.layout.guida_new_player_header, parent, false);
                    viewHolder = new HeaderViewHolder(view);
                }
            } catch (Exception e) {
                Log.e("dsds", e.getLocalizedMessage());
            }

            return viewHolder;
        }

        /**
         * The position doubles as the stable id; this stays consistent while players keeps its
         * order, and the list is loaded only once, in onCreate.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return typePlayer;
        }

        /**
         * Holds one row's views; RecyclerView reuses holders, so bind always starts with reset and
         * nothing from a previous player carries over.
         */
        public class PlayerViewHolder extends RecyclerView.ViewHolder {

            private RelativeLayout mainLayout = null;
            private CircleImageView playerImage = null;
            private TextView roleLabel = null;
            private TextView nameLabel = null;
            private ImageView teamImage = null;
            private TextView teamLabel = null;
            private TextView valueLabel = null;
            private RelativeLayout valueLayout = null;
            private RoundedImageView lockedValueView = null;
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
            private TextView noteLabel = null;
            private TextView listsLabel = null;

            public PlayerViewHolder(View itemView) {
                super(itemView);

                mainLayout = (RelativeLayout) itemView.findViewById(R.id.layoutMain);
                playerImage = (CircleImageView) itemView.findViewById(R.id.playerImage);
                roleLabel = (TextView) itemView.findViewById(R.id.playerRole);
                nameLabel = (TextView) itemView.findViewById(R.id.playerName);
                // AutofitHelper shrinks the text size of the name label so long names fit.
                AutofitHelper.create(nameLabel);
                teamImage = (ImageView) itemView.findViewById(R.id.teamImage);
                teamLabel = (TextView) itemView.findViewById(R.id.teamLabel);
                valueLabel = (TextView) itemView.findViewById(R.id.textValue);
                valueLayout = (RelativeLayout) itemView.findViewById(R.id.layoutValue);
                lockedValueView = (RoundedImageView) itemView.findViewById(R.id.lockedValueView);
                notesIcon = (ImageView) itemView.findViewById(R.id.iconNotes);
                listsIcon = (ImageView) itemView.findViewById(R.id.iconList);
                lockedSkillsLayout = (LinearLayout) itemView.findViewById(R.id.lockedViewSkills);
                lockedSkill1Layout = (LinearLayout) itemView.findViewById(R.id.lockedSkill1View);
                lockedSkill2Layout = (LinearLayout) itemView.findViewById(R.id.lockedSkill2View);
                lockedSkillLabel = (TextView) itemView.findViewById(R.id.lockedSkillLabel);
                skillsLayout = (LinearLayout) itemView.findViewById(R.id.skillsView);
                skillsContainer = (LinearLayout) itemView.findViewById(R.id.skillsContainerView);
                notesActionLayout = (LinearLayout) itemView.findViewById(R.id.layoutActionNotes);
                listsActionLayout = (LinearLayout) itemView.findViewById(R.id.layoutActionLists);
                swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipeLayout);
                noteLabel = (TextView) itemView.findViewById(R.id.noteLabel);
                listsLabel = (TextView) itemView.findViewById(R.id.listsLabel);

                swipeLayout.setSwipeEnabled(false);
            }

            /**
             * Takes a comma-separated skills string; null or empty shows nothing, leaving both
             * skill layouts hidden as reset left them. Locked rows show up to two placeholders
             * plus a "+n" label for the rest; unlocked rows show up to two skills with icons plus
             * a text-only "+n" entry. For "a,b,c,d", a locked row shows both placeholders and
             * "+2", an unlocked row shows A and B with icons and " +2".
             */
            private void showSkills(String skills, boolean premium) {
                try {
                    if (skills != null && ! skills.isEmpty()) {
                        List<String> skillList = Arrays.asList(skills.split(","));
                        if (skillList != null && !skillList.isEmpty()) {

                            if (!premium) {

                                // locked: only placeholders and the count of further skills
                                lockedSkill1Layout.setVisibility(View.VISIBLE);
                                if (skillList.size() > 1)
                                    lockedSkill2Layout.setVisibility(View.VISIBLE);
                                if (skillList.size() > 2) {
                                    lockedSkillLabel.setText(String.format("+%d", skillList.size() - 2));
                                    lockedSkillLabel.setVisibility(View.VISIBLE);
                                }

                                // Tapping the placeholders opens the premium dialog instead of
                                // revealing the skills.
                                lockedSkillsLayout.setClickable(true);
                                lockedSkillsLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showPremiumDialog();
                                    }
                                });
                                lockedSkillsLayout.setVisibility(View.VISIBLE);

                            } else {

                                // The container is emptied first because a recycled holder can
                                // still carry skill views from an earlier player, and reset does
                                // not clear it.
                                skillsContainer.removeAllViews();

                                String skill = skillList.get(0).trim();
                                // Blank entries are skipped, such as the first one in ",b", yet
                                // they still count in the list size used for the "+n" total.
                                if (!skill.isEmpty()) {
                                    LayoutInflater inflater = LayoutInflater.from(GuidaNewTeamSquadActivity.this);
                                    View toolView = inflater.inflate(R.layout.guida_new_skill_player_layout, skillsContainer, false);
                                    ImageView im = (ImageView) toolView.findViewById(R.id.imageSkill);
                                    TextView tx = (TextView) toolView.findViewById(R.id.textSkill);
                                    im.setImageResource(SkillIcons.getSkillIcon(skill));
                                    tx.setText(skill.trim().toUpperCase());
                                    skillsContainer.addView(toolView);
                                }

                                if (skillList.size() > 1) {
                                    skill = skillList.get(1).trim();
                                    if (!skill.isEmpty()) {
                                        LayoutInflater inflater = LayoutInflater.from(GuidaNewTeamSquadActivity.this);
                                        View toolView = inflater.inflate(R.layout.guida_new_skill_player_layout, skillsContainer, false);
                                        ImageView im = (ImageView) toolView.findViewById(R.id.imageSkill);
                                        TextView tx = (TextView) toolView.findViewById(R.id.textSkill);
                                        im.setImageResource(SkillIcons.getSkillIcon(skill));
                                        tx.setText(skill.trim().toUpperCase());
                                        skillsContainer.addView(toolView);
                                    }
                                }

                                // Entries past the second are only counted; the image part of this
                                // extra view is hidden so it shows just the text.
                                if (skillList.size() > 2) {
                                    LayoutInflater inflater = LayoutInflater.from(GuidaNewTeamSquadActivity.this);
                                    View toolView = inflater.inflate(R.layout.guida_new_skill_player_layout, skillsContainer, false);
                                    RelativeLayout rl = (RelativeLayout) toolView.findViewById(R.id.layoutImageSkill);
                                    rl.setVisibility(View.GONE);
                                    TextView tx = (TextView) toolView.findViewById(R.id.textSkill);
                                    tx.setText(String.format(" +%d", skillList.size() - 2));
                                    skillsContainer.addView(toolView);
                                }

                                skillsLayout.setVisibility(View.VISIBLE);

                            }

                        }

                    }
                } catch(Exception ignored) {
                }


            }

            /**
             * Returns every view to a blank state: text cleared, conditional views hidden and
             * click listeners removed, so a recycled row never keeps another player's taps or
             * visibility.
             */
            private void reset() {
                try {
                    mainLayout.setClickable(false);
                    mainLayout.setOnClickListener(null);
                    playerImage.setImageDrawable(null);
                    roleLabel.setText("");
                    roleLabel.setVisibility(View.INVISIBLE);
                    nameLabel.setText("");
                    teamImage.setImageDrawable(null);
                    teamLabel.setText("");
                    valueLabel.setText("");
                    valueLayout.setVisibility(View.INVISIBLE);
                    lockedValueView.setVisibility(View.INVISIBLE);
                    lockedValueView.setClickable(false);
                    lockedValueView.setOnClickListener(null);
                    notesIcon.setVisibility(View.GONE);
                    listsIcon.setVisibility(View.GONE);
                    lockedSkillsLayout.setVisibility(View.GONE);
                    lockedSkillsLayout.setClickable(false);
                    lockedSkillsLayout.setOnClickListener(null);
                    lockedSkill1Layout.setVisibility(View.GONE);
                    lockedSkill2Layout.setVisibility(View.GONE);
                    lockedSkillLabel.setText("");
                    lockedSkillLabel.setVisibility(View.GONE);
                    skillsLayout.setVisibility(View.GONE);
                    notesActionLayout.setClickable(false);
                    notesActionLayout.setOnClickListener(null);
                    listsActionLayout.setClickable(false);
                    listsActionLayout.setOnClickListener(null);
                } catch (Exception ignored) {
                }
            }

            /**
             * Fills the row from one player record after reset; a null or empty record leaves it
             * blank. premium is taken from guideUnlocked at this moment, so the row shows the flag
             * as of the last notify. Everything runs in one try, so an exception stops the
             * remaining steps and leaves those views as reset set them.
             */
            public void bind(final ContentValues player, int index) {
                try {
                    reset();
                    if (player == null || player.size() == 0)
                        return;

                    boolean premium = guideUnlocked;
                    String name = player.getAsString("name");
                    String notes = MyApplication.getGuideNotes(name);

                    nameLabel.setText(name.toUpperCase());

                    String role = player.getAsString("role");
                    roleLabel.setText(role);
                    // Only the role codes P, D, C and A get a border colour and a visible badge;
                    // any other role keeps its text, but the badge stays invisible from reset.
                    switch (role) {
                        case "P":
                            playerImage.setBorderColor(ContextCompat.getColor(GuidaNewTeamSquadActivity.this, R.color.goalkeeper));
                            roleLabel.setBackgroundResource(R.drawable.guida_gk_small_background);
                            roleLabel.setVisibility(View.VISIBLE);
                            break;

                        case "D":
                            playerImage.setBorderColor(ContextCompat.getColor(GuidaNewTeamSquadActivity.this, R.color.defender));
                            roleLabel.setBackgroundResource(R.drawable.guida_df_small_background);
                            roleLabel.setVisibility(View.VISIBLE);
                            break;

                        case "C":
                            playerImage.setBorderColor(ContextCompat.getColor(GuidaNewTeamSquadActivity.this, R.color.midfielder));
                            roleLabel.setBackgroundResource(R.drawable.guida_md_small_background);
                            roleLabel.setVisibility(View.VISIBLE);
                            break;

                        case "A":
                            playerImage.setBorderColor(ContextCompat.getColor(GuidaNewTeamSquadActivity.this, R.color.attacker));
                            roleLabel.setBackgroundResource(R.drawable.guida_at_small_background);
                            roleLabel.setVisibility(View.VISIBLE);
                            break;

                    }

                    MyApplication.loadPlayerImage(playerImage, name, teamName, true);

                    MyApplication.loadTeamLogo(teamImage, teamName);
                    // The team label keeps the first three letters in upper case, for example
                    // "Inter" becomes "INT", while a two-letter name stays whole.
                    teamLabel.setText(teamName.substring(0, Math.min(3, teamName.length())).toUpperCase());

                    // Locked rows hide the value layout (valueLabel is still filled below) and
                    // show a placeholder whose tap opens the premium dialog.
                    valueLayout.setVisibility(premium ? View.VISIBLE : View.INVISIBLE);
                    lockedValueView.setVisibility(! premium ? View.VISIBLE : View.INVISIBLE);

                    if (!premium) {
                        lockedValueView.setClickable(true);
                        lockedValueView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showPremiumDialog();
                            }
                        });
                    }

                    boolean showNote = notes != null && !notes.isEmpty();
                    boolean showLists = false;
                    // The lists icon appears only for a count above zero; a missing or null entry
                    // counts as none.
                    if(counters.containsKey(name)) {
                        Integer listsCount = counters.get(name);
                        if(listsCount != null && listsCount > 0) {
                            showLists = true;
                        }
                    }

                    if(showNote) {
                        notesIcon.setVisibility(View.VISIBLE);
                    } else {
                        notesIcon.setVisibility(View.GONE);
                    }

                    if(showLists) {
                        listsIcon.setVisibility(View.VISIBLE);
                    } else {
                        listsIcon.setVisibility(View.GONE);
                    }

                    String value = player.getAsInteger("value").toString();
                    valueLabel.setText(value);

                    String skills = player.getAsString("skills");
                    showSkills(skills, premium);

                    // The row's main click is attached last, so a row whose bind failed earlier
                    // stays unclickable.
                    mainLayout.setClickable(true);
                    mainLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openPlayer(player);
                        }
                    });
                } catch (Exception ignored) {
                }
            }

        }

        /**
         * Header row that shows a fixed title in upper case.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            private TextView titleLabel = null;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                titleLabel = (TextView) itemView.findViewById(R.id.text_title);
            }

            private void clearTitle() {
                try {
                    titleLabel.setText("");
                } catch (Exception ignored) {
                }
            }

            public void bind() {
                try {
                    clearTitle();
                    titleLabel.setText("giocatori presenti nella lista".toUpperCase());
                } catch (Exception ignored) {
                }
            }

        }

    }

}
