/*
 * Plays back a fantasy match's highlights as a timed feed. onCreate fills the header from the
 * current league's team data and from the game JSON passed in the intent. loadHighlights then
 * fetches the event list, polling again while the server still reports it as being created.
 * Playback alternates between showNextEvent, which pushes the next event to the top of the list,
 * updates clock and score and schedules the next step, and advanceMinute, which ticks the clock
 * label up to the next event's minute. A rewarded ad loaded at start can pause playback at a break
 * event, and its listener restarts the same loop when the ad closes or fails; the share menu
 * renders the score header with a caption band into a PNG and sends it through a chooser.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;
import toast.ToastUtils;

/**
 * Screen state lives in instance fields shared by the network callbacks, the delayed Handler
 * runnables, the ad listeners and the adapter; allEvents is the full ordered script and
 * visibleEvents is what the list shows.
 */
public class LeagueHighlightsActivity extends MyBaseActivity {
    /**
     * Full event list in server order, refilled on each successful fetch; eventIndex walks through
     * it from the front.
     */
    private List<JSONObject> allEvents = new ArrayList<>();
    /**
     * Events already played, newest at index 0; this is the adapter's backing list, so every
     * insert here has to be followed by a matching notify call.
     */
    private List<JSONObject> visibleEvents = new ArrayList<>();
    /**
     * Index into allEvents of the next event to show; it only grows, so playback never repeats an
     * event.
     */
    private int eventIndex = 0;
    /**
     * Minute shown on the clock label; showNextEvent sets it from the event itself, advanceMinute
     * sets it while ticking between events.
     */
    private int currentMinute = 0;
    /**
     * Number of re-polls made while highlights are still being created; it is never reset, so the
     * limit of 3 holds for the whole screen, not per request.
     */
    private int retryCount = 0;

    private HighlightsAdapter adapter;
    private Dialog loadingDialog;
    /**
     * Static, so one value is shared by every instance of the screen; onCreate overwrites both
     * before they are used.
     */
    private static JSONObject leagueData;
    private static JSONObject game;

    /**
     * Set when the event just inserted at the top is a goal, own goal or penalty; the adapter
     * reads it when binding position 0, plays the shake once and clears it.
     */
    private boolean goalPending = false;
    /**
     * True from the rewarded ad reporting loaded until it is shown, hidden or fails; a break event
     * only pauses playback while this is set.
     */
    private boolean adPending = false;


    // Counts the clock up to the next event's minute, then shows that event
    private void advanceMinute(final int minute, final int targetMinute){
        // Example: clock at 10 and next event at 13 gives calls with 11, 12 and 13; 11' and 12'
        // are shown 500 ms apart, and the call with 13 falls through to showNextEvent, which shows
        // 13' together with the event. A target not later than minute shows the event at once.
        if(targetMinute>minute){
            currentMinute = minute;
            TextView minuteLabel = (TextView)findViewById(R.id.minuteLabel);
            minuteLabel.setText(String.format("%d'", currentMinute));
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Stops the chain once the screen is gone, so no view lookups run on a
                    // destroyed activity.
                    if(isDestroyed()){
                        return;
                    }
                    advanceMinute(minute+1,targetMinute);
                }
            }, 500);
        }else {
            showNextEvent();
        }
    }

    /**
     * Fetches the event list for the game; loading is true only on the first call, so the retries
     * reuse the dialog that is already showing.
     */
    private void loadHighlights(boolean loading){
        if(loading) {
            loadingDialog = ProgressDialogs.show(this, "HIGHLIGHTS", "Caricamento in corso...", true, false);
        }
        try {
            ApiClient.getFixtureHighlights(game.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Responses arriving after the screen has closed are dropped.
                    if(isDestroyed()){
                        return;
                    }
                    try {
                        JSONObject highlightsData = response.getJSONObject("highlights");
                        String status = highlightsData.getString("status");
                        // Cleared before any branch so a repeated response never appends
                        // duplicates.
                        allEvents.clear();
                        // created means the list is final: events are copied in order and playback
                        // starts from eventIndex.
                        if(status.equalsIgnoreCase("created")){
                            if(loadingDialog!=null){
                                loadingDialog.dismiss();
                            }
                            JSONArray events = highlightsData.getJSONArray("events");
                            for(int k=0; k<events.length(); k++){
                                allEvents.add(events.getJSONObject(k));
                            }
                            showNextEvent();
                        }else if(status.equalsIgnoreCase("creating")){
                            // creating means the server is still building the list; the request is
                            // repeated 1 second later up to 3 times, so at most 4 requests are
                            // made before the error path closes the screen.
                            if(retryCount < 3) {
                                retryCount++;
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadHighlights(false);
                                    }
                                }, 1 * 1000);
                            }else{
                                // Reached when the third re-poll still reports creating: the
                                // dialog closes, an error is shown and the screen finishes.
                                if(loadingDialog!=null){
                                    loadingDialog.dismiss();
                                }
                                Toast toast = ToastUtils.error(LeagueHighlightsActivity.this, "Si e' verificato un errore durante la creazione degli highlights", Toast.LENGTH_LONG);
                                toast.show();
                                finish();
                            }
                        }else{
                            // Any other status is treated as a failure and handled the same way.
                            if(loadingDialog!=null){
                                loadingDialog.dismiss();
                            }
                            Toast toast = ToastUtils.error(LeagueHighlightsActivity.this, "Si e' verificato un errore durante la creazione degli highlights", Toast.LENGTH_LONG);
                            toast.show();
                            finish();
                        }
                    }catch (JSONException ignored){

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Plain-text failures are routed to the JSON overload with a null body, so
                    // both failure kinds share one handler.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Same guard as on success: nothing is shown for a closed screen.
                    if(isDestroyed()){
                        return;
                    }
                    if(loadingDialog!=null){
                        loadingDialog.dismiss();
                    }
                    try
                    {
                        // The server's error_message is shown when present; a null body or a
                        // missing key throws and lands in the generic message below.
                        Toast toast = ToastUtils.error(LeagueHighlightsActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG);
                        toast.show();
                    }catch (Exception ignored){
                        Toast toast = ToastUtils.error(LeagueHighlightsActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG);
                        toast.show();
                    }
                    // Every failure closes the screen, since there is nothing to play.
                    finish();
                }
            });
        }catch (JSONException ignored){

        }
    }

    /**
     * Shows the event at eventIndex and schedules the next step; once all events have been shown
     * it does nothing, which ends playback.
     */
    private void showNextEvent(){
        try {
            if (eventIndex < allEvents.size()) {
                JSONObject event = allEvents.get(eventIndex);
                String type = event.getString("type");
                // The clock jumps to the event's own minute, which also covers any minute
                // advanceMinute did not display.
                currentMinute = event.getInt("minute");

                TextView minuteLabel = (TextView) findViewById(R.id.minuteLabel);
                minuteLabel.setText(String.format("%d'", currentMinute));

                // Only events carrying both scores update the scoreboard; others leave the last
                // score in place.
                if(event.has("home_score") && event.has("away_score")){
                    TextView gameScore = (TextView)findViewById(R.id.gameScore);
                    gameScore.setText(String.format("%d - %d",event.getInt("home_score"),event.getInt("away_score")));
                }

                // Set before the insert below so the bind it triggers already sees the flag; any
                // other type clears it so an old goal cannot shake a newer cell.
                if (type.equalsIgnoreCase("goal") || type.equalsIgnoreCase("owngoal") || type.equalsIgnoreCase("penalty")  ) {
                    goalPending = true;
                }else{
                    goalPending = false;
                }

                // Newest first: inserting at 0 and scrolling to 0 keeps the latest event at the
                // top of the feed.
                visibleEvents.add(0, event);
                adapter.notifyItemInserted(0);
                RecyclerView list = (RecyclerView) findViewById(R.id.highlighsList);
                list.scrollToPosition(0);


                // Advanced before scheduling so the lookups below refer to the following event.
                eventIndex++;
                // At a break, with an ad loaded and the feature absent, no next step is scheduled
                // here; the ad is shown after 1 second and the listener's onHidden restarts the
                // loop. Otherwise the next event's minute is read and, after a 3 second pause on
                // the current event, the clock starts ticking toward it from currentMinute plus
                // one.
                if(type.equalsIgnoreCase("break") && adPending && !MyApplication.hasFeature("remove_ads_2025")){
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Shows the ad loaded earlier by showInterstitialAd; playback stays
                            // paused until its listener resumes it.
                            RewardedAdManager.getInstance().showAd();
                        }
                    }, 1000);
                }else if(eventIndex < allEvents.size()) {
                    JSONObject nextEvent = allEvents.get(eventIndex);
                    final int minute = nextEvent.getInt("minute");
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Guards the delayed start of the tick chain against a closed screen.
                            if(isDestroyed()){
                                return;
                            }
                            advanceMinute(currentMinute+1,minute);
                        }
                    }, 3 * 1000);
                }
            }
        }catch (JSONException e){
            // A malformed event stops playback at that point, since no further step is scheduled.
            return;
        }
    }

    /**
     * Loads a rewarded ad for the LeagueHighlights placement unless the feature is present; its
     * listener drives adPending and is what resumes playback after a break.
     */
    private void showInterstitialAd() {
        if (!com.torverex.fantamaster.MyApplication.hasFeature("remove_ads_2025")) {
            RewardedAdManager.getInstance().loadAndShow(
                    this,
                    "LeagueHighlights",
                    new RewardedAdManager.RewardCallback() {
                        @Override
                        public void onError(int code) {
                            // onFailed follows each error; it resumes a playback the break stopped.
                        }

                        @Override
                        public void onComplete() {
                        }
                    },
                    new RewardedAdManager.VideoListener() {
                        @Override
                        public void onFailed() {
                            // A loaded ad only fails here after the break stopped playback.
                            if (adPending) {
                                // Resumes through the same path as a closed ad, so the pause left
                                // by showNextEvent does not last for the rest of the screen.
                                onHidden();
                            }
                            adPending = false;
                        }

                        @Override
                        public void onShown() {
                            // Cleared once shown, so a later break does not try to show the same
                            // ad again.
                            adPending = false;
                        }

                        @Override
                        public void onHidden() {
                            // Cleared before resuming so a later break does not wait for this ad
                            // again.
                            adPending = false;
                            // Resume playback once the ad is closed
                            runOnUiThread(() -> {
                                // Same scheduling as the end of showNextEvent but with a 1 second
                                // delay; if all events were already shown nothing is scheduled.
                                if (eventIndex < allEvents.size()) {
                                    try {
                                        JSONObject nextEvent = allEvents.get(eventIndex);
                                        final int minute = nextEvent.getInt("minute");
                                        Handler h = new Handler();
                                        h.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (isDestroyed()) return;
                                                advanceMinute(currentMinute + 1, minute);
                                            }
                                        }, 1000);
                                    } catch (JSONException e2) { /* no-op */ }
                                }
                            });
                        }

                        @Override
                        public void onLoaded() {
                            // Only after this can a break event pause playback.
                            adPending = true;
                        }
                    }
            );
        }
    }

    /**
     * Renders the score header into a bitmap 40 dp taller than the layout, fills the extra band,
     * writes the caption centered in it, saves it as PNG and offers it through a share chooser.
     */
    private void shareHighlightsImage() {
        try {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.leagueScoreLayout);
            Bitmap image = Bitmap.createBitmap(layout.getWidth(), layout.getHeight()+ DimensionUtils.dpToPx(40), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(image);
            layout.draw(canvas);

            // The band runs from the bottom of the drawn layout to the bitmap's bottom edge, which
            // is exactly the 40 dp added above.
            Rect bottomRect = new Rect(0,layout.getHeight(), canvas.getWidth(), canvas.getHeight());

            Paint paint = new Paint();
            paint.setColor(ContextCompat.getColor(this,R.color.fmgreen));
            canvas.drawRect(bottomRect, paint);

            TextPaint textPaint = new TextPaint();
            textPaint.setColor(ContextCompat.getColor(this,R.color.colorPrimary));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(DimensionUtils.dpToPx(24));
            textPaint.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            // Baseline example: with ascent -20 and descent 5 the text is 25 high, so the baseline
            // sits 12.5 - 5 = 7.5 px below the band's center, putting the middle of the glyph box
            // on the center line.
            int xPos = bottomRect.centerX();
            // Vertically centers the text inside the bottom band
            float yPos = bottomRect.centerY() + ((textPaint.descent() - textPaint.ascent()) / 2 - textPaint.descent());

            canvas.drawText("Gioca con me su FantaMaster",xPos,yPos,textPaint);

            // The target supplies both the file to write and the Uri handed to the receiving app.
            CaptureTarget target = AppUtils.createPngCaptureTarget(this, "FANTAMASTER");
            FileOutputStream fout = new FileOutputStream(target.getFile());
            boolean success;
            // The stream is closed in finally even if compress throws; the outer catch then
            // reports the error.
            try {
                success = image.compress(Bitmap.CompressFormat.PNG, 80, fout);
                fout.flush();
            } finally {
                fout.close();
            }
            // A false result from compress shows the same error as an exception, and no chooser is
            // started.
            if(success) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sharingIntent.putExtra(Intent.EXTRA_STREAM, target.getUri());
                sharingIntent.setType("image/png");
                startActivity(Intent.createChooser(sharingIntent, "Condividi"));
                AnalyticsHelper.logEvent("SharedLeagueHighlights");
            }else {
                Toast toast = ToastUtils.error(LeagueHighlightsActivity.this, "Errore durante la condivisione degli highlights");
                toast.show();
            }
        }catch (Exception e){
            // Any failure in capturing the layout, creating the file or starting the intent ends
            // here with a toast and a log line.
            Toast toast = ToastUtils.error(LeagueHighlightsActivity.this, "Errore durante la condivisione degli highlights");
            toast.show();
            Log.e("LeagueHighlights", "Error: " + e.getMessage());
        }
    }

    /**
     * Pulses the live marker: alpha goes from 1 to 0.1 in 500 ms, repeat count -1 means forever
     * and repeat mode 2 is reverse, so it fades out and back in.
     */
    private void animateLiveIndicator(){
        View liveIndicator = findViewById(R.id.liveIndicator);
        com.github.florent37.viewanimator.ViewAnimator.animate(liveIndicator).alpha(1.0F,0.1F).duration(500).repeatCount(-1).repeatMode(2).start();
    }

    /**
     * Closes the screen at once if there is no current league or no parseable game extra;
     * otherwise it sets up header, list, fetch, indicator and ads in that order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_highlights);

        // The league comes from the application's current selection; without it there are no teams
        // to match.
        leagueData = com.torverex.fantamaster.MyApplication.currentLeague;
        if(leagueData == null) {
            finish();
            return;
        }
        // Reset first because the field is static and may still hold a previous screen's game.
        game = null;
        // The game arrives as a JSON string extra; a missing or unparsable extra leaves game null
        // and closes the screen.
        String gameString = getIntent().getStringExtra("game");
        if(gameString != null) {
            try {
                game = new JSONObject(gameString);
            }catch (JSONException e){
                game = null;
            }
        }

        if(game == null){
            finish();
            return;
        }

        TextView gameScore = (TextView)findViewById(R.id.gameScore);
        TextView homeTeamName = (TextView)findViewById(R.id.homeTeamName);
        TextView awayTeamName = (TextView)findViewById(R.id.awayTeamName);
        TextView homeCoachName = (TextView)findViewById(R.id.homeCoachName);
        TextView awayCoachName = (TextView)findViewById(R.id.awayCoachName);
        ImageView homeTeamImage = (ImageView)findViewById(R.id.homeTeamImage);
        ImageView awayTeamImage = (ImageView)findViewById(R.id.awayTeamImage);
        CircleImageView homeTeamLogo = (CircleImageView)findViewById(R.id.homeTeamLogo);
        CircleImageView awayTeamLogo = (CircleImageView)findViewById(R.id.awayTeamLogo);
        ImageView homeCoachPic = (ImageView)findViewById(R.id.homeCoachPic);
        ImageView awayCoachPic = (ImageView)findViewById(R.id.awayCoachPic);
        TextView minuteLabel = (TextView)findViewById(R.id.minuteLabel);
        TextView liveLabel = (TextView)findViewById(R.id.liveLabel);



        gameScore.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
        homeTeamName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        awayTeamName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        homeCoachName.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
        awayCoachName.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
        minuteLabel.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
        liveLabel.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));

        try {
            Long homeTeamId = game.getLong("team_home");
            Long awayTeamId = game.getLong("team_away");

            // Scans the league's teams for the two ids from the game and stops once both are
            // found; if either is missing the screen closes with an error.
            JSONArray teams = leagueData.getJSONArray("teams");
            JSONObject homeTeam = null;
            JSONObject awayTeam = null;
            for (int j = 0; j < teams.length(); j++) {
                JSONObject team = teams.getJSONObject(j);
                Long teamId = team.getLong("id");
                if (teamId.equals(homeTeamId)) {
                    homeTeam = team;
                } else if (teamId.equals(awayTeamId)) {
                    awayTeam = team;
                }
                if(homeTeam != null && awayTeam != null) {
                    break;
                }
            }
            if(homeTeam == null || awayTeam == null) {
                Toast toast = ToastUtils.error(LeagueHighlightsActivity.this, "Errore nella visualizzazione degli highlights", Toast.LENGTH_SHORT);
                toast.show();
                finish();
                return;
            }

            homeTeamName.setText(homeTeam.getString("team_name"));
            awayTeamName.setText(awayTeam.getString("team_name"));

            // Missing team styling falls back to emblem 1, black primary and white secondary; the
            // hex strings get a # prefix so Color.parseColor accepts them.
            Integer homeEmblemType = homeTeam.isNull("emblem_type")?1:homeTeam.getInt("emblem_type");
            String homeShirtColor1Hex = homeTeam.isNull("primary_color") ? "000000" : homeTeam.getString("primary_color");
            String homeShirtColor2Hex = homeTeam.isNull("secondary_color") ? "FFFFFF" : homeTeam.getString("secondary_color");

            // With a custom shirt image a plain white default is set first and then replaced by
            // the loaded image.
            if (homeTeam.has("shirt") && !homeTeam.isNull("shirt")) {
                MyApplication.setDefaultTeamShirt(homeTeamImage, 1, Color.WHITE, Color.WHITE);
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(homeTeam.getJSONObject("shirt").getString("shirt_url"), homeTeamImage);
            } else {
                MyApplication.setDefaultTeamShirt(homeTeamImage, homeEmblemType, Color.parseColor("#"+homeShirtColor1Hex), Color.parseColor("#"+homeShirtColor2Hex));
            }

            if (homeTeam.has("team_logo") && !homeTeam.isNull("team_logo")) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(homeTeam.getString("team_logo"), homeTeamLogo, AppUtils.DISPLAY_OPTIONS);
            } else {
                MyApplication.setDefaultTeamLogo(homeTeamLogo, Color.parseColor("#"+homeShirtColor1Hex), Color.parseColor("#"+homeShirtColor2Hex));
            }



            Integer awayEmblemType = awayTeam.isNull("emblem_type")?1:awayTeam.getInt("emblem_type");
            String awayShirtColor1Hex = awayTeam.isNull("primary_color") ? "000000" : awayTeam.getString("primary_color");
            String awayShirtColor2Hex = awayTeam.isNull("secondary_color") ? "FFFFFF" : awayTeam.getString("secondary_color");
            // Away side order: a dedicated away shirt with a url, then the team's main shirt
            // image, then the drawn emblem. isNull is also true for an absent key, so a missing
            // away_shirt skips the first branch.
            if (!awayTeam.isNull("away_shirt") && !awayTeam.getJSONObject("away_shirt").isNull("shirt_url")) {
                MyApplication.setDefaultTeamShirt(awayTeamImage, 1, Color.WHITE, Color.WHITE);
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(awayTeam.getJSONObject("away_shirt").getString("shirt_url"), awayTeamImage);
            } else if (awayTeam.has("shirt") && !awayTeam.isNull("shirt")) {
                MyApplication.setDefaultTeamShirt(awayTeamImage, 1, Color.WHITE, Color.WHITE);
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(awayTeam.getJSONObject("shirt").getString("shirt_url"), awayTeamImage);
            } else {
                MyApplication.setDefaultTeamShirt(awayTeamImage, awayEmblemType, Color.parseColor("#"+awayShirtColor1Hex), Color.parseColor("#"+awayShirtColor2Hex));
            }
            if (awayTeam.has("team_logo") && !awayTeam.isNull("team_logo")) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(awayTeam.getString("team_logo"), awayTeamLogo, AppUtils.DISPLAY_OPTIONS);
            } else {
                MyApplication.setDefaultTeamLogo(awayTeamLogo, Color.parseColor("#"+awayShirtColor1Hex), Color.parseColor("#"+awayShirtColor2Hex));
            }

            // A coach name that is absent, null or empty shows as -.
            if (!homeTeam.has("coach") || homeTeam.isNull("coach") || homeTeam.getString("coach").isEmpty()) {
                homeCoachName.setText("-");
            } else {
                homeCoachName.setText(homeTeam.getString("coach"));
            }
            if (!awayTeam.has("coach") || awayTeam.isNull("coach") || awayTeam.getString("coach").isEmpty()) {
                awayCoachName.setText("-");
            } else {
                awayCoachName.setText(awayTeam.getString("coach"));
            }

            // Coach photos fall back to the generic player drawable.
            if (homeTeam.has("coach_pic") && !homeTeam.isNull("coach_pic")) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(homeTeam.getString("coach_pic"), homeCoachPic);
            } else {
                homeCoachPic.setImageResource(R.drawable.player);
            }

            if (awayTeam.has("coach_pic") && !awayTeam.isNull("coach_pic")) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(awayTeam.getString("coach_pic"), awayCoachPic);
            } else {
                awayCoachPic.setImageResource(R.drawable.player);
            }
        }catch (JSONException e){
            // Any malformed team field closes the screen rather than leaving a half-filled header.
            Log.e("LeagueHighlights", "Error: " + e.getMessage());
            finish();
            return;
        }

        // Vertical list with 10 dp spacing between cells.
        RecyclerView playersListView = (RecyclerView)findViewById(R.id.highlighsList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        playersListView.setLayoutManager(linearLayoutManager);
        // Created before loadHighlights because showNextEvent notifies it from the fetch callback.
        adapter = new HighlightsAdapter();
        playersListView.addItemDecoration(new decoration.SpacingItemDecoration(DimensionUtils.dpToPx(10)));
        playersListView.setAdapter(adapter);

        loadHighlights(true);

        animateLiveIndicator();

        // Errors from the app-level interstitial are swallowed so they cannot stop the screen from
        // starting; the rewarded ad used at breaks is requested right after.
        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        } catch (Exception ignored) {}
        showInterstitialAd();

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeagueHighlights");
    }

    /**
     * Adds the share action to the toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.action_share) {
            // Requests whichever of the two media permissions are not yet held, with request code
            // 999, and shares right away when none are missing.
            String[] permissions = new String[] {"android.permission.READ_MEDIA_IMAGES","android.permission.WRITE_EXTERNAL_STORAGE"};
            String[] permissionsNeeded = DimensionUtils.getMissingPermissions(this,permissions);
            if(permissionsNeeded.length > 0) {
                ActivityCompat.requestPermissions(this,
                        permissionsNeeded,
                        999);
            }else{
                shareHighlightsImage();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        switch (requestCode) {
            case 999: {
                // Only the first result is checked; when it is granted the share runs, otherwise
                // nothing happens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareHighlightsImage();
                }
            }
        }
    }

    /**
     * Binds visibleEvents to three cell layouts: plain text for start, break and end events, and
     * home or away cells for all other events.
     */
    private class HighlightsAdapter extends RecyclerView.Adapter<LeagueHighlightsActivity.HighlightsAdapter.CellViewHolder> {

        @Override
        public void onBindViewHolder(CellViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            try {
                // position indexes visibleEvents, whose newest entry is at 0.
                JSONObject highlight = visibleEvents.get(position);
                // Text cells show only the text field; event cells also show the first listed
                // player, the minute, the text and an icon and label picked by type.
                if (viewType == 0) {
                    String text = highlight.getString("text");
                    TextView textView = (TextView) holder.container.findViewById(R.id.textView);
                    textView.setText(text);
                } else {
                    TextView playerName = (TextView) holder.container.findViewById(R.id.playerName);
                    CircleImageView playerImage = (CircleImageView) holder.container.findViewById(R.id.playerImage);
                    TextView minuteTextView = (TextView) holder.container.findViewById(R.id.minuteLabel);
                    TextView eventLabel = (TextView) holder.container.findViewById(R.id.eventLabel);
                    ImageView eventIcon = (ImageView) holder.container.findViewById(R.id.eventIcon);
                    TextView eventText = (TextView) holder.container.findViewById(R.id.eventText);

                    int minute = highlight.getInt("minute");
                    String type = highlight.getString("type");
                    String text = highlight.getString("text");

                    // Only the first name in players is shown; an absent, null or empty array
                    // gives - and the default image.
                    String playerNameString = null;
                    if(highlight.has("players") && !highlight.isNull("players")){
                        JSONArray players = highlight.getJSONArray("players");
                        if(players.length()>0) {
                            playerNameString = players.getString(0);
                        }
                    }
                    if (playerNameString != null) {
                        playerName.setText(playerNameString);
                        MyApplication.loadPlayerImage(playerImage, playerNameString, null, false);
                    } else {
                        playerName.setText("-");
                        playerImage.setImageResource(R.drawable.player);
                    }
                    minuteTextView.setText(String.format("%d'", minute));

                    eventText.setText(text);

                    // Exact lower-case type strings pick the icon code and label; any other type
                    // gets the chronometer and a generic label.
                    switch (type) {
                        case "owngoal": {
                            MyApplication.loadEventIcon(eventIcon, "OG");
                            eventLabel.setText("Autogol!");
                            break;
                        }
                        case "penalty": {
                            MyApplication.loadEventIcon(eventIcon, "PEN");
                            eventLabel.setText("Rigore!");
                            break;
                        }
                        case "goal": {
                            MyApplication.loadEventIcon(eventIcon, "G");
                            eventLabel.setText("Goal!");
                            break;
                        }
                        case "redcard": {
                            MyApplication.loadEventIcon(eventIcon, "RC");
                            eventLabel.setText("Cartellino Rosso!");
                            break;
                        }
                        default: {
                            eventIcon.setImageResource(R.drawable.chronometer);
                            eventLabel.setText("Azione");
                        }
                    }
                }
            }catch (JSONException ignored){

            }

            // The shake plays only on the top cell and only once per goal because the flag is
            // cleared here, so rebinding while scrolling does not repeat it.
            if(position == 0 && goalPending) {
                com.github.florent37.viewanimator.ViewAnimator.animate(holder.container)
                        .rotation(5.f,-5.f,5.f,-5.f,2.5f, -0.f)
                        .duration(2000)
                        .start();
                goalPending = false;
            }
        }

        /**
         * Holds the inflated cell root; each bind looks up the children through it.
         */
        public class CellViewHolder extends RecyclerView.ViewHolder {

            public ViewGroup container;

            public CellViewHolder(View itemView) {
                super(itemView);
                container = (ViewGroup) itemView;
            }
        }

        /**
         * Returns 0 for start, break or end, 1 for side home and 2 for any other side; a missing
         * type or side also gives 0, so such events render as text cells.
         */
        @Override
        public int getItemViewType(int position) {
            try {
                JSONObject highlight = visibleEvents.get(position);
                String type = highlight.getString("type");
                if (type.equalsIgnoreCase("break") || type.equalsIgnoreCase("start") || type.equalsIgnoreCase("end")) {
                    return 0;
                } else {
                    String side = highlight.getString("side");
                    if (side.equalsIgnoreCase("home")) {
                        return 1;
                    } else {
                        return 2;
                    }
                }
            }catch (JSONException e){
                return 0;
            }
        }

        @Override
        public CellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // Fonts are applied once here when a cell is created, so binding only has to set
            // content.
            if(viewType == 0) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.league_highlights_text_cell, parent, false);
                TextView textView = (TextView) view.findViewById(R.id.textView);
                textView.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
            }else if(viewType == 1) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.league_highlights_home_cell, parent, false);
                TextView playerName = (TextView)view.findViewById(R.id.playerName);
                playerName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                TextView minuteLabel = (TextView)view.findViewById(R.id.minuteLabel);
                minuteLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                TextView eventLabel = (TextView)view.findViewById(R.id.eventLabel);
                eventLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                TextView eventText = (TextView)view.findViewById(R.id.eventText);
                eventText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            }else{
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.league_highlights_away_cell, parent, false);
                TextView playerName = (TextView)view.findViewById(R.id.playerName);
                playerName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                TextView minuteLabel = (TextView)view.findViewById(R.id.minuteLabel);
                minuteLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                TextView eventLabel = (TextView)view.findViewById(R.id.eventLabel);
                eventLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                TextView eventText = (TextView)view.findViewById(R.id.eventText);
                eventText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            }
            return new CellViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Grows by one for each event shown.
            return visibleEvents.size();
        }
    }
}
