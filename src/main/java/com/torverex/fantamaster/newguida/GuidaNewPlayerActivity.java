/*
 * Shows one player's auction-guide page. It reads the player name from the launching Intent, loads
 * the player's record, season marks and value through TeamRepository, and fills the header, role
 * names, note, skills grid, radar chart, set-piece icons and the lists that hold the player.
 * isAstaUnlocked switches the premium sections between their locked and full versions, and the
 * locked views open showUnlockDialog, which offers a purchase or a rewarded video. User lists live
 * in the lists and listCounters fields: each create, add or remove edits them in place, saves them
 * with persistLists, redraws the lists section and broadcasts guideChanged. The activity's own
 * receiver answers guideChanged and productPurchased by re-running the lock check half a second
 * later.
 */
package com.torverex.fantamaster.newguida;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.data.RadarEntry;
import com.makeramen.roundedimageview.RoundedImageView;
import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.FantaNewsNativeActivity;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.ProgressDialogs;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.RewardedAdManager;
import com.torverex.fantamaster.TeamRepository;
import com.torverex.fantamaster.newstats.NewStatsDetailActivity;
import com.torverex.fantamaster.playersCompare.PlayerView;

import dialogs.ConfirmDialog;
import dialogs.MessageDialog;
import guide.SkillIcons;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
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

import org.json.JSONArray;
import org.json.JSONObject;

import com.github.mikephil.charting.components.XAxis;

import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;

import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;

/**
 * Most setup runs once in onCreate. Later changes re-run only refreshLockedState (through the
 * update receiver), refreshListsSection and refreshNoteSection.
 */
public class GuidaNewPlayerActivity extends MyBaseActivity {

    /**
     * Set only from the "player" Intent extra. It keys every repository lookup, the note, list
     * membership and the stats screen.
     */
    private String playerName = null;
    /**
     * Player record from TeamRepository.findPlayerByName. Most sections read optional keys from it
     * and fall back to a default when a key is missing or null.
     */
    private ContentValues playerData;
    /**
     * Home/away stats for the chosen season. When this is null or empty, refreshStats shows "SV"
     * for both averages.
     */
    private ContentValues seasonStats;
    /**
     * Row whose "value" fills the value text. When it is null or empty, refreshStats shows "ND".
     */
    private ContentValues playerValue;

    /**
     * Set only when the record has a non-empty "article". It decides whether the article button is
     * shown and is the address openArticle works from.
     */
    private String articleUrl = null;
    /**
     * Trimmed, non-blank skills taken from the record's comma list. SkillsAdapter reads this field
     * directly at bind time, not a copy, and setupSkills sizes the grid from its length.
     */
    private List<String> skills = null;

    /**
     * Shows the budget share as a percentage. refreshLockedState hides it while the guide is
     * locked.
     */
    private TextView priceText = null;

    /**
     * These five layouts form pairs switched by refreshLockedState. The locked header and the two
     * *Free layouts show while locked; skillsLayout and graphLayout show once unlocked.
     */
    private LinearLayout lockedHeader = null;
    private LinearLayout skillsFreeLayout = null;
    private LinearLayout skillsLayout = null;
    private LinearLayout graphFreeLayout = null;
    private LinearLayout graphLayout = null;
    /**
     * Kept invisible until setupRadarChart has filled it with data.
     */
    private RadarChart radarChart = null;
    /**
     * Pending listener that opens the next sheet once the current one has been dismissed.
     * showCreateListDialog and showEditNoteDialog detach it before they show their own sheet, so
     * it fires at most once.
     */
    OnSheetDismissedListener sheetDismissListener;
    /**
     * Shared user lists. Each is a map with "id", "name", "created" and a Set<String> of player
     * names under "players". Entries are edited in place, then saved by persistLists.
     */
    private List<Map<String, Object>> lists;
    /**
     * Maps a player name to the number of lists holding that player. It moves with each membership
     * change; a decrement happens only when the name is already a key, and an increment on a new
     * key starts at 1.
     */
    private Map<String, Integer> listCounters;

    /**
     * Host for every sheet. It is looked up in onCreate, and each dialog method looks it up again
     * if it is still null.
     */
    BottomSheetLayout bottomSheet;

    /**
     * Writes the lists under "lists" and the counters under "player_counters" through
     * MyApplication.saveSharedLists. Failures are swallowed, so the in-memory edit remains even if
     * saving fails.
     */
    private void persistLists() {
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("lists", lists);
            map.put("player_counters", listCounters);
            MyApplication.saveSharedLists(map);
        } catch (Exception ex) {
        }
    }

    /**
     * The stats button is always wired to openStats. The article button is wired and shown only
     * when loadPlayerData found an article URL; otherwise GONE removes it from the layout.
     */
    private void setupButtons() {
        try {
            View statsButton = (RelativeLayout) findViewById(R.id.buttonStats);
            View articleButton = (RelativeLayout) findViewById(R.id.buttonArticle);

            statsButton.setClickable(true);
            statsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openStats();
                }
            });

            if (articleUrl != null && !articleUrl.isEmpty()) {
                articleButton.setClickable(true);
                articleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openArticle();
                    }
                });
                articleButton.setVisibility(View.VISIBLE);
            } else {
                articleButton.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Fills the shared PlayerView with name, picture, role and team. It fixes index 0 and no
     * captain mark, hides the progress bar and blanks the four bottom label and value texts.
     */
    private void setupPlayerView() {
        try {
            PlayerView playerView = (PlayerView) findViewById(R.id.playerView);
            playerView.setPlayerName(playerName);
            playerView.setPlayerPictureForPlayer(playerName);
            playerView.setPlayerRole(playerData.getAsString("role"));
            playerView.setTeam(playerData.getAsString("team"));
            playerView.setPlayerIndex(0);
            playerView.setCaptain(false);
            playerView.hideProgressBar();
            playerView.setBottomLeftLabel("");
            playerView.setBottomLeftValue("");
            playerView.setBottomRightLabel("");
            playerView.setBottomRightValue("");
        } catch (Exception ex) {
            Log.e("GNPA", ex.getLocalizedMessage());
        }
    }

    /**
     * Plots seven scores on a radar chart with a fixed 0 to 5 scale. A missing or null score
     * counts as 0. The chart is hidden while it is rebuilt and shown only at the end, so a failure
     * partway leaves it invisible.
     */
    private void setupRadarChart() {
        try {
            // While locked, this placeholder image stands in for the chart, and a tap opens the
            // unlock offer.
            ImageView imageRadarChartFree = (ImageView) findViewById(R.id.imageGraphFree);
            imageRadarChartFree.setClickable(true);
            imageRadarChartFree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUnlockDialog();
                }
            });

            // Hidden and cleared of child views before the chart is reconfigured.
            radarChart.setVisibility(View.INVISIBLE);
            radarChart.removeAllViews();

            radarChart.getDescription().setEnabled(false);
            radarChart.getLegend().setEnabled(false);

            radarChart.setRotationEnabled(false);
            radarChart.setWebLineWidth(1f);
            radarChart.setWebLineWidthInner(1f);
            radarChart.setWebColor(ContextCompat.getColor(this, R.color.newGuidaGraphWebColor));
            radarChart.setWebColorInner(ContextCompat.getColor(this, R.color.newGuidaGraphWebColor));

            int regular = (playerData.containsKey("regular") && playerData.getAsInteger("regular") != null) ? playerData.getAsInteger("regular") : 0;
            int discipline = (playerData.containsKey("discipline") && playerData.getAsInteger("discipline") != null) ? playerData.getAsInteger("discipline") : 0;
            int injuries = (playerData.containsKey("injuries") && playerData.getAsInteger("injuries") != null) ? playerData.getAsInteger("injuries") : 0;
            int goals = (playerData.containsKey("goals") && playerData.getAsInteger("goals") != null) ? playerData.getAsInteger("goals") : 0;
            int assists = (playerData.containsKey("assists") && playerData.getAsInteger("assists") != null) ? playerData.getAsInteger("assists") : 0;
            int marks = (playerData.containsKey("marks") && playerData.getAsInteger("marks") != null) ? playerData.getAsInteger("marks") : 0;
            int reliability = (playerData.containsKey("reliability") && playerData.getAsInteger("reliability") != null) ? playerData.getAsInteger("reliability") : 0;

            // These three scores are inverted and shifted on the chart scale
            discipline = 4 - discipline;
            injuries = 4 - injuries;
            reliability = 4 - reliability;

            // Together with the inversion above, each of these three becomes 6 minus the stored
            // value. A stored 1 plots at 5; a stored 4 plots at 2.
            discipline = discipline + 2;
            injuries = injuries + 2;
            reliability = reliability + 2;

            // Label order must match the entry order below, because RadarLabelFormatter pairs them
            // by index.
            List<String> labels = new ArrayList<>();
            labels.add("Titolare");
            labels.add("Disciplina");
            labels.add("Infortuni");
            labels.add("Gol");
            labels.add("Assist");
            labels.add("Voti");
            labels.add("Affidabile");

            List<RadarEntry> entries = new ArrayList<RadarEntry>();
            entries.add(new RadarEntry(regular));
            entries.add(new RadarEntry(discipline));
            entries.add(new RadarEntry(injuries));
            entries.add(new RadarEntry(goals));
            entries.add(new RadarEntry(assists));
            entries.add(new RadarEntry(marks));
            entries.add(new RadarEntry(reliability));

            // Single data set with an empty label; the legend is disabled above, so the label is
            // never shown.
            RadarDataSet radarDataSet = new RadarDataSet(entries, "");
            radarDataSet.setLineWidth(1f);

            int webColor = ContextCompat.getColor(this, R.color.newGuidaGraphLineColor);
            int fillColor = ContextCompat.getColor(this, R.color.newGuidaGraphFillColor);

            radarDataSet.setColor(webColor);
            radarDataSet.setFillColor(fillColor);
            // Alpha is out of 255, so 40 keeps the filled area mostly transparent over the web
            // lines.
            radarDataSet.setFillAlpha(40);
            radarDataSet.setDrawFilled(true);
            radarDataSet.setDrawValues(false);

            XAxis xLabels = radarChart.getXAxis();
            xLabels.setDrawLabels(true);
            xLabels.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            xLabels.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            xLabels.setTextSize(14f);
            xLabels.setXOffset(5f);
            xLabels.setYOffset(10f);
            // Each axis label shows the plotted score before its name, for example "5 Disciplina".
            xLabels.setValueFormatter(new RadarLabelFormatter(labels, entries));

            radarChart.getYAxis().setDrawLabels(false);
            // The range is fixed at 0 to 5, with granularity 1 and six forced labels, giving one
            // web ring per whole score. This axis hides its own labels because the x labels
            // already carry each score.
            radarChart.getYAxis().setAxisMinimum(0f);
            radarChart.getYAxis().setAxisMaximum(5f);
            radarChart.getYAxis().setGranularity(1f);
            radarChart.getYAxis().setLabelCount(6, true);

            ArrayList<IRadarDataSet> dataSets = new ArrayList<>();
            dataSets.add(radarDataSet);

            RadarData data = new RadarData(dataSets);
            radarChart.setData(data);
            radarChart.notifyDataSetChanged();
            // Touch is off, so the chart cannot be rotated or highlighted.
            radarChart.setTouchEnabled(false);

            radarChart.setVisibility(View.VISIBLE);

        } catch (Exception ex) {
        }
    }

    /**
     * Fills the budget share, the optional label badge and up to two role names. Any failure is
     * logged, and the remaining views keep whatever was set before it.
     */
    private void setupRoleLabels() {
        try {
            // This placeholder stays when there is no budget.
            priceText.setText(" ND ");
            if (playerData.containsKey("budget") && playerData.getAsInteger("budget") != null) {
                // Budget is taken as a share of 500: a budget of 25 gives 5.0 and shows "5.0%".
                // String.format uses the default locale, so the decimal separator follows the
                // device.
                double percentage = (((double) playerData.getAsInteger("budget") / 500.0d)) * 100.0;
                priceText.setText(String.format("%.1f%%", percentage));
            }

            RelativeLayout labelLayout = (RelativeLayout) findViewById(R.id.layoutLabel);

            // The badge text is trimmed and upper-cased. INVISIBLE keeps the badge's space in the
            // layout when there is no label.
            if (playerData.containsKey("label") && playerData.getAsString("label") != null && !playerData.getAsString("label").isEmpty()) {
                TextView labelText = (TextView) findViewById(R.id.textLabel);
                labelText.setText(playerData.getAsString("label").trim().toUpperCase());
                labelLayout.setVisibility(View.VISIBLE);

            } else {
                labelLayout.setVisibility(View.INVISIBLE);
            }

            TextView skillOne = (TextView) findViewById(R.id.textSkill1);
            TextView skillTwo = (TextView) findViewById(R.id.textSkill2);
            skillOne.setText("");
            skillTwo.setText("");
            if (playerData.containsKey("fullrole") && playerData.getAsString("fullrole") != null && !playerData.getAsString("fullrole").isEmpty()) {
                // Codes may be separated by '-' or ','. "DC-TS" fills the two texts with Difensore
                // Centrale and Terzino Sinistro. Only the first two codes are used, and an unknown
                // code leaves its text empty.
                String[] roles = playerData.getAsString("fullrole").split("[-,]");
                TextView[] views = new TextView[]{skillOne, skillTwo};
                // With a single code the second text is hidden. This method runs only from
                // onCreate, so nothing sets it back to VISIBLE.
                if (roles.length < 2) {
                    skillTwo.setVisibility(View.INVISIBLE);
                }
                for (int k = 0; k < Math.min(2, roles.length); k++) {
                    String role = roles[k];
                    // Codes are trimmed, so "DC, TS" matches the same way as "DC-TS".
                    switch (role.trim()) {
                        case "P":
                            views[k].setText("Portiere");
                            break;
                        case "TS":
                            views[k].setText("Terzino Sinistro");
                            break;
                        case "TD":
                            views[k].setText("Terzino Destro");
                            break;
                        case "DC":
                            views[k].setText("Difensore Centrale");
                            break;
                        case "MED":
                            views[k].setText("Mediano");
                            break;
                        case "REG":
                            views[k].setText("Regista");
                            break;
                        case "MEZ":
                            views[k].setText("Mezzala");
                            break;
                        case "ALS":
                            views[k].setText("Ala sinistra");
                            break;
                        case "ALD":
                            views[k].setText("Ala destra");
                            break;
                        case "CC":
                            views[k].setText("Centrocampista Centrale");
                            break;
                        case "TC":
                            views[k].setText("Trequartista");
                            break;
                        case "AS":
                            views[k].setText("Attaccante sinistro");
                            break;
                        case "AD":
                            views[k].setText("Attaccante destro");
                            break;
                        case "PC":
                            views[k].setText("Punta centrale");
                            break;
                        case "MP":
                            views[k].setText("Mezzapunta");
                            break;
                        default:
                            break;
                    }
                }
            } else {
                skillOne.setVisibility(View.INVISIBLE);
                skillTwo.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ex) {
            Log.e("GNPA", ex.getLocalizedMessage());
        }
    }

    /**
     * Colours each set-piece icon green with a tick for "SI" and dark red with a cross otherwise.
     * It then shows either the real icons or their lock overlays. refreshLockedState calls this
     * again, so a change in lock state reaches these icons.
     */
    private void setupPenaltyIcons() {
        try {
            // The lock state is read once at the start and used for all three icons.
            boolean unlocked = isAstaUnlocked();

            RoundedImageView penaltyImage = (RoundedImageView) findViewById(R.id.playerPenalty);
            RoundedImageView kickImage = (RoundedImageView) findViewById(R.id.playerKick);
            RoundedImageView cornerImage = (RoundedImageView) findViewById(R.id.playerCorner);

            RoundedImageView penaltyImageLock = (RoundedImageView) findViewById(R.id.playerPenaltyLock);
            RoundedImageView kickImageLock = (RoundedImageView) findViewById(R.id.playerKickLock);
            RoundedImageView cornerImageLock = (RoundedImageView) findViewById(R.id.playerCornerLock);

            // A lock overlay opens the unlock offer. Overlays are clickable only while the guide
            // is locked.
            penaltyImageLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUnlockDialog();
                }
            });

            kickImageLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUnlockDialog();
                }
            });

            cornerImageLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUnlockDialog();
                }
            });

            boolean penalty = false;
            boolean kick = false;
            boolean corner = false;
            // A value that cannot be read leaves it and the following ones false
            try {
                // The comparison ignores case, so "si" also counts.
                penalty = playerData.getAsString("penalties").equalsIgnoreCase("SI");
                kick = playerData.getAsString("kicks").equalsIgnoreCase("SI");
                corner = playerData.getAsString("corners").equalsIgnoreCase("SI");
            } catch (Exception ex) {
            }

            penaltyImage.setBackgroundResource(penalty ? R.color.newGuidaGreenColor : R.color.newGuidaDarkRedColor);
            penaltyImage.setImageResource(penalty ? R.drawable.ic_done_white_48dp : R.drawable.ic_close_white_48dp);

            kickImage.setBackgroundResource(kick ? R.color.newGuidaGreenColor : R.color.newGuidaDarkRedColor);
            kickImage.setImageResource(kick ? R.drawable.ic_done_white_48dp : R.drawable.ic_close_white_48dp);

            cornerImage.setBackgroundResource(corner ? R.color.newGuidaGreenColor : R.color.newGuidaDarkRedColor);
            cornerImage.setImageResource(corner ? R.drawable.ic_done_white_48dp : R.drawable.ic_close_white_48dp);

            // Unlocked shows the real icons and hides the overlays, making them unclickable;
            // locked does the reverse. INVISIBLE keeps each view's space in both states.
            if (unlocked) {
                penaltyImage.setVisibility(View.VISIBLE);
                kickImage.setVisibility(View.VISIBLE);
                cornerImage.setVisibility(View.VISIBLE);

                penaltyImageLock.setVisibility(View.INVISIBLE);
                kickImageLock.setVisibility(View.INVISIBLE);
                cornerImageLock.setVisibility(View.INVISIBLE);

                penaltyImageLock.setClickable(false);
                kickImageLock.setClickable(false);
                cornerImageLock.setClickable(false);

            } else {
                penaltyImage.setVisibility(View.INVISIBLE);
                kickImage.setVisibility(View.INVISIBLE);
                cornerImage.setVisibility(View.INVISIBLE);

                penaltyImageLock.setVisibility(View.VISIBLE);
                kickImageLock.setVisibility(View.VISIBLE);
                cornerImageLock.setVisibility(View.VISIBLE);

                penaltyImageLock.setClickable(true);
                kickImageLock.setClickable(true);
                cornerImageLock.setClickable(true);
            }

        } catch (Exception ex) {
        }
    }


    /**
     * Shows the lists that contain this player, or the "add to list" row when there are none. It
     * is run again after every membership change.
     */
    private void refreshListsSection() {
        try {
            RelativeLayout addLayout = (RelativeLayout) findViewById(R.id.layoutAddList);
            RecyclerView listView = (RecyclerView) findViewById(R.id.listLists);

            ArrayList<Map<String, Object>> playerLists = new ArrayList<>();
            if (lists != null) {
                for (Map<String, Object> list : lists) {
                    // Each list must carry a Set under "players". A list without one throws, and
                    // the catch abandons the whole refresh, leaving the section as it was.
                    Set<String> players = (Set<String>) list.get("players");
                    if (players.contains(playerName)) {
                        playerLists.add(list);
                    }
                }
            }
            // With no matching list, the add row is shown and wired instead of the list view.
            if (playerLists.isEmpty()) {
                listView.setVisibility(View.GONE);
                addLayout.setVisibility(View.VISIBLE);
                addLayout.setClickable(true);
                addLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the list picker, or goes straight to list creation when no lists
                        // exist yet.
                        showAddToListDialog(playerName);
                    }
                });
            } else {
                // The add row's listener is cleared as well as hidden, so a stale tap target
                // doesn't remain.
                addLayout.setVisibility(View.GONE);
                addLayout.setClickable(false);
                addLayout.setOnClickListener(null);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
                listView.setLayoutManager(layoutManager);
                listView.setVerticalScrollBarEnabled(false);
                listView.setHorizontalScrollBarEnabled(false);
                ViewGroup.LayoutParams layoutParams = (ViewGroup.LayoutParams) listView.getLayoutParams();
                // Height is set to 50dp per list, so all rows fit at once: three lists give 150dp.
                layoutParams.height = DimensionUtils.dpToPx(playerLists.size() * 50);
                listView.setLayoutParams(layoutParams);
                // Each refresh builds a new adapter that holds its own copy of the filtered lists.
                ListsAdapter mAdapter = new ListsAdapter(playerLists);
                listView.setAdapter(mAdapter);
                listView.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the note through MyApplication.getGuideNotes. With no note it shows the add row;
     * otherwise it shows the note text and hides the add row.
     */
    private void refreshNoteSection() {
        try {
            RelativeLayout addLayout = (RelativeLayout) findViewById(R.id.layoutAddNote);
            TextView noteText = (TextView) findViewById(R.id.text_player_notes);
            String note = MyApplication.getGuideNotes(playerName);
            if (note == null || note.isEmpty()) {
                noteText.setText("");
                noteText.setVisibility(View.GONE);
                addLayout.setVisibility(View.VISIBLE);
                addLayout.setClickable(true);

                addLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // note is null or empty on this path, so showNoteDialog goes straight to
                        // the editor.
                        showNoteDialog(playerName, note, false);
                    }
                });

            } else {
                addLayout.setVisibility(View.GONE);
                addLayout.setClickable(false);
                addLayout.setOnClickListener(null);
                noteText.setText(note);
                noteText.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Hides the info block when "desc" is absent or blank after trimming, and shows the trimmed
     * text otherwise.
     */
    private void refreshDescription() {
        try {
            String desc = "";
            if (playerData.containsKey("desc")) {
                desc = playerData.getAsString("desc").trim();
            }
            LinearLayout infoLayout = (LinearLayout) findViewById(R.id.layoutInfo);
            if (desc == null || desc.isEmpty()) {
                infoLayout.setVisibility(View.GONE);
            } else {
                TextView descriptionText = (TextView) findViewById(R.id.textPlayerDescription);
                descriptionText.setText(desc);
                infoLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds a two-column grid of skill tiles. The locked placeholder opens the unlock offer, and
     * updateSkillsVisibility decides whether the grid shows.
     */
    private void setupSkills() {
        try {
            ImageView skillsFreeImage = (ImageView) findViewById(R.id.imageSkillsFree);
            skillsFreeImage.setClickable(true);
            skillsFreeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUnlockDialog();
                }
            });

            RecyclerView skillsView = (RecyclerView) findViewById(R.id.listSkills);
            // Span count 2 gives two tiles per row; SkillViewHolder.bind relies on this for its
            // spacer.
            GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
            skillsView.setLayoutManager(layoutManager);
            skillsView.setVerticalScrollBarEnabled(false);
            skillsView.setHorizontalScrollBarEnabled(false);

            // Rows round up for an odd count. Five skills give 2 + 1 = 3 rows, so the grid is 3 ×
            // 68 = 204dp tall.
            int rows = skills.size() / 2;
            if (skills.size() % 2 > 0) rows++;

            ViewGroup.LayoutParams layoutParams = (ViewGroup.LayoutParams) skillsView.getLayoutParams();
            layoutParams.height = DimensionUtils.dpToPx(rows * 68);
            skillsView.setLayoutParams(layoutParams);

            SkillsAdapter mAdapter = new SkillsAdapter();
            skillsView.setAdapter(mAdapter);

            updateSkillsVisibility();

        } catch (Exception ex) {
        }
    }

    /**
     * Shows both averages with two decimals, or "SV" when there are no season stats. The value
     * shows "ND" when there is no value row.
     */
    private void refreshStats() {
        try {
            TextView valueText = (TextView) findViewById(R.id.textPlayerValue);
            TextView fmText = (TextView) findViewById(R.id.textPlayerFM);
            TextView avgText = (TextView) findViewById(R.id.textPlayerAVG);
            if (seasonStats != null && seasonStats.size() > 0) {
                fmText.setText(String.format("%.2f", seasonStats.getAsFloat("fmarkavg")));
                avgText.setText(String.format("%.2f", seasonStats.getAsFloat("markavg")));
            } else {
                fmText.setText("SV");
                avgText.setText("SV");
            }
            if (playerValue != null && playerValue.size() > 0) {
                valueText.setText(playerValue.getAsInteger("value").toString());
            } else {
                valueText.setText("ND");
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Must run after readPlayerExtra. It resets skills first, then loads the record. When the
     * record is null or empty it stops before loading stats, value, skills or article.
     */
    private void loadPlayerData() {
        try {
            skills = new ArrayList<>();
            playerData = TeamRepository.findPlayerByName(playerName);
            if (playerData == null || playerData.size() == 0) return;
            // Season 2025 is used when TeamRepository.getLastDay(2025) returns a positive number,
            // otherwise 2024. The "corriere" source is fixed.
            int currentYear = TeamRepository.getLastDay(2025) > 0 ? 2025 : 2024;
            seasonStats = TeamRepository.getPlayerHomeAwayStats(playerName, "corriere", currentYear);
            playerValue = TeamRepository.getPlayerRowByName(playerName);
            if (playerData.get("skills") != null) {
                // Splits on commas, trims each piece and drops blank ones: "A, ,B" yields A and B.
                List<String> items = Arrays.asList(playerData.getAsString("skills").split(","));
                for (String skill : items) {
                    if (skill == null || skill.isEmpty() || skill.trim().isEmpty()) continue;
                    skills.add(skill.trim());
                }
            }
            // articleUrl keeps its previous value when the record's article is missing or empty.
            String article = playerData.getAsString("article");
            if (article != null && !article.isEmpty()) {
                articleUrl = article;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * A missing extra leaves playerName null, which makes onCreate finish the activity.
     */
    private void readPlayerExtra() {
        try {
            String playerExtra = getIntent().getStringExtra("player");
            if (playerExtra != null) {
                playerName = playerExtra;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The skills grid shows only when the guide is unlocked and there is at least one skill.
     */
    private void updateSkillsVisibility() {
        try {
            boolean unlocked = isAstaUnlocked();
            if (!unlocked) {
                skillsLayout.setVisibility(View.GONE);
            } else {
                skillsLayout.setVisibility(skills != null && !skills.isEmpty() ? View.VISIBLE : View.GONE);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Swaps each premium section between its locked and full version, then reapplies the set-piece
     * icons. This is what the update receiver re-runs after a change.
     */
    private void refreshLockedState() {
        try {
            boolean unlocked = isAstaUnlocked();
            if (unlocked) {
                priceText.setVisibility(View.VISIBLE);
                lockedHeader.setVisibility(View.GONE);
                skillsFreeLayout.setVisibility(View.GONE);
                updateSkillsVisibility();
                graphFreeLayout.setVisibility(View.GONE);
                graphLayout.setVisibility(View.VISIBLE);
            } else {
                priceText.setVisibility(View.GONE);
                lockedHeader.setVisibility(View.VISIBLE);
                skillsFreeLayout.setVisibility(View.VISIBLE);
                skillsLayout.setVisibility(View.GONE);
                graphFreeLayout.setVisibility(View.VISIBLE);
                graphLayout.setVisibility(View.GONE);
            }
            setupPenaltyIcons();
        } catch (Exception ex) {
            Log.e("GNPA", ex.getLocalizedMessage());
        }
    }

    /**
     * Single source of the lock state: the "guida_asta_2025" feature flag queried through
     * MyApplication.
     */
    private boolean isAstaUnlocked() {
        return MyApplication.hasFeature("guida_asta_2025");
    }

    /**
     * Asks for a name and adds a new list that holds only this player. Both sheet buttons dismiss
     * the sheet before doing anything else.
     */
    final void showCreateListDialog(String player) {
        try {
            if (bottomSheet == null) {
                bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);
            }
            // The list and note flows hand this same listener to bottomSheet.m when they open this
            // dialog. It is passed to bottomSheet.removeOnSheetDismissedListener before the new sheet is shown.
            if (sheetDismissListener != null) {
                bottomSheet.removeOnSheetDismissedListener(sheetDismissListener);
            }
            BottomSheetHelper helper = new BottomSheetHelper(bottomSheet);
            helper.showTextInputWithoutValue(GuidaNewPlayerActivity.this, "Crea una nuova lista", "Crea lista", "Annulla", new BottomSheetHelper.ClickCallback() {
                @Override
                public void onClick() {
                    bottomSheet.dismissSheet();
                }
            }, new BottomSheetHelper.TextCallback() {
                @Override
                public void onClick(String text) {
                    bottomSheet.dismissSheet();

                    Map<String, Object> map = new HashMap<>();
                    try {
                        // A random UUID string serves as the list id that the picker and removal
                        // match on. The name is stored as typed, next to the creation time as
                        // Date.toString().
                        map.put("id", UUID.randomUUID().toString());
                        map.put("name", text);
                        map.put("created", (new Date()).toString());

                        Set<String> players = new HashSet<>();
                        players.add(player);
                        map.put("players", players);

                        lists.add(map);
                        // The counter is updated only if listCounters was loaded; the list itself
                        // is added either way.
                        if (listCounters != null) {
                            if (listCounters.containsKey(player)) {
                                listCounters.put(player, listCounters.get(player) + 1);
                            } else {
                                listCounters.put(player, 1);
                            }
                        }

                        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                        new MessageDialog(GuidaNewPlayerActivity.this, "Lista Creata\ncon successo", R.drawable.offerta_successo).show(trans, "Alert");

                        // Same sequence as every list edit: save, redraw this page's lists, then
                        // broadcast guideChanged.
                        persistLists();
                        refreshListsSection();
                        broadcastChange("guideChanged");

                    } catch (Exception ex) {
                    }
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Offers each existing list as an option, preselected when it already holds the player. With
     * no lists it goes straight to showCreateListDialog.
     */
    private void showAddToListDialog(String player) {
        try {
            if (bottomSheet == null) {
                bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);
            }
            BottomSheetHelper helper = new BottomSheetHelper(bottomSheet);

            ArrayList<Option> olist = new ArrayList<>();
            for (Map<String, Object> list : lists) {
                Set<String> players = (Set<String>) list.get("players");
                // Each option shows the list name, carries the list id as its value and starts
                // selected when the player is already in that list.
                Option option = new Option((String) list.get("name"), (String) list.get("id"), players.contains(player));
                olist.add(option);
            }

            if (olist.isEmpty()) {
                showCreateListDialog(player);
            } else {
                helper.showMultiSelection(GuidaNewPlayerActivity.this, "Aggiungi alle liste", "Crea nuova lista", olist, new BottomSheetHelper.ClickCallback() {
                    @Override
                    public void onClick() {
                        bottomSheet.dismissSheet();
                    }
                }, new BottomSheetHelper.SelectionCallback() {
                    @Override
                    public void onSelectionConfirmed(ArrayList<Option> options) {
                        // Only lists whose selection differs from current membership change. A
                        // deselected list that holds the player loses it, and its counter drops by
                        // one; a newly selected list gains it, and its counter rises or starts at
                        // 1. Lists are matched by exact id.
                        for (Option option : options) {
                            for (Map<String, Object> list : lists) {
                                if (((String) list.get("id")).equals(option.getValue())) {
                                    Set<String> players = (Set<String>) list.get("players");

                                    if (!option.isSelected() && players.contains(player)) {
                                        players.remove(player);
                                        if (listCounters.containsKey(player)) {
                                            listCounters.put(player, listCounters.get(player) - 1);
                                        }
                                    } else if (option.isSelected() && !players.contains(player)) {
                                        players.add(player);
                                        if (listCounters.containsKey(player)) {
                                            listCounters.put(player, listCounters.get(player) + 1);
                                        } else {
                                            listCounters.put(player, 1);
                                        }
                                    }
                                }
                            }
                        }

                        // Saving, redrawing and broadcasting happen once after all options are
                        // applied.
                        persistLists();
                        refreshListsSection();
                        bottomSheet.dismissSheet();
                        broadcastChange("guideChanged");
                    }
                }, new BottomSheetHelper.ExtraClickCallback() {
                    @Override
                    public void onClick() {
                        // Create-list is chained: a dismiss listener opens showCreateListDialog
                        // only after this sheet has gone, and that method then detaches the
                        // listener.
                        sheetDismissListener = new OnSheetDismissedListener() {
                            @Override
                            public void onDismissed(BottomSheetLayout bottomSheetLayout) {
                                showCreateListDialog(player);
                            }
                        };
                        bottomSheet.addOnSheetDismissedListener(sheetDismissListener);
                        bottomSheet.dismissSheet();
                    }
                });
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Goes to the editor when there is no note or edit is true. Otherwise it shows the note
     * read-only, with a delete action and an edit action.
     */
    private void showNoteDialog(String player, String note, boolean edit) {
        try {
            if (bottomSheet == null) {
                bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);
            }
            if (note == null || "".equalsIgnoreCase(note) || edit) {
                this.showEditNoteDialog(player, note);
            } else {
                BottomSheetHelper helper = new BottomSheetHelper(bottomSheet);
                helper.showGuideText(GuidaNewPlayerActivity.this, "Nota", note, new BottomSheetHelper.ClickCallback() {
                    @Override
                    public void onClick() {
                        bottomSheet.dismissSheet();
                        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                        // Deleting asks for confirmation first. The cancel listener adds no
                        // behaviour of its own.
                        ConfirmDialog confirmDialog = new ConfirmDialog(GuidaNewPlayerActivity.this,
                                "Sei sicuro di voler\neliminare la nota?",
                                "Annulla",
                                "Conferma",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                },
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                                        new MessageDialog(GuidaNewPlayerActivity.this, "Nota eliminata\ncon successo", R.drawable.offerta_successo).show(t, "Alert");
                                        // Deletion writes an empty string in default preferences
                                        // under "guida_notes_" plus the player name, the same key
                                        // the editor saves to.
                                        PreferenceManager.getDefaultSharedPreferences(GuidaNewPlayerActivity.this)
                                                .edit()
                                                .putString("guida_notes_" + player, "")
                                                .apply();
                                        refreshNoteSection();
                                        broadcastChange("guideChanged");
                                    }
                                });
                        confirmDialog.show(trans, "fma");
                    }
                }, new BottomSheetHelper.TextCallback() {
                    @Override
                    public void onClick(String text) {
                        // Open the editor once the current sheet has been dismissed
                        sheetDismissListener = new OnSheetDismissedListener() {
                            @Override
                            public void onDismissed(BottomSheetLayout bottomSheetLayout) {
                                showEditNoteDialog(player, note);
                            }
                        };
                        bottomSheet.addOnSheetDismissedListener(sheetDismissListener);
                        bottomSheet.dismissSheet();
                    }
                });
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Takes the lists under "lists" and the counters under "counter" from
     * MyApplication.getSharedLists. If that map is null, the exception stops both assignments and
     * the fields keep their previous values, which are null on first load.
     */
    private void loadListsFromApp() {
        try {
            Map<String, Object> savedLists = MyApplication.getSharedLists();

            List<Map<String, Object>> localLists = (List<Map<String, Object>>) savedLists.get("lists");
            Map<String, Integer> localListCounters = (Map<String, Integer>) savedLists.get("counter");

            lists = localLists;
            listCounters = localListCounters;
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the note editor prefilled with note. Saving writes the text to default preferences
     * under "guida_notes_" plus the player name, then redraws the note section and broadcasts
     * guideChanged.
     */
    final void showEditNoteDialog(String player, String note) {
        try {
            if (bottomSheet == null) {
                bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);
            }
            // Detaches the listener that may have opened this editor, so later dismissals do not
            // reopen it.
            if (sheetDismissListener != null) {
                bottomSheet.removeOnSheetDismissedListener(sheetDismissListener);
            }
            BottomSheetHelper helper = new BottomSheetHelper(bottomSheet);
            helper.showNote(GuidaNewPlayerActivity.this, "Modifica Nota", note, new BottomSheetHelper.ClickCallback() {
                @Override
                public void onClick() {
                    bottomSheet.dismissSheet();
                }
            }, new BottomSheetHelper.TextCallback() {
                @Override
                public void onClick(String text) {
                    // The sheet is dismissed before the confirmation dialog and the save, so the
                    // refreshed note section is visible behind the message.
                    bottomSheet.dismissSheet();
                    FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                    new MessageDialog(GuidaNewPlayerActivity.this, "Nota modificata\ncon successo", R.drawable.offerta_successo).show(trans, "Alert");
                    PreferenceManager.getDefaultSharedPreferences(GuidaNewPlayerActivity.this)
                            .edit()
                            .putString("guida_notes_" + player, text)
                            .apply();
                    refreshNoteSection();
                    broadcastChange("guideChanged");
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Builds a web address from the player's "name" and opens it with ACTION_VIEW.
     */
    private void openAdvancedTool() {
        try {
            String link = "https://leghe.sportapp.example/tool/players/%s";
            String name = "";
            if (playerData.containsKey("name")) {
                name = playerData.getAsString("name");
            }
            // Builds a slug by trimming, lower-casing, turning spaces into hyphens and removing
            // apostrophes: "Ab C'd" becomes "ab-cd". A missing name gives an empty slug.
            String urlPlayerName = name.trim().toLowerCase().replace(" ", "-").replace("'", "");
            link = String.format(link, urlPlayerName);
            // If no app can handle the intent, startActivity throws, and the catch makes the tap
            // do nothing.
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(link));
            this.startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Entry point for the update receiver; only the lock-dependent views are redrawn.
     */
    private void refreshAfterChange() {
        try {
            refreshLockedState();
        } catch (Exception ex) {
        }
    }

    /**
     * Asks before removing the player from a list. Nothing is shown for an empty id or when there
     * are no lists.
     */
    private void confirmRemoveFromList(String listId) {
        try {
            if (listId == null || listId.isEmpty()) {
                return;
            }
            if (lists == null || lists.isEmpty()) {
                return;
            }
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Sei sicuro di voler eliminare il giocatore dalla lista?")
                    .setMessage(null)
                    .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            removePlayerFromList(listId);
                        }
                    })
                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    }).create();
            // Colours are applied in the show listener, once the dialog's buttons exist; each
            // button is null-checked.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    try {
                        TextView btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        TextView btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        TextView btnNeutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                        if (btnPositive != null) {
                            btnPositive.setTextColor(Color.parseColor("#090c65"));
                        }
                        if (btnNegative != null) {
                            btnNegative.setTextColor(Color.parseColor("#FF0040"));
                        }
                        if (btnNeutral != null) {
                            btnNeutral.setTextColor(Color.parseColor("#090c65"));
                        }
                    } catch (Exception ex) {
                    }
                }
            });
            dialog.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Finds the list by id, ignoring case, and removes this player from it. It lowers the counter
     * if the player is a key, then saves, redraws and broadcasts. It stops at the first matching
     * list.
     */
    private void removePlayerFromList(String listId) {
        try {
            if (listId == null || listId.isEmpty()) {
                return;
            }
            if (lists == null || lists.isEmpty()) {
                return;
            }
            for (Map<String, Object> list : lists) {
                if (((String) list.get("id")).equalsIgnoreCase(listId)) {
                    Set<String> players = (Set<String>) list.get("players");

                    players.remove(playerName);
                    if (listCounters.containsKey(playerName)) {
                        listCounters.put(playerName, (listCounters.get(playerName) - 1));
                    }

                    persistLists();
                    refreshListsSection();
                    broadcastChange("guideChanged");
                    break;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app get it, including this
     * activity's own updateReceiver. Nothing is sent once the activity is destroyed.
     */
    private void broadcastChange(String action) {
        try {
            if (isDestroyed()) {
                return;
            }
            Intent broadcast = new Intent(action);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        } catch (Exception ex) {
        }
    }

    /**
     * Handles only URLs on one fixed news host whose path is non-empty and not "/"; for any other
     * URL the tap does nothing. The path is used as the slug for ApiClient.getNewsPostBySlug while
     * a progress dialog is shown.
     */
    private void openArticle() {
        try {
            if (articleUrl == null || articleUrl.isEmpty()) {
                return;
            }
            Uri uri = Uri.parse(articleUrl);
            if (uri != null && uri.getHost() != null && uri.getHost().equalsIgnoreCase("www.sportapp.example") && uri.getPath() != null && !uri.getPath().isEmpty() && !uri.getPath().equalsIgnoreCase("/")) {
                final String apiPath = uri.getPath();
                Dialog progress = ProgressDialogs.show(this, "NEWS", "Caricamento in corso...", true, false);
                ApiClient.getNewsPostBySlug(apiPath, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int status, Header[] headers, String response, Throwable error) {
                        if (isDestroyed()) {
                            return;
                        }
                        progress.dismiss();
                        toast.ToastUtils.error(GuidaNewPlayerActivity.this, "Errore durante il caricamento dell'articolo").show();
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, Throwable error, JSONArray response) {
                        if (isDestroyed()) {
                            return;
                        }
                        progress.dismiss();
                        toast.ToastUtils.error(GuidaNewPlayerActivity.this, "Errore durante il caricamento dell'articolo").show();
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, Throwable error, JSONObject response) {
                        if (isDestroyed()) {
                            return;
                        }
                        progress.dismiss();
                        toast.ToastUtils.error(GuidaNewPlayerActivity.this, "Errore durante il caricamento dell'articolo").show();
                    }

                    @Override
                    public void onSuccess(int status, Header[] headers, JSONArray response) {
                        if (isDestroyed()) {
                            return;
                        }
                        progress.dismiss();
                        try {
                            // A match opens the first post in the in-app news screen, passing the
                            // API post URL and the original article URL. An empty array opens the
                            // article URL in an external viewer instead.
                            if (response.length() > 0) {
                                JSONObject firstPost = response.getJSONObject(0);
                                Intent intent = new Intent(GuidaNewPlayerActivity.this, FantaNewsNativeActivity.class);
                                intent.putExtra("url", ApiClient.getNewsPostUrl(firstPost.getInt("id")));
                                intent.putExtra("contentUrl", articleUrl);
                                GuidaNewPlayerActivity.this.startActivity(intent);
                            } else {
                                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(articleUrl));
                                GuidaNewPlayerActivity.this.startActivity(intent);
                            }
                        } catch (Exception ex) {
                            // A malformed post, such as one without an integer "id", lands here
                            // and shows the error toast; the progress dialog is already closed.
                            toast.ToastUtils.error(GuidaNewPlayerActivity.this, "Errore durante il caricamento dell'articolo").show();
                        }
                    }
                });
                // The event is logged when the request starts, not when it succeeds.
                AnalyticsHelper.logEvent("GuidaPlayerArticleClick");
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the stats screen for this player and tags it with "guida" as the calling screen.
     */
    private void openStats() {
        try {
            Intent intent = new Intent(GuidaNewPlayerActivity.this, NewStatsDetailActivity.class);
            intent.putExtra("player", playerName);
            intent.putExtra("activity", "guida");
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Passes monthly straight to MyApplication.openInAppPurchaseDirect; showUnlockDialog always
     * passes true.
     */
    private void setMasterPackActive(boolean monthly) {
        try {
            MyApplication.openInAppPurchaseDirect(GuidaNewPlayerActivity.this, monthly);
        } catch (Exception ex) {
        }
    }

    /**
     * Premium offer with two routes: the primary button starts the purchase, and the secondary
     * plays a rewarded video.
     */
    private void showUnlockDialog() {
        try {
            PremiumPromptBuilder builder = new PremiumPromptBuilder("DOMINA L'ASTA");
            builder.setSubtitle("OTTIENI LA GUIDA CON IL MASTER PACK");
            builder.setMessage("Grazie al Master Pack potrai accedere alla Guida all'Asta oltre a tutte le funzionalit\u00e0 Premium e la rimozione della pubblicit\u00e0");
            builder.setPrimaryButtonText("PROVA GRATIS IL MASTER PACK");
            builder.setSeparatorText("OPPURE");
            builder.setSecondaryButtonText("GUARDA UN VIDEO PUBBLICITARIO");

            PromoDialog dialog = new PromoDialog(this, builder, new PromoDialog.PremiumPromptListener() {
                @Override
                public void onPrimaryClick() {
                    try {
                        setMasterPackActive(true);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onSecondaryClick() {
                    try {
                        RewardedAdManager.getInstance().showRewardedVideo(GuidaNewPlayerActivity.this, "Guida", new RewardedAdManager.RewardCallback() {
                            @Override
                            public void onComplete() {
                                if (isDestroyed()) {
                                    return;
                                }
                                // guideChanged makes updateReceiver re-check isAstaUnlocked, so
                                // the page reflects any unlock granted by the video.
                                broadcastChange("guideChanged");
                            }

                            @Override
                            public void onError(int botLimitCode) {
                                if (isDestroyed()) {
                                    return;
                                }
                                // Every error except a network error is handled like a completion
                                // and also triggers the refresh.
                                if (!RewardedAdManager.isNetworkError(botLimitCode)) {
                                    broadcastChange("guideChanged");
                                }
                            }
                        });
                    } catch (Exception ex) {
                    }
                }
            });
            dialog.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Reacts to guideChanged and productPurchased by calling refreshAfterChange on the main thread
     * 500 ms later; other actions are ignored. Action names are compared ignoring case.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equalsIgnoreCase("guideChanged") || intent.getAction().equalsIgnoreCase("productPurchased")) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshAfterChange();
                        }
                    }, 500);
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Unregisters first, so a repeated call does not add a second registration. The same receiver
     * is registered once for each of the two actions.
     */
    protected void registerUpdates() {
        try {
            unregisterUpdates();
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("guideChanged"));
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("productPurchased"));
        } catch (Exception ex) {
        }
    }

    /**
     * Removes the receiver from both actions at once.
     */
    protected void unregisterUpdates() {
        try {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish is called after the default back handling, so the activity closes even if the
        // base class would not.
        finish();
    }

    /**
     * Order matters: the player name is read before any data is loaded, data must exist before any
     * setup, and the view fields are found before the setup methods that use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guida_new_player);

        readPlayerExtra();

        if (playerName == null) {
            finish();
            return;
        }

        // Title is the player name in upper case.
        setTitle(playerName.toUpperCase());

        loadPlayerData();

        // Only null stops here. An empty record from findPlayerByName continues, with stats, value
        // and article unloaded and skills empty.
        if (playerData == null) {
            toast.ToastUtils.error(MyApplication.appContext, "Errore durante il recupero delle informazioni. Contattare il supporto", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Lists are loaded before refreshListsSection reads them below.
        loadListsFromApp();

        bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);
        RelativeLayout advancedToolButton = (RelativeLayout) findViewById(R.id.buttonAdvancedTool);
        advancedToolButton.setClickable(true);
        advancedToolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAdvancedTool();
            }
        });

        TextView noteTextButton = (TextView) findViewById(R.id.textAddNote);
        TextView listTextButton = (TextView) findViewById(R.id.textAddList);

        // Link-style underlined labels rendered from HTML.
        noteTextButton.setText(Html.fromHtml("<u>Aggiungi nota</u>", Html.FROM_HTML_MODE_COMPACT));
        listTextButton.setText(Html.fromHtml("<u>Aggiungi a lista</u>", Html.FROM_HTML_MODE_COMPACT));

        // Found before setupRoleLabels and refreshLockedState, which both use it.
        priceText = (TextView) findViewById(R.id.textPriceValue);
        priceText.setText("");

        lockedHeader = (LinearLayout) findViewById(R.id.lockedViewHeader);
        skillsFreeLayout = (LinearLayout) findViewById(R.id.layoutSkillsFree);
        skillsLayout = (LinearLayout) findViewById(R.id.layoutSkills);
        graphFreeLayout = (LinearLayout) findViewById(R.id.layoutGraphFree);
        graphLayout = (LinearLayout) findViewById(R.id.layoutGraph);
        radarChart = (RadarChart) findViewById(R.id.radarChart);
        // Stays hidden until setupRadarChart fills it.
        radarChart.setVisibility(View.INVISIBLE);

        // While locked, the header opens the unlock offer.
        lockedHeader.setClickable(true);
        lockedHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnlockDialog();
            }
        });

        setupPlayerView();

        setupRoleLabels();

        refreshNoteSection();

        setupButtons();

        setupSkills();

        refreshStats();

        refreshDescription();

        setupRadarChart();

        // setupPenaltyIcons runs here and again inside refreshLockedState.
        setupPenaltyIcons();

        refreshListsSection();

        // Runs after the setup steps, so the lock state overrides the visibility they set,
        // including skillsLayout from updateSkillsVisibility.
        refreshLockedState();

        // Lets later guideChanged or productPurchased broadcasts re-run the lock check; onDestroy
        // unregisters it.
        registerUpdates();

        AnalyticsHelper.noop();

        AnalyticsHelper.logEvent("GuidaPlayer");
    }

    /**
     * Unregisters before the base class tears down, so no later broadcast reaches this instance's
     * receiver.
     */
    @Override
    public void onDestroy() {
        try {
            unregisterUpdates();
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home button behaves like back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows one row per list, with the list name and a remove button. Rows come from a copy made
     * at construction, so later edits appear only when refreshListsSection builds a new adapter.
     */
    private class ListsAdapter extends RecyclerView.Adapter<ListsAdapter.ListViewHolder> {

        private ArrayList<Map<String, Object>> items = new ArrayList<>();

        public ListsAdapter(ArrayList<Map<String, Object>> arrayList) {
            super();
            if (arrayList != null) {
                items.addAll(arrayList);
            }
        }

        /**
         * Returns null for an empty list, and for an out-of-range position through the caught
         * exception.
         */
        public Map<String, Object> getItem(int position) {
            try {
                if (this.items == null || this.items.isEmpty()) {
                    return null;
                }
                return items.get(position);
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        public void onBindViewHolder(ListViewHolder holder, int position) {
            try {
                holder.bind(getItem(position), position);
            } catch (Exception ex) {
            }
        }

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.guida_new_player_list_item, parent, false);
            return new ListViewHolder(v);
        }

        @Override
        public int getItemCount() {
            if (this.items == null || this.items.isEmpty()) {
                return 0;
            }
            return this.items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        public class ListViewHolder extends RecyclerView.ViewHolder {

            private TextView nameText = null;
            private RelativeLayout removeButton = null;

            public ListViewHolder(View v) {
                super(v);
                nameText = v.findViewById(R.id.listName);
                removeButton = v.findViewById(R.id.layoutRemove);
            }

            private void clearViews() {
                try {
                    nameText.setText("");
                    removeButton.setClickable(false);
                    removeButton.setOnClickListener(null);
                } catch (Exception ex) {
                }
            }

            /**
             * Views are cleared first because holders are recycled. The remove button captures
             * this row's id and goes through the confirmation dialog.
             */
            public void bind(Map<String, Object> map, int position) {
                try {
                    clearViews();
                    if (map == null || map.isEmpty()) {
                        return;
                    }
                    nameText.setText((String) map.get("name"));
                    String id = (String) map.get("id");
                    removeButton.setClickable(true);
                    removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                confirmRemoveFromList(id);
                            } catch (Exception ex) {
                            }
                        }
                    });
                } catch (Exception ex) {
                }
            }
        }

    }

    /**
     * Reads the activity's skills field directly, so each bind sees the field's current contents.
     */
    private class SkillsAdapter extends RecyclerView.Adapter<SkillsAdapter.SkillViewHolder> {

        /**
         * Returns null for an empty list, and for an out-of-range position through the caught
         * exception.
         */
        public String getSkill(int position) {
            try {
                if (skills == null || skills.isEmpty()) {
                    return null;
                }
                return skills.get(position);
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        public void onBindViewHolder(SkillViewHolder holder, int position) {
            try {
                holder.bind(getSkill(position), position);
            } catch (Exception ex) {
            }
        }

        @Override
        public SkillViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.guida_new_player_skill_item, parent, false);
            return new SkillViewHolder(v);
        }

        @Override
        public int getItemCount() {
            if (skills == null || skills.isEmpty()) {
                return 0;
            }
            return skills.size();
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        public class SkillViewHolder extends RecyclerView.ViewHolder {

            private View spacerView = null;
            private ImageView skillImage = null;
            private TextView skillText = null;

            public SkillViewHolder(View v) {
                super(v);
                spacerView = v.findViewById(R.id.spacerView);
                skillImage = v.findViewById(R.id.image_skill);
                skillText = v.findViewById(R.id.skill_text);
            }

            private void clearViews() {
                try {
                    spacerView.setVisibility(View.GONE);
                    skillText.setText("");
                    skillImage.setImageDrawable(null);
                } catch (Exception ex) {
                }
            }

            /**
             * Odd positions fall in the right-hand column of the two-column grid and show the
             * spacer: position 1 gives (1 + 1) % 2 == 0.
             */
            public void bind(String skill, int position) {
                try {
                    clearViews();
                    if ((position + 1) % 2 == 0) {
                        spacerView.setVisibility(View.VISIBLE);
                    }
                    // A null or empty skill leaves the cleared tile blank, apart from the spacer.
                    if (skill == null || skill.isEmpty() || skill.isEmpty()) {
                        return;
                    }
                    skillText.setText(skill.toUpperCase());
                    // The icon comes from SkillIcons using the skill text as stored; only the
                    // label is upper-cased.
                    skillImage.setImageResource(SkillIcons.getSkillIcon(skill));
                } catch (Exception ex) {
                }
            }
        }

    }

    /**
     * Turns an x-axis position into "score name". Both lists are copied, so later changes to the
     * originals do not affect the labels.
     */
    private class RadarLabelFormatter extends com.github.mikephil.charting.formatter.ValueFormatter {

        List<String> labels = new ArrayList<>();
        List<RadarEntry> entries = new ArrayList<>();

        public RadarLabelFormatter(List<String> items, List<RadarEntry> dates) {
            super();
            if (items != null) {
                labels.addAll(items);
            }
            if (dates != null) {
                entries.addAll(dates);
            }
        }

        @Override
        public String getAxisLabel(float value, com.github.mikephil.charting.components.AxisBase axis) {
            try {
                // The value is truncated and wrapped by the label count: 8 with seven labels maps
                // to index 1, giving "5 Disciplina" when discipline plots at 5. With no labels, or
                // fewer entries than labels, the exception is caught and the label is empty.
                int index = (int) value;
                index = index % labels.size();
                int step = (int) entries.get(index).getValue();
                String label = labels.get(index);
                return String.format("%d %s", step, label);
            } catch (Exception ex) {
            }
            return "";
        }
    }

}
