/*
 * Shows the auction guide page for one team, which arrives in the launching intent as a
 * ContentValues, with sections for formation, targets, coach, uncertain pairs, suggested,
 * discouraged and surprise players, and set-piece takers. onCreate loads the team and builds a
 * name-to-player map from TeamRepository. It resolves the regulars against that map and then calls
 * each show method, which either fills a RecyclerView sized to its row count or hides its section.
 * The inner adapters read activity state (teamName, specialists, and playersByName through
 * findRole), so they rely on onCreate having filled it first. A feature check picks the free or
 * premium layout, and a local broadcast receiver repeats that check when the guide changes or a
 * purchase completes.
 */
package com.torverex.fantamaster.newguida;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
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

import com.makeramen.roundedimageview.RoundedImageView;
import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.RewardedAdManager;
import com.torverex.fantamaster.TeamRepository;
import com.torverex.fantamaster.playersCompare.PlayerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.grantland.widget.AutofitHelper;
import promo.PremiumPromptBuilder;
import promo.PromoDialog;

/**
 * Nearly every step is wrapped in a try/catch that discards the exception, so a section that fails
 * partway stays in whatever state it had reached and the screen stays open.
 */
public class GuidaNewTeamActivity extends MyBaseActivity {

    //region Members
    private LinearLayout premiumLayout = null;
    /**
     * Both layouts are looked up in onCreate before updatePremiumVisibility runs, and that method
     * keeps exactly one of them visible. premiumLayout, declared just above, is the other half of
     * the pair.
     */
    private LinearLayout freeLayout = null;
    /**
     * Set from the team's "name" value in onCreate. Adapters pass it to image loading,
     * showSpecialists uses it as the repository key, and the formation slots receive it through
     * setTeam.
     */
    private String teamName = "";
    /**
     * Stays null until loadTeam finds the intent extra. onCreate finishes the activity when it is
     * still null or has no values, so every later show method can dereference it without a check.
     */
    private ContentValues team = null;
    /**
     * Maps a player name to that player's full row. A name containing hyphens is also stored under
     * a copy with spaces in their place. The map stays null when the players table is missing, and
     * findRole then returns null for every name.
     */
    private Map<String, ContentValues> playersByName = null;
    /**
     * Holds one entry per name in the team's "regulars" value, in order. A name not found in the
     * map gets an empty ContentValues, so list positions still match formation slot indexes.
     */
    private List<ContentValues> regularPlayers = null;
    /**
     * Filled by showSpecialists. SpecialistAdapter reads this field directly instead of holding
     * its own copy.
     */
    private List<ContentValues> specialists = null;
    //endregion

    //region Broadcast Receivers
    private BroadcastReceiver guideReceiver = new BroadcastReceiver() {
        // Handles both registered actions in the same way: it re-runs the premium check so the
        // page unlocks after a purchase or a rewarded video without being reopened.
        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // A null action makes equalsIgnoreCase throw, and the outer catch swallows it, so
                // such an intent is ignored.
                if (action.equalsIgnoreCase("guideChanged") || action.equalsIgnoreCase("productPurchased")) {
                    // The refresh is posted with runOnUiThread, so the visibility changes run on
                    // the UI thread whichever thread delivers the broadcast.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                refreshPremiumState();
                            } catch (Exception e) {
                                // Exception
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Exception
            }
        }
    };
    //endregion

    //region Private Methods
    // Showers
    private void showCoachSection() {
        // Fills the coach name and description from the team, or hides the whole coach block when
        // the team has neither value.
        try {
            LinearLayout layoutCoach = (LinearLayout)findViewById(R.id.layoutCoach);
            TextView textCoach = (TextView)findViewById(R.id.textCoach);
            TextView textCoachDescription = (TextView)findViewById(R.id.textCoachDescription);
            // Only the description gets the Inter Regular typeface. The coach name keeps its
            // layout style.
            textCoachDescription.setTypeface(MyApplication.getTypeface("InterRegular"));

            // Either key is enough to show the block. If only one is present, getAsString returns
            // null for the other.
            if (team.containsKey("coach") || team.containsKey("coach_desc")) {
                textCoach.setText(team.getAsString("coach"));
                textCoachDescription.setText(team.getAsString("coach_desc"));
            }
            else
                layoutCoach.setVisibility(View.GONE);
        } catch (Exception e) {
            // Exception
        }
    }

    /**
     * Lists the comma-separated names in the team's "discouraged" value as player rows, or hides
     * the section when the value is missing or empty. The names are not trimmed here;
     * PlayerViewHolder.bind trims each one.
     */
    private void showDiscouraged() {
        try {
            LinearLayout layoutDiscouraged = (LinearLayout)findViewById(R.id.layoutDiscouraged);
            List<String> discouragedPlayers;

            // A value made only of commas, such as ",,", splits to an empty list because trailing
            // empty strings are dropped. The later else branch covers that case.
            if (team.containsKey("discouraged") && !team.getAsString("discouraged").isEmpty())
                discouragedPlayers = Arrays.asList(team.getAsString("discouraged").split(","));
            else {
                layoutDiscouraged.setVisibility(View.GONE);
                return;
            }

            if (discouragedPlayers != null && !discouragedPlayers.isEmpty()) {
                RecyclerView listDiscouraged = (RecyclerView)findViewById(R.id.listDiscouraged);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                listDiscouraged.setLayoutManager(layoutManager);
                listDiscouraged.setHorizontalScrollBarEnabled(false);
                listDiscouraged.setVerticalScrollBarEnabled(false);

                // The list gets a fixed height of 72dp per row and its scrollbars are turned off,
                // so every row fits inside the page's own layout.
                ViewGroup.LayoutParams params = listDiscouraged.getLayoutParams();
                // Example: "A,B,C" gives three names, so the height becomes dpToPx(216).
                params.height = DimensionUtils.dpToPx(72 * discouragedPlayers.size());
                listDiscouraged.setLayoutParams(params);

                // PlayerAdapter copies the names into its own list, so the fixed-size list from
                // Arrays.asList is not kept.
                listDiscouraged.setAdapter(new PlayerAdapter(discouragedPlayers));
            }
            else
                layoutDiscouraged.setVisibility(View.GONE);
        }
        catch (Exception e) {
           // Exception
        }
    }

    /**
     * Binds the resolved regular players to the slots of the field formation fragment and shows
     * the formation label. It returns before touching the fragment when there are no regulars,
     * which is the case whenever the players map could not be loaded.
     */
    private void showFormation() {
        try {
            // The fragment is looked up first, but it is only configured when regularPlayers is
            // non-empty and the fragment exists.
            FieldFormationFragment fieldFormationFragment = (FieldFormationFragment)getSupportFragmentManager().findFragmentById(R.id.fieldFragment);

            if (regularPlayers == null || regularPlayers.isEmpty())
                return;

            if (fieldFormationFragment != null) {
                TextView textFormation = (TextView)findViewById(R.id.text_formation);
                // The formation string is shown after the "Modulo: " prefix and is also what
                // setFormation receives below.
                String formation = team.getAsString("formation");
                textFormation.setText(String.format("Modulo: %s", formation));

                // The fragment calls onBind with a slot index, and that index selects the entry at
                // the same position in regularPlayers.
                fieldFormationFragment.setCallback(new FieldFormationFragment.PlayerViewBinder() {
                    @Override
                    public void onBind(PlayerView playerView, int playerIndex) {
                        try {
                            // A slot past the end of the list, or one holding a placeholder
                            // ContentValues without a "name", is made invisible. An unresolved
                            // regular therefore leaves an empty spot on the field.
                            if (regularPlayers.size() > playerIndex && regularPlayers.get(playerIndex) != null
                                    && regularPlayers.get(playerIndex).getAsString("name") != null) {
                                String playerName = regularPlayers.get(playerIndex).getAsString("name").trim();
                                // The role comes from the players map by the trimmed name. When it
                                // is longer than one character, its first character is dropped, so
                                // a two-character role "XA" becomes "A".
                                String role = findRole(playerName);
                                if (role.length() > 1)
                                    role = role.substring(1);

                                playerView.setPlayerPictureForPlayer(playerName);
                                playerView.setPlayerName(playerName);
                                playerView.setPlayerRole(role);
                                playerView.setTeam(teamName);
                                playerView.setPlayerIndex(0);
                                playerView.setCaptain(false);
                                playerView.hideProgressBar();
                                
                                // All four bottom label and value pairs are set to empty strings,
                                // so the field shows only picture, name, role and team for each
                                // player.
                                playerView.setBottomLeftLabel("");
                                playerView.setBottomLeftValue("");
                                playerView.setBottomRightLabel("");
                                playerView.setBottomRightValue("");
                            }
                            else
                                playerView.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                         // Exception
                        }
                    }
                });
                // The callback and top offset are set before setFormation is called with this
                // activity and the formation string.
                fieldFormationFragment.setTopOffset(32);
                fieldFormationFragment.setFormation(this, formation);
            }
        } catch (Exception e) {
         // Exception
        }
    }

    /**
     * Makes each of the four locked placeholder views clickable, and each one opens the same
     * Master Pack prompt.
     */
    private void setLockedViewClicks() {
        try {
            LinearLayout lockedView1 = (LinearLayout)findViewById(R.id.lockedView1);
            LinearLayout lockedView2 = (LinearLayout)findViewById(R.id.lockedView2);
            LinearLayout lockedView3 = (LinearLayout)findViewById(R.id.lockedView3);
            LinearLayout lockedView4 = (LinearLayout)findViewById(R.id.lockedView4);

            lockedView1.setClickable(true);
            lockedView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMasterPackDialog();
                }
            });

            lockedView2.setClickable(true);
            lockedView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMasterPackDialog();
                }
            });

            lockedView3.setClickable(true);
            lockedView3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMasterPackDialog();
                }
            });

            lockedView4.setClickable(true);
            lockedView4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMasterPackDialog();
                }
            });

        } catch (Exception e) {
            // Exception
        }
    }

    /**
     * Loads the team's set-piece takers from TeamRepository into the specialists field and shows
     * them in a list at 128dp per row.
     */
    private void showSpecialists() {
        try {
            LinearLayout layoutSpecialists = (LinearLayout)findViewById(R.id.layoutSpecialists);
            specialists = TeamRepository.getPlayersWithSetPieces(teamName);

            // An empty result hides the section, but the list below is still set up, with a height
            // of 0.
            if (specialists == null || specialists.isEmpty())
                layoutSpecialists.setVisibility(View.GONE);

            RecyclerView listSpecialists = (RecyclerView)findViewById(R.id.listSpecialists);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            listSpecialists.setLayoutManager(layoutManager);
            listSpecialists.setHorizontalScrollBarEnabled(false);
            listSpecialists.setVerticalScrollBarEnabled(false);

            ViewGroup.LayoutParams params = listSpecialists.getLayoutParams();
            // Example: three specialists give dpToPx(384).
            params.height = DimensionUtils.dpToPx(128 * specialists.size());
            listSpecialists.setLayoutParams(params);

            // The adapter reads the specialists field assigned above, so that field must be set
            // before the adapter is attached.
            listSpecialists.setAdapter(new SpecialistAdapter());
        } catch (Exception e) {
         // Exception
        }
    }

    /**
     * Lists the comma-separated names in "suggested" in the same way as the discouraged section,
     * at 72dp per row, hiding the section when the value is missing, empty or made only of commas.
     */
    private void showSuggested() {
        try {
            LinearLayout layoutSuggested = (LinearLayout)findViewById(R.id.layoutSuggested);
            List<String> suggestedPlayers;

            // containsKey is checked first; when the key holds a null value,
            // getAsString(...).isEmpty() throws and the catch skips the section.
            if (team.containsKey("suggested") && !team.getAsString("suggested").isEmpty())
                suggestedPlayers = Arrays.asList(team.getAsString("suggested").split(","));
            else {
                layoutSuggested.setVisibility(View.GONE);
                return;
            }

            if (suggestedPlayers != null && !suggestedPlayers.isEmpty()) {
                RecyclerView listSuggested = (RecyclerView)findViewById(R.id.listSuggested);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                listSuggested.setLayoutManager(layoutManager);
                listSuggested.setHorizontalScrollBarEnabled(false);
                listSuggested.setVerticalScrollBarEnabled(false);

                ViewGroup.LayoutParams params = listSuggested.getLayoutParams();
                params.height = DimensionUtils.dpToPx(72 * suggestedPlayers.size());
                listSuggested.setLayoutParams(params);

                listSuggested.setAdapter(new PlayerAdapter(suggestedPlayers));
            }
            else
                layoutSuggested.setVisibility(View.GONE);
        }
        catch (Exception e) {
            // Exception
        }
    }

    /**
     * Lists the comma-separated names in "surprises" as player rows at 72dp each. It follows the
     * same hide rules as the suggested and discouraged sections.
     */
    private void showSurprises() {
        try {
            LinearLayout layoutSurprises = (LinearLayout)findViewById(R.id.layoutSurprises);
            List<String> surprisePlayers;

            if (team.containsKey("surprises") && !team.getAsString("surprises").isEmpty())
                surprisePlayers = Arrays.asList(team.getAsString("surprises").split(","));
            else {
                layoutSurprises.setVisibility(View.GONE);
                return;
            }

            if (surprisePlayers != null && !surprisePlayers.isEmpty()) {
                RecyclerView listSurprises = (RecyclerView)findViewById(R.id.listSurprises);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                listSurprises.setLayoutManager(layoutManager);
                listSurprises.setHorizontalScrollBarEnabled(false);
                listSurprises.setVerticalScrollBarEnabled(false);

                ViewGroup.LayoutParams params = listSurprises.getLayoutParams();
                params.height = DimensionUtils.dpToPx(72 * surprisePlayers.size());
                listSurprises.setLayoutParams(params);

                listSurprises.setAdapter(new PlayerAdapter(surprisePlayers));
            }
            else
                layoutSurprises.setVisibility(View.GONE);
        }
        catch (Exception e) {
            // Exception
        }
    }

    /**
     * Shows the team's "target" value as one row per slash-separated goal, each with an icon
     * chosen by TargetAdapter. Example: "Scudetto/Coppa Italia" gives two rows and a height of
     * dpToPx(116).
     */
    private void showTargets() {
        try {
            LinearLayout layoutTargets = (LinearLayout)findViewById(R.id.layoutTargets);
            // A missing key is treated like an empty string, which hides the section.
            String targetsText = team.containsKey("target") ? team.getAsString("target") : "";
            String[] targets;

            if (targetsText != null && !targetsText.isEmpty()) {
                // A value of only slashes, such as "/", splits to an empty array, so the length
                // check below hides the section.
                targets = targetsText.split("/");
            }
            else {
                layoutTargets.setVisibility(View.GONE);
                return;
            }

            if (targets != null && targets.length > 0) {
                RecyclerView listTargets = (RecyclerView)findViewById(R.id.listTargets);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                listTargets.setLayoutManager(layoutManager);
                listTargets.setHorizontalScrollBarEnabled(false);
                listTargets.setVerticalScrollBarEnabled(false);

                ViewGroup.LayoutParams params = listTargets.getLayoutParams();
                // Each target row is given 58dp.
                params.height = DimensionUtils.dpToPx(58 * targets.length);
                listTargets.setLayoutParams(params);

                // TargetAdapter keeps a reference to this array rather than copying it.
                listTargets.setAdapter(new TargetAdapter(targets));
            }
            else
                layoutTargets.setVisibility(View.GONE);
        } catch (Exception e) {
            // Exception
        }
    }

    /**
     * Shows the team's "uncertains" value as rows of player pairs. The value is split into rows on
     * hyphens or en dashes, and each row string is split again on "/" in UncertainViewHolder.bind.
     * Example: "A/B - C/D" gives two rows and a height of dpToPx(124).
     */
    private void showUncertains() {
        try {
            LinearLayout layoutUncertain = (LinearLayout)findViewById(R.id.layoutUncertains);
            List<String> uncertainPlayers;

            if (team.containsKey("uncertains") && !team.getAsString("uncertains").isEmpty())
                uncertainPlayers = Arrays.asList(team.getAsString("uncertains").split("[-–]"));
            else {
                layoutUncertain.setVisibility(View.GONE);
                return;
            }

            if (uncertainPlayers != null && !uncertainPlayers.isEmpty()) {
                RecyclerView listUncertains = (RecyclerView)findViewById(R.id.listUncertains);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                listUncertains.setLayoutManager(layoutManager);
                listUncertains.setHorizontalScrollBarEnabled(false);
                listUncertains.setVerticalScrollBarEnabled(false);

                ViewGroup.LayoutParams params = listUncertains.getLayoutParams();
                // Each pair row is given 62dp.
                params.height = DimensionUtils.dpToPx(62 * uncertainPlayers.size());
                listUncertains.setLayoutParams(params);

                // UncertainAdapter copies the pieces into its own list.
                listUncertains.setAdapter(new UncertainAdapter(uncertainPlayers));
            }
            else
                layoutUncertain.setVisibility(View.GONE);
        }
        catch (Exception e) {
         // Exception
        }
    }

    /**
     * Looks up a player's role by exact name in the players map. It returns null for a null or
     * empty name, when the map was never built, or when the name is not a key. Callers trim the
     * name first, because keys are matched exactly and are case-sensitive.
     */
    private String findRole(String playerName) {
        try {
            // containsKey is checked before get, so a missing name returns null instead of
            // throwing on a null row.
            if (playerName == null || playerName.isEmpty() || playersByName == null || !playersByName.containsKey(playerName))
                return null;

            // A row stored without a "role" value also yields null here.
            return playersByName.get(playerName).getAsString("role");
        } catch (Exception e) {
         // Exception
        }
        return null;
    }

    /**
     * Reads the "team" parcelable extra. When it is absent the field is left unchanged (null at
     * first), and onCreate then finishes the activity.
     */
    private void loadTeam() {
        try {
            Intent intent = getIntent();
            // The local variable shadows the field, so the field is assigned only when the extra
            // is non-null.
            ContentValues team = intent.getParcelableExtra("team");

            if (team != null)
                this.team = team;
        } catch (Exception e) {
         // Exception
        }
    }

    /**
     * Shows the premium layout and hides the free one when the feature is present, and does the
     * reverse otherwise. Both layout fields must already be looked up, or the call throws and is
     * swallowed.
     */
    private void updatePremiumVisibility() {
        try {
            if (isPremium()) {
                freeLayout.setVisibility(View.GONE);
                premiumLayout.setVisibility(View.VISIBLE);
            }
            else {
                freeLayout.setVisibility(View.VISIBLE);
                premiumLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
         // Exception
        }
    }

    /**
     * Asks MyApplication whether the fixed feature key is unlocked. The result is read fresh on
     * every call, which is what lets the broadcast refresh pick up a purchase.
     */
    private boolean isPremium() {
        return MyApplication.hasFeature("guida_asta_2025");
    }

    /**
     * Builds playersByName from every full player row. It runs only when the players table exists,
     * so otherwise the map stays null, loadRegularPlayers leaves an empty list and findRole always
     * returns null.
     */
    private void loadPlayers() {
        try {
            // The table check comes first, so getAllPlayersFull is not called when the table is
            // absent.
            if (TeamRepository.hasPlayersTable()) {
                List<ContentValues> players = TeamRepository.getAllPlayersFull();
                // A new map is made each time, so calling this again does not keep stale entries.
                playersByName = new HashMap<>();
                String playerName = "";

                for (ContentValues player : players) {
                    playerName = player.getAsString("name");
                    // If two rows share a name, the later row replaces the earlier one.
                    playersByName.put(playerName, player);
                    // Adds a second key for hyphenated names. Example: "A-B" is stored under both
                    // "A-B" and "A B", so a guide text that writes the name with a space still
                    // resolves.
                    if (playerName.contains("-"))
                        playersByName.put(playerName.replace("-", " "), player);
                }
            }
        } catch (Exception e) {
         // Exception
        }
    }

    /**
     * Opens the advanced tool web page in whatever app handles ACTION_VIEW for that address.
     */
    private void openAdvancedTool() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://leghe.fantasy.example/tool/teams/"));
            startActivity(intent);
        } catch (Exception e) {
            // startActivity throws when no installed app can handle the link, and the user then
            // sees an error toast instead of nothing happening.
            toast.ToastUtils.error(this, "Errore nell'apertura del link").show();
        }
    }

    /**
     * Turns the team's "regulars" text into an ordered list of player rows for the formation. The
     * list is replaced with a new empty one first, so showFormation always finds a non-null list
     * even when this returns early.
     */
    private void loadRegularPlayers() {
        try {
            regularPlayers = new ArrayList<>();
            if (playersByName == null || playersByName.isEmpty())
                return;

            if (!team.containsKey("regulars"))
                return;

            // Names may be separated by hyphens or commas. Example: "A, B-C" splits to "A", " B"
            // and "C", and the trim below removes the space. A hyphenated name is cut into two
            // parts here.
            String[] regulars = team.getAsString("regulars").split("[-,]");
            // A value made only of separators, such as "--", splits to an empty array and leaves
            // the list empty.
            if (regulars == null || regulars.length <= 0)
                return;

            ContentValues regular;
            for (String regularName : regulars) {
                regularName = regularName.trim();
                // Lookup uses the trimmed name, so it matches either the original key or the
                // spaced alias made in loadPlayers.
                regular = playersByName.get(regularName);
                
                // An unresolved name still takes its position as an empty ContentValues, so later
                // names keep their slot indexes. Example: with B unknown, "A,B,C" gives [A, empty,
                // C], and slot 1 becomes invisible.
                if (regular != null)
                    regularPlayers.add(regular);
                else
                    regularPlayers.add(new ContentValues());
            }
        } catch (Exception e) {
         // Exception
        }
    }

    /**
     * Entry point for the broadcast receiver. It re-runs the premium visibility check inside its
     * own catch.
     */
    private void refreshPremiumState() {
        try {
            updatePremiumVisibility();
        }
        catch (Exception e) {
         // Exception
        }
    }
    /**
     * Sends an action through LocalBroadcastManager, so it reaches this activity's own receiver
     * and any other local receiver registered for it.
     */
    private void broadcastAction(String action) {
        try {
            // Does nothing once the activity is destroyed. The rewarded-video callbacks can arrive
            // after the screen is gone.
            if (isDestroyed())
                return;

            Intent intent = new Intent(action);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        catch (Exception e) {
         // Exception
        }
    }

    /**
     * Opens the squad screen for this team and passes the same team values under the "team" key
     * that this activity itself reads.
     */
    private void openSquad() {
        try {
            Intent intent = new Intent(this, GuidaNewTeamSquadActivity.class);
            intent.putExtra("team", team);
            startActivity(intent);
        } catch (Exception e) {
         // Exception
        }
    }
    //endregion

    //region Protected Methods
    protected void registerReceivers() {
        // Registers guideReceiver for "guideChanged" and "productPurchased".
        try {
            // Unregistering first means a repeated call does not leave the receiver registered
            // twice.
            unregisterReceivers();
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("guideChanged");
            localBroadcastManager.registerReceiver(guideReceiver, intentFilter);

            intentFilter = new IntentFilter("productPurchased");
            localBroadcastManager.registerReceiver(guideReceiver, intentFilter);
        } catch (Exception e) {
         // Exception
        }
    }

    /**
     * A single unregister call removes guideReceiver for both filters it was registered with.
     */
    protected void unregisterReceivers() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(guideReceiver);
        } catch (Exception e) {
         // Exception
        }
    }
    //endregion

    //region Overrides
    @Override
    public void onBackPressed() {
        // finish is called after the default back handling, so the activity closes even if super
        // only pops something else.
        super.onBackPressed();
        finish();
    }

    /**
     * The order matters: the layout is set before any view lookup, and the team is checked before
     * anything reads it. The players map is built before the regulars are resolved, and the
     * regulars before the formation. The layout fields are assigned before
     * updatePremiumVisibility, and receivers are registered once the views exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guida_new_team);

        loadTeam();
        // A missing or empty team closes the screen at once, which is what allows every later
        // method to use team without a null check.
        if (team == null || team.size() == 0 ) {
            finish();
            return;
        }

        // The team name becomes the title in upper case, and the original spelling is kept for
        // lookups and image loading.
        teamName = team.getAsString("name");
        setTitle(teamName.toUpperCase());

        ImageView imageTeam = (ImageView)findViewById(R.id.imageTeam);
        TextView textTeam = (TextView)findViewById(R.id.textTeam);

        // The logo is loaded by team name through MyApplication.
        MyApplication.loadTeamLogo(imageTeam, teamName);
        textTeam.setText(teamName);

        LinearLayout buttonPlayers = (LinearLayout)findViewById(R.id.buttonPlayers);
        buttonPlayers.setClickable(true);
        buttonPlayers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSquad();
            }
        });

        RelativeLayout buttonAdvancedTool = (RelativeLayout)findViewById(R.id.buttonAdvancedTool);
        buttonAdvancedTool.setClickable(true);
        buttonAdvancedTool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAdvancedTool();
            }
        });

        // These two layouts must be found before updatePremiumVisibility runs further down.
        freeLayout = (LinearLayout)findViewById(R.id.layout_free);
        premiumLayout = (LinearLayout)findViewById(R.id.layout_premium);
        // loadPlayers must come before loadRegularPlayers, which returns early when the map is
        // null or empty.
        loadPlayers();
        loadRegularPlayers();

        // showFormation depends on regularPlayers, which the previous call has just filled.
        showFormation();
        showTargets();
        showCoachSection();

        // These lists resolve roles through findRole, so they also depend on the map built above.
        showUncertains();
        showSuggested();
        showDiscouraged();
        showSurprises();
        showSpecialists();

        // The locked views are wired in every state; updatePremiumVisibility decides whether the
        // layout holding them is visible.
        setLockedViewClicks();
        // Sets the initial free or premium state. Later changes arrive through the receiver
        // registered next.
        updatePremiumVisibility();
        registerReceivers();
        AnalyticsHelper.noop();
        // Logs the "GuidaTeam" event each time the screen is created with a valid team.
        AnalyticsHelper.logEvent("GuidaTeam");
    }


    /**
     * Unregisters the local receiver before the base class tears down, so no refresh is posted for
     * a destroyed activity.
     */
    @Override
    public void onDestroy() {
        try {
            unregisterReceivers();
        } catch (Exception e) {
         // Exception
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button goes through onBackPressed, so it also finishes the activity.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region Private Methods
    private void applyAdReward(boolean directPurchase) {
        // Starts the in-app purchase flow through MyApplication and passes directPurchase through
        // unchanged. The prompt's primary button calls it with true.
        try {
            MyApplication.openInAppPurchaseDirect(this, directPurchase);
        }
        catch (Exception e) {
         // Exception
        }
    }

    /**
     * Builds and shows the Master Pack prompt with Italian title, subtitle, message and two
     * buttons. The primary button starts the purchase flow. The secondary button plays a rewarded
     * video, and the result is announced with a "guideChanged" broadcast that brings the receiver
     * back to the premium check.
     */
    private void showMasterPackDialog() {
        try {
            // The builder takes the title in its constructor. The subtitle, message, button texts
            // and separator are set with the calls that follow.
            PremiumPromptBuilder builder = new PremiumPromptBuilder("DOMINA L'ASTA");
            builder.setSubtitle("OTTIENI LA GUIDA CON IL MASTER PACK");
            builder.setMessage("Grazie al Master Pack potrai accedere alla Guida all'Asta oltre a tutte le funzionalit\u00e0 Premium e la rimozione della pubblicit\u00e0");
            builder.setPrimaryButtonText("PROVA GRATIS IL MASTER PACK");
            builder.setSeparatorText("OPPURE");
            builder.setSecondaryButtonText("GUARDA UN VIDEO PUBBLICITARIO");
            // The listener decides what each button does; the dialog itself only shows the texts
            // from the builder.
            PromoDialog dialog = new PromoDialog(this, builder, new PromoDialog.PremiumPromptListener() {
                @Override
                public void onPrimaryClick() {
                    // Passes true to choose the direct purchase path.
                    applyAdReward(true);
                }

                @Override
                public void onSecondaryClick() {
                    try {
                        // Shows a rewarded video tagged "Guida" through the shared
                        // RewardedAdManager instance, with this activity as the host.
                        RewardedAdManager.getInstance().showRewardedVideo(GuidaNewTeamActivity.this, "Guida", new RewardedAdManager.RewardCallback() {
                            @Override
                            public void onComplete() {
                                // Each callback checks isDestroyed first, because the video can
                                // finish after the user has left this screen.
                                if (isDestroyed())
                                    return;

                                broadcastAction("guideChanged");
                            }

                            @Override
                            public void onError(int errorCode) {
                                if (isDestroyed())
                                    return;

                                // Errors that RewardedAdManager classifies as network errors send
                                // nothing. Any other error code still broadcasts "guideChanged",
                                // just like a completed video.
                                if (!RewardedAdManager.isNetworkError(errorCode))
                                    broadcastAction("guideChanged");
                            }
                        });
                    }
                    catch (Exception e) {
                     // Exception
                    }
                }
            });

            // The dialog is shown at once. Nothing keeps a reference to it after this method
            // returns.
            dialog.show();
        }
        catch (Exception e) {
         // Exception
        }
    }
    //endregion

    //region Classes
    private class UncertainAdapter extends RecyclerView.Adapter<UncertainAdapter.UncertainViewHolder> {
        //region Members
        private List<String> items = new ArrayList<>();
        //endregion

        //region Constructors
        public UncertainAdapter(List<String> items) {
            // Backs the uncertains list. Each item is a string holding up to two player names
            // separated by "/". The constructor copies the given names into its own ArrayList, so
            // the fixed-size list from Arrays.asList is not kept, and a null argument leaves the
            // adapter empty.
            try {
                if (items != null)
                    this.items.addAll(items);
            } catch (Exception e) {
                //Exception
            }
        }
        //endregion

        //region Public Methods
        public String getItem(int position) {
            // Returns null for an empty list, and also for an out-of-range position, because get
            // throws and the catch falls through to the final return.
            try {
                if (items == null || items.isEmpty())
                    return null;

                return items.get(position);
            } catch (Exception e) {
                // Exception
            }
            return null;
        }
        // endregion

        //region Overrides
        @Override
        public UncertainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows come from guida_new_team_uncertain_item and are attached to the parent only
            // later by the RecyclerView, which is why false is passed.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.guida_new_team_uncertain_item, parent, false);
            return new UncertainViewHolder(view);
        }

        /**
         * bind receives a possibly null item and resets the row before returning in that case.
         */
        @Override
        public void onBindViewHolder(UncertainViewHolder holder, int position) {
            try {
                holder.bind(getItem(position));
            } catch (Exception e) {
                // Exception
            }
        }

        /**
         * Returns 0 for an empty list, so no rows are created.
         */
        @Override
        public int getItemCount() {
            if (items == null || items.isEmpty())
                return 0;

            return items.size();
        }

        /**
         * Every row uses the default single view type.
         */
        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }
        //endregion

        //region View Holder
        public class UncertainViewHolder extends RecyclerView.ViewHolder {

            //region Members
            private CircleImageView playerImage1 = null;
            /**
             * Each row has two slots (image, name and role badge), numbered 1 and 2 in the layout
             * ids.
             */
            private CircleImageView playerImage2 = null;
            private TextView playerName1 = null;
            private TextView playerName2 = null;
            private TextView playerRole1 = null;
            private TextView playerRole2 = null;
            //endregion

            //region Constructors
            public UncertainViewHolder(View itemView) {
                // Views are looked up once per holder and reused when the holder is recycled for
                // another row.
                super(itemView);

                playerImage1 = (CircleImageView)itemView.findViewById(R.id.playerImage1);
                playerImage2 = (CircleImageView)itemView.findViewById(R.id.playerImage2);

                playerName1 = (TextView)itemView.findViewById(R.id.playerName1);
                playerName2 = (TextView)itemView.findViewById(R.id.playerName2);
                // AutofitHelper shrinks each name's text size so long names fit their width.
                AutofitHelper.create(playerName1);
                AutofitHelper.create(playerName2);

                playerRole1 = (TextView)itemView.findViewById(R.id.playerRole1);
                playerRole2 = (TextView)itemView.findViewById(R.id.playerRole2);
            }
            //endregion

            //region Private Methods
            private void resetViews() {
                // Recycled holders keep the previous row's content, so both slots go back to the
                // default picture, a transparent border, empty text and hidden role badges.
                // Without this, a row with a single name could show a stale second player.
                try {
                    playerImage1.setImageResource(R.drawable.player);
                    playerImage2.setImageResource(R.drawable.player);
                    playerImage1.setBorderColor(ContextCompat.getColor(GuidaNewTeamActivity.this, android.R.color.transparent));
                    playerImage2.setBorderColor(ContextCompat.getColor(GuidaNewTeamActivity.this, android.R.color.transparent));

                    playerName1.setText("");
                    playerName2.setText("");

                    playerRole1.setText("");
                    playerRole1.setVisibility(View.INVISIBLE);
                    playerRole2.setText("");
                    playerRole2.setVisibility(View.INVISIBLE);
                }
                catch (Exception e) {
                      // Exception
                }
            }

            /**
             * Looks up the player's role. Roles P, D, C and A each set a border color and a badge
             * background and make the badge visible. Any other role sets the text only, so the
             * badge stays hidden from resetViews. No role leaves the slot as reset.
             */
            private void setRoleStyle(String playerName, CircleImageView playerImage, TextView playerRoleTextView) {
                try {
                    String role = findRole(playerName);
                    if (role == null || role.isEmpty())
                        return;

                    // Trimming and uppercasing allow a stored " p" to match case "P".
                    role = role.trim().toUpperCase();
                    playerRoleTextView.setText(role);
                    // A switch on a String compares with equals, so the value must be exactly one
                    // of the four letters after normalization.
                    switch (role) {
                        case "P":
                            playerImage.setBorderColor(ContextCompat.getColor(GuidaNewTeamActivity.this, R.color.goalkeeper));
                            playerRoleTextView.setBackgroundResource(R.drawable.guida_gk_small_background);
                            playerRoleTextView.setVisibility(View.VISIBLE);
                            break;

                        case "D":
                            playerImage.setBorderColor(ContextCompat.getColor(GuidaNewTeamActivity.this, R.color.defender));
                            playerRoleTextView.setBackgroundResource(R.drawable.guida_df_small_background);
                            playerRoleTextView.setVisibility(View.VISIBLE);
                            break;

                        case "C":
                            playerImage.setBorderColor(ContextCompat.getColor(GuidaNewTeamActivity.this, R.color.midfielder));
                            playerRoleTextView.setBackgroundResource(R.drawable.guida_md_small_background);
                            playerRoleTextView.setVisibility(View.VISIBLE);
                            break;

                        case "A":
                            playerImage.setBorderColor(ContextCompat.getColor(GuidaNewTeamActivity.this, R.color.attacker));
                            playerRoleTextView.setBackgroundResource(R.drawable.guida_at_small_background);
                            playerRoleTextView.setVisibility(View.VISIBLE);
                            break;

                        default:
                            break;
                    }
                }
                catch (Exception e) {
                  // Exception
                }
            }
            // endregion

            //region Public methods
            public void bind(String players) {
                // Splits one row string on "/" and fills slot 1 from the first name and slot 2
                // from the second. Example: "A / B" gives "A" and "B" after trimming. Any third
                // name is ignored.
                try {
                    resetViews();
                    if (players == null || players.isEmpty())
                        return;

                    // A string of only slashes splits to an empty array, and the row stays in its
                    // reset state.
                    String[] playerNames = players.split("/");
                    if (playerNames == null || playerNames.length == 0)
                        return;

                    // The trimmed name is used for the image and role lookups, and the displayed
                    // text is its uppercase form, so the lookup does not depend on display case.
                    String playerName = playerNames[0].trim();
                    MyApplication.loadPlayerImage(playerImage1, playerName, teamName, true);
                    playerName1.setText(playerName.toUpperCase());
                    setRoleStyle(playerName, playerImage1, playerRole1);

                    // With a single name, slot 2 stays as resetViews left it.
                    if (playerNames.length <= 1)
                        return;

                    playerName = playerNames[1].trim();
                    MyApplication.loadPlayerImage(playerImage2, playerName, teamName, true);
                    playerName2.setText(playerName.toUpperCase());
                    setRoleStyle(playerName, playerImage2, playerRole2);
                }
                catch (Exception e) {
                     // Exception
                }
            }
            //endregion

        }
        // endregion
    }

    /**
     * Backs the suggested, discouraged and surprise lists. Each item is one player name. It
     * follows the same copy, getItem and count rules as UncertainAdapter, but each row has a
     * single slot.
     */
    private class PlayerAdapter extends RecyclerView.Adapter<PlayerAdapter.PlayerViewHolder> {
        //region Members
        private List<String> items = new ArrayList<>();
        //endregion

        //region Constructors
        public PlayerAdapter(List<String> items) {
            // Copies the names so the adapter's list is its own. A null argument gives an empty
            // adapter.
            try {
                if (items != null)
                    this.items.addAll(items);
            } catch (Exception e) {
                //Exception
            }
        }
        //endregion

        //region Public Methods
        public String getItem(int position) {
            // Null is returned for an empty list or a position the list does not have.
            try {
                if (items == null || items.isEmpty())
                    return null;

                return items.get(position);
            } catch (Exception e) {
                // Exception
            }
            return null;
        }
        // endregion

        //region Overrides
        @Override
        public PlayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows come from guida_new_team_player_item.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.guida_new_team_player_item, parent, false);
            return new PlayerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PlayerViewHolder holder, int position) {
            try {
                holder.bind(getItem(position));
            } catch (Exception e) {
                // Exception
            }
        }

        @Override
        public int getItemCount() {
            // An empty list reports 0 rows.
            if (items == null || items.isEmpty())
                return 0;

            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }
        //endregion

        //region View Holder
        public class PlayerViewHolder extends RecyclerView.ViewHolder {

            //region Members
            private CircleImageView playerImage = null;
            /**
             * The single slot reuses the "1" ids (playerImage1, playerName1, playerRole1) from the
             * player item layout.
             */
            private TextView playerName = null;
            private TextView playerRole = null;
            //endregion

            //region Constructors
            public PlayerViewHolder(View itemView) {
                // Lookups run once per holder; bind only updates the found views.
                super(itemView);

                // The image is a CircleImageView, so setRoleStyle can color its border.
                playerImage = (CircleImageView)itemView.findViewById(R.id.playerImage1);
                playerName = (TextView)itemView.findViewById(R.id.playerName1);
                // Long names are shrunk to fit the row width.
                AutofitHelper.create(playerName);
                playerRole = (TextView)itemView.findViewById(R.id.playerRole1);
            }
            //endregion

            //region Private Methods
            private void resetViews() {
                // Clears the recycled row so a name whose role cannot be found does not inherit
                // the previous badge or border color.
                try {
                    playerImage.setImageResource(R.drawable.player);
                    playerImage.setBorderColor(ContextCompat.getColor(GuidaNewTeamActivity.this, android.R.color.transparent));

                    playerName.setText("");
                    playerRole.setText("");
                    playerRole.setVisibility(View.INVISIBLE);
                }
                catch (Exception e) {
                // Exception
                }
            }

            /**
             * Uses the same role letters as the uncertain rows: P, D, C and A get a colored border
             * and a visible badge, other roles get badge text that stays hidden, and a missing
             * role changes nothing.
             */
            private void setRoleStyle(String playerName, CircleImageView playerImage, TextView playerRoleTextView) {
                try {
                    String role = findRole(playerName);
                    if (role == null || role.isEmpty())
                        return;

                    // Normalizes the role before the exact-match switch.
                    role = role.trim().toUpperCase();
                    playerRoleTextView.setText(role);

                    switch (role) {
                        case "P":
                            playerImage.setBorderColor(ContextCompat.getColor(GuidaNewTeamActivity.this, R.color.goalkeeper));
                            playerRoleTextView.setBackgroundResource(R.drawable.guida_gk_small_background);
                            playerRoleTextView.setVisibility(View.VISIBLE);
                            break;

                        case "D":
                            playerImage.setBorderColor(ContextCompat.getColor(GuidaNewTeamActivity.this, R.color.defender));
                            playerRoleTextView.setBackgroundResource(R.drawable.guida_df_small_background);
                            playerRoleTextView.setVisibility(View.VISIBLE);
                            break;

                        case "C":
                            playerImage.setBorderColor(ContextCompat.getColor(GuidaNewTeamActivity.this, R.color.midfielder));
                            playerRoleTextView.setBackgroundResource(R.drawable.guida_md_small_background);
                            playerRoleTextView.setVisibility(View.VISIBLE);
                            break;

                        case "A":
                            playerImage.setBorderColor(ContextCompat.getColor(GuidaNewTeamActivity.this, R.color.attacker));
                            playerRoleTextView.setBackgroundResource(R.drawable.guida_at_small_background);
                            playerRoleTextView.setVisibility(View.VISIBLE);
                            break;

                        default:
                            break;
                    }
                }
                catch (Exception e) {
                      // Exception
                }
            }
            // endregion

            //region Public methods
            public void bind(String player) {
                // Shows one player name. Surrounding spaces left by the comma split are trimmed
                // before any use. Example: " A" from "X, A" becomes "A" for the image, the role
                // lookup and the displayed "A".
                try {
                    resetViews();
                    if (player == null || player.isEmpty())
                        return;

                    // Trimming here matters because findRole matches map keys exactly.
                    player = player.trim();
                    MyApplication.loadPlayerImage(playerImage, player, teamName, true);
                    playerName.setText(player.toUpperCase());

                    // The role lookup uses the trimmed, original-case name rather than the
                    // uppercase display text.
                    setRoleStyle(player, playerImage, playerRole);
                }
                catch (Exception e) {
                     // Exception
                }
            }
            //endregion

        }
        // endregion
    }

    /**
     * Shows set-piece takers from the activity's specialists field, without keeping a copy.
     * showSpecialists must assign that field before this adapter is attached. If the field were
     * later replaced without a notify call, counts and rows would come from the new list.
     */
    private class SpecialistAdapter extends RecyclerView.Adapter<SpecialistAdapter.SpecialistViewHolder> {

        //region Public Methods
        public ContentValues getItem(int position) {
            // Null is returned for a missing or empty list, or for a position that list does not
            // have.
            try {
                if (specialists == null || specialists.isEmpty())
                    return null;

                return specialists.get(position);
            } catch (Exception e) {
                // Exception
            }
            return null;
        }
        // endregion

        //region Overrides
        @Override
        public SpecialistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows come from guida_new_team_specialist_item.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.guida_new_team_specialist_item, parent, false);
            return new SpecialistViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SpecialistViewHolder holder, int position) {
            try {
                holder.bind(getItem(position));
            } catch (Exception e) {
                // Exception
            }
        }

        @Override
        public int getItemCount() {
            // A null or empty specialists field reports 0 rows.
            if (specialists == null || specialists.isEmpty())
                return 0;

            return specialists.size();
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }
        //endregion

        //region View Holder
        public class SpecialistViewHolder extends RecyclerView.ViewHolder {

            //region Members
            private CircleImageView playerImage = null;
            /**
             * Besides the player slot, each row holds three icons for penalties, free kicks and
             * corners, matching the three value keys read in bind.
             */
            private TextView playerName = null;
            private TextView playerRole = null;
            private RoundedImageView penaltyIcon = null;
            private RoundedImageView kickIcon = null;
            private RoundedImageView cornerIcon = null;
            //endregion

            //region Constructors
            public SpecialistViewHolder(View itemView) {
                // All six views are looked up once per holder.
                super(itemView);

                playerImage = (CircleImageView)itemView.findViewById(R.id.playerImage1);
                playerName = (TextView)itemView.findViewById(R.id.playerName1);
                AutofitHelper.create(playerName);
                playerRole = (TextView)itemView.findViewById(R.id.playerRole1);
                // The three set-piece icons are RoundedImageViews, whose background and image are
                // switched together.
                penaltyIcon = (RoundedImageView)itemView.findViewById(R.id.playerPenalty);
                kickIcon = (RoundedImageView)itemView.findViewById(R.id.playerKick);
                cornerIcon = (RoundedImageView)itemView.findViewById(R.id.playerCorner);
            }
            //endregion

            //region Private Methods
            private void resetViews() {
                // Resets the recycled row to the default picture, a transparent border, empty
                // text, a hidden badge and all three set pieces marked as not taken.
                try {
                    playerImage.setImageResource(R.drawable.player);
                    playerImage.setBorderColor(ContextCompat.getColor(GuidaNewTeamActivity.this, android.R.color.transparent));

                    playerName.setText("");
                    playerRole.setText("");
                    playerRole.setVisibility(View.INVISIBLE);

                    // Passing false for all three shows the red cross state until bind decides
                    // otherwise.
                    setSetPieceIcons(false, false, false);
                }
                catch (Exception e) {
                 // Exception
                }
            }

            /**
             * Uses the same role mapping as the other adapters: P, D, C and A get a colored border
             * and a visible badge, other roles keep the badge hidden.
             */
            private void setRoleStyle(String playerName, CircleImageView playerImage, TextView playerRoleTextView) {
                try {
                    String role = findRole(playerName);
                    if (role == null || role.isEmpty())
                        return;

                    role = role.trim().toUpperCase();
                    playerRoleTextView.setText(role);
                    switch (role) {
                        case "P":
                            playerImage.setBorderColor(ContextCompat.getColor(GuidaNewTeamActivity.this, R.color.goalkeeper));
                            playerRoleTextView.setBackgroundResource(R.drawable.guida_gk_small_background);
                            playerRoleTextView.setVisibility(View.VISIBLE);
                            break;

                        case "D":
                            playerImage.setBorderColor(ContextCompat.getColor(GuidaNewTeamActivity.this, R.color.defender));
                            playerRoleTextView.setBackgroundResource(R.drawable.guida_df_small_background);
                            playerRoleTextView.setVisibility(View.VISIBLE);
                            break;

                        case "C":
                            playerImage.setBorderColor(ContextCompat.getColor(GuidaNewTeamActivity.this, R.color.midfielder));
                            playerRoleTextView.setBackgroundResource(R.drawable.guida_md_small_background);
                            playerRoleTextView.setVisibility(View.VISIBLE);
                            break;

                        case "A":
                            playerImage.setBorderColor(ContextCompat.getColor(GuidaNewTeamActivity.this, R.color.attacker));
                            playerRoleTextView.setBackgroundResource(R.drawable.guida_at_small_background);
                            playerRoleTextView.setVisibility(View.VISIBLE);
                            break;

                        default:
                            break;
                    }
                }
                catch (Exception e) {
                     // Exception
                }
            }

            /**
             * Each flag picks green with a check icon when true, and dark red with a cross icon
             * when false.
             */
            private void setSetPieceIcons(boolean penalty, boolean kick, boolean corner) {
                try {
                    penaltyIcon.setBackgroundResource(penalty ? R.color.newGuidaGreenColor : R.color.newGuidaDarkRedColor);
                    penaltyIcon.setImageResource(penalty ? R.drawable.ic_done_white_48dp : R.drawable.ic_close_white_48dp);

                    kickIcon.setBackgroundResource(kick ? R.color.newGuidaGreenColor : R.color.newGuidaDarkRedColor);
                    kickIcon.setImageResource(kick ? R.drawable.ic_done_white_48dp : R.drawable.ic_close_white_48dp);

                    // The corner line tests the negated flag with its branches swapped, which
                    // gives the same green-when-true result as the other two.
                    cornerIcon.setBackgroundResource(!corner  ? R.color.newGuidaDarkRedColor : R.color.newGuidaGreenColor);
                    cornerIcon.setImageResource(!corner ? R.drawable.ic_close_white_48dp : R.drawable.ic_done_white_48dp);
                }
                catch (Exception e) {
                     // Exception
                }
            }
            // endregion

            //region Public methods
            public void bind(ContentValues player) {
                // Fills one specialist row from a player's ContentValues: name, picture, role
                // style and the three set-piece flags.
                try {
                    resetViews();
                    // An empty row leaves the reset state, with all three icons showing the red
                    // cross.
                    if (player == null || player.size() == 0)
                        return;

                    boolean hasPenalties, hasKicks, hasCorners;
                    // The name comes from the row's "name" value and is trimmed before the image
                    // and role lookups.
                    String playerName = player.getAsString("name");
                    playerName = playerName.trim();

                    MyApplication.loadPlayerImage(playerImage, playerName, teamName, true);
                    this.playerName.setText(playerName.toUpperCase());

                    setRoleStyle(playerName, playerImage, playerRole);

                    // The flags start false outside the inner try, so a value that is missing
                    // keeps the flags already parsed. Example: penalties "SI" and kicks absent:
                    // the kicks call throws on null, so penalties stays true while kicks and
                    // corners stay false.
                    hasPenalties = false;
                    hasKicks = false;
                    hasCorners = false;

                    // The inner catch keeps a missing value from skipping setSetPieceIcons, so the
                    // row still shows the flags read so far.
                    try {
                        hasPenalties = player.getAsString("penalties").equalsIgnoreCase("SI");
                        hasKicks = player.getAsString("kicks").equalsIgnoreCase("SI");
                        hasCorners = player.getAsString("corners").equalsIgnoreCase("SI");
                    }
                    catch (Exception e) {
                         // Exception
                    }

                    // Applied last, after the name and role, so a failure in the flags cannot stop
                    // the player from being shown.
                    setSetPieceIcons(hasPenalties, hasKicks, hasCorners);
                }
                catch (Exception e) {
                        // Exception
                }
            }
            //endregion

        }
        // endregion
    }

    /**
     * Shows each target string with a label and an icon. It keeps the array it was given rather
     * than copying it.
     */
    private class TargetAdapter extends RecyclerView.Adapter<TargetAdapter.TargetViewHolder> {
        //region Members
        private String[] targets;
        //endregion

        //region Constructors
        public TargetAdapter(String[] targets) {
            // The reference is stored as given. A null array reports 0 rows.
            try {
                this.targets = targets;
            } catch (Exception e) {
                //Exception
            }
        }
        //endregion

        //region Public Methods
        public String getItem(int position) {
            // Null is returned for an empty array or an out-of-range index, the latter through the
            // caught exception.
            try {
                if (targets == null || targets.length <= 0)
                    return null;

                // Items are not trimmed here; bind does that.
                return targets[position];
            } catch (Exception e) {
                // Exception
            }
            return null;
        }
        // endregion

        //region Overrides
        @Override
        public TargetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.guida_new_team_target_item, parent, false);
            return new TargetViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TargetViewHolder holder, int position) {
            try {
                holder.bind(getItem(position));
            } catch (Exception e) {
                // Exception
            }
        }

        @Override
        public int getItemCount() {
            // Returns 0 for a null or empty array.
            if (targets == null || targets.length <= 0)
                return 0;

            return targets.length;
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }
        //endregion

        //region View Holder
        public class TargetViewHolder extends RecyclerView.ViewHolder {

            //region Members
            private ImageView imageView = null;
            /**
             * Each target row has one icon and one label.
             */
            private TextView labelView = null;
            //endregion

            //region Constructors
            public TargetViewHolder(View itemView) {
                // Both views are looked up once per holder.
                super(itemView);

                imageView = (ImageView)itemView.findViewById(R.id.imageTarget);
                labelView = (TextView)itemView.findViewById(R.id.textTarget);
            }
            //endregion

            //region Private Methods
            private void resetViews() {
                // Clears the label and image so a recycled row does not show the previous target
                // while binding.
                try {
                    labelView.setText("");
                    imageView.setImageDrawable(null);
                }
                catch (Exception e) {
                   // Exception
                }
            }
            // endregion

            //region Public methods
            public void bind(String target) {
                // Shows the target in upper case and picks an icon from a normalized key. Spaces
                // and apostrophes are removed and the rest is lower-cased. Example: " Champions
                // League" becomes "championsleague" and gets the champions icon.
                try {
                    resetViews();
                    if (target == null || target.isEmpty())
                        return;

                    target = target.trim();
                    // The label keeps inner spaces and apostrophes; only the icon key drops them.
                    labelView.setText(target.toUpperCase());

                    // Removing spaces and apostrophes lets spellings such as "Europa League" and
                    // "EuropaLeague" share one key.
                    target = target.replace(" ", "");
                    target = target.replace("'", "");
                    target = target.toLowerCase().trim();

                    // Four keys have their own drawable. Any other non-empty target, such as
                    // "salvezza", falls through to the generic competition icon.
                    if (target.equalsIgnoreCase("europaleague"))
                        imageView.setImageResource(R.drawable.europa_league);
                    else if (target.equalsIgnoreCase("championsleague"))
                        imageView.setImageResource(R.drawable.champions_league);
                    else if (target.equalsIgnoreCase("scudetto"))
                        imageView.setImageResource(R.drawable.scudetto);
                    else if (target.equalsIgnoreCase("coppaitalia"))
                        imageView.setImageResource(R.drawable.coppa_italia);
                    else
                        imageView.setImageResource(R.drawable.generic_competition);
                }
                catch (Exception e) {
                    // Exception
                }
            }
            //endregion

        }
        // endregion
    }
    //endregion
}
