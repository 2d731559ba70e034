/*
 * Shows one league's home screen and opens each of its sections, stories and story uploads from
 * it. The league JSON comes from MyApplication.currentLeague, is drawn by showLeague, and is
 * swapped for a fresh server copy by reloadLeague. Three triggers cause that reload: the
 * "updateCache" extra, the "reload_league" local broadcast, or a section closing with RESULT_OK. A
 * new story is captured by the camera or written in an editor, then packed as Base64 JSON items
 * and handed to UploadResponseHandler, whose progress is written on the first story row. The
 * stories list is fetched again on every resume and after each successful upload.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.torverex.fantamaster.newBid.LeagueBidNewActivity;
import com.torverex.fantamaster.newfreemarket.NewLeagueFreeTransfersActivity;
import com.torverex.fantamaster.stories.CameraPreviewMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import cz.msebera.android.httpclient.Header;

/**
 * A league's home: its name and description, and one row for each of its sections, each of which
 * opens the section's screen on MyApplication.currentLeague (set by MainActivity before opening
 * this). The admin's tools and settings are shown to the league's admin only. With the extra
 * "updateCache" at "YES" the league came from the local cache: it is loaded again from the server,
 * cached, and made the current league; so it is when a section sends the "reload_league" broadcast,
 * or closes with RESULT_OK (the league's settings were saved). Above the sections, the league's stories (each opens
 * PreviewMediaActivity) and the new story's action: a photo or a video from the camera, or a text,
 * through the story editors, then uploaded with UploadResponseHandler.
 */
public class LeagueActivity extends MyBaseActivity {

    /** Progress of a long job started from the league (the stories upload), in percent. */
    public interface ProgressListener {
        /**
         * Called with 0 when an upload starts and with 100 when it ends, whether it succeeded or
         * failed.
         */
        void onProgress(int percent);
    }

    /**
     * Request codes for the camera and the story editors; they differ from the code 1 that
     * addSection uses, so onActivityResult can tell story results from section results.
     */
    private static final int STORY_CAPTURE = 51, STORY_EDITOR = 52;

    /**
     * The league currently drawn on screen; replaced whenever a fresh or different current league
     * is taken.
     */
    private JSONObject league;
    /** The file the camera writes the new story's photo or video into. */
    private File storyMedia;
    /** The new story's upload, in percent, on the new story's row. */
    private final ProgressListener storyUpload = percent -> ((TextView) findViewById(R.id.storiesLayout).findViewById(R.id.sectionTitle))
            .setText(percent < 100 ? "Invio della storia: " + percent + "%" : "Nuova storia");

    /**
     * Lets any section ask for a server reload without finishing; it is registered in onCreate and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadLeague();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league);
        // The camera output path is restored first, because the activity may be recreated while
        // the camera app is in front, and onActivityResult still needs that path.
        if (savedInstanceState != null && savedInstanceState.getString("storyMedia") != null) {
            storyMedia = new File(savedInstanceState.getString("storyMedia"));
        }
        league = MyApplication.currentLeague;
        // Without a current league there is nothing to show, so the screen closes before any
        // receiver is registered.
        if (league == null) {
            finish();
            return;
        }
        showLeague();
        // The cached copy is drawn at once, then replaced when the server answers.
        if ("YES".equals(getIntent().getStringExtra("updateCache"))) {
            reloadLeague();
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadReceiver, new IntentFilter("reload_league"));
        AnalyticsHelper.logEvent("League");
    }

    @Override
    protected void onDestroy() {
        // Unregistered so the receiver's broadcasts no longer reach a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadReceiver);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (storyMedia != null) {
            // Only the path is kept; onCreate rebuilds the File from it.
            outState.putString("storyMedia", storyMedia.getPath());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sections may replace the league (settings, refresh): show the one that is current, and
        // make this one current again for the sections when nothing is.
        if (MyApplication.currentLeague == null) {
            MyApplication.currentLeague = league;
        } else if (MyApplication.currentLeague != league) {
            league = MyApplication.currentLeague;
            showLeague();
        }
        // Runs on every resume, so stories posted elsewhere appear when the user comes back.
        loadStories();
    }

    private void loadStories() {
        final LinearLayout stories = (LinearLayout) findViewById(R.id.storiesLayout);
        // The first row is always "Nuova storia"; storyUpload finds its title because it is the
        // first sectionTitle inside this layout.
        stories.removeAllViews();
        addSection(stories, "Nuova storia", null).setOnClickListener(view -> newStory());
        ApiClient.getLeagueStoriesPage(league.optLong("id"), 0, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONArray list = response.optJSONArray("stories");
                if (isDestroyed() || list == null) return;
                // Keeps row 0, the new-story action, and drops the stories from an earlier load
                // before the fresh list is added.
                stories.removeViews(1, stories.getChildCount() - 1);
                for (int i = 0; i < list.length(); i++) {
                    // Every story row gets the whole list as a string plus its own index, so the
                    // previewer can start at that story and move through the others.
                    addSection(stories, "Storia di " + list.optJSONObject(i).optJSONObject("user").optString("name"),
                            new Intent(LeagueActivity.this, PreviewMediaActivity.class).putExtra("stories", list.toString())
                                    .putExtra("position", i).putExtra("leagueID", league.optLong("id")));
                }
            }
        });
    }

    private void newStory() {
        // The item ids double as choices: 1 photo and 2 video go to the system camera, while 3
        // text skips the camera and opens the editor directly.
        new dialogs.ListDialog.Builder(this).setTitle("Nuova storia").addItem(1, "Foto").addItem(2, "Video").addItem(3, "Testo")
                .setOnItemClickListener((parent, view, position, id) -> {
                    if (id == 3) {
                        startActivityForResult(new Intent(this, CameraPreviewMainActivity.class).putExtra("leagueID", league.optLong("id")), STORY_EDITOR);
                        return;
                    }
                    // The file is created before the camera starts, and its content URI is passed
                    // with write permission so the camera app can fill it.
                    storyMedia = AppUtils.createMediaFile(this, (int) id);
                    startActivityForResult(new Intent(id == 1 ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE)
                            .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName(), storyMedia))
                            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), STORY_CAPTURE);
                }).build().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera result carries no path; the kind is read from storyMedia's name, where an
        // ".mp4" suffix means video. For example, "x.mp4" goes to VideoPreviewActivity with
        // "videoURI", and any other name goes to CameraPreviewMainActivity with "photoURI".
        if (requestCode == STORY_CAPTURE && resultCode == RESULT_OK) {
            boolean video = storyMedia.getName().endsWith(".mp4");
            startActivityForResult(new Intent(this, video ? VideoPreviewActivity.class : CameraPreviewMainActivity.class)
                    .putExtra(video ? "videoURI" : "photoURI", storyMedia.getPath()).putExtra("leagueID", league.optLong("id")), STORY_EDITOR);
        } else if (requestCode == STORY_EDITOR && resultCode == RESULT_OK) {
            postStory(data);
        } else if (resultCode == RESULT_OK) {
            reloadLeague(); // a section changed the league (its settings were saved)
        }
    }

    /** Uploads the edited story, one item per file (the video's segments, else the photo, none for a text). */
    private void postStory(Intent story) {
        try {
            // "mediaPath" is null for a text story, so preview is left empty and the single item
            // gets an empty content_data.
            String type = story.getStringExtra("type"), media = story.getStringExtra("mediaPath");
            boolean video = "video".equals(type);
            // The thumbnail is the video's frame stream, or the photo scaled to at most 320 and
            // compressed to JPEG, encoded as Base64 without line breaks.
            String preview = media == null ? "" : Base64.encodeToString((video ? AppUtils.createVideoThumbnailStream(media)
                    : AppUtils.compressToJpegStream(AppUtils.scaleToMaxSize(BitmapFactory.decodeFile(media), 320))).toByteArray(), Base64.NO_WRAP);
            JSONArray items = new JSONArray(), formats = new JSONArray();
            // A video sends one item per segment in "videos", each with the same preview, overlays
            // and background. A photo or text story sends exactly one item.
            for (String file : video ? story.getStringArrayExtra("videos") : new String[]{media}) {
                // formats is kept parallel to items: one entry per item, in the same order, sent
                // when the upload URLs are requested.
                formats.put(video ? "mp4" : "jpg");
                items.put(new JSONObject().put("type", type).put("format", video ? "mp4" : "jpg")
                        .put("overlays", new JSONArray((List<?>) story.getSerializableExtra("overlays")))
                        .put("background", story.getStringExtra("background")).put("thumbn_data", preview)
                        .put("content_data", file == null ? "" : Base64.encodeToString(AppUtils.readUriBytes(Uri.parse(file)), Base64.NO_WRAP)));
            }
            // Sets the first row's title to "Invio della storia: 0%" until the upload reports
            // again.
            storyUpload.onProgress(0);
            ApiClient.getStoryUploadUrls(league.optLong("id"), formats, new UploadResponseHandler(storyUpload, items, new AtomicInteger(), league.optLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    storyUpload.onProgress(100);
                    loadStories();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Routes the JSON failure into the string variant, so both failure kinds reset
                    // the row and show the same error.
                    onFailure(statusCode, headers, "", throwable);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    // A value of 100 puts "Nuova storia" back on the row after a failure too.
                    storyUpload.onProgress(100);
                    toast.ToastUtils.error(LeagueActivity.this, "Errore durante l'invio della storia", Toast.LENGTH_SHORT).show();
                }
            }));
        } catch (Exception e) {
            // Any exception while reading or encoding the files, or building the JSON, ends here
            // before any request is sent.
            toast.ToastUtils.error(this, "Errore durante l'invio della storia", Toast.LENGTH_SHORT).show();
        }
    }

    private void reloadLeague() {
        ApiClient.getLeague(league.optLong("id"), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A response arriving after the screen is gone changes neither the shared league
                // nor the cache.
                if (isDestroyed()) return;
                try {
                    JSONObject fresh = response.getJSONObject("league");
                    // The fetch time is stamped in seconds on the league before it is cached.
                    fresh.put("_cache_timestamp", System.currentTimeMillis() / 1000);
                    // The shared league, the cache and this screen all get the same fresh object,
                    // so onResume later sees no difference and does not redraw again.
                    MyApplication.currentLeague = fresh;
                    MyApplication.cacheLeague(fresh);
                    league = fresh;
                    showLeague();
                } catch (Exception ignored) {
                    // The cached league stays on screen.
                }
            }
        });
    }

    private boolean isAdmin() {
        // The email comparison ignores case; it decides whether the admin rows are added.
        return league.optString("admin_email").equalsIgnoreCase(SessionManager.getInstance().getEmail());
    }

    /** The user's team in the league (team_user_email is the user's), or null. */
    private JSONObject myTeam() {
        org.json.JSONArray teams = league.optJSONArray("teams");
        // Missing "teams" yields null, and so does an entry that is not an object; the first
        // matching team is the one returned.
        for (int i = 0; teams != null && i < teams.length(); i++) {
            JSONObject team = teams.optJSONObject(i);
            if (team != null && team.optString("team_user_email").equalsIgnoreCase(SessionManager.getInstance().getEmail())) return team;
        }
        return null;
    }

    /**
     * Rebuilds every row from scratch, so calling it after each reload or league swap never
     * duplicates rows.
     */
    private void showLeague() {
        setTitle(league.optString("name").toUpperCase());
        ((TextView) findViewById(R.id.leagueName)).setText(league.optString("name"));
        ((TextView) findViewById(R.id.leagueDescription)).setText(league.optString("description"));

        LinearLayout sections = (LinearLayout) findViewById(R.id.sectionsLayout);
        // Cleared first because showLeague runs again on every reload.
        sections.removeAllViews();
        addSection(sections, "Classifica", new Intent(this, LeagueRankingActivity.class));
        // Created with a null intent; the returned row's click listener is then replaced, so the
        // lineup is downloaded before it opens.
        addSection(sections, "Formazione", null).setOnClickListener(view -> openLineup());
        addSection(sections, "Formazioni", new Intent(this, LeagueLineupsActivity.class));
        addSection(sections, "Squadre", new Intent(this, LeagueTeamsActivity.class).putExtra("type", "teams"));
        addSection(sections, "Competizioni", new Intent(this, LeagueCompetitionsActivity.class));
        addSection(sections, "Live", new Intent(this, LeagueTeamsActivity.class).putExtra("type", "live"));
        // The market's kind is the league's options.market_mode: ASTA or BUSTA CHIUSA (the default ASTA, as in the
        // settings) are bids on LeagueTransfersActivity, LIBERO is the free market.
        String marketMode = league.optJSONObject("options") == null ? "ASTA" : league.optJSONObject("options").optString("market_mode", "ASTA");
        if ("LIBERO".equalsIgnoreCase(marketMode)) {
            addSection(sections, "Mercato", new Intent(this, NewLeagueFreeTransfersActivity.class));
        } else {
            addSection(sections, "Mercato", new Intent(this, LeagueTransfersActivity.class).putExtra("type", marketMode.toUpperCase()));
        }
        addSection(sections, "Asta live", new Intent(this, LeagueBidNewActivity.class).putExtra("live", "true"));
        addSection(sections, "Svincolati", new Intent(this, LeagueFreePlayersActivity.class));
        addSection(sections, "Scambi", new Intent(this, LeagueExchangesActivity.class));
        addSection(sections, "Chi ha il giocatore", new Intent(this, LeagueWhoHasThePlayerNewActivity.class));
        addSection(sections, "Notifiche", new Intent(this, LeagueNotificationsActivity.class));
        addSection(sections, "Partecipanti", new Intent(this, LeagueMembersActivity.class));
        addSection(sections, "Albo d'oro", new Intent(this, LeaguePalmaresNewActivity.class));
        addSection(sections, "Badge", new Intent(this, LeagueNewBadgesActivity.class));
        addSection(sections, "Andamento", new Intent(this, LeagueTrendsActivity.class));
        addSection(sections, "Premi", new Intent(this, LeagueRewardsActivity.class));
        // The shirt row appears only when the user owns a team in this league.
        if (myTeam() != null) {
            addSection(sections, "Maglia", new Intent(this, LeagueCustomizeShirtActivity.class).putExtra("editFirstTeam", true));
        }
        // These rows appear only for the league's admin; others never see them.
        if (isAdmin()) {
            addSection(sections, "Strumenti admin", new Intent(this, LeagueAdminToolsActivity.class));
            addSection(sections, "Impostazioni lega", new Intent(this, LeagueSettingsActivity.class).putExtra("type", "existing"));
            addSection(sections, "Inviti", new Intent(this, InviteLinksActivity.class));
            addSection(sections, "Penalità", new Intent(this, LeaguePenaltiesActivity.class));
            addSection(sections, "Richieste di iscrizione", new Intent(this, LeagueRequestsApprovalActivity.class));
            addSection(sections, "Calcolo automatico", new Intent(this, LeagueAutomaticCalculationActivity.class));
            addSection(sections, "Ruoli personalizzati", new Intent(this, LeagueCustomRolesNewActivity.class));
            addSection(sections, "Bonus/malus personalizzati", new Intent(this, LeagueCustomBonusMalusNewActivity.class));
        }
    }

    private View addSection(ViewGroup sections, String title, final Intent intent) {
        // Inflated without being attached, then added at the end, so rows keep the order in which
        // they are added.
        View row = LayoutInflater.from(this).inflate(R.layout.league_section_item, sections, false);
        ((TextView) row.findViewById(R.id.sectionTitle)).setText(title);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every section uses request code 1, so a RESULT_OK from any of them triggers
                // reloadLeague in onActivityResult.
                startActivityForResult(intent, 1);
            }
        });
        sections.addView(row);
        // Returned so callers can swap the click listener, as the new-story and lineup rows do.
        return row;
    }

    /**
     * Opens the user's lineup for the league's current day in LineupLeagueActivity, with the extras
     * the admin's tools give it: the team's players and the lineup stored for the day, downloaded first.
     */
    private void openLineup() {
        // A user without a team still reaches the download, with team id 0.
        final long teamId = myTeam() == null ? 0 : myTeam().optLong("id");
        final int day = league.optInt("current_day");
        // The dialog stays up across both requests; every exit path either dismisses it or starts
        // the lineup screen.
        final Dialog progress = ProgressDialogs.show(this, "Formazione", "Download formazione in corso...", true, false);
        ApiClient.getTeamInfoDetailed(teamId, false, false, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject details) {
                // The lineup is requested only after the team details arrive, because the final
                // intent needs both responses.
                ApiClient.getTeamLineups(teamId, day, 0L, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject lineup) {
                        JSONArray players = details.optJSONArray("players");
                        // A missing players array or a missing lineup object counts as a failed
                        // download, not as an empty roster.
                        if (players == null || lineup.optJSONObject("lineup") == null) {
                            downloadFailed(progress);
                            return;
                        }
                        if (isDestroyed()) return;
                        progress.dismiss();
                        // An empty roster shows a warning and stops, because a lineup cannot be
                        // set without players.
                        if (players.length() == 0) {
                            toast.ToastUtils.warning(LeagueActivity.this, "La tua rosa e' vuota. Prima di schierare la formazione e' necessario inserire la rosa.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        startActivity(new Intent(LeagueActivity.this, LineupLeagueActivity.class).putExtra("teamId", teamId).putExtra("day", day)
                                .putExtra("admin", false).putExtra("prevLineup", lineup.optJSONObject("lineup").toString()).putExtra("teamPlayers", players.toString()));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        downloadFailed(progress);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                        downloadFailed(progress);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                downloadFailed(progress);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                downloadFailed(progress);
            }
        });
    }

    private void downloadFailed(Dialog progress) {
        // Skips the dialog and toast once the activity is destroyed, since both belong to it.
        if (isDestroyed()) return;
        progress.dismiss();
        toast.ToastUtils.error(this, "Errore durante il download della formazione", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
