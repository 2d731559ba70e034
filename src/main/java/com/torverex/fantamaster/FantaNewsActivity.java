/*
 * Shows a list of news articles held as JSON objects, with one placeholder row inserted, and lets
 * the user switch between the general feed and a per-team feed chosen from an options submenu. On
 * create, a cached copy of the general feed is shown first if present. A network request then
 * replaces feedItems, and it rebuilds the visible list only while the filter is still "Tutte".
 * Choosing a team fetches that team's news into teamNews and rebuilds items from it, while
 * choosing "Tutte" rebuilds items from feedItems without a request. A loading dialog covers each
 * request and is dismissed by its callbacks or in onPause.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;

public class FantaNewsActivity extends MyBaseActivity {

    /**
     * Bound to items. Changes to that list appear only after notifyDataSetChanged.
     */
    private NewsAdapter adapter;
    /**
     * Rows actually displayed: the current feed's entries plus one null entry that stands for the
     * placeholder row.
     */
    private List<JSONObject> items;
    /**
     * Latest general feed, from the cache or the network. Keeping it separate lets the unfiltered
     * view be restored without a new request.
     */
    private List<JSONObject> feedItems;
    /**
     * Latest team feed fetched for selectedFilter.
     */
    private List<JSONObject> teamNews;

    /**
     * Title of the checked submenu entry. "Tutte" selects the general feed, and any other value is
     * a team name passed to the team news request.
     */
    private String selectedFilter;

    /**
     * Current progress dialog. Each team request replaces it, and onPause sets it to null, after
     * which request callbacks skip dismissing.
     */
    private Dialog loadingDialog;

    /**
     * First item of the options menu, whose submenu holds the filter entries. It is null until
     * onCreateOptionsMenu runs.
     */
    private MenuItem filterMenuItem;

    /**
     * Renders two row kinds: article rows from fantanews_single and a placeholder row from
     * null_item for null entries. It reads the outer items field, which is the same list object
     * passed to its constructor in onCreate.
     */
    private class NewsAdapter extends ArrayAdapter<JSONObject> {

        public NewsAdapter(Context context, int textViewResourceId, List<JSONObject> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry marks the placeholder (type 1), and any article is type 0. Because
            // getViewTypeCount reports 2, the recycled view handed to getView matches the row's
            // type.
            JSONObject item = items.get(position);
            return item == null ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            View v = view;

            if (getItemViewType(position) == 0) {

                // News row
                if (v == null) {
                    // Inflated without attaching to parent, since the ListView attaches the
                    // returned row itself.
                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.fantanews_single, parent, false);
                }

                JSONObject newsItem = items.get(position);

                ImageView premiumIcon = v.findViewById(R.id.premiumIcon);
                // An article with a non-null api_url shows the premium icon. The click handler
                // uses the same test to choose the native reader.
                if (newsItem.has("api_url") && !newsItem.isNull("api_url")) {
                    premiumIcon.setVisibility(View.VISIBLE);
                } else {
                    premiumIcon.setVisibility(View.GONE);
                }

                TextView titleView = v.findViewById(R.id.news_title);
                titleView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                // A missing field makes getString throw. Setting empty text then clears any value
                // left from a recycled row.
                try {
                    titleView.setText(newsItem.getString("title"));
                } catch (Exception e) {
                    titleView.setText("");
                }

                TextView sourceView = v.findViewById(R.id.news_source);
                sourceView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                try {
                    sourceView.setText(newsItem.getString("source"));
                } catch (Exception e) {
                    sourceView.setText("");
                }

                TextView dateView = v.findViewById(R.id.news_date);
                dateView.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
                try {
                    dateView.setText(newsItem.getString("date"));
                } catch (Exception e) {
                    dateView.setText("");
                }

                TextView categoryView = v.findViewById(R.id.newsCategory);
                categoryView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                try {
                    // Only the first category is shown, upper-cased. For example, ["serie
                    // a","mercato"] shows "SERIE A". A missing, null or empty categories value, or
                    // one that is not an array, hides the label.
                    if (newsItem.has("categories") && !newsItem.isNull("categories")) {
                        JSONArray categories = newsItem.getJSONArray("categories");
                        if (categories.length() > 0) {
                            categoryView.setVisibility(View.VISIBLE);
                            categoryView.setText(categories.getString(0).toUpperCase());
                        } else {
                            categoryView.setVisibility(View.GONE);
                        }
                    } else {
                        categoryView.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    categoryView.setVisibility(View.GONE);
                }

                ImageView imageView = v.findViewById(R.id.news_image);
                com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
                com.nostra13.universalimageloader.core.DisplayImageOptions options = MyApplication.newsImageOptions();

                // isNull is also true when the key is absent. In that case, and when reading
                // fails, an empty URI is passed, so the loader is still called for this ImageView
                // and the options decide what an empty URI shows.
                if (!newsItem.isNull("image")) {
                    try {
                        imageLoader.displayImage(newsItem.getString("image"), imageView, options);
                    } catch (Exception e) {
                        imageLoader.displayImage("", imageView, options);
                    }
                } else {
                    imageLoader.displayImage("", imageView, options);
                }

                try {
                    // Each URL in tracking_pixels is fetched through the image loader with memory
                    // and disk caching off, only to log when loading starts, fails or completes;
                    // the bitmap is not used. This runs each time the row is bound, including when
                    // a scrolled-back row is rebound.
                    if (newsItem.has("tracking_pixels") && !newsItem.isNull("tracking_pixels")) {
                        JSONArray jsonArray = newsItem.getJSONArray("tracking_pixels");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            final String trackingPixel = jsonArray.getString(i);
                            com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                                    .cacheInMemory(false)
                                    .cacheOnDisk(false)
                                    .build();
                            Log.i("Ads", "Found tracking pixel: " + trackingPixel);
                            com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(trackingPixel, imageOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    Log.i("Ads", "Loading tracking pixel: " + trackingPixel);
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                                    Log.e("Ads", "Failed to load tracking pixel: " + trackingPixel);
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    Log.i("Ads", "Loaded tracking pixel: " + trackingPixel);
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                }

            } else {

                // Placeholder row
                if (v == null) {
                    // The placeholder has no data to bind, so a recycled view is returned
                    // unchanged.
                    LayoutInflater vi;
                    vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.null_item, parent, false);
                }

            }

            return v;

        }

    }

    /**
     * Rebuilds items from feedItems and inserts the placeholder. With 5 articles the null goes to
     * index 3, between the third and fourth. With exactly 3 it is appended and also ends at index
     * 3. With 2 it lands at index 2, and an empty feed leaves only the placeholder.
     */
    private void refreshList() {
        items.clear();
        items.addAll(feedItems);
        // Placeholder row at position 3, or at the end of shorter lists
        if (items.size() > 3) {
            items.add(3, null);
        } else {
            items.add(null);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fantanews_activity);

        // Starts unfiltered, matching the "Tutte" entry that onCreateOptionsMenu adds as checked.
        selectedFilter = "Tutte";
        teamNews = new ArrayList<>();

        feedItems = new ArrayList<>();
        items = new ArrayList<>();
        // The adapter holds this items object. The list must therefore be created before the
        // adapter and afterwards only cleared and refilled, never reassigned.
        adapter = new NewsAdapter(this, R.layout.fantanews_single, items);
        final ListView listView = findViewById(R.id.fantaNewsList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // position is used directly as an index into items. The placeholder's null
                    // entry ignores the tap.
                    JSONObject item = items.get(position);
                    if(item ==null)return;

                    // Premium articles open FantaNewsNativeActivity with api_url as "url" and the
                    // article url as "contentUrl". Others open FantanewsSingleActivity with url
                    // and title. Any missing field throws, and the tap is dropped silently.
                    if (item.has("api_url") && !item.isNull("api_url")) {
                        String url = item.getString("api_url");
                        String contentUrl = item.getString("url");
                        Intent intent = new Intent(FantaNewsActivity.this, FantaNewsNativeActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("contentUrl", contentUrl);
                        startActivity(intent);
                    } else {
                        String url = item.getString("url");
                        String title = item.getString("title");
                        Intent intent = new Intent(FantaNewsActivity.this, FantanewsSingleActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("title", title);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                }
            }
        });

        // Shown before the cache check so that a cache hit can dismiss it at once. Otherwise it
        // stays until a network callback.
        loadingDialog = ProgressDialogs.show(FantaNewsActivity.this, "FantaNews", "Caricamento in corso...", true, false);

        try {
            // A cached feed is parsed and shown immediately. The network request below runs in
            // every case and can replace it.
            if (cache.CacheManager.contains("fantanews_feed")) {

                Log.d("FantaNews", "Found cached articles");

                String responseString = cache.CacheManager.get("fantanews_feed", String.class);
                JSONObject response = new JSONObject(responseString);

                JSONArray arr = response.getJSONArray("fantanews");

                if (arr != null) {
                    feedItems.clear();

                    for (int i = 0; i < arr.length(); i++) {
                        this.feedItems.add(arr.getJSONObject(i));
                    }

                    refreshList();

                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }

                    Log.d("FantaNews", "Loaded cached articles " + items.size());
                } else {
                    Log.e("FantaNews", "Error access cache");
                }
            }
        } catch (Exception e) {
            Log.e("FantaNews", "Error access cache");
        }

        // Runs whatever the cache step did. Its callbacks arrive after onCreate returns, when the
        // user may already have chosen a team.
        ApiClient.getFantanews(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Log.d("FantaNews", "FantaNews " + statusCode);

                try {
                    // If parsing fails, refreshList is not called. The shown list and feedItems
                    // both keep their old entries.
                    List<JSONObject> parsed = new ArrayList<>();

                    JSONArray arr = response.getJSONArray("fantanews");
                    for (int i = 0; i < arr.length(); i++) {
                        parsed.add(arr.getJSONObject(i));
                    }

                    // feedItems is refreshed in every successful parse, so switching back to
                    // "Tutte" later shows this feed. The visible list is rebuilt only while no
                    // team is selected, so team results on screen are not overwritten.
                    feedItems.clear();
                    feedItems.addAll(parsed);

                    if ("Tutte".equalsIgnoreCase(selectedFilter)) {
                        refreshList();
                    }

                    // Stored under fantanews_feed, the key onCreate reads, so the next opening
                    // starts from this copy.
                    cache.CacheManager.putAsync("fantanews_feed", response.toString(), new cache.CacheWriteCallback() {

                        @Override
                        public void onSuccess() {
                            Log.d("FantaNews", "Cached fantanews");
                        }

                        @Override
                        public void onFailure(Exception e) {
                            Log.d("FantaNews", "Failed caching fantanews: " + e.getMessage());
                        }

                    });
                } catch (JSONException ex) {
                    Log.e("FantaNews", "Error parsing response");
                }

                // The dialog is dismissed after both a successful parse and a parse failure,
                // unless a team filter now owns it.
                if (loadingDialog != null && "Tutte".equalsIgnoreCase(selectedFilter)) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Routes the string-body failure to the JSON overload, so both failures share the
                // same dismissal and toast.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // While a team is selected, loadingDialog refers to the team request's dialog, so
                // it is left for that request to dismiss.
                if (loadingDialog != null && "Tutte".equalsIgnoreCase(selectedFilter)) {
                    loadingDialog.dismiss();
                }
                toast.ToastUtils.error(FantaNewsActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
            }
        });

        // Any exception from the interstitial call is swallowed so it cannot stop the screen from
        // opening.
        try {
            MyApplication app = (MyApplication) getApplication();
            app.maybeShowInterstitial(this);
        } catch (Exception e) {

        }

        AnalyticsHelper.noop();

        AnalyticsHelper.logEvent("Fantanews");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.fantanews, menu);

        // The first item in the fantanews menu resource is taken as the filter, and its submenu
        // receives the entries.
        filterMenuItem = menu.getItem(0);

        Menu subMenu = filterMenuItem.getSubMenu();
        // Every entry shares the favorite_team group and id 0, so onOptionsItemSelected recognises
        // them by group and reads the choice from the title.
        subMenu.add(R.id.favorite_team, 0, 0, "Tutte").setCheckable(true).setChecked(true);
        for (String team : TeamRepository.getTeamNames())
            subMenu.add(R.id.favorite_team, 0, 0, team).setCheckable(true).setChecked(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getGroupId() == R.id.favorite_team) {

            Menu subMenu = filterMenuItem.getSubMenu();

            int size = subMenu.size();

            // Clears every check before checking the chosen entry, so exactly one entry stays
            // checked.
            for (int i = 0; i < size; i++) {
                if (subMenu.getItem(i).isChecked()) {
                    subMenu.getItem(i).setChecked(false);
                }
            }

            item.setChecked(true);

            // The entry title becomes the filter. For a team it is also the name sent to
            // getTeamNews and saved as team_favorite.
            selectedFilter = item.getTitle().toString();
            if (filterMenuItem != null)
                filterMenuItem.setTitle(selectedFilter);

            if (!selectedFilter.equalsIgnoreCase("Tutte")) {
                LinearLayout layout = findViewById(R.id.teamLayout);
                layout.setVisibility(View.VISIBLE);

                TextView teamButton = findViewById(R.id.teamButton);
                // Shows the first three letters upper-cased, for example "Alpha" becomes "ALP".
                teamButton.setText(selectedFilter.substring(0, 3).toUpperCase());
                teamButton.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));

                ImageView teamImage = findViewById(R.id.teamImage);
                MyApplication.loadTeamLogo(teamImage, selectedFilter);

                // Each team choice opens a new dialog, and this request's callbacks dismiss it.
                loadingDialog = ProgressDialogs.show(FantaNewsActivity.this, "FantaNews", "Caricamento in corso...", true, false);
                ApiClient.getTeamNews(selectedFilter, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        Log.d("Teamnews", "Teamnews " + statusCode);

                        // Saved as soon as the request succeeds and before parsing, so the choice
                        // is stored even when the body cannot be parsed.
                        PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putString("team_favorite", selectedFilter).apply();
                        try {
                            // items is rebuilt only after the whole array is read. A parse failure
                            // leaves the visible list as it was, though teamNews may then hold
                            // part of the new feed.
                            teamNews.clear();

                            JSONArray arr = response.getJSONArray("teamnews");
                            for (int i = 0; i < arr.length(); i++) {
                                teamNews.add(arr.getJSONObject(i));
                            }

                            // The same rebuild as refreshList, applied to teamNews. The
                            // placeholder goes at index 3 when there are more than three articles,
                            // otherwise it is appended.
                            items.clear();
                            items.addAll(teamNews);
                            if (items.size() > 3)
                                items.add(3, null);
                            else
                                items.add(null);
                            if (adapter != null)
                                adapter.notifyDataSetChanged();

                            cache.CacheManager.putAsync("teamnews_feed", response.toString(), new cache.CacheWriteCallback() {
                                @Override
                                public void onSuccess() {
                                    Log.d("Teamnews", "Cached team news");
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    Log.d("Teamnews", "Failed caching team news: " + e.getMessage());
                                }
                            });
                        } catch (JSONException ex) {
                            Log.e("Teamnews", "Error parsing response");
                        }

                        // Dismissed whether or not parsing succeeded. The reference is null if the
                        // activity was paused meanwhile.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        toast.ToastUtils.error(FantaNewsActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // Back to the general feed: the team header hides and items is rebuilt from the
                // stored feedItems without a new request.
                LinearLayout layout = findViewById(R.id.teamLayout);
                layout.setVisibility(View.GONE);

                refreshList();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Dismissing here keeps the dialog from outliving the visible activity. Nulling the field
        // makes later request callbacks skip their dismiss call.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.onPause();
    }

}
