/*
 * Shows the eleven best or worst players as a lineup on a pitch, with one tab for a single
 * matchday and one for the whole season, and lets the user share that pitch as a JPEG image.
 * onCreate reads the marks list, the top/flop flag and the season from the launching Intent into
 * static fields, so a later onCreate without those extras reuses them. It then runs
 * computeBestLineup before showLineupField. computeBestLineup fills dayPlayers and bestFormation
 * from the matchday marks, while the season list is fetched from TeamRepository the first time the
 * season tab is shown. showLineupField hands either list to LineupFieldFragment through a
 * display-only FieldListener, and the share menu item renders that fragment's view into a bitmap.
 */
package com.torverex.fantamaster;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.FileProvider;

import com.google.android.material.tabs.TabLayout;
import com.torverex.fantamaster.playersCompare.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import toast.ToastUtils;

public class MarksTopFlopActivity extends MyBaseActivity {

    /**
     * Matchday rows, read by the keys fmark, role, name, curteam and mark. The field is static so
     * the rows survive an onCreate whose Intent lacks the marks extra, and computeBestLineup sorts
     * this list in place.
     */
    private static List<ContentValues> marks;
    /**
     * True for the best eleven and false for the worst; it picks the sort direction, the score
     * comparison and the fixed season formation.
     */
    private static boolean topMode;
    private static int season;
    /**
     * Lineup chosen by computeBestLineup, ordered keeper, defenders, midfielders, attackers, so
     * that index i matches the pitch slot i passed to bindPlayerView. It stays null when no
     * formation fits the available players.
     */
    private List<ContentValues> dayPlayers;
    /**
     * Season top or flop players, loaded the first time the season tab is shown and reused after
     * that.
     */
    private List<ContentValues> seasonPlayers;
    private String bestFormation;


    /**
     * Tries each listed formation with one goalkeeper and keeps the one whose summed fmark is
     * highest in top mode or lowest in flop mode. Because marks is sorted first, each role list is
     * already in preference order, so its first n entries are the best n for that role. Example in
     * top mode: 4-3-3 sums the first keeper, the 4 best defenders, 3 midfielders and 3 attackers.
     * It replaces the stored lineup only if its total is strictly higher, so on a tie the
     * formation earlier in the array wins.
     */
    private void computeBestLineup() {
        String[] formations = {"5-3-2", "5-4-1", "4-4-2", "4-5-1", "4-3-3", "3-5-2", "3-4-3"};
        // Starting at the opposite extreme lets the first formation that fits become the best.
        float bestScore = topMode ? -Float.MAX_VALUE : Float.MAX_VALUE;

        Comparator<ContentValues> markComparator = new Comparator<ContentValues>() {
            @Override
            public int compare(ContentValues t1, ContentValues t2) {
                Float m1 = t1.getAsFloat("fmark");
                Float m2 = t2.getAsFloat("fmark");
                return m1.compareTo(m2);
            }
        };

        // reverseOrder gives descending fmark for top mode; flop mode keeps ascending order so the
        // lowest marks come first.
        Comparator<ContentValues> descComparator = topMode ? Collections.reverseOrder(markComparator) : markComparator;

        Collections.sort(marks, descComparator);

        List<ContentValues> goalkeepers = new ArrayList<ContentValues>();
        List<ContentValues> defenders = new ArrayList<ContentValues>();
        List<ContentValues> midfielders = new ArrayList<ContentValues>();
        List<ContentValues> attackers = new ArrayList<ContentValues>();

        for (int i = 0; i < marks.size(); i++) {
            ContentValues player = marks.get(i);
            // Rows whose role is none of P, D, C or A are left out of every lineup.
            switch (player.getAsString("role")) {
                case "P": goalkeepers.add(player); break;
                case "D": defenders.add(player); break;
                case "C": midfielders.add(player); break;
                case "A": attackers.add(player); break;
            }
        }

        for (String formation : formations) {
            // The three digits give the defender, midfielder and attacker counts. For example,
            // 3-5-2 yields numDef 3, numMid 5 and numAtt 2. Each formation here sums to 10, so
            // with the keeper a lineup has 11 players.
            String[] roles = formation.split("-");
            int numDef = Integer.parseInt(roles[0]);
            int numMid = Integer.parseInt(roles[1]);
            int numAtt = Integer.parseInt(roles[2]);
            if (goalkeepers.size() < 1 || defenders.size() < numDef || midfielders.size() < numMid || attackers.size() < numAtt)
                continue;
            float currentScore = 0;
            int index = 0;
            List<ContentValues> currentLineup = new ArrayList<ContentValues>();
            // A formation is skipped above when a role list holds fewer players than it asks for.
            while (index < 1 + numDef + numMid + numAtt) {
                ContentValues player;
                // The index walks the slots in pitch order, and each role list is read from its
                // own start by subtracting the slots already used. With 4-4-2, slot 7 reads
                // midfielders.get(7 - 1 - 4), which is midfielders.get(2).
                if (index < 1)
                    player = goalkeepers.get(index);
                else if (index < (1 + numDef))
                    player = defenders.get(index - 1);
                else if (index < (1 + numDef + numMid))
                    player = midfielders.get(index - 1 - numDef);
                else
                    player = attackers.get(index - 1 - numDef - numMid);
                currentScore += player.getAsFloat("fmark");
                currentLineup.add(player);
                index++;
            }
            // A better total replaces the score, formation and lineup together, so the three
            // always describe the same choice.
            if (topMode && currentScore > bestScore) {
                bestScore = currentScore;
                bestFormation = formation;
                dayPlayers = currentLineup;
            } else if (!topMode && currentScore < bestScore) {
                bestScore = currentScore;
                bestFormation = formation;
                dayPlayers = currentLineup;
            }
        }
    }

    /**
     * Redraws the pitch for the selected tab, where tab 0 is the matchday. It is called once from
     * onCreate and again on every tab selection.
     */
    private void showLineupField() {
        LineupFieldFragment fieldFragment = (LineupFieldFragment) getSupportFragmentManager().findFragmentById(R.id.fieldFragment);
        final boolean isDay = ((TabLayout) findViewById(R.id.tabLayout)).getSelectedTabPosition() == 0;
        // The season query runs only once per activity instance; later switches to that tab reuse
        // seasonPlayers.
        if (!isDay && seasonPlayers == null)
            seasonPlayers = TeamRepository.getTopPerformers(season, topMode);
        // Every formation used here needs eleven players. With fewer rows, or no matchday lineup
        // at all, an error toast is shown and the listener is neither replaced nor refreshed.
        if ((isDay && (dayPlayers == null || dayPlayers.size() < 11)) || (!isDay && seasonPlayers.size() < 11)) {
            ToastUtils.error(MarksTopFlopActivity.this, "Non ci sono abbastanza informazioni per elaborare la formazione").show();
            return;
        }
        // The listener is rebuilt on each call so that the isDay value it captures matches the
        // selected tab.
        fieldFragment.setListener(new LineupFieldFragment.FieldListener() {
            @Override
            public void bindPlayerView(PlayerView playerView, int index) {
                // index is the pitch slot, so dayPlayers must stay in the order computeBestLineup
                // built it.
                ContentValues playerData = isDay ? dayPlayers.get(index) : seasonPlayers.get(index);

                String playerName = playerData.getAsString("name");

                playerView.setPlayerPictureForPlayer(playerName);
                playerView.setPlayerName(playerName);
                playerView.setPlayerRole(playerData.getAsString("role"));
                playerView.setTeam(playerData.getAsString("curteam"));
                playerView.setPlayerIndex(0);
                playerView.setBottomLeftLabel(isDay ? "V" : "M");
                playerView.setBottomRightLabel(isDay ? "FV" : "FM");
                playerView.hideProgressBar();
                playerView.setCaptain(false);

                float mark = playerData.getAsFloat("mark");
                float fmark = playerData.getAsFloat("fmark");
                // A mark of zero shows SV in both boxes, the fantasy one included. Matchday values
                // get one decimal and season values two, for example 6.5 against 6.25.
                playerView.setBottomLeftValue(mark == 0 ? "SV" : String.format(isDay ? "%.1f" : "%.2f", mark));
                playerView.setBottomRightValue(mark == 0 ? "SV" : String.format(!isDay ? "%.2f" : "%.1f", fmark));
            }

            @Override
            public boolean isEmptySlot(int playerIndex) {
                // No slot is ever empty, because showLineupField returns before this point when
                // fewer than 11 players exist.
                return false;
            }

            @Override
            public void onPlayerClick(int playerIndex) {
            }

            @Override
            public void onEmptySlotClick(int playerIndex) {
            }

            @Override
            public void onPlayerLongClick(PlayerView playerView, int playerIndex) {
            }

            @Override
            public void swapPlayers(int playerIndex1, int playerIndex2) {

            }

            @Override
            public void onBenchDrop(int playerIndex, int dropX, String dropY) {

            }

            @Override
            public void moveDrag(float offset) {

            }

            @Override
            public String getFormation() {
                // The season tab uses a fixed shape, 3-4-3 for top and 5-4-1 for flop, instead of
                // a computed one.
                if (isDay)
                    return bestFormation;
                else {
                    if (topMode)
                        return "3-4-3";
                    else
                        return "5-4-1";
                }
            }

            // Together with isDragEnabled, this makes the pitch display-only, which is why the
            // click, drag and swap callbacks above do nothing.
            @Override
            public boolean isInteractive() {
                return false;
            }

            @Override
            public boolean isDragEnabled() {
                return false;
            }
        });
        fieldFragment.refreshLineup();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marks_top_flop);

        // An Intent without the marks extra keeps the marks, topMode and season values from an
        // earlier launch in this process.
        List<ContentValues> list = (List<ContentValues>) getIntent().getSerializableExtra("marks");
        if (list!=null) {
            topMode = getIntent().getBooleanExtra("top", false);
            season = getIntent().getIntExtra("season", 2025);
            marks = list;
        }
        // With nothing to rank, the activity closes itself before any view work.
        if (marks==null || marks.size()==0) {
            finish();
            return;
        }

        if (topMode)
            this.setTitle("TOP 11");
        else
            this.setTitle("FLOP 11");

        final TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText("GIORNATA")); // One tab for the day, one for the season
        tabLayout.addTab(tabLayout.newTab().setText("STAGIONE"));
        // The tab is selected before the listener is added, so no onTabSelected call happens here;
        // onCreate draws the first pitch itself further down.
        tabLayout.getTabAt(0).select(); // Set the current tab
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showLineupField();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }


        });

        // This must run before showLineupField, because the matchday tab reads dayPlayers and
        // bestFormation.
        computeBestLineup();

        showLineupField();

        // Failures while trying an interstitial are ignored so the screen still opens.
        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        } catch (Exception e) {
        }

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("MarksTopFlop");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Draws the fragment's current view into an ARGB bitmap of the same size, compresses it to
        // JPEG at quality 90 and writes it under a random UUID name in the external cache
        // directory. It then offers the file through a chooser. The FileProvider authority is the
        // package name, so the manifest's provider must declare that authority. Any exception,
        // including a view with zero size before layout, ends in an error toast.
        if (id == R.id.action_share) {
            try {
                LineupFieldFragment fieldFragment = (LineupFieldFragment) getSupportFragmentManager().findFragmentById(R.id.fieldFragment);
                View fieldView = fieldFragment.getView();
                Bitmap b = Bitmap.createBitmap(fieldView.getWidth(), fieldView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                fieldView.draw(c);
                File imageFile = new File(getExternalCacheDir(), UUID.randomUUID() + ".jpg");
                imageFile.createNewFile();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                byte[] bitmapdata = bytes.toByteArray();

//write the bytes in file
                FileOutputStream fos = new FileOutputStream(imageFile);
                // The finally block closes the stream even when the write fails; the outer catch
                // then shows the error toast.
                try {
                    fos.write(bitmapdata);
                    fos.flush();
                } finally {
                    fos.close();
                }

                Uri uri = FileProvider.getUriForFile(MarksTopFlopActivity.this, MarksTopFlopActivity.this.getApplicationContext().getPackageName(), imageFile);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.setType("image/jpeg");

                MarksTopFlopActivity.this.startActivity(Intent.createChooser(share, "Condividi"));

                AnalyticsHelper.logEvent("SharedMarksTopFlop");
            } catch (Exception e) {
                ToastUtils.error(MarksTopFlopActivity.this, "Errore durante la creazione dell'immagine").show();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    }
