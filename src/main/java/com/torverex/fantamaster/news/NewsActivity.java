/*
 * Shows a scrolling list of news articles received as JSON, fed from three sources: the general
 * feed with its category strip, the news of one chosen team, and the results of a category or text
 * search. onCreate first fills the lists from the cache, then a network request replaces them and
 * rewrites the cache, and that first full answer also opens any category passed in the launching
 * intent. The teamMode flag decides which list NewsAdapter reads, teamFeedItems in team mode and
 * displayedItems otherwise; each list holds one null entry that the adapter draws as an ad cell
 * instead of an article. Requests are paired with a progress dialog kept in the shared
 * loadingDialog field, which the response handlers dismiss on success or failure. Most steps sit
 * in try blocks with empty catches, so an exception ends that step and leaves the screen as it
 * was.
 */
package com.torverex.fantamaster.news;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.FantaNewsNativeActivity;
import com.torverex.fantamaster.FantanewsSingleActivity;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.ProgressDialogs;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.TeamRepository;

import cache.CacheManager;
import cache.CacheWriteCallback;
import filter.CategorySelection;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.ui.picker.PickerDialog;
import app.ui.picker.PickerItem;
import ui.sheet.BottomSheetHelper;
import toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends MyBaseActivity {

    private RecyclerView categoriesList;
    private RecyclerView newsList;
    private CategoryAdapter categoryAdapter;
    private NewsAdapter newsAdapter;
    private TextView titleView;
    /**
     * First item of the inflated news menu, set in onCreateOptionsMenu; it is null until the menu
     * exists, and tintFavoriteIcon returns early in that case.
     */
    private MenuItem favoriteMenuItem;
    /**
     * Single banners shared by every ad cell: created by the first bindAds call of the matching
     * path, offered again to later ad cells, and destroyed in onDestroy.
     */
    private AdView adMobBanner;
    private MaxAdView maxBanner;

    /**
     * Host of the search sheet; showTeamPicker does nothing while a sheet on it is showing.
     */
    private BottomSheetLayout bottomSheet;
    /**
     * Holds only the most recently shown progress dialog; each handler dismisses whatever the
     * field holds at the moment the handler runs.
     */
    private Dialog loadingDialog;
    /**
     * Team news for the team named in the title, filled by loadTeamNews or from the team cache,
     * with one null ad placeholder added by the same rule as displayedItems.
     */
    private List<JSONObject> teamFeedItems;
    /**
     * General feed as last read from the cache or the network, without any placeholder;
     * showFeedItems copies it into displayedItems.
     */
    private List<JSONObject> feedItems;
    /**
     * List the adapter reads outside team mode: the general feed, or category or search results,
     * each with one null entry inserted for the ad cell.
     */
    private List<JSONObject> displayedItems;
    /**
     * Team names for the picker, allLabel at index 0 followed by the names from TeamRepository;
     * picker item ids are indexes into this list.
     */
    private List<String> teamNames = null;

    private final String allLabel = "TUTTE";
    private final String searchLabel = "Cerca";
    /**
     * Labels of the category strip: searchLabel at position 0, then one label per category with a
     * non-null name, in the order of categories.
     */
    private List<String> categoryLabels = null;
    /**
     * Category JSON objects from the feed, each expected to carry an id and a name; openCategory
     * maps a tapped label back to its id through this list.
     */
    private List<JSONObject> categories = null;
    /**
     * Chooses the adapter's source list; callers follow each change with refreshNewsList so the
     * RecyclerView reloads its item count.
     */
    private boolean teamMode = false;
    /**
     * Slot size passed to the DTB size and to the AdMob request bundle; 300 by 250 matches the
     * medium rectangle format used by both banners.
     */
    private int adWidth = 300;
    private int adHeight = 250;
    /**
     * Current strip selection: cleared by refreshFeed, set by openCategory with a name and id, and
     * by searchNews with the query.
     */
    private CategorySelection categorySelection = new CategorySelection();
    /**
     * Last submitted search text, offered again as the initial value of the search sheet.
     */
    private String searchQuery = null;
    /**
     * Category from the launching intent, consumed once by restorePendingCategory after the first
     * full feed answer.
     */
    private JSONObject pendingCategory = null;
    /**
     * Display options passed to ImageLoader for every article image.
     */
    private DisplayImageOptions imageOptions = MyApplication.newsImageOptions();

    /**
     * Initial set up of activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_news);
            // Read before any loading starts, because the network answer started from
            // loadCachedFeed calls restorePendingCategory, which needs pendingCategory to be set.
            this.readCategoryExtra(this.getIntent());

            // The lists are created before the adapters are attached and before the cache loads,
            // since both read them; the strip starts with only the search label.
            this.categories = new ArrayList<JSONObject>();
            this.categoryLabels = new ArrayList<String>();
            this.categoryLabels.add(this.searchLabel);

            // allLabel leads the team list so the picker can offer a way back to the general feed;
            // a null repository answer leaves only that entry.
            this.teamNames = new ArrayList<String>();
            this.teamNames.add(allLabel);
            List<String> repositoryTeamNames = TeamRepository.getTeamNames();
            if (repositoryTeamNames != null) this.teamNames.addAll(repositoryTeamNames);

            this.teamFeedItems = new ArrayList<JSONObject>();
            this.feedItems = new ArrayList<JSONObject>();
            this.displayedItems = new ArrayList<JSONObject>();

            this.bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);
            this.categoriesList = (RecyclerView) findViewById(R.id.categoriesList);
            this.categoriesList.setHasFixedSize(true);
            this.categoriesList.setVerticalScrollBarEnabled(false);
            this.categoriesList.setHorizontalScrollBarEnabled(false);
            this.categoriesList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            this.categoriesList.setScrollbarFadingEnabled(true);
            this.categoriesList.setVisibility(View.VISIBLE);
            this.categoryAdapter = new CategoryAdapter();
            this.categoriesList.setAdapter(this.categoryAdapter);

            this.newsList = (RecyclerView) findViewById(R.id.listView);
            this.newsList.setHasFixedSize(true);
            this.newsList.setVerticalScrollBarEnabled(false);
            this.newsList.setLayoutManager(new LinearLayoutManager(this));
            this.newsList.setScrollbarFadingEnabled(true);
            this.newsList.setVisibility(View.VISIBLE);
            this.newsAdapter = new NewsAdapter();
            this.newsList.setAdapter(this.newsAdapter);

            setupToolbarTitle();

            // Order matters: categories come from the same cached response as the feed,
            // loadCachedFeed also starts the network request, and the team cache is read last so a
            // favourite team's items are ready when the favourite button is pressed.
            this.loadCachedCategories();
            this.loadCachedFeed();
            this.loadCachedTeamNews();

            // The interstitial attempt has its own empty catch, so a failure there does not skip
            // the analytics calls below.
            try
            {
                MyApplication application = (MyApplication)this.getApplication();
                application.maybeShowInterstitial(this);
            }
            catch (Exception e)
            {}

            AnalyticsHelper.noop();
            AnalyticsHelper.logEvent("Fantanews");
        } catch (Exception e) {
        }
    }

    /**
     * Title changes are ignored; the action bar shows a custom title view
     * @param title ignored title
     */
    @Override
    public void setTitle(CharSequence title) {

    }

    /**
     * Setup toolbar
     */
    private void setupToolbarTitle() {
        try {
            // Builds the action bar title as a horizontal row of title text and dropdown arrow;
            // tapping the row opens the team picker with the all entry included.
            LinearLayout container = new LinearLayout(this);
            container.setOrientation(LinearLayout.HORIZONTAL);
            container.setGravity(Gravity.CENTER);
            container.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // 8 dp gap between the title text and the arrow.
            textParams.setMargins(0, 0, DimensionUtils.dpToPx(8), 0);

            this.titleView = new TextView(this);
            this.titleView.setLayoutParams(textParams);
            this.titleView.setText(this.allLabel);
            this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            this.titleView.setTextColor(Color.WHITE);
            // Long team names are cut to one line of at most 200 dp, ending in an ellipsis.
            this.titleView.setMaxLines(1);
            this.titleView.setEllipsize(TextUtils.TruncateAt.END);
            this.titleView.setMaxWidth(DimensionUtils.dpToPx(200));
            this.titleView.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            int iconSize = DimensionUtils.dpToPx(18);
            ImageView dropdownIcon = new ImageView(this);
            dropdownIcon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
            dropdownIcon.setScaleType(ImageView.ScaleType.FIT_XY);
            dropdownIcon.setImageResource(R.drawable.baseline_arrow_drop_down_white_18);
            dropdownIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

            container.addView(this.titleView);
            container.addView(dropdownIcon);
            container.setClickable(true);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NewsActivity.this.showTeamPicker(true);
                }
            });

            // A null support action bar makes this line throw, and the catch then leaves no custom
            // title view in place.
            this.getSupportActionBar().setCustomView(container);
        } catch (Exception e) {
        }
    }

    /**
     * Show items
     */
    private void showFeedItems() {
        // Copies the general feed and adds the ad placeholder: with more than two articles the
        // null goes at index 1, so the ad is the second row; otherwise it is appended. Five
        // articles become article, ad, four articles; two become two articles then the ad; none
        // leaves the ad alone.
        this.displayedItems.clear();
        this.displayedItems.addAll(this.feedItems);
        if (this.displayedItems.size() > 2) displayedItems.add(1, null);
        else this.displayedItems.add(null);
        this.refreshNewsList();
    }

    /**
     * Set team mode
     * @param flag is flag set
     */
    public void setTeamMode(boolean flag) {
        this.teamMode = flag;
        // Hides the category strip in team mode; the adapter is not notified here, so callers
        // refresh the news list after the change.
        this.categoriesList.setVisibility(flag ? View.GONE : View.VISIBLE);
    }

    /**
     * Are we in team mode
     * @return in team mode
     */
    public boolean isTeamMode() {
        return this.teamMode;
    }

    /**
     * Set and display items
     * @param items items
     */
    private void setArticles(List<JSONObject> items) {
        // Same placeholder rule as showFeedItems, applied to category or search results instead of
        // the general feed.
        this.displayedItems.clear();
        this.displayedItems.addAll(items);
        if (this.displayedItems.size() > 2) displayedItems.add(1, null);
        else this.displayedItems.add(null);
        this.refreshNewsList();
    }

    /**
     * Returns team selected as favorite
     * @return favorite team
     */
    private String getFavoriteTeam() {
        // Returns an empty string when nothing is stored or reading the preferences fails; callers
        // treat empty as no favourite.
        String team = "";
        try {
            team = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getString("team_favorite", "");
        } catch (Exception e) {
        }
        return team;
    }

    /**
     * Load FantaNews
     * @param flag true to show the loading dialog and skip reloading the categories
     */
    private void loadFantaNews(final boolean flag) {
        try {
            // With flag false no dialog is shown here; in onCreate the dialog opened by
            // loadCachedFeed is still in loadingDialog and is dismissed by this handler.
            if(flag) this.loadingDialog = ProgressDialogs.show(this, "FantaNews", "Caricamento in corso...", true, false);
            ApiClient.getFantanews(new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Skips all view work when the activity was destroyed before the answer
                    // arrived.
                    if (NewsActivity.this.isDestroyed()) {
                        return;
                    }
                    Log.d("FantaNews", "FantaNews " + statusCode);
                    try {
                        JSONObject jsonObject;
                        // Cleared before parsing, so a missing fantanews array leaves feedItems
                        // empty while the screen keeps its previous rows, and the catch then skips
                        // the category and cache steps.
                        NewsActivity.this.feedItems.clear();

                        JSONArray allNews = response.getJSONArray("fantanews");
                        for (int i = 0; i < allNews.length(); i++) {
                            jsonObject = allNews.getJSONObject(i);
                            NewsActivity.this.feedItems.add(jsonObject);
                        }
                        // The favourite team's news, opened before the feed answered, keep their title.
                        if (!NewsActivity.this.isTeamMode()) NewsActivity.this.titleView.setText(allLabel);
                        NewsActivity.this.showFeedItems();

                        // Categories are replaced only on the initial load; reloads from the team
                        // picker pass true and keep the current strip.
                        if(!flag) {
                            NewsActivity.this.categories.clear();
                            allNews = response.getJSONArray("categories");
                            if (allNews != null) {
                                for (int i = 0; i < allNews.length(); i++) {
                                    jsonObject = allNews.getJSONObject(i);
                                    NewsActivity.this.categories.add(jsonObject);
                                }
                            }
                            NewsActivity.this.rebuildCategoryList();
                        }

                        // The whole response, categories included, is cached under the key that
                        // loadCachedFeed and loadCachedCategories read at the next start.
                        CacheManager.putAsync("fantanews_feed", response.toString(), new CacheWriteCallback(){

                            @Override
                            public void onSuccess() {
                                Log.d("FantaNews", "Cached fantanews");
                            }

                            @Override
                            public void onFailure(Exception e) {
                                Log.d("FantaNews", "Failed caching fantanews: " + e.getMessage());
                            }
                        });
                    } catch (JSONException e) {
                        Log.e("FantaNews", "Error parsing response");
                    }
                    // The dialog is dismissed whether parsing succeeded or not.
                    if (NewsActivity.this.loadingDialog != null) {
                        NewsActivity.this.loadingDialog.dismiss();
                    }
                    // Runs after the categories are rebuilt, since restorePendingCategory looks up
                    // the pending id among them.
                    if(!flag) NewsActivity.this.restorePendingCategory();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Text failures are routed to the JSON failure handler, so both kinds of
                    // failure show the same toast.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (NewsActivity.this.isDestroyed()) {
                        return;
                    }
                    if (NewsActivity.this.loadingDialog != null) {
                        NewsActivity.this.loadingDialog.dismiss();
                    }
                    ToastUtils.normal(NewsActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // Reached when showing the dialog or starting the request throws; the dialog, if
            // shown, is closed so it does not stay on screen.
            if (NewsActivity.this.loadingDialog != null) {
                NewsActivity.this.loadingDialog.dismiss();
            }
        }
    }

    /**
     * Load team news
     * @param nickname team name
     */
    private void loadTeamNews(final String nickname) {
        try {
            // Shows its own dialog on every call, replacing the reference held in loadingDialog.
            this.loadingDialog = ProgressDialogs.show(this, "FantaNews", "Caricamento in corso...", true, false);
            ApiClient.getTeamNews(nickname, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (NewsActivity.this.isDestroyed()) {
                        return;
                    }
                    Log.d("FantaNews Team", "FantaNews " + statusCode);
                    try {
                        JSONObject jsonObject;
                        // Each successful answer stores the team as favourite before its body is
                        // parsed, so a team picked in the picker also becomes the favourite.
                        NewsActivity.this.titleView.setText(nickname);
                        NewsActivity.this.saveFavoriteTeam(nickname);

                        // Team mode is set before teamFeedItems changes; the list is notified only
                        // further down, by refreshNewsList, once the items and placeholder are in
                        // place.
                        NewsActivity.this.setTeamMode(true);
                        NewsActivity.this.teamFeedItems.clear();
                        JSONArray allNews = response.getJSONArray("teamnews");
                        for (int i = 0; i < allNews.length(); i++) {
                            jsonObject = allNews.getJSONObject(i);
                            NewsActivity.this.teamFeedItems.add(jsonObject);
                        }
                        // Same placeholder rule as showFeedItems: index 1 with more than two
                        // articles, appended otherwise.
                        if (NewsActivity.this.teamFeedItems.size() > 2) teamFeedItems.add(1, null);
                        else NewsActivity.this.teamFeedItems.add(null);

                        NewsActivity.this.tintFavoriteIcon(true);
                        NewsActivity.this.refreshNewsList();

                        // Cached without the team name; loadCachedTeamNews pairs it with the
                        // stored favourite, which was set to this team just above.
                        CacheManager.putAsync("teamnews_feed", response.toString(), new CacheWriteCallback(){

                            @Override
                            public void onSuccess() {
                                Log.d("FantaNews", "Cached teamnews");
                            }

                            @Override
                            public void onFailure(Exception e) {
                                Log.d("FantaNews", "Failed caching teamnews: " + e.getMessage());
                            }
                        });
                    } catch (JSONException e) {
                        Log.e("FantaNews", "Error parsing response");
                    }
                    if (NewsActivity.this.loadingDialog != null) {
                        NewsActivity.this.loadingDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (NewsActivity.this.isDestroyed()) {
                        return;
                    }
                    if (NewsActivity.this.loadingDialog != null) {
                        NewsActivity.this.loadingDialog.dismiss();
                    }
                    ToastUtils.normal(NewsActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            if (NewsActivity.this.loadingDialog != null) {
                NewsActivity.this.loadingDialog.dismiss();
            }
        }
    }

    /**
     * Favorite clicked
     */
    private void onFavoriteClicked () {
        try{
            // In team mode the button returns to the general feed: refreshFeed(true) only clears
            // the category selection and redraws the strip, and showFeedItems then rebuilds
            // displayedItems from feedItems.
            if (NewsActivity.this.isTeamMode()) {
                this.refreshFeed(true);
                this.setTeamMode(false);
                this.tintFavoriteIcon(false);
                this.titleView.setText(allLabel);
                this.showFeedItems();
            } else {
                // Outside team mode a stored favourite is shown at once from teamFeedItems, cached
                // or from an earlier load, while loadTeamNews fetches fresh items; with no
                // favourite the picker opens without the all entry.
                String favoriteTeam = this.getFavoriteTeam();
                if (favoriteTeam != null && !favoriteTeam.isEmpty()) {
                    this.refreshFeed(true);
                    NewsActivity.this.setTeamMode(true);
                    NewsActivity.this.tintFavoriteIcon(true);
                    NewsActivity.this.titleView.setText(favoriteTeam);
                    NewsActivity.this.refreshNewsList();
                    this.loadTeamNews(favoriteTeam);
                } else {
                    this.showTeamPicker(false);
                }
            }
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Reads the category to open from the intent extras
     */
    private void readCategoryExtra(Intent intent) {
        try{
            // The extra is a JSON object string; a missing extra leaves pendingCategory null, and
            // malformed JSON is dropped by the catch.
            String value = intent.getStringExtra("category");
            if (value != null) {
                this.pendingCategory = new JSONObject(value);
            }
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Open previously stored category
     */
    private void restorePendingCategory() {
        try {
            // Returns without opening anything when categories are empty or the pending object has
            // no id; the finally block still clears pendingCategory, so each launch gets a single
            // attempt.
            if (this.categories == null || this.categories.isEmpty()) {
                return;
            }
            if (this.pendingCategory == null || this.pendingCategory.length() == 0 || this.pendingCategory.isNull("id")) {
                return;
            }
            // Target ids default to -1 and candidate ids to -2, so a non-numeric id on both sides
            // cannot produce a match through the defaults alone.
            int targetId = this.pendingCategory.optInt("id", -1);
            int targetIndex = -1;
            String targetName = "";
            // The first category with a matching id wins; its name is then used to find the strip
            // label and to call openCategory, which resolves the id again by name.
            for (int i = 0; i < this.categories.size(); i++) {
                JSONObject category = this.categories.get(i);
                if (category == null || category.length() == 0 || category.isNull("id")) {
                    continue;
                }
                if (category.optInt("id", -2) == targetId) {
                    targetName = category.optString("name", "");
                    targetIndex = i;
                    break;
                }
            }
            // Stops when no category matched or the match has no name. For the call below, with
            // labels Cerca, Serie A, Mercato and a pending id that matches Mercato, the sublist
            // index 1 plus one gives strip position 2.
            if (targetIndex < 0 || targetName.isEmpty()) {
                return;
            }
            // The label is looked up after the search entry at position 0 of categoryLabels,
            // since nameless categories have no label. The strip is also scrolled to that position.
            openCategory(targetName, this.categoryLabels.subList(1, this.categoryLabels.size()).indexOf(targetName) + 1);
        } catch (Exception e) {
        } finally {
            this.pendingCategory = null;
        }
    }

    /**
     * Load categories from cache
     */
    private void loadCachedCategories() {
        try {
            // Reads the categories array from the cached full feed response; a missing key, a
            // missing array or an empty array leaves the current list untouched.
            if (!CacheManager.contains("fantanews_feed")) {
                return;
            }
            JSONObject cached = new JSONObject(CacheManager.get("fantanews_feed", String.class));
            JSONArray cachedCategories = cached.getJSONArray("categories");
            if (cachedCategories == null || cachedCategories.length() == 0) {
                return;
            }
            this.categories.clear();
            for (int i = 0; i < cachedCategories.length(); i++) {
                JSONObject jsonObject = cachedCategories.getJSONObject(i);
                this.categories.add(jsonObject);
            }
            this.rebuildCategoryList();
        } catch (Exception e) {
        }
    }

    /**
     * Load feed from cache
     */
    private void loadCachedFeed() {
        try{
            // The dialog shown here covers both the cache read and the network request started
            // below, whose handler dismisses it.
            this.loadingDialog = ProgressDialogs.show(this, "FantaNews", "Caricamento in corso...", true, false);
            try {
                // Cache problems are caught on their own, so the network request below still
                // starts.
                if (CacheManager.contains("fantanews_feed")) {
                    Log.d("FantaNews", "Found cached articles");
                    JSONObject cached = new JSONObject(CacheManager.get("fantanews_feed", String.class));
                    JSONArray allNews = cached.getJSONArray("fantanews");
                    if (allNews != null) {
                        this.feedItems.clear();
                        for (int i = 0; i < allNews.length(); i++) {
                            JSONObject jsonObject = allNews.getJSONObject(i);
                            this.feedItems.add(jsonObject);
                        }
                        this.showFeedItems();
                        Log.d("FantaNews", "Loaded cached articles " + displayedItems.size());
                    } else {
                        Log.e("FantaNews", "Error access cache");
                    }
                }
            } catch (Exception e) {
                Log.e("FantaNews", "Error access cache");
            }

            // Passes false so the answer also rebuilds the categories and opens any pending
            // category.
            this.loadFantaNews(false);
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Load team news from cache
     */
    private void loadCachedTeamNews() {
        try {
            String teamLabel = this.getFavoriteTeam();
            // Cached team news is read only when a favourite is stored; the items are prepared but
            // not shown, since team mode stays off until the favourite button or the picker turns
            // it on.
            if (teamLabel != null && !teamLabel.isEmpty()) {
                if (CacheManager.contains("teamnews_feed")) {
                    Log.d("FantaNews", "Found team cached articles");
                    JSONObject cached = new JSONObject(CacheManager.get("teamnews_feed", String.class));
                    JSONArray allNews = cached.getJSONArray("teamnews");
                    if (allNews != null) {

                        // Fill team items
                        this.teamFeedItems.clear();
                        for (int i = 0; i < allNews.length(); i++) {
                            JSONObject jsonObject = allNews.getJSONObject(i);
                            this.teamFeedItems.add(jsonObject);
                        }
                        Log.d("FantaNews", "Loaded team cached articles " + displayedItems.size());
                    } else {
                        Log.e("FantaNews", "Error access cache");
                    }
                }

                // Adds ad placeholder
                if (teamFeedItems.size() > 2) teamFeedItems.add(1, null);
                else teamFeedItems.add(null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Refresh category list
     */
    private void refreshCategoryList() {
        try {
            // Notifies the existing adapter, or creates and attaches one if none exists yet;
            // refreshNewsList follows the same pattern.
            if (this.categoryAdapter != null) {
                this.categoryAdapter.refresh();
            } else {
                this.categoryAdapter = new CategoryAdapter();
                this.categoriesList.setAdapter(this.categoryAdapter);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Refresh news list
     */
    private void refreshNewsList() {
        try {
            if (this.newsAdapter != null) {
                this.newsAdapter.refresh();
            } else {
                this.newsAdapter = new NewsAdapter();
                this.newsList.setAdapter(this.newsAdapter);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reload news
     */
    private void reloadCurrentFeed() {
        this.refreshFeed(false);
    }

    /**
     * Refresh feed
     */
    private void refreshFeed(boolean isTeam) {
        try {
            // Clears the selection and redraws the strip in both cases; with isTeam true it stops
            // there and leaves the article list to the caller.
            this.categorySelection.clear();
            this.refreshCategoryList();
            if (isTeam) {
                return;
            }
            this.showFeedItems();
        } catch (Exception e) {
        }
    }

    /**
     * Show team picker
     */
    private void showTeamPicker(final boolean showAll) {
        try{
            // Does nothing while the search sheet is open.
            if(this.bottomSheet != null && this.bottomSheet.isSheetShowing()) return;
            PickerDialog picker = new PickerDialog(this, "Seleziona la tua squadra del cuore");
            // The array matches teamNames in size and index; with showAll false the slot of
            // allLabel stays null, and each item carries its index as its id.
            PickerItem[] items = new PickerItem[this.teamNames.size()];
            for (int i = 0; i < this.teamNames.size(); i++) {
                if (showAll || !this.teamNames.get(i).equalsIgnoreCase(allLabel)) {
                    items[i] = new PickerItem(i, this.teamNames.get(i), null);
                }
            }
            picker.addItems(items);
            picker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Maps the picked item back through its id, the teamNames index given to
                    // PickerItem.
                    String selectedTeam = NewsActivity.this.teamNames.get((int) id);

                    // The all entry leaves team mode and reloads the general feed with a dialog,
                    // keeping the categories; any other team switches to team mode, redraws the
                    // current team items at once and then fetches that team's news.
                    if (selectedTeam.equalsIgnoreCase(allLabel)) {
                        NewsActivity.this.setTeamMode(false);
                        NewsActivity.this.tintFavoriteIcon(false);
                        NewsActivity.this.titleView.setText(allLabel);
                        NewsActivity.this.refreshNewsList();
                        NewsActivity.this.loadFantaNews(true);
                    } else {
                        NewsActivity.this.setTeamMode(true);
                        NewsActivity.this.tintFavoriteIcon(true);
                        NewsActivity.this.titleView.setText(selectedTeam);
                        NewsActivity.this.refreshNewsList();
                        NewsActivity.this.loadTeamNews(selectedTeam);
                    }
                }
            });
            picker.show();
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Save favorite team
     */
    private void saveFavoriteTeam(String teamName) {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("team_favorite", teamName);
            // apply writes to disk in the background, while getFavoriteTeam sees the new value
            // immediately.
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * Create option menu
     * @param menu menu
     * @return true if shown
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.news_menu, menu);
        // Takes the first menu item as the favourite button and starts it white, whatever the
        // current mode.
        this.favoriteMenuItem = menu.getItem(0);
        tintFavoriteIcon(false);
        return true;
    }

    /**
     * On menu item tapped
     * @param item the tapped item
     * @return true if handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_favorite) {
            onFavoriteClicked();
            return true;
        }
        // The home arrow goes through onBackPressed, which also finishes the activity.
        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tint favorite toolbar icon
     */
    private void tintFavoriteIcon(boolean isTeamMode) {
        try{
            if (this.favoriteMenuItem == null) return;
            Drawable icon = favoriteMenuItem.getIcon();
            if (icon != null) {
                // mutate gives this icon its own drawable state, so the color filter does not
                // change other uses of the same drawable resource.
                icon.mutate();
                // Red marks team mode, white the general feed.
                icon.setColorFilter(ContextCompat.getColor(this, isTeamMode ? R.color.redSubstitution : R.color.white), PorterDuff.Mode.SRC_ATOP);
            }
        }
        catch(Exception e)
        {

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Releases the shared banners created by AdViewHolder.bindAds.
        if (maxBanner != null)
            maxBanner.destroy();
        if (adMobBanner != null)
            adMobBanner.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Ends the activity after the base back handling has run.
        this.finish();
    }

    /**
     * Adapter for recyclerview
     */
    private class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>
    {
        public CategoryAdapter() {
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            try{
                // Position 0 is the search entry and shows as selected when the selection is in
                // its all state; other labels are selected when they equal the selected name
                // ignoring case, a null selection comparing as empty.
                final String category = NewsActivity.this.categoryLabels.get(position);
                holder.bind(category, (position == 0) ? NewsActivity.this.categorySelection.isAll() : category.equalsIgnoreCase(NewsActivity.this.categorySelection.getSelected() == null ? "" : NewsActivity.this.categorySelection.getSelected()), position == 0, position == NewsActivity.this.categoryLabels.size() - 1, position);
            } catch (Exception e) {}
        }

        @Override
        public int getItemCount() {
            // Search entry plus one per named category, so at least one cell once onCreate has
            // run.
            return NewsActivity.this.categoryLabels.size();
        }

        /**
         * Full rebind; labels and selection are read at bind time, so no change tracking is
         * needed.
         */
        public void refresh() {
            notifyDataSetChanged();
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View cellView = layoutInflater.inflate(R.layout.news_categories_cell_view, parent, false);
            return new CategoryViewHolder(cellView);
        }

        /**
         * The view holder of a category cell
         */
        public class CategoryViewHolder extends RecyclerView.ViewHolder
        {
            private RelativeLayout container = null;
            private TextView label = null;

            /// <summary>
            /// Constructor
            /// </summary>
            /// <param name="view">view</param>
            public CategoryViewHolder(View view)
            {
                super(view);
                this.container = view.findViewById(R.id.layoutContainer);
                this.label = view.findViewById(R.id.labelTitle);
            }

            /// <summary>
            /// Reset data
            /// </summary>
            private void reset() {
                try {
                    // Recycled cells keep their old listener and style, so reset clears them
                    // before bind applies the new state.
                    this.container.setClickable(false);
                    this.container.setOnClickListener(null);
                    this.label.setText("");
                    applyStyle(NewsActivity.this, false);
                } catch (Exception e) {
                }
            }

            private void applyStyle(Context context, boolean selected) {
                try {
                    if (selected) {
                        this.container.setBackgroundResource(R.drawable.new_stats_cell_selected_background);
                        this.label.setTextColor(ContextCompat.getColor(context, R.color.white));
                    } else {
                        this.container.setBackgroundResource(R.drawable.new_stats_cell_background);
                        this.label.setTextColor(ContextCompat.getColor(context, R.color.darktext));
                    }
                } catch (Exception e) {
                }
            }

            public void bind(final String category, boolean selected, boolean firstElement, boolean lastElement, final int position) {
                try{
                    // Outer edges get 16 dp, left of the first cell and right of the last; other
                    // cells keep 10 dp on the right. A single cell counts as first, so it gets 16
                    // left and 10 right.
                    if (firstElement) {
                        itemView.setPadding(DimensionUtils.dpToPx(16), DimensionUtils.dpToPx(8), DimensionUtils.dpToPx(10), DimensionUtils.dpToPx(8));
                    } else if (lastElement) {
                        itemView.setPadding(DimensionUtils.dpToPx(0), DimensionUtils.dpToPx(8), DimensionUtils.dpToPx(16), DimensionUtils.dpToPx(8));
                    } else {
                        itemView.setPadding(DimensionUtils.dpToPx(0), DimensionUtils.dpToPx(8), DimensionUtils.dpToPx(10), DimensionUtils.dpToPx(8));
                    }

                    this.reset();
                    this.label.setText(category);
                    this.applyStyle(NewsActivity.this, selected);
                    container.setClickable(true);
                    // The position is captured so handleCategoryTap can tell the search entry at 0
                    // from the category labels.
                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                NewsActivity.this.handleCategoryTap(category, position);
                            } catch (Exception e) {
                            }
                        }
                    });
                }
                catch(Exception e)
                {

                }
            }
        }
    }

    /**
     * Handle category tap
     */
    private void handleCategoryTap(String category, int position) {
        try {
            // Tapping the search entry resets to the full feed when the selection is in its all
            // state, and otherwise opens the search sheet.
            if (position == 0) {
                if (this.categorySelection.isAll()) {
                    this.setTeamMode(false);
                    this.tintFavoriteIcon(false);
                    this.reloadCurrentFeed();
                } else {
                    this.showSearchDialog();
                }
                return;
            }

            String value = (category == null) ? "-" : category;
            String selected = (this.categorySelection.getSelected() == null) ? "" : this.categorySelection.getSelected();
            // Tapping the already selected category deselects it and restores the full feed; any
            // other label opens that category.
            if (category.equalsIgnoreCase(selected)) {
                this.setTeamMode(false);
                this.tintFavoriteIcon(false);
                this.reloadCurrentFeed();
            } else {
                this.selectCategory(value);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Open a category by name
     */
    private void selectCategory(String category) {
        openCategory(category, null);
    }

    /**
     * Load the news of a category, optionally scrolling the category list
     */
    private void openCategory(String category, Integer scrollPosition) {
        try{
            // scrollPosition is null for taps, which need no scrolling, and a strip index when a
            // pending category is restored.
            if (category == null || category.isEmpty()) {
                return;
            }
            int categoryId = -1;
            // Finds the id by case-insensitive name, first match winning; an unmatched name or an
            // id below 0 ends the call before any dialog or request.
            for (int i = 0; i < this.categories.size(); i++) {
                JSONObject cachedCategory = this.categories.get(i);
                if (cachedCategory == null || cachedCategory.length() == 0 || cachedCategory.isNull("name") || cachedCategory.isNull("id")) {
                    continue;
                }
                if (cachedCategory.optString("name", "").equalsIgnoreCase(category)) {
                    categoryId = cachedCategory.optInt("id", -1);
                    break;
                }
            }
            if (categoryId < 0) {
                return;
            }

            this.loadingDialog = ProgressDialogs.show(this, "FantaNews", "Caricamento in corso...", true, false);
            final int selectedCategoryId = categoryId;
            ApiClient.getCategoryNews(categoryId, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (NewsActivity.this.isDestroyed()) {
                        return;
                    }
                    Log.d("FantaNews Team", "FantaNews " + statusCode);
                    try {
                        List<JSONObject> categoryItems = new ArrayList<JSONObject>();
                        JSONArray allNews = response.getJSONArray("news");
                        if (allNews != null) {
                            for (int i = 0; i < allNews.length(); i++) {
                                categoryItems.add(allNews.getJSONObject(i));
                            }
                        }
                        // A category answer returns to the general view: title reset, team mode
                        // off, and the selection recorded before the strip is redrawn so the
                        // tapped label appears selected.
                        NewsActivity.this.titleView.setText(allLabel);
                        NewsActivity.this.setTeamMode(false);
                        NewsActivity.this.tintFavoriteIcon(false);
                        NewsActivity.this.categorySelection.select(category, selectedCategoryId);
                        NewsActivity.this.refreshCategoryList();
                        NewsActivity.this.setArticles(categoryItems);
                        // Brings the restored category into view in the strip after it has been
                        // redrawn.
                        if (scrollPosition != null) {
                            NewsActivity.this.categoriesList.getLayoutManager().scrollToPosition(scrollPosition);
                        }
                    } catch (JSONException e) {
                        Log.e("FantaNews", "Error parsing response");
                    }
                    if (NewsActivity.this.loadingDialog != null) {
                        NewsActivity.this.loadingDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (NewsActivity.this.isDestroyed()) {
                        return;
                    }
                    if (NewsActivity.this.loadingDialog != null) {
                        NewsActivity.this.loadingDialog.dismiss();
                    }
                    ToastUtils.normal(NewsActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            if (NewsActivity.this.loadingDialog != null) {
                NewsActivity.this.loadingDialog.dismiss();
            }
        }
    }

    /**
     * Rebuild the category labels, search entry first
     */
    private void rebuildCategoryList() {
        try {
            // Search stays first so position 0 keeps its meaning in bind and handleCategoryTap.
            // Categories with a null name get no label, so for categories A, unnamed, C the labels
            // are Cerca, A, C and C sits at strip position 2.
            this.categoryLabels.clear();
            this.categoryLabels.add(this.searchLabel);
            for (int i = 0; i < this.categories.size(); i++) {
                JSONObject category = this.categories.get(i);
                if (category == null || category.length() == 0 || category.isNull("name")) {
                    continue;
                }
                this.categoryLabels.add(category.optString("name", ""));
            }
            this.refreshCategoryList();
        } catch (Exception e) {
        }
    }

    /**
     * Show search input sheet
     */
    private void showSearchDialog() {
        try {
            BottomSheetHelper helper = new BottomSheetHelper(this.bottomSheet);
            // The sheet is prefilled with the last query; cancelling only dismisses it, while
            // submitting stores the text before searching.
            helper.showTextInputWithValue(this, "Cosa stai cercando?", "Cerca", "Annulla", this.searchQuery, new BottomSheetHelper.ClickCallback() {
                @Override
                public void onClick() {
                    NewsActivity.this.bottomSheet.dismissSheet();
                }
            }, new BottomSheetHelper.TextCallback() {
                @Override
                public void onClick(String item) {
                    try {
                        NewsActivity.this.bottomSheet.dismissSheet();
                        NewsActivity.this.searchQuery = item;
                        NewsActivity.this.searchNews(item);
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Search news by text
     */
    private void searchNews(final String query) {
        try{
            // Null or empty text sends no request and keeps the current list.
            if(query == null || query.isEmpty()) return;
            this.loadingDialog = ProgressDialogs.show(this, "FantaNews", "Caricamento in corso...", true, false);
            ApiClient.searchNews(query, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (NewsActivity.this.isDestroyed()) {
                        return;
                    }
                    Log.d("FantaNews Team", "FantaNews " + statusCode);
                    try {
                        List<JSONObject> searchItems = new ArrayList<JSONObject>();
                        JSONArray allNews = response.getJSONArray("news");
                        if (allNews != null) {
                            for (int i = 0; i < allNews.length(); i++) {
                                searchItems.add(allNews.getJSONObject(i));
                            }
                        }
                        NewsActivity.this.titleView.setText(allLabel);
                        NewsActivity.this.setTeamMode(false);
                        NewsActivity.this.tintFavoriteIcon(false);
                        // The query is passed to categorySelection.selectTeam before the strip is
                        // rebuilt and redrawn with that selection.
                        NewsActivity.this.categorySelection.selectTeam(query);
                        NewsActivity.this.rebuildCategoryList();

                        NewsActivity.this.setArticles(searchItems);
                    } catch (JSONException e) {
                        Log.e("FantaNews", "Error parsing response");
                    }
                    if (NewsActivity.this.loadingDialog != null) {
                        NewsActivity.this.loadingDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (NewsActivity.this.isDestroyed()) {
                        return;
                    }
                    if (NewsActivity.this.loadingDialog != null) {
                        NewsActivity.this.loadingDialog.dismiss();
                    }
                    ToastUtils.normal(NewsActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            if (NewsActivity.this.loadingDialog != null) {
                NewsActivity.this.loadingDialog.dismiss();
            }
        }
    }

    /**
     * Adapter for recyclerview
     */
    private class NewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * Type values returned by getItemViewType: a null entry is an ad cell, anything else an
         * article.
         */
        private final int viewTypeAd = 1;
        private final int viewTypeNews = 0;

        public NewsAdapter() {
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                if (getItemViewType(position) == viewTypeAd) {
                    AdViewHolder vh = (AdViewHolder) holder;
                    vh.bindAds();
                } else {
                    NewsViewHolder vh = (NewsViewHolder) holder;
                    vh.bind(getItem(position), position);
                }
            } catch (Exception e) {
            }
        }

        /**
         * getItem and getItemCount pick the same list by teamMode at call time, which is why every
         * mode change is followed by refreshNewsList.
         */
        private JSONObject getItem(int position) {
            if (isTeamMode()) return teamFeedItems.get(position);
            return displayedItems.get(position);
        }

        @Override
        public int getItemCount() {
            if (isTeamMode()) return teamFeedItems.size();
            return displayedItems.size();
        }

        public void refresh() {
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            try {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                View cellView;

                // Ad cells use the in-feed box layout with its boxParentView container; every
                // other type uses the small news card.
                switch (viewType) {
                    case viewTypeAd:
                        cellView = layoutInflater.inflate(R.layout.livescores_infeed, parent, false);
                        holder = new AdViewHolder(cellView);
                        break;
                    default:
                        cellView = layoutInflater.inflate(R.layout.new_small_news, parent, false);
                        holder = new NewsViewHolder(cellView);
                        break;
                }
            } catch (Exception e) {}

            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the inserted placeholder is null, since entries parsed from JSON arrays come
            // from getJSONObject, which throws rather than returning null.
            if (getItem(position) != null) {
                return viewTypeNews;
            }
            return viewTypeAd;
        }

        /**
         * The view holder of an in-feed ad
         */
        public class AdViewHolder extends RecyclerView.ViewHolder
        {
            private LinearLayout adContainer = null;

            public AdViewHolder(View view)
            {
                super(view);
                this.adContainer = view.findViewById(R.id.boxParentView);
            }

            private void clearAds() {
                try {
                    this.adContainer.removeAllViews();
                } catch (Exception e) {
                }
            }

            public void bindAds() {
                try {
                    // Removing every child first also detaches the shared banner if this container
                    // held it, so it can be added again below.
                    clearAds();
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    float density = dm.density;
                    int width = dm.widthPixels;

                    // An 8 dp transparent spacer the width of the screen, shown only together with
                    // the banner; at density 2.0 it is 16 px tall.
                    View dummy = new View(NewsActivity.this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, (int) (8 * density));
                    dummy.setLayoutParams(params);
                    dummy.setBackgroundColor(Color.TRANSPARENT);
                    dummy.setVisibility(View.GONE);
                    this.adContainer.addView(dummy);

                    boolean willLoad = false;
                    // The banners are created once per activity: willLoad is true only on the call
                    // that creates one, so only that call requests an ad.
                    if(MyApplication.isApplovinBoxEnabled())
                    {
                        if(maxBanner == null)
                        {
                            willLoad = true;
                            maxBanner = new MaxAdView("YOUR_MAX_AD_UNIT_ID", MaxAdFormat.MREC, NewsActivity.this);
                            maxBanner.setLocalExtraParameter("google_content_url", "https://www.sportsnews.example");
                            maxBanner.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            maxBanner.setBackgroundColor(ContextCompat.getColor(NewsActivity.this, R.color.white));
                            this.adContainer.addView(maxBanner);
                        }
                    }
                    else if(adMobBanner == null)
                    {
                        willLoad = true;
                        adMobBanner = new AdView(NewsActivity.this);
                        adMobBanner.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
                        adMobBanner.setAdSize(AdSize.MEDIUM_RECTANGLE);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        adMobBanner.setLayoutParams(lp);
                        this.adContainer.addView(adMobBanner);
                    }
                    try {
                        // Attaches the existing banner to this cell; addView throws
                        // IllegalStateException when the view already has a parent, as it does
                        // right after its creation above, and the catch absorbs it.
                        this.adContainer.addView(MyApplication.isApplovinBoxEnabled() ? maxBanner : adMobBanner);
                    }
                    catch (Exception e)
                    {
                    }

                    // With the feature flag set, the banner and spacer are hidden and no ad is
                    // requested.
                    if(MyApplication.hasFeature("remove_ads_2025"))
                    {
                        if(MyApplication.isApplovinBoxEnabled()) maxBanner.setVisibility(View.GONE);
                        else adMobBanner.setVisibility(View.GONE);
                        dummy.setVisibility(View.GONE);
                    }
                    else
                    {
                        if(MyApplication.isApplovinBoxEnabled()) maxBanner.setVisibility(View.VISIBLE);
                        else adMobBanner.setVisibility(View.VISIBLE);
                        dummy.setVisibility(View.VISIBLE);

                        if(willLoad)
                        {
                            if(MyApplication.isApplovinBoxEnabled())
                            {
                                // The DTB bid for an adWidth by adHeight slot runs first; its
                                // response on success, or its error on failure, is handed to
                                // maxBanner as a local extra, and in both cases the banner then
                                // loads with the revenue listener set.
                                DTBAdRequest adLoader = new DTBAdRequest(MyApplication.getAmazonNetworkInfo());
                                adLoader.setSizes(new DTBAdSize(adWidth, adHeight, "YOUR_APS_MREC_SLOT_UUID"));
                                adLoader.loadAd(new DTBAdCallback() {
                                    @Override
                                    public void onFailure(AdError adError) {
                                        try {
                                            Log.e("AdError", "Oops banner ad load has failed: " + adError.getMessage());
                                            maxBanner.setLocalExtraParameter("amazon_ad_error", adError);
                                            maxBanner.setRevenueListener(AnalyticsHelper.revenueListener);
                                            maxBanner.loadAd();
                                        } catch (Exception e) {}
                                    }

                                    @Override
                                    public void onSuccess(DTBAdResponse adResponse) {
                                        try {
                                            maxBanner.setLocalExtraParameter("amazon_ad_response", adResponse);
                                            maxBanner.setRevenueListener(AnalyticsHelper.revenueListener);
                                            maxBanner.loadAd();
                                        } catch (Exception e) {}
                                    }
                                });
                            }
                            else
                            {
                                // The AdMob path attaches the DTB bundle both as network extras
                                // and as custom event extras, then loads the request.
                                Bundle extras = DTBAdUtil.createAdMobBannerRequestBundle("YOUR_APS_ADMOB_SLOT_UUID", adWidth, adHeight);
                                AdRequest request = new AdRequest.Builder().addNetworkExtrasBundle(APSAdMobCustomEvent.class, extras).addCustomEventExtrasBundle(APSAdMobCustomBannerEvent.class, extras).setContentUrl("https://www.sportsnews.example").build();
                                adMobBanner.loadAd(request);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        /**
         * The view holder of a news item
         */
        public class NewsViewHolder extends RecyclerView.ViewHolder
        {
            private CardView card;
            private ImageView image;
            private TextView title;
            private TextView category;
            private TextView date;

            public NewsViewHolder(View view)
            {
                super(view);
                card = view.findViewById(R.id.newsCard);
                image = view.findViewById(R.id.newsImage);
                title = view.findViewById(R.id.newsTitle);
                category = view.findViewById(R.id.newsCategory);
                date = view.findViewById(R.id.newsDate);
            }

            /// <summary>
            /// Reset data
            /// </summary>
            private void reset() {
                // Clears recycled content, so an item lacking a field does not show the previous
                // item's value.
                try {
                    this.image.setImageDrawable(null);
                    this.title.setText("");
                    this.category.setText("");
                    this.date.setText("");
                    this.card.setClickable(false);
                    this.card.setOnClickListener(null);
                } catch (Exception e) {
                }
            }

            /**
             * Bind a news item
             * @param item item
             * @param position position
             */
            public void bind(final JSONObject item, final int position)
            {
                try{
                    this.reset();
                    // A null or empty item leaves the cell blank and without click handling.
                    if (item == null || item.length() == 0) return;

                    // Title
                    if(item.has("title") && !item.isNull("title")) this.title.setText(item.getString("title"));
                    else this.title.setText("");

                    // Image source order: thumbnail, then image, then the bundled fantanews
                    // drawable.
                    if(item.has("thumbnail") && !item.isNull("thumbnail")) ImageLoader.getInstance().displayImage(item.getString("thumbnail"), this.image, imageOptions);
                    else if(item.has("image") && !item.isNull("image")) ImageLoader.getInstance().displayImage(item.getString("image"), this.image, imageOptions);
                    else this.image.setImageResource(R.drawable.fantanews);

                    // Label order: first entry of categories in upper case, NEWS for an empty
                    // array, else a non-empty source in upper case, else NEWS; categories mercato
                    // and serie a show MERCATO.
                    if(item.has("categories") && !item.isNull("categories"))
                    {
                        JSONArray categories = item.getJSONArray("categories");
                        if (categories.length() > 0) {
                            this.category.setText(categories.getString(0).toUpperCase());
                        } else {
                            this.category.setText("NEWS");
                        }
                    }
                    else if(item.has("source") && !item.isNull("source"))
                    {
                        String source = item.optString("source", "");
                        if(!source.isEmpty()) this.category.setText(source.toUpperCase());
                        else this.category.setText("NEWS");
                    }
                    else this.category.setText("NEWS");

                    // Date
                    if(item.has("date") && !item.isNull("date")) this.date.setText(item.getString("date"));
                    else this.date.setText("");

                    // Card click
                    this.card.setClickable(false);
                    // setOnClickListener makes the card clickable again, so the
                    // setClickable(false) above does not block taps.
                    this.card.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Items with api_url open the native reader with api_url as url
                                // and the item url as contentUrl; others open the single-article
                                // screen with url and title. A missing url or title throws, and
                                // the catch drops the tap.
                                if (item.has("api_url") && !item.isNull("api_url")) {
                                    String apiUrl = item.getString("api_url");
                                    String contentUrl = item.getString("url");
                                    Intent intent = new Intent(NewsActivity.this, FantaNewsNativeActivity.class);
                                    intent.putExtra("url", apiUrl);
                                    intent.putExtra("contentUrl", contentUrl);
                                    NewsActivity.this.startActivity(intent);
                                } else {
                                    String url = item.getString("url");
                                    String title = item.getString("title");
                                    Intent intent = new Intent(NewsActivity.this, FantanewsSingleActivity.class);
                                    intent.putExtra("url", url);
                                    intent.putExtra("title", title);
                                    NewsActivity.this.startActivity(intent);
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }
                catch(Exception e)
                {

                }
            }
        }
    }
}
