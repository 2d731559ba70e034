/*
 * Shows the live match scores for the current matchday, with one ad row mixed into the list, and
 * refreshes them from the server every 15 seconds while the screen is in the foreground. onCreate
 * builds the list and first fills it from a cached copy of the last response. onResume starts the
 * refresh loop: refreshScores fetches the live JSON, rebuilds the shared scores list, notifies the
 * adapter and caches the response again. scores is the only data source for LiveAdapter; a null
 * entry marks the ad slot and every other entry is a match bound by MatchViewHolder. Taps open the
 * match detail, user rating (after a login check), league table and assists screens.
 */
package com.torverex.fantamaster.newlive;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amazon.admob_adapter.APSAdMobCustomBannerEvent;
import com.amazon.admob_adapter.APSAdMobCustomEvent;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.DTBAdUtil;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.MaxAdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.AssistsActivity;
import com.torverex.fantamaster.LoginNewActivity;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.ProgressDialogs;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.SessionManager;
import com.torverex.fantamaster.liveuserrating.LiveUserRatingActivity;

import cache.CacheManager;
import cache.CacheReadCallback;
import cache.CacheWriteCallback;

import cz.msebera.android.httpclient.Header;
import toast.ToastUtils;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewLiveActivity extends MyBaseActivity {
    /**
     * Matches in server order plus exactly one null entry marking the ad row. The null goes in at
     * index 1 when there are at least two matches, and is appended otherwise. The adapter's item
     * count and view types both read this list, and every cache load and refresh clears and
     * refills it in place.
     */
    private List<JSONObject> scores;
    /**
     * Created in onCreate before any data arrives; refreshAdapter notifies it after scores
     * changes.
     */
    private LiveAdapter adapter = null;
    /**
     * League table array from the latest loaded response. It stays null until a load succeeds, and
     * while it is null the league table menu item does nothing.
     */
    private JSONArray ranking;
    private String day;
    private Dialog progressDialog;
    /**
     * Optional response sections. Each load sets them to null when the key is absent, so values
     * from an earlier response are not forwarded to the match detail screen.
     */
    private JSONObject marks;
    private JSONObject roles;
    /**
     * Both are created lazily in onResume and then reused. The runnable calls refreshScores, which
     * posts it again 15 seconds after each successful response.
     */
    private Handler handler;
    private Runnable refreshRunnable;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Shared ad instances: at most one of each is created per activity, on the first bind of an ad
     * row. Later ad rows re-add the same view instead of building a new one.
     */
    private AdView adView4;
    private MaxAdView maxAdView;
    /**
     * Width and height passed to the APS size request on the MAX path; the AdMob path uses the
     * literal 300 by 250.
     */
    private int adWidth = 300;
    private int adHeight = 250;

    // if the user is not logged in launches the login activity
    private boolean requireLogin() {
        // Returns the current login state. When logged out it also starts the login screen and
        // shows a warning toast, so callers only need to return on false.
        boolean isLogged = SessionManager.getInstance().isLoggedIn();
        if (!isLogged) {
            Intent loginIntent = new Intent(this, LoginNewActivity.class);
            startActivity(loginIntent);
            ToastUtils.warning(this, "Per votare o visualizzare i voti è necessario eseguire il login", Toast.LENGTH_SHORT).show();
        }

        return isLogged;
    }

    // launches the detail of the match
    private void openMatchDetail(int position) {
        // A negative position is ignored before any lookup into scores.
        if(position < 0)
            return;

        try {
            if(this.scores != null && !this.scores.isEmpty()) {
                // The games list skips the null ad entry, so its indices line up with scores only
                // before the ad slot. The chosen match is sent separately as game, read from
                // scores at the position the row was bound with.
                ArrayList<String> risultati = new ArrayList<>();

                for(JSONObject matchScore : scores) {
                    if(matchScore != null) {
                        risultati.add(matchScore.toString());
                    }
                }

                // The detail screen receives the whole day's matches and the selected one, each as
                // a JSON string.
                Intent intent = new Intent(this, NewLiveMatchDetailActivity.class);
                intent.putStringArrayListExtra("games", risultati);
                intent.putExtra("game", scores.get(position).toString());
                // marks and roles are optional extras, added only when the last loaded response
                // contained them.
                if(marks != null) {
                    intent.putExtra("marks", marks.toString());
                }
                if(roles != null) {
                    intent.putExtra("roles", roles.toString());
                }

                startActivity(intent);
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    // reloads the live scores
    private void refreshScores() {
        Log.d("Live", "Refreshing scores");
        // Cancels any pending timed refresh first, so a manual refresh or swipe never leaves a
        // second timer queued. The next timed refresh is scheduled only after a successful
        // response.
        handler.removeCallbacks(refreshRunnable);
        ApiClient.getLiveScores(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int code, Header[] hh, JSONObject jsonObject) {
                Log.d("Live","Risultati Live " + code);

                // The response can arrive after the activity has been destroyed; in that case no
                // view is touched.
                if ( NewLiveActivity.this.isDestroyed() ) return;

                try {
                    // ranking, scores and day are required keys. A missing one throws
                    // JSONException, which skips the list update, the rescheduling and the
                    // caching, but the code still reaches the dismissal steps after the try block.
                    ranking = jsonObject.getJSONArray("ranking");

                    if(jsonObject.has("marks")) {
                        marks = jsonObject.getJSONObject("marks");
                    } else {
                        marks = null;
                    }

                    if(jsonObject.has("roles")) {
                        roles = jsonObject.getJSONObject("roles");
                    } else {
                        roles = null;
                    }

                    JSONArray scoresArray = jsonObject.getJSONArray("scores");
                    day = jsonObject.getString("day");
                    // The list is cleared in place because the adapter reads this same list
                    // instance.
                    scores.clear();

                    // for each match
                    for(int i = 0; i < scoresArray.length(); i ++) {
                        scores.add(scoresArray.getJSONObject(i)); // add it to the scores list
                    }

                    // With 10 matches the list becomes 11 items with the ad at position 1, the
                    // second row. With 1 match the ad follows it, and with 0 matches the list
                    // holds only the ad row.
                    if(scores.size() > 1) {
                        scores.add(1, null); // item for the ads
                    } else {
                        scores.add(null); // item for the ads
                    }

                    TextView dayText = (TextView) findViewById(R.id.scoresDay);
                    // The suffix is appended directly, so a day of "5" shows as "5a giornata".
                    dayText.setText(day + "a giornata");

                    refreshAdapter();

                    // Re-arms polling. Only the success path posts the runnable again, so after a
                    // failure the list stays as it is until a swipe, the update menu item or the
                    // next onResume.
                    handler.postDelayed(refreshRunnable, 15000);

                    // background caching
                    CacheManager.putAsync("live", jsonObject.toString(), new CacheWriteCallback() {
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

                // Runs after the try block whether or not parsing succeeded, so the dialog and the
                // swipe spinner stop once a response has been handled.
                if (progressDialog != null) progressDialog.dismiss();

                if(swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Text failure bodies are routed into the JSON failure overload so that both kinds
                // of failure share one handler.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int code, Header[] hh, Throwable e, JSONObject jsonObject) {
                if ( NewLiveActivity.this.isDestroyed() ) return;

                // The dialog may already be null after onPause, hence the check.
                if (progressDialog != null) progressDialog.dismiss();

                if(swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }

                // The scores already on screen stay; only a toast reports the failure, and no new
                // timed refresh is scheduled.
                ToastUtils.error(NewLiveActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // open the user rating view
    private void openUserRating(JSONObject game) {
        // if the user is not logged in he cannot vote
        // a login form is shown
        try {
            // Login is checked before the game, so a logged-out user is sent to the login screen
            // even when the game is empty.
            if(!requireLogin()) {
                return;
            }

            // A missing or empty game opens nothing.
            if(game == null || game.length() == 0) {
                return;
            }

            Intent intent = new Intent(this, LiveUserRatingActivity.class);
            // The rating screen receives the match as a JSON string.
            intent.putExtra("match", game.toString());
            startActivity(intent);
        } catch (Exception e) {
            // do nothing
        }
    }

    private void refreshAdapter() {
        try {
            // Exceptions from notifying the list are swallowed, so a failed redraw cannot break
            // the load callback that called it.
            adapter.refresh();
        } catch (Exception e) {
            // do nothing
        }
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_CANCELED to the caller for every back action, including the home button
        // routed here from onOptionsItemSelected.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_live);

        setTitle("Live");

        // initializes the scores array list
        scores = new ArrayList<>();

        // set up the swipeRefresher
        this.swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        this.swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.white);
        this.swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        // Pulling down calls refreshScores directly, which also resets the timed refresh.
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshScores();
            }
        });

        // shows the matches in the list through the adapter
        RecyclerView listView = (RecyclerView) findViewById(R.id.listView);
        // A fixed size lets RecyclerView skip a relayout of the list itself when item contents
        // change.
        listView.setHasFixedSize(true);
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(new LinearLayoutManager( this ));
        listView.setScrollbarFadingEnabled(true);
        listView.setVisibility(View.VISIBLE);
        // The adapter starts with the empty scores list, so the list is blank until the cache or
        // the network fills it.
        adapter = new LiveAdapter();
        listView.setAdapter(adapter);

        // The dialog is closed by whichever finishes first, the cache read or the network
        // response. onPause also closes it and drops the reference.
        progressDialog = ProgressDialogs.show(this,"Risultati Live", "Caricamento in corso...", true, false);
        try {
            // The cached copy shows the last known scores at once while the network refresh
            // started in onResume is in flight. The parsing mirrors refreshScores but does not
            // schedule a refresh or write the cache.
            if(CacheManager.contains("live")) {
                Log.d("Live", "Found cached live scores");
                CacheManager.getAsync("live", String.class, new CacheReadCallback<String>() {
                    @Override
                    public void onSuccess(String cachedJson) {
                        try {
                            JSONObject jsonObject = new JSONObject(cachedJson);

                            // As in refreshScores, absent sections reset marks and roles to null.
                            if(jsonObject.has("marks")) {
                                marks = jsonObject.getJSONObject("marks");
                            } else {
                                marks = null;
                            }

                            if(jsonObject.has("roles")) {
                                roles = jsonObject.getJSONObject("roles");
                            } else {
                                roles = null;
                            }

                            // Here too, a missing ranking, scores or day throws, so the list and
                            // day label keep their previous contents.
                            ranking = jsonObject.getJSONArray("ranking");
                            JSONArray scoresArray = jsonObject.getJSONArray("scores");
                            day = jsonObject.getString("day");
                            scores.clear();

                            // for each match
                            for(int i = 0; i < scoresArray.length(); i ++) {
                                scores.add(scoresArray.getJSONObject(i)); // add it to the scores list
                            }

                            if(scores.size() > 1) {
                                scores.add(1, null); // item for the ads
                            } else {
                                scores.add(null); // item for the ads
                            }

                            TextView dayText = (TextView) findViewById(R.id.scoresDay);
                            dayText.setText(day + "a giornata");

                            refreshAdapter();
                        } catch (JSONException e) {
                            Log.e("Live", "Error parsing cache");
                        }

                        // The dialog is dismissed even if the cached JSON fails to parse. A failed
                        // cache read leaves the dialog open for the network response to close.
                        if (progressDialog != null) progressDialog.dismiss();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // Only logged; the network load started in onResume still fills the list.
                        Log.e("Live", "Error access cache");
                    }
                });
            }
        } catch (Exception e) {
            Log.e("Live", "Error access cache");
        }

        // Interstitial display is delegated to the application object, and any failure there must
        // not stop the screen from opening.
        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        } catch (Exception e) {
            // do nothing
        }

        AnalyticsHelper.noop();
        // Logs one analytics event each time the activity is created.
        AnalyticsHelper.logEvent("LiveScores");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.live_new, menu);

        // Requires the menu's first item to have an icon. mutate gives this drawable its own
        // state, so the white tint does not change other users of the same icon resource.
        Drawable normalDrawable = menu.getItem(0).getIcon();
        normalDrawable.mutate();
        normalDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Fetches at once and restarts the 15-second timer on success.
        if (id == R.id.action_update) {
            refreshScores();
            return true;
        } else if(id == R.id.action_league_table) {
            // The table is passed as a JSON string and is only available after a successful load;
            // before that the tap is consumed without action.
            if(ranking != null) {
                Intent intent = new Intent(this, NewLeagueTableActivity.class);
                intent.putExtra("league_table", ranking.toString());
                startActivity(intent);
            }
            return true;
        } else if(id == R.id.action_league_assists) {
                // The assists screen needs no data from this screen.
                Intent intent = new Intent(this, AssistsActivity.class);
                startActivity(intent);
            return true;
        }

        // The home button behaves like back and reports RESULT_CANCELED.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            // Otherwise default to the superclass
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // Only the MAX view is destroyed here; onPause has already removed the handler callbacks.
        if (maxAdView != null)
            maxAdView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops polling while the screen is not visible; onResume posts the runnable again.
        this.handler.removeCallbacks(this.refreshRunnable);

        // The reference is cleared so that later response callbacks skip dismissing the dialog.
        if(this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The handler and runnable are created once and reused across resume cycles, so
        // removeCallbacks in onPause and refreshScores always targets the same runnable instance.
        if(this.handler == null) {
            this.handler = new Handler();
        }

        if(this.refreshRunnable == null) {
            this.refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    refreshScores();
                }
            };
        }

        // Posted without delay, so each return to the screen fetches fresh scores immediately.
        this.handler.post(this.refreshRunnable);
    }

    /**
     * Renders the activity's scores list directly. The view type is chosen per entry from whether
     * it is null, and refresh redraws every row.
     */
    private class LiveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Only these two types exist; any non-null entry is a match row.
         */
        private final int matchViewType = 0;
        private final int adViewType = 1;

        public LiveAdapter() {
        }

        // refresh the adapter
        public void refresh() {
            // Rebinds every row, since scores is rebuilt as a whole on each load.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return scores.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry is the ad slot inserted by the loaders; for example, position 1 in a
            // list of several matches returns adViewType.
            JSONObject item = scores.get(position);

            if(item != null) {
                return matchViewType;
            }

            return adViewType;
        }

        // binds the items to their views
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                // The type is recomputed from scores rather than read from the holder, and the
                // casts below rely on the holder having been created for that same type.
                int itemViewType = getItemViewType(position);
                if(itemViewType == adViewType) {
                    AdViewHolder vh = (AdViewHolder) holder;
                    vh.bindAds();
                } else {
                    MatchViewHolder vh = (MatchViewHolder) holder;
                    JSONObject match = scores.get(position);
                    vh.bind(match, position);
                }
            } catch (Exception e) {
                // do nothing
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            try {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());

                // Ad rows inflate the in-feed layout, whose boxParentView holds the ad; match rows
                // inflate the match cell.
                if(viewType == adViewType) {
                    View adView = inflater.inflate(R.layout.livescores_infeed, parent, false);
                    holder = new AdViewHolder(adView);
                } else {
                    View itemView = inflater.inflate(R.layout.new_live_match_cell_view, parent, false);
                    holder = new MatchViewHolder(itemView);
                }
            } catch (Exception e) {
                // do nothing
            }

            return holder;
        }

        public class AdViewHolder extends RecyclerView.ViewHolder {
            /**
             * Linear layout that receives a spacer and the shared ad view; it is emptied on every
             * bind.
             */
            private LinearLayout container = null;

            public AdViewHolder(View itemView) {
                super(itemView);

                this.container = (LinearLayout) itemView.findViewById(R.id.boxParentView);
            }

            private void clearContainer() {
                try {
                    this.container.removeAllViews();
                } catch (Exception e) {
                    // do nothing
                }
            }

            public void bindAds() {
                try {
                    // Removing all views first means rebinding the same holder never stacks ad
                    // views.
                    clearContainer();

                    final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    final float scale = displayMetrics.density;
                    final int width = displayMetrics.widthPixels;

                    // isAdView stays true when an existing ad view is reused. The branches below
                    // set it to false only when they create a view, and only then is a load
                    // request sent, so each ad view is requested once.
                    boolean isAdView = true;

                    View separatorView = new View(NewLiveActivity.this);
                    // The spacer is as wide as the screen and 8 dp high, for example 24 px at
                    // density 3. It stays GONE unless the ad is shown.
                    LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(width, (int)(8 * scale));
                    separatorView.setLayoutParams(sLp);
                    separatorView.setBackgroundColor(Color.TRANSPARENT);
                    separatorView.setVisibility(View.GONE);
                    this.container.addView(separatorView);

                    // The application's AppLovin box switch decides the network. Each branch
                    // creates its view only while the matching field is still null.
                    if (adView4 == null && !MyApplication.isApplovinBoxEnabled()) {
                        adView4 = new AdView(NewLiveActivity.this);
                        adView4.setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");
                        // AdMob medium rectangle, sized by wrap content within the container.
                        adView4.setAdSize(AdSize.MEDIUM_RECTANGLE);
                        LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        adView4.setLayoutParams(lp4);
                        this.container.addView(adView4);
                        isAdView = false;
                    } else if(maxAdView == null && MyApplication.isApplovinBoxEnabled()) {
                        // MAX MREC view with a content URL local extra and a white background.
                        maxAdView = new MaxAdView( "YOUR_MAX_AD_UNIT_ID", MaxAdFormat.MREC, NewLiveActivity.this );
                        maxAdView.setLocalExtraParameter("google_content_url", "https://www.sportsapp.example/voti-fantacalcio-live/");
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        maxAdView.setLayoutParams(lp);
                        maxAdView.setBackgroundColor(ContextCompat.getColor(NewLiveActivity.this, R.color.white));
                        this.container.addView(maxAdView);
                        isAdView = false;
                    } else {
                        // Reuse path: the already created view for the active network is added to
                        // this container. A failure while adding is swallowed and leaves only the
                        // spacer.
                        try {
                            if(MyApplication.isApplovinBoxEnabled()) {
                                this.container.addView(maxAdView);
                            } else {
                                this.container.addView(adView4);
                            }
                        } catch (Exception e) {
                            // do nothing
                        }
                    }

                    // A feature flag hides the ad and the spacer without removing them; otherwise
                    // both are made visible.
                    if(MyApplication.hasFeature("remove_ads_2025")) {
                        if(MyApplication.isApplovinBoxEnabled()) {
                            maxAdView.setVisibility(View.GONE);
                        } else {
                            adView4.setVisibility(View.GONE);
                        }
                        separatorView.setVisibility(View.GONE);
                    } else {
                        if(MyApplication.isApplovinBoxEnabled()) {
                            maxAdView.setVisibility(View.VISIBLE);
                        } else {
                            adView4.setVisibility(View.VISIBLE);
                        }
                        separatorView.setVisibility(View.VISIBLE);

                        // New view only. On the MAX path an APS bid is requested first, and its
                        // response or its error is attached to the MAX view as a local extra
                        // before loadAd, so MAX loads in both outcomes. The revenue listener is
                        // set just before loading.
                        if(!isAdView) {
                            if(MyApplication.isApplovinBoxEnabled()) {
                                DTBAdRequest adLoader = new DTBAdRequest(MyApplication.getAmazonNetworkInfo());
                                // The slot size comes from adWidth and adHeight, 300 by 250.
                                adLoader.setSizes(new DTBAdSize(adWidth, adHeight, "YOUR_APS_SLOT_UUID"));
                                adLoader.loadAd(new DTBAdCallback() {
                                    @Override
                                    public void onFailure(AdError adError) {
                                        try {
                                            Log.e("AdError", "Oops banner ad load has failed: " + adError.getMessage());
                                            maxAdView.setLocalExtraParameter("amazon_ad_error", adError);
                                            maxAdView.setRevenueListener(AnalyticsHelper.revenueListener);
                                            maxAdView.loadAd();
                                        } catch (Exception e) {
                                            // do nothing
                                        }
                                    }

                                    @Override
                                    public void onSuccess(DTBAdResponse dtbAdResponse) {
                                        try {
                                            maxAdView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                                            maxAdView.setRevenueListener(AnalyticsHelper.revenueListener);
                                            maxAdView.loadAd();
                                        } catch (Exception e) {
                                            // do nothing
                                        }
                                    }
                                });
                            } else {
                                // AdMob path: the APS request bundle, with the same 300 by 250
                                // size, is attached both as network extras and as custom event
                                // extras for the APS adapter classes. The request is then built
                                // and loaded once.
                                Bundle customEventExtras = DTBAdUtil.createAdMobBannerRequestBundle("YOUR_APS_ADMOB_SLOT_UUID", 300, 250);
                                AdRequest.Builder adBuilder3 = new AdRequest.Builder();
                                adBuilder3.addNetworkExtrasBundle(APSAdMobCustomEvent.class,customEventExtras);
                                adBuilder3.addCustomEventExtrasBundle(APSAdMobCustomBannerEvent.class,customEventExtras);
                                adBuilder3.setContentUrl("https://www.sportsapp.example/voti-fantacalcio-live/");

                                AdRequest adRequest4 = adBuilder3.build();
                                adView4.loadAd(adRequest4);
                            }
                        }
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
        }

        /**
         * Holds the views of one match cell. bind clears every view through resetViews before
         * filling it, because RecyclerView reuses holders for different matches.
         */
        public class MatchViewHolder extends RecyclerView.ViewHolder {
            private TextView dateText = null;
            private ImageView broadcastIcon = null;
            private ImageView homeLogo = null;
            private ImageView awayLogo = null;
            private TextView homeName = null;
            private TextView awayName = null;
            private LinearLayout scoreLayout = null;
            private TextView scoreText = null;
            private ProgressBar progressBar = null;
            private TextView statusText = null;
            private TextView buttonText = null;
            private RelativeLayout buttonLayout = null;
            private ImageView lockIcon = null;
            private LinearLayout eventsLayout = null;
            private LinearLayout homeEventsLayout = null;
            private LinearLayout awayEventsLayout = null;
            private View separatorView = null;

            public MatchViewHolder(View itemView) {
                super(itemView);

                this.dateText = (TextView) itemView.findViewById(R.id.textDateTime);
                this.broadcastIcon = (ImageView) itemView.findViewById(R.id.tvIcon);
                this.homeLogo = (ImageView) itemView.findViewById(R.id.imgHome);
                this.awayLogo = (ImageView) itemView.findViewById(R.id.imgAway);
                this.homeName = (TextView) itemView.findViewById(R.id.textHome);
                this.awayName = (TextView) itemView.findViewById(R.id.textAway);
                this.scoreLayout = (LinearLayout) itemView.findViewById(R.id.layoutScore);
                this.scoreText = (TextView) itemView.findViewById(R.id.textScore);
                this.progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
                this.statusText = (TextView) itemView.findViewById(R.id.textTime);
                this.buttonText = (TextView) itemView.findViewById(R.id.textButton);
                this.buttonLayout = (RelativeLayout) itemView.findViewById(R.id.layoutButton);
                this.lockIcon = (ImageView) itemView.findViewById(R.id.imageLock);
                this.eventsLayout = (LinearLayout) itemView.findViewById(R.id.layoutEvents);
                this.separatorView = (View) itemView.findViewById(R.id.separatorView);
                this.homeEventsLayout = (LinearLayout) itemView.findViewById(R.id.homeEventsView);
                this.awayEventsLayout = (LinearLayout) itemView.findViewById(R.id.awayEventsView);
            }

            /**
             * Only events of type G, OG or PEN produce a row. Side H goes to the home column; any
             * other side, including a missing one, goes to the away column.
             */
            private void showEvents(JSONArray events) {
                try {
                    clearEvents();

                    if(events == null || events.length() == 0) {
                        this.separatorView.setVisibility(View.GONE);
                        this.eventsLayout.setVisibility(View.GONE);
                        return;
                    }

                    final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    final float density = displayMetrics.density;
                    final int width = displayMetrics.widthPixels;

                    // On a screen 1080 px wide at density 3: eventViewWidth = (1080 - 60) / 2 =
                    // 510, iconSize = 60, textMargin = 18, and textWidth = 510 - 18 - 60 = 432 px.
                    final int eventViewWidth = (int)((width - (20 * density))/2);
                    final int iconSize = (int)(20 * density);
                    final int textMargin = (int)(6 * density);
                    final int textWidth = (int)(eventViewWidth - (6 * density) - iconSize);

                    // Per-side counters set the top margin: the first row on each side has none,
                    // and later rows get textMargin.
                    int homeEventsCount = 0;
                    int awayEventsCount = 0;
                    boolean hasEvents = false;

                    for(int i = 0; i < events.length(); i ++) {
                        JSONObject playerEvent = events.getJSONObject(i);
                        String type = playerEvent.optString("type", "");

                        if(type.equalsIgnoreCase("G") || type.equalsIgnoreCase("OG") || type.equalsIgnoreCase("PEN")) {
                            String sideStr = playerEvent.optString("side", "");
                            boolean isHome = sideStr.equalsIgnoreCase("H");
                            ViewGroup eventsLayout = isHome ? this.homeEventsLayout : this.awayEventsLayout;
                            String eventPlayerStr = playerEvent.optString("player", "");
                            String eventMinuteStr = playerEvent.optString("minute", "");

                            if(isHome) {
                                homeEventsCount += 1;
                            } else {
                                awayEventsCount += 1;
                            }

                            LinearLayout eventView = new LinearLayout(NewLiveActivity.this);
                            LinearLayout.LayoutParams evVlp = new LinearLayout.LayoutParams(eventViewWidth, iconSize);
                            if(isHome) {
                                evVlp.setMargins(0, (homeEventsCount > 1) ? textMargin : 0, 0, 0);
                            } else {
                                evVlp.setMargins(0, (awayEventsCount > 1) ? textMargin : 0, 0, 0);
                            }

                            eventView.setLayoutParams(evVlp);
                            eventView.setOrientation(LinearLayout.HORIZONTAL);
                            // Home rows align to the start with the icon first; away rows align to
                            // the end with the icon last, mirroring the two columns.
                            eventView.setGravity(isHome ? (Gravity.START | Gravity.CENTER_VERTICAL) : (Gravity.END | Gravity.CENTER_VERTICAL));

                            ImageView iconImage = new ImageView(NewLiveActivity.this);
                            LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams(iconSize, iconSize);
                            ivLp.setMargins(0, 0, isHome ? textMargin : 0, 0);
                            iconImage.setLayoutParams(ivLp);
                            MyApplication.loadEventIcon(iconImage, type);

                            TextView eventText = new TextView(NewLiveActivity.this);
                            eventText.setTextColor(ContextCompat.getColor(NewLiveActivity.this, R.color.darktext));
                            eventText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                            LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(textWidth, iconSize);
                            tvLp.setMargins(0, 0, isHome ? 0 : textMargin, 0);
                            eventText.setLayoutParams(tvLp);
                            eventText.setGravity(isHome ? (Gravity.START | Gravity.CENTER_VERTICAL) : (Gravity.END | Gravity.CENTER_VERTICAL));
                            eventText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                            // Shows the minute with an apostrophe, then the player; minute 23
                            // renders as "23' " followed by the player name.
                            eventText.setText(String.format(Locale.getDefault(), "%s' %s", eventMinuteStr, eventPlayerStr));

                            if(isHome) {
                                eventView.addView(iconImage);
                                eventView.addView(eventText);
                            } else {
                                eventView.addView(eventText);
                                eventView.addView(iconImage);
                            }

                            eventsLayout.addView(eventView);

                            hasEvents = true;
                        }
                    }

                    // When there are events but none of the goal types, hasEvents stays false and
                    // the section keeps the GONE state that resetViews set.
                    if(hasEvents) {
                        this.separatorView.setVisibility(View.VISIBLE);
                        this.eventsLayout.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }

            /**
             * Only the two side columns are emptied; the callers handle visibility.
             */
            private void clearEvents() {
                try {
                    this.homeEventsLayout.removeAllViews();
                    this.awayEventsLayout.removeAllViews();
                } catch (Exception e) {
                    // do nothing
                }
            }

            /**
             * Live means the last event has a type other than F. No events, an empty last event, a
             * missing type or any parsing error all count as not live.
             */
            private boolean isMatchLive(JSONArray events) {
                try {
                    if (events == null || events.length() == 0) return false;

                    final JSONObject  item = events.getJSONObject(events.length() - 1);

                    if (item == null || item.length() == 0 || item.isNull("type")) {
                        return false;
                    }

                    final String type = item.optString("type", "");

                    return (!type.equalsIgnoreCase("F"));
                } catch (Exception e) {
                    return false;
                }
            }

            /**
             * True for a missing or empty array, which bind treats as a match not yet started: the
             * score shows "-" and no button appears.
             */
            private boolean hasNoEvents(JSONArray events) {
                try {
                    if(events == null || events.length() == 0) {
                        return true;
                    }

                    return false;
                } catch(Exception e) {
                    // do nothing
                }

                return false;
            }

            /**
             * The rating button appears only for a match that has events, is not live and has a
             * non-empty voting value. F and ST make it clickable and open the user rating for this
             * match; NS shows a locked, gray, non-clickable button.
             */
            private void bindButton(JSONObject match, boolean hasNoEvents, boolean isMatchLive, String votation) {
                try {
                    if(hasNoEvents || isMatchLive || (votation == null) || votation.isEmpty()) {
                        this.buttonLayout.setVisibility(View.GONE);
                        return;
                    }

                    boolean action = false;
                    if(votation.equalsIgnoreCase("F")) {
                        this.buttonText.setTextColor(ContextCompat.getColor(NewLiveActivity.this, R.color.azureColor));
                        this.lockIcon.setVisibility(View.GONE);
                        this.buttonText.setText("Scopri i voti degli utenti".toUpperCase());
                        this.buttonLayout.setBackgroundColor(ContextCompat.getColor(NewLiveActivity.this, R.color.azureBaseColor));
                        action = true;
                    } else if(votation.equalsIgnoreCase("ST")) {
                        this.buttonText.setTextColor(ContextCompat.getColor(NewLiveActivity.this, R.color.darktext));
                        this.lockIcon.setVisibility(View.GONE);
                        this.buttonText.setText("Vota".toUpperCase());
                        this.buttonLayout.setBackgroundColor(ContextCompat.getColor(NewLiveActivity.this, R.color.fmgreen));
                        action = true;
                    } else if(votation.equalsIgnoreCase("NS")) {
                        this.buttonText.setTextColor(ContextCompat.getColor(NewLiveActivity.this, R.color.grayScoreColor));
                        this.lockIcon.setVisibility(View.VISIBLE);
                        this.buttonText.setText("Votazioni non ancora aperte".toUpperCase());
                        this.buttonLayout.setBackgroundColor(ContextCompat.getColor(NewLiveActivity.this, R.color.palegray));
                    }

                    // Reached for any non-empty voting code; an unlisted code shows the layout
                    // with the empty text left by resetViews.
                    this.buttonLayout.setVisibility(View.VISIBLE);

                    // The listener is attached only for actionable codes. resetViews removes it
                    // before each rebind, so a recycled row does not keep an old match.
                    if(action) {
                        this.buttonLayout.setClickable(true);
                        this.buttonLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openUserRating(match);
                            }
                        });
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }

            /**
             * Hides and zeroes the bar; used for matches not in play and for minutes that cannot
             * be parsed.
             */
            private void resetProgress() {
                try {
                    this.progressBar.setVisibility(View.GONE);
                    this.progressBar.setProgress(0);
                } catch (Exception e) {
                    // do nothing
                }
            }

            /**
             * Returns every view to its empty state before a bind, so values from the match
             * previously shown in this recycled row do not carry over.
             */
            private void resetViews() {
                try {
                    this.separatorView.setVisibility(View.GONE);
                    this.eventsLayout.setVisibility(View.GONE);
                    this.buttonLayout.setVisibility(View.GONE);
                    this.buttonLayout.setClickable(false);
                    this.buttonLayout.setOnClickListener(null);
                    this.buttonText.setText("");
                    this.dateText.setText("");
                    this.homeName.setText("");
                    this.awayName.setText("");
                    this.scoreText.setText("");
                    this.statusText.setText("");
                    this.broadcastIcon.setImageDrawable(null);
                    this.broadcastIcon.setClickable(false);
                    this.broadcastIcon.setOnClickListener(null);
                    this.homeLogo.setImageDrawable(null);
                    this.awayLogo.setImageDrawable(null);
                    this.lockIcon.setVisibility(View.GONE);
                    this.scoreLayout.setBackgroundColor(Color.TRANSPARENT);
                    resetProgress();
                    clearEvents();
                } catch (Exception e) {
                    // do nothing
                }
            }

            /**
             * A missing or empty tv object gives the generic television icon. Otherwise network is
             * required: two known names select their own logos and any other name the generic
             * icon. A non-empty link makes the icon open it with ACTION_VIEW.
             */
            private void bindBroadcast(JSONObject tv) {
                try {
                    if(tv == null || tv.length() == 0) {
                        this.broadcastIcon.setImageResource(R.drawable.television);
                        return;
                    }

                    String network = tv.getString("network");
                    if(network.equalsIgnoreCase("sky")) {
                        this.broadcastIcon.setImageResource(R.drawable.sky_logo);
                    } else if(network.equalsIgnoreCase("dazn")) {
                        this.broadcastIcon.setImageResource(R.drawable.dazn_logo);
                    } else {
                        this.broadcastIcon.setImageResource(R.drawable.television);
                    }

                    String link = tv.optString("link", "");
                    if(link.isEmpty()) {
                        return;
                    }

                    this.broadcastIcon.setClickable(true);
                    this.broadcastIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            NewLiveActivity.this.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(link)));
                        }
                    });
                } catch (Exception e) {
                    // do nothing
                }
            }

            /**
             * Label order: FT and HT map to fixed labels. Any other status falls back to the last
             * event, where a type other than F means LIVE and F means TERMINATA, and with no
             * events the label stays DA GIOCARE. An empty status leaves the text that resetViews
             * cleared.
             */
            private void bindStatus(String status, JSONArray events) {
                try {
                    if(status == null || status.isEmpty()) {
                        return;
                    }

                    boolean isStatusLive = false;
                    String statusString = "DA GIOCARE";
                    if(status.equalsIgnoreCase("FT")) {
                        statusString = "TERMINATA";
                    } else if(status.equalsIgnoreCase("HT")) {
                        statusString = "INTERVALLO";
                    } else if(events != null && events.length() > 0){
                        final JSONObject  item = events.getJSONObject(events.length() - 1);

                        if (item != null && item.length() > 0) {
                            final String type = item.optString("type", "");

                            if(!type.equalsIgnoreCase("F")) {
                                isStatusLive = true;
                                statusString = "LIVE";
                            } else {
                                statusString = "TERMINATA";
                            }
                        }
                    }

                    this.statusText.setText(statusString);

                    // A live status gets the accent color with no background; other statuses get
                    // dark text on a gray background.
                    if(isStatusLive) {
                        this.statusText.setTextColor(ContextCompat.getColor(NewLiveActivity.this, R.color.azureColor));
                        this.statusText.setBackgroundColor(Color.TRANSPARENT);
                        this.statusText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                    } else {
                        this.statusText.setTextColor(ContextCompat.getColor(NewLiveActivity.this, R.color.darktext));
                        this.statusText.setBackgroundColor(ContextCompat.getColor(NewLiveActivity.this, R.color.liveUserRatingGray));
                        this.statusText.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
                    }

                } catch (Exception e) {
                    // do nothing
                }
            }

            /**
             * Sets the value before showing the bar, so it never appears with a stale value.
             */
            private void setProgress(int value) {
                try {
                    this.progressBar.setProgress(value);
                    this.progressBar.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    // do nothing
                }
            }

            /**
             * Fills a match row in a fixed order: reset, click handler, date, broadcast, names and
             * logos, status, progress, score, events and button. tv and events are required keys;
             * if either is missing, the exception ends the bind and the row keeps what was set up
             * to that point.
             */
            public void bind(JSONObject match, int position) {
                try {
                    resetViews();

                    if(match == null || match.length() == 0) {
                        return;
                    }

                    // The click captures the bound position, which openMatchDetail uses to index
                    // scores.
                    this.itemView.setClickable(true);
                    this.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                openMatchDetail(position);
                            } catch (Exception e) {
                                // do nothing
                            }
                        }
                    });
                    this.dateText.setText(match.optString("date",""));
                    bindBroadcast(match.getJSONObject("tv"));
                    String homeString = match.optString("home_name","");
                    if(!homeString.isEmpty()) {
                        // Team names are cut to their first three letters in upper case, so
                        // "Abcdef" shows "ABC". A shorter name throws and ends the bind. The full
                        // name is used to load the logo.
                        this.homeName.setText(homeString.substring(0, 3).toUpperCase());
                        MyApplication.loadTeamLogo(this.homeLogo, homeString);
                    }
                    String awayString = match.optString("away_name","");
                    if(!awayString.isEmpty()) {
                        this.awayName.setText(awayString.substring(0,3).toUpperCase());
                        MyApplication.loadTeamLogo(this.awayLogo, awayString);
                    }
                    JSONArray events = match.getJSONArray("events");
                    // Both flags come from the same events array and drive the status, progress,
                    // score style and button below.
                    boolean isLive = isMatchLive(events);
                    boolean hasNoEvents = hasNoEvents(events);
                    String votation = match.optString("voting","");
                    String timeString = match.optString("time","");

                    bindStatus(timeString, events);

                    // Not live, or FT, hides the bar; HT shows 50. Otherwise the time is read as
                    // minutes with the apostrophe stripped and capped at 90. "67'" gives 67 / 90 *
                    // 100 = 74.4, shown as 74, and "95" is capped to 90 and shows 100. Text that
                    // is not a plain integer hides the bar.
                    if(!isLive || timeString.equalsIgnoreCase("FT")) {
                        resetProgress();
                    } else if(timeString.equalsIgnoreCase("HT")) {
                        setProgress(50);
                    } else {
                        timeString = timeString.replace("'", "").trim();
                        try {
                            int minutes = Integer.parseInt(timeString);
                            minutes = Math.min(90, minutes);
                            // percentage of the 90 minutes played
                            setProgress((int)((minutes / 90.0) * 100));
                        } catch (NumberFormatException e) {
                            resetProgress();
                        }
                    }
                    // The score is shown only when events exist, with "0" standing in for a
                    // missing side; otherwise a dash is shown.
                    String displayScore = "-";
                    if(!hasNoEvents) {
                        String homeScore = match.optString("home_score","0");
                        String awayScore = match.optString("away_score","0");
                        displayScore = String.format(Locale.getDefault(), "%s - %s", homeScore, awayScore);
                    }

                    this.scoreText.setText(displayScore);
                    // Live scores get accent text on the live background drawable; all other cases
                    // use dark text and clear the background resource.
                    if(!hasNoEvents && isLive) {
                        this.scoreText.setTextColor(ContextCompat.getColor(NewLiveActivity.this, R.color.azureColor));
                        this.scoreLayout.setBackgroundColor(Color.TRANSPARENT);
                        this.scoreLayout.setBackgroundResource(R.drawable.background_live_score);
                    } else {
                        this.scoreText.setTextColor(ContextCompat.getColor(NewLiveActivity.this, R.color.darktext));
                        this.scoreLayout.setBackgroundColor(Color.TRANSPARENT);
                        this.scoreLayout.setBackgroundResource(0);
                    }
                    // Events and button come last, so they see the row already reset and filled.
                    showEvents(events);
                    bindButton(match, hasNoEvents, isLive, votation);
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }
}
