/*
 * Shows live football scores for the current round, fetched through ApiClient and polled every 15
 * seconds while the screen is in the foreground. onResume posts a refresh runnable that calls
 * fetchScores. On success, fetchScores rebuilds the shared items list, sets the round title,
 * caches the raw response and schedules the next poll; onPause cancels that poll. Before the first
 * network answer, onCreate may fill the same list from the cached "live" entry, and it skips this
 * once networkLoaded is set. The adapter draws each match JSON object as a cell with its goal
 * events, and draws one null entry as the slot for a single reused banner ad.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.amazon.admob_adapter.APSAdMobCustomBannerEvent;
import com.amazon.admob_adapter.APSAdMobCustomEvent;
import com.amazon.device.ads.DTBAdUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.torverex.fantamaster.liveuserrating.LiveUserRatingActivity;
import cache.CacheManager;
import cache.CacheReadCallback;
import cache.CacheWriteCallback;
import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveScoresActivity extends MyBaseActivity {
    private Dialog loadingDialog;
    private LiveScoresAdapter adapter;
    /**
     * Match objects from the response's scores array, in server order, plus one null entry per
     * load that the adapter draws as the ad row; the adapter was built on this same list and reads
     * it directly.
     */
    private List<JSONObject> items;
    private JSONObject marks;
    /**
     * League table from the last parsed response; it stays null until a load succeeds, and while
     * it is null the league table menu action does nothing.
     */
    private JSONArray ranking;
    private String day;
    /**
     * handler and refreshRunnable are only created in onResume, so fetchScores must not run before
     * the first onResume.
     */
    private Handler handler;
    private Runnable refreshRunnable;
    private MenuItem refreshItem;
    /**
     * One AdView shared by every ad row; the first ad cell creates it, and later ad cells move it
     * into themselves.
     */
    private AdView adView;
    /**
     * True between onPause and onResume, so a response that arrives in the background does not
     * queue another poll.
     */
    private boolean paused;
    /**
     * Set only by a successful network parse; once true, a slower cache read is discarded so it
     * cannot overwrite newer data.
     */
    private boolean networkLoaded;

    /**
     * Any pending poll is removed before the request, so a manual refresh and the timer never
     * leave two polls queued. Only a successful response schedules the next poll, so after a
     * failure polling restarts only through the refresh button or the next onResume.
     */
    private void fetchScores() {
        Log.d("Live", "Refreshing scores");
        handler.removeCallbacks(refreshRunnable);
        ApiClient.getLiveScores(new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {
                // Both failure overloads end here: the loading dialog and the spinning refresh
                // button are reset, a short error toast is shown, and the list keeps its previous
                // contents.
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                if (refreshItem != null) {
                    refreshItem.setActionView(null);
                    refreshItem.setEnabled(true);
                }
                ToastUtils.normal(LiveScoresActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                // A non-JSON error body is routed to the JSON overload with a null object, so both
                // failures share one handling path.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                Log.d("Live", "Risultati Live " + statusCode);
                try {
                    // ranking, scores and day are required, and a missing one throws
                    // JSONException, which skips the rest of the update and leaves the list
                    // untouched; marks is optional and is reset to null when absent.
                    ranking = json.getJSONArray("ranking");
                    if (json.has("marks"))
                        marks = json.getJSONObject("marks");
                    else
                        marks = null;
                    JSONArray scores = json.getJSONArray("scores");
                    day = json.getString("day");
                    items.clear();
                    for (int j = 0; j < scores.length(); j++) {
                        JSONObject score = scores.getJSONObject(j);
                        items.add(score);
                    }
                    // The ad placeholder goes after the first match when there are at least two
                    // matches; with zero or one match it goes last. For example, three scores give
                    // [s0, null, s1, s2], and one score gives [s0, null].
                    if (items.size() > 1)
                        items.add(1, null); // AD
                    else
                        items.add(null);
                    TextView title = (TextView) findViewById(R.id.scoresDay);
                    // The day value is joined to the ordinal suffix, so day "12" shows "12a
                    // giornata".
                    title.setText(day + "a giornata");
                    adapter.notifyDataSetChanged();
                    networkLoaded = true;
                    // The next poll is queued only while visible; when paused, onResume restarts
                    // polling instead.
                    if (!paused)
                        handler.postDelayed(refreshRunnable, 15000);
                    // Caching
                    CacheManager.putAsync("live", json.toString(), new CacheWriteCallback() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.d("Live", "Failed caching live scores: " + e.getMessage());
                        }

                        @Override
                        public void onSuccess() {
                            Log.d("Live", "Cached live scores");
                        }
                    });
                } catch (JSONException e) {
                    Log.e("Live", "Error parsing response");
                }
                // Reached whether parsing succeeded or threw, so a malformed body never leaves the
                // dialog or the refresh button stuck.
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                if (refreshItem != null) {
                    refreshItem.setActionView(null);
                    refreshItem.setEnabled(true);
                }
            }
        });
    }

    /**
     * Renders the activity's items list, reading it directly rather than through getItem.
     */
    private class LiveScoresAdapter extends ArrayAdapter<JSONObject> {
        public LiveScoresAdapter(Context context, int resource, List<JSONObject> objects) {
            super(context, resource, objects);
        }

        @Override
        public int getViewTypeCount() {
            // Two row kinds, match cells and the ad cell, so ListView only hands a recycled view
            // back to a row of the same kind.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            JSONObject row = items.get(position);
            // Type 0 is a match object and type 1 is the null ad placeholder.
            if (row != null)
                return 0;
            return 1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == 0) {
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.live_scores_cell, parent, false);
                }
                final JSONObject item = items.get(position);
                TextView dateTime = (TextView) convertView.findViewById(R.id.scoreDateTime);
                TextView home = (TextView) convertView.findViewById(R.id.homeTeamName);
                TextView away = (TextView) convertView.findViewById(R.id.awayTeamName);
                TextView score = (TextView) convertView.findViewById(R.id.gameScore);
                TextView timeLabel = (TextView) convertView.findViewById(R.id.gameTime);
                ImageView homeImage = (ImageView) convertView.findViewById(R.id.homeTeamImage);
                ImageView awayImage = (ImageView) convertView.findViewById(R.id.awayTeamImage);
                TextView liveLabel = (TextView) convertView.findViewById(R.id.scoreStatus);
                ImageView tv = (ImageView) convertView.findViewById(R.id.scoreTvIcon);
                LinearLayout homeEvents = (LinearLayout) convertView.findViewById(R.id.homeEventsView);
                LinearLayout awayEvents = (LinearLayout) convertView.findViewById(R.id.awayEventsView);

                dateTime.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
                home.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                away.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                score.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
                timeLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                liveLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                // A recycled cell is cleared first, so a missing field leaves nothing of a
                // previous match.
                score.setText("");
                timeLabel.setText("");
                homeImage.setImageDrawable(null);
                awayImage.setImageDrawable(null);
                homeEvents.removeAllViews();
                awayEvents.removeAllViews();
                try {
                    // getString throws for any missing field, which jumps to the catch below and
                    // leaves the cleared cell only partly filled.
                    String homeName = item.getString("home_name");
                    String awayName = item.getString("away_name");
                    // Team names are cut to at most three characters.
                    home.setText(homeName.substring(0, Math.min(3, homeName.length())).toUpperCase());
                    away.setText(awayName.substring(0, Math.min(3, awayName.length())).toUpperCase());
                    dateTime.setText(item.getString("date"));
                    // The score reads home then away, so "2" and "1" show "2-1".
                    score.setText(item.getString("home_score") + "-" + item.getString("away_score"));
                    String time = item.getString("time");
                    // The FT and HT codes are matched ignoring case and become Italian labels; any
                    // other value, such as a running minute, is shown as received.
                    if (time.equalsIgnoreCase("FT"))
                        timeLabel.setText("FINITA");
                    else if (time.equalsIgnoreCase("HT"))
                        timeLabel.setText("INTERVALLO");
                    else
                        timeLabel.setText(time);
                    MyApplication.loadTeamLogo(homeImage, homeName);
                    MyApplication.loadTeamLogo(awayImage, awayName);

                    // The status badge depends only on the events array: an empty array means not
                    // yet played, a last event of type F means ended, and anything else means
                    // live.
                    JSONArray events = item.getJSONArray("events");
                    if (events.length() == 0) {
                        liveLabel.setTextColor(Color.WHITE);
                        liveLabel.setText("DA GIOCARE");
                        liveLabel.setBackgroundResource(R.drawable.toplay_match_label);
                    } else if (events.getJSONObject(events.length() - 1).getString("type").equalsIgnoreCase("F")) {
                        liveLabel.setTextColor(Color.WHITE);
                        liveLabel.setText("TERMINATA");
                        liveLabel.setBackgroundResource(R.drawable.ended_match_label);
                    } else {
                        liveLabel.setTextColor(ContextCompat.getColor(LiveScoresActivity.this, R.color.colorPrimary));
                        liveLabel.setText("LIVE");
                        liveLabel.setBackgroundResource(R.drawable.live_match_label);
                    }

                    // Parse tv
                    if (!item.has("tv") || item.isNull("tv")) {
                        tv.setImageResource(R.drawable.television);
                    } else {
                        JSONObject tvObj = item.getJSONObject("tv");
                        String network = tvObj.getString("network");
                        if (network.equalsIgnoreCase("sky"))
                            tv.setImageResource(R.drawable.sky_logo);
                        else if (network.equalsIgnoreCase("dazn"))
                            tv.setImageResource(R.drawable.dazn_logo);
                        else
                            tv.setImageResource(R.drawable.television);
                    }

                    homeEvents.removeAllViews();
                    awayEvents.removeAllViews();
                    DisplayMetrics dm = LiveScoresActivity.this.getResources().getDisplayMetrics();
                    float density = dm.density;
                    float width = dm.widthPixels;
                    // Per-side goal counters, used only so that every goal after the first on its
                    // side gets a 5dp top margin.
                    int homeIndex = 0;
                    int awayIndex = 0;

                    // Each event row takes half the screen width after 20dp are removed, and the
                    // name gets what remains after a square icon and a 5dp gap. For example,
                    // 1080px at density 3 gives width 1020, itemWidth 510, itemHeight 60 and
                    // nameWidth 510 - 15 - 60 = 435.
                    width -= 20 * density;
                    int itemWidth = (int) (width / 2); // half of the width minus 20dp
                    int itemHeight = (int) (20 * density);
                    int nameWidth = (int) (itemWidth - 5 * density - itemHeight);

                    for (int j = 0; j < events.length(); j++) {
                        JSONObject event = events.getJSONObject(j);
                        String eventType = event.getString("type");
                        // Only goal types G, OG and PEN become rows; every other event type,
                        // including F, is skipped here, though F still decided the badge above.
                        if (eventType.equalsIgnoreCase("G") || eventType.equalsIgnoreCase("OG") || eventType.equalsIgnoreCase("PEN")) { // Goal
                            String sideType = event.getString("side");
                            ViewGroup layoutView;
                            // Any side value other than H is placed in the away column.
                            boolean isHome = sideType.equalsIgnoreCase("H");
                            if (isHome)
                                layoutView = homeEvents;
                            else
                                layoutView = awayEvents;
                            String player = event.getString("player");
                            String timeMinute = event.getString("minute");
                            if (isHome)
                                homeIndex++;
                            else
                                awayIndex++;

                            LinearLayout eventView = new LinearLayout(getContext());
                            LinearLayout.LayoutParams eventParams = new LinearLayout.LayoutParams(itemWidth, itemHeight);
                            if (isHome)
                                eventParams.setMargins(0, (homeIndex > 1)?(int) (5*density):0, 0, 0);
                            else
                                eventParams.setMargins(0, (awayIndex > 1)?(int) (5*density):0 , 0, 0);
                            eventView.setLayoutParams(eventParams);
                            eventView.setOrientation(LinearLayout.HORIZONTAL);
                            // Home rows align left with the icon before the name, and away rows
                            // align right with the name before the icon, so the two columns mirror
                            // each other.
                            int gravity = (isHome)?Gravity.CENTER_VERTICAL|Gravity.LEFT:Gravity.CENTER_VERTICAL|Gravity.RIGHT;
                            eventView.setGravity(gravity);
                            ImageView eventIcon = new ImageView(getContext());
                            LinearLayout.LayoutParams eventIconParams = new LinearLayout.LayoutParams(itemHeight, itemHeight);
                            int right = (isHome)?(int) (5*density):0;
                            eventIconParams.setMargins(0, 0, right, 0);
                            eventIcon.setLayoutParams(eventIconParams);
                            MyApplication.loadEventIcon(eventIcon, eventType);

                            TextView eventName = new TextView(getContext());
                            eventName.setTextColor(ContextCompat.getColor(LiveScoresActivity.this, R.color.darkfmblue));
                            eventName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                            LinearLayout.LayoutParams eventNameParams = new LinearLayout.LayoutParams(nameWidth, itemHeight);
                            // The 5dp gap always sits between icon and name: on the icon's right
                            // for home rows and on the name's right for away rows.
                            right = (isHome) ? 0 : (int) (5 * density);
                            eventNameParams.setMargins(0, 0, right, 0);
                            eventName.setLayoutParams(eventNameParams);
                            gravity = (isHome)?Gravity.CENTER_VERTICAL|Gravity.LEFT:Gravity.CENTER_VERTICAL|Gravity.RIGHT;
                            eventName.setGravity(gravity);
                            eventName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
                            // The label is the minute, an apostrophe, a space and the player, so
                            // minute 23 begins "23' ".
                            eventName.setText(timeMinute + "' " + player);
                            if (isHome) {
                                eventView.addView(eventIcon);
                                eventView.addView(eventName);
                            } else {
                                eventView.addView(eventName);
                                eventView.addView(eventIcon);
                            }
                            layoutView.addView(eventView);
                        }
                    }
                } catch (Exception e) {
                    Log.e("Live", "Error binding match row");
                }
            } else {
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.livescores_infeed, parent, false);
                }
                // update becomes false only when this call creates the AdView, and only then is an
                // ad requested; moving an existing AdView into a new cell does not reload it.
                boolean update = true;

                // The first ad row creates the AdView at medium rectangle size and attaches it to
                // its own cell.
                if (adView == null) {
                    adView = new AdView(LiveScoresActivity.this);
                    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                    adView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    ((LinearLayout)convertView).addView(adView);
                    update = false;
                } else {
                    try {
                        // A view can have only one parent, so the AdView is detached from its
                        // previous cell before joining this one; any exception here is swallowed.
                        if (adView.getParent() != null && adView.getParent() instanceof ViewGroup)
                            ((ViewGroup)adView.getParent()).removeView(adView);
                        ((LinearLayout) convertView).addView(adView);
                    } catch (Exception e) {}
                }

                // When MyApplication reports the named feature, the AdView is hidden but stays in
                // the cell, and no ad request is made.
                if (MyApplication.hasFeature("remove_ads_2025")) {
                    adView.setVisibility(View.GONE);
                } else {
                    adView.setVisibility(View.VISIBLE);
                    // Create a bundle object and pass it to createAdMobBannerRequestBundle()
                    if (!update) {
                        // The request carries APS keys for a 300x250 slot, which matches
                        // MEDIUM_RECTANGLE.
                        Bundle dtbKeysBundle = DTBAdUtil.createAdMobBannerRequestBundle("YOUR_APS_SLOT_UUID", 300, 250);
                        AdRequest adRequest = new AdRequest.Builder()
                                .addNetworkExtrasBundle(APSAdMobCustomEvent.class, dtbKeysBundle)
                                .addCustomEventExtrasBundle(APSAdMobCustomBannerEvent.class, dtbKeysBundle)
                                .build();
                        adView.loadAd(adRequest);
                    }
                }
            }
            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_scores);

        // items must exist before the adapter is built, because the adapter and both loaders all
        // use this one list.
        items = new ArrayList<>();
        adapter = new LiveScoresAdapter(this, R.layout.live_scores_cell, items);
        ListView scoresList = (ListView) findViewById(R.id.scoresList);
        scoresList.setAdapter(adapter);

        // Tapping a match opens its rating screen with the match JSON as a string extra; the ad
        // row is null, so taps on it are ignored.
        scoresList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject item = items.get(position);
                if (item != null) {
                    Intent intent = new Intent(LiveScoresActivity.this, LiveUserRatingActivity.class);
                    intent.putExtra("match", item.toString());
                    startActivity(intent);
                }
            }
        });

        // Set font
        TextView title = (TextView) findViewById(R.id.scoresDay);
        TextView disclaimer = (TextView) findViewById(R.id.scoresWarning);
        title.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        disclaimer.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        // Whichever comes first, the cache read, a network response or onPause, dismisses this
        // dialog.
        loadingDialog = ProgressDialogs.show(this, "Risultati Live", "Caricamento in corso...", true, false);

        try {
            // Cached scores fill the list until the network answers; a later cache read is ignored.
            // onResume still polls right away.
            if (CacheManager.contains("live")) {
                Log.d("Live", "Found cached live scores");
                CacheManager.getAsync("live", String.class, new CacheReadCallback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        if (networkLoaded) {
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(data);
                            // Parses the cached response the same way fetchScores parses a live
                            // one, but does not set networkLoaded or schedule a poll, so the
                            // network result can still replace it.
                            if (json.has("marks"))
                                marks = json.getJSONObject("marks");
                            else
                                marks = null;
                            ranking = json.getJSONArray("ranking");
                            JSONArray scores = json.getJSONArray("scores");
                            day = json.getString("day");
                            items.clear();
                            for (int j = 0; j < scores.length(); j++) {
                                JSONObject score = scores.getJSONObject(j);
                                items.add(score);
                            }
                            if (items.size() > 1)
                                items.add(1, null); // To add ad to list. Start from index 1.
                            else
                                items.add(null);
                            TextView title = (TextView) findViewById(R.id.scoresDay);
                            title.setText(day + "a giornata");
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            Log.e("Live", "Error parsing cache");
                        }
                        // The dialog is dismissed even when the cached JSON fails to parse, so a
                        // bad cache entry does not block the screen.
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                    }
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("Live", "Error access cache");
                    }
                });
            }
        } catch (Exception e) {
            Log.e("Live", "Error access cache");
        }

        try {
            ((MyApplication)getApplication()).maybeShowInterstitial(this);
        } catch (Exception e) {}

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LiveScores");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.live, menu);
        // refreshItem is the menu's first item; its action view is swapped for a spinner during a
        // manual refresh and restored by the fetchScores callbacks.
        refreshItem = menu.getItem(0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_update) {
            // The button stays disabled until the request ends, so repeated taps cannot stack
            // requests.
            refreshItem.setActionView(R.layout.loading_button);
            refreshItem.setEnabled(false);
            fetchScores();
            return true;
        } else if (id == R.id.action_league_table) {
            // Before any load succeeds there is no table to pass on, so the tap is consumed
            // without opening anything.
            if (ranking != null) {
                Intent intent = new Intent(this, LeagueTableActivity.class);
                intent.putExtra("league_table", ranking.toString());
                startActivity(intent);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag and the callback removal together stop polling: removal drops the queued poll,
        // and the flag stops an in-flight response from queuing another one.
        paused = true;
        handler.removeCallbacks(refreshRunnable);
        if (adView != null)
            adView.pause();
        // Once the dialog is dropped here, callbacks that arrive later skip dismissing it.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler and runnable are created once and reused on later resumes, so
        // removeCallbacks in fetchScores and onPause always targets the same runnable that was
        // posted.
        if (handler == null)
            handler = new Handler();
        if (refreshRunnable == null) {
            refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    fetchScores();
                }
            };
        }
        paused = false;
        if (adView != null)
            adView.resume();
        // The runnable is posted rather than called, so the first fetch runs on the main thread
        // after onResume returns.
        handler.post(refreshRunnable);
    }

    @Override
    protected void onDestroy() {
        // The shared AdView is released together with the activity.
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }
}
