/*
 * Runs the app's home screen: a toolbar with a logo, a navigation drawer, and one vertical
 * RecyclerView whose rows sit at fixed positions (carousel, user leagues, sponsor banner, news, an
 * optional native ad, videos and tool links). Fields on the activity hold the fetched JSON, and
 * the inner adapters read them directly on every bind, so each network or cache update writes a
 * field and then calls the matching notify method. onCreate reads the cached summary and leagues,
 * builds the views and starts the one-off checks (mail confirmation, unread count, native ad,
 * notification permission, app update). onResume handles pending deep links, league-join requests
 * and consent, and refreshes stale data. onPause and onDestroy stop the carousel timer, and
 * onDestroy also releases the ad and the update listener.
 */
package com.torverex.fantamaster;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.makeramen.roundedimageview.RoundedImageView;
import com.torverex.fantamaster.ballottaggi.BallottaggiActivity;
import com.torverex.fantamaster.leaguecreation.LeagueSelectorActivity;
import com.torverex.fantamaster.specialLeagues.SpecialLeaguesActivity;
import com.torverex.fantamaster.newOnboarding.OnBoardingNewActivity;
import com.torverex.fantamaster.newguida.GuidaNewActivity;
import com.torverex.fantamaster.newlive.NewLiveActivity;
import com.torverex.fantamaster.newmarks.NewMarksActivity;
import com.torverex.fantamaster.news.NewsActivity;
import com.torverex.fantamaster.newstats.NewStatsActivity;

import app.consent.ConsentUtils;
import app.ui.picker.PickerDialog;
import promo.PremiumPromptBuilder;
import promo.PromoDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.teads.sdk.TeadsMediationSettings;
import tv.teads.sdk.utils.userConsent.TCFVersion;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

/**
 * The activity is its own drawer item listener. The inner adapters are non-static, so they read
 * fields such as newsArray, videosArray and visibleLeagues at bind time, and a change to one of
 * these fields appears only after the matching notify call.
 */
public class MainActivity extends MyBaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set to true just before a consent update is requested, and set back to false on error or
     * when the callback finds the activity destroyed. onResume requests only while it is false, so
     * a second request is not started while one is still pending.
     */
    private boolean consentRequested = false;
    /**
     * Assigned in requestConsentInfo and read in onConsentInfoUpdated. That callback is registered
     * by the same call that assigns this field, so the field is set before the callback reads it.
     */
    private ConsentInformation consentInfo;
    /**
     * Set to true when the settings screen returns RESULT_OK. The next successful league cache
     * write then updates notification topics even inside the three-hour throttle window, and
     * clears this flag so the override applies only once.
     */
    private boolean forceChannelUpdate = false;
    /**
     * News list from the summary. Index 0 feeds the big news row; indices 1 and 2 feed the two
     * small news rows.
     */
    private JSONArray newsArray = null;
    /**
     * Summary object whose is_live flag chooses the live icon in the bottom menu. A null value
     * counts as not live.
     */
    private JSONObject liveObject = null;
    private HomeAdapter homeAdapter;
    /**
     * Created only when the home list builds the leagues row (view type 1), so it stays null until
     * that row is laid out. notifyLeaguesChanged checks for null for this reason.
     */
    private LeaguesAdapter leaguesAdapter;
    private JSONArray categoriesArray = null;
    private JSONArray videosArray = null;
    /**
     * Full league list from the server or the cache, hidden leagues included. showHiddenLeagues
     * searches this list.
     */
    private JSONArray leaguesArray = null;
    /**
     * leaguesArray with hidden leagues removed and the last selected league moved to the front.
     * The leagues row and the chat screen use this list.
     */
    private JSONArray visibleLeagues = null;
    /**
     * Switches HomeAdapter between its 10-row and 11-row layouts. It becomes true only in the
     * native ad load callback and is not reset in this class.
     */
    private boolean hasNativeAd = false;
    private MaxNativeAdView nativeAdView;
    private MaxAd nativeAd;
    private MaxNativeAdLoader nativeAdLoader;
    /**
     * Banner settings read as JSON keys active, height, src, background_color, click_url and
     * click_event. While null or inactive, the banner image is collapsed to zero height.
     */
    private JSONObject sponsorBanner;

    private CarouselAdapter carouselAdapter;
    /**
     * Assigned when the carousel row's view holder is created. The timer task and
     * smoothScrollCarouselTo return early while it is null.
     */
    private RecyclerView carouselRecycler;
    /**
     * True while the user drags the carousel. Auto-scroll neither schedules nor advances while it
     * is set.
     */
    private boolean userScrolling;
    /**
     * Guards startCarouselAutoScroll so at most one autoScrollTask is pending on the handler. A
     * second post would make the carousel advance twice per period.
     */
    private boolean carouselScheduled;
    /**
     * A Handler built with the no-argument constructor uses the looper of the thread that creates
     * the activity, so the timer task runs there.
     */
    private Handler handler = new Handler();
    /**
     * Seconds between automatic carousel advances. onCreate can replace it with the remote "timer"
     * value; zero or a negative value turns auto-scroll off.
     */
    private int carouselDelaySeconds = 5;
    /**
     * Starts as an empty array so the carousel adapter's length checks never meet null when no
     * remote config is present.
     */
    private JSONArray carouselSlides = new JSONArray();


    private InstallStateUpdatedListener installListener;
    /**
     * Created only in checkAppUpdate. When that check is skipped it stays null, and
     * checkDownloadedUpdate, startUpdateFlow, the snackbar action and unregisterUpdateListener all
     * return early or do nothing.
     */
    private AppUpdateManager appUpdateManager;

    private ActivityResultLauncher<String> permissionLauncher;
    /**
     * Its spinner is stopped by refreshDatabase's callbacks. The summary refresh does not touch
     * it.
     */
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set in onCreateOptionsMenu. setBadgeCount does nothing while it is null, so badge updates
     * that arrive before the menu exists are dropped.
     */
    private MenuItem chatMenuItem;

    /**
     * Drawer header views, looked up in onCreate and switched by updateAccountHeader according to
     * the login state.
     */
    private RelativeLayout loggedInLayout;
    private RelativeLayout loggedOutLayout;
    private RelativeLayout loginButton;
    private ImageView avatarImage;
    private TextView accountNameText;
    private TextView accountLinkText;
    private LinearLayout palmaresButton;

    /**
     * Both registrations happen at construction time. registerForActivityResult must be called
     * before the activity reaches STARTED, and a constructor call meets that rule. The method
     * reference captures this instance for the install listener used by startUpdateFlow and
     * unregisterUpdateListener.
     */
    public MainActivity(){
        installListener = this::onInstallStateChanged;
        permissionLauncher  = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                MainActivity::ignoreResult
        );
    }

    /**
     * Writes the unread count into the chat action view's badge. Any failure, such as a missing
     * view, is swallowed so badge updates cannot crash the screen.
     */
    private void setBadgeCount(int count) {
        try {
            // The menu is created after onCreate, so counts delivered before then are ignored.
            if (chatMenuItem == null) return;
            View actionView = chatMenuItem.getActionView();
            TextView badgeCount = actionView.findViewById(R.id.notificationBadgeCount);
            badgeCount.setText(String.valueOf(count));
            if (count == 0) {
                // INVISIBLE rather than GONE keeps the badge's space, so the chat icon does not
                // shift when the count drops to zero.
                badgeCount.setVisibility(View.INVISIBLE);
            } else {
                badgeCount.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Downloads the season database through ApiClient.getLatestDb and swaps the file in place. A
     * 304 response keeps the current file, a 200 response replaces it, and any other outcome shows
     * an error toast.
     */
    private void refreshDatabase() {
        // The timestamp is written before the request starts, so a failed download still counts as
        // a refresh and refreshDatabaseIfStale waits another hour before retrying.
        PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putLong("lastRefreshedDb", System.currentTimeMillis()).apply();

        // The file path is read up front so the copy step can write to it after the database has
        // been closed.
        final String path = SeasonDatabase.getInstance(2025).getReadableDatabase().getPath();

        try {
            // The handler is built with the activity as context and delivers the body as a File.
            // Each callback stops the pull-to-refresh spinner before doing anything else.
            ApiClient.getLatestDb(new FileAsyncHttpResponseHandler(MainActivity.this) {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File response) {
                    if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                    toast.ToastUtils.error(MainActivity.this, "Errore durante l'aggiornamento del database", Toast.LENGTH_SHORT, true).show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    if (swipeRefresh != null) swipeRefresh.setRefreshing(false);

                    // Not modified: the local database already matches the server, so nothing is
                    // copied.
                    if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        // Not modified
                    } else if (statusCode == HttpURLConnection.HTTP_OK) {
                        // The lock is held across close, copy and reopen so code that goes through
                        // TeamRepository's lock does not read while the file is being replaced.
                        // The finally block releases it even when the copy throws.
                        TeamRepository.acquireLock();

                        try {
                            // Closing the open handle before overwriting the file keeps it from
                            // reading a half-written file.
                            SeasonDatabase.getInstance(2025).getReadableDatabase().close();

                            try (FileInputStream in = new FileInputStream(file)) {
                                // copyStream closes both streams itself; the try-with-resources
                                // then closes the input stream a second time.
                                copyStream(in, new FileOutputStream(path));
                            }

                            // Reopens the same instance so later readers see the new file.
                            SeasonDatabase.getInstance(2025).getReadableDatabase();
                        } catch (Exception e) {
                            Log.e("Main", "Exception while reading and writing new db");
                            toast.ToastUtils.error(MainActivity.this, "Errore durante l'aggiornamento del database", Toast.LENGTH_SHORT, true).show();
                        } finally {
                            TeamRepository.releaseLock();
                        }
                    } else {
                        // Any other success status, for example 204, is treated as a failed
                        // update.
                        toast.ToastUtils.error(MainActivity.this, "Errore durante l'aggiornamento del database", Toast.LENGTH_SHORT, true).show();
                    }
                }


            });

        } catch (Exception e) {
            // Reached only if starting the request itself throws. The spinner is stopped here
            // because no callback will run.
            Log.e("Main", "Exception while computing md5");
            if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
            toast.ToastUtils.error(MainActivity.this, "Errore durante l'aggiornamento del database", Toast.LENGTH_SHORT, true).show();
        }

    }


    /**
     * Rebinds the whole leagues row. This is needed after any change to visibleLeagues, because
     * LeaguesAdapter reads that field directly.
     */
    private void notifyLeaguesChanged() {
        if (leaguesAdapter != null) leaguesAdapter.notifyDataSetChanged();
    }

    /**
     * Starts the video player with the whole video list as a JSON string and the tapped index. The
     * result comes back under request code 33, where onActivityResult reports watched ids and
     * applies like counts.
     */
    private void openVideoPlayer(JSONObject video, int index) {
        try {
            // With no videos there is nothing to play, so the tap does nothing.
            if (videosArray == null || videosArray.length() == 0) return;
            Intent intent = new Intent(MainActivity.this, HomeVideoPlayerActivity.class);
            intent.putExtra("start", index);
            intent.putExtra("videos", videosArray.toString());
            startActivityForResult(intent, 33);


        } catch (Exception e) {
            Log.e("Main", e.getLocalizedMessage());
        }
    }

    /**
     * Switches the bottom menu's live icon and shows its highlighted background only while
     * liveObject reports is_live as true; a null object shows the off state.
     */
    private void updateLiveIcon() {
        ImageView liveIcon = findViewById(R.id.menuLiveIcon);
        RoundedImageView liveBackground = findViewById(R.id.menuLiveBackground);
        if (liveObject != null && liveObject.optBoolean("is_live")) {
            liveIcon.setImageResource(R.drawable.menu_live_on);
            liveBackground.setVisibility(View.VISIBLE);
        } else {
            liveIcon.setImageResource(R.drawable.menu_live_off);
            liveBackground.setVisibility(View.GONE);
        }
    }

    /**
     * Rebinds the news block after the news or ad state changes. The range starts at position 3
     * (big news) and covers the ad slot when one is present.
     */
    private void refreshNewsItems() {
        if (homeAdapter == null) return;

        if (hasNativeAd) {
            // With the ad, positions 3 to 6 are the big news, the ad and two small news rows.
            homeAdapter.notifyItemRangeChanged(3, 4);
        } else {
            // Without the ad, positions 3 to 5 are the big news and two small news rows.
            homeAdapter.notifyItemRangeChanged(3, 3);
        }
    }

    /**
     * Sends the new address through ApiClient.changeEmail behind a blocking progress dialog. On
     * success the session user is replaced with the returned user object.
     */
    private void resendConfirmationEmail(String email) {
        if (!SessionManager.getInstance().isLoggedIn()) return;
        final Dialog progress = ProgressDialogs.show(this, "CONFERMA EMAIL", "Operazione in corso...", true, false);

        ApiClient.changeEmail(email, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A plain-text failure is passed on with a null body, so the JSON handler's
                // getString throws and the generic error message is shown.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // When the activity is already destroyed, the dialog and toasts are skipped so
                // nothing is shown on a dead window.
                if (MainActivity.this.isDestroyed()) {
                    return;
                }
                progress.dismiss();
                try {
                    toast.ToastUtils.error(MainActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    toast.ToastUtils.error(MainActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (MainActivity.this.isDestroyed()) {
                    return;
                }
                progress.dismiss();
                // Login is checked again after the wait, because the user may have logged out
                // while the request was in flight.
                if (!SessionManager.getInstance().isLoggedIn()) return;
                toast.ToastUtils.success(MainActivity.this, "Email aggiornata con successo!", Toast.LENGTH_LONG).show();
                try {
                    // A response without a user object leaves the session unchanged and the error
                    // is swallowed; the success toast has already been shown.
                    SessionManager.getInstance().updateUser(response.getJSONObject("user"));
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Opens a league from the cached copy when one younger than 24 hours exists, otherwise from
     * the server. It also remembers the league as the last selected one, which filterHiddenLeagues
     * uses to put it first next time.
     */
    private void openLeague(final JSONObject myLeague) {
        try {
            long leagueId = myLeague.getLong("id");

            // Save the selected league ID when the user taps it
            PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putLong("lastSelectedLeague", leagueId).apply();

            // One cache entry per league id, holding the league JSON as a string.
            String cacheKey = "user_league_" + leagueId;

            if (cache.CacheManager.contains(cacheKey)) {
                String cachedJson = cache.CacheManager.get(cacheKey, String.class);
                if (cachedJson != null) {
                    JSONObject cachedLeague = new JSONObject(cachedJson);
                    // The stamp is stored in seconds by fetchAndOpenLeague. A missing stamp
                    // becomes 0, which is always stale.
                    long cacheTimestamp = cachedLeague.has("_cache_timestamp") ?
                            cachedLeague.getLong("_cache_timestamp") : 0;
                    // Seconds, to match the stored stamp. Example: stored 1000 and now 87000 gives
                    // 86000, which is under 86400, so the cache is used.
                    long currentTime = System.currentTimeMillis() / 1000;

                    // Cache valid for 24 hours
                    if (currentTime - cacheTimestamp < 86400) {
                        // true becomes the "YES" updateCache extra, telling the league screen the
                        // data came from the cache.
                        openLeagueScreen(cachedLeague, true);
                        return;
                    }
                }
            }
            // Cache expired or doesn't exist, fetch from server
            fetchAndOpenLeague(myLeague);

        } catch (Exception e) {
            Log.e("Cache", "Error accessing league: " + e.getMessage());
            // A parse error or cache failure falls back to the network instead of blocking the
            // tap.
            fetchAndOpenLeague(myLeague);
        }
    }

    /**
     * Fetches the league with ApiClient.getLeague behind a progress dialog. Only a JSON object
     * containing "league" counts as success; every other callback dismisses the dialog and shows
     * the connection error.
     */
    private void fetchAndOpenLeague(final JSONObject myLeague) {
        try {
            // Every callback dismisses this dialog, except when the activity has already been
            // destroyed.
            final Dialog progress = ProgressDialogs.show(this, "LEGA", "Caricamento in corso...", true, false);
            ApiClient.getLeague(myLeague.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    if (MainActivity.this.isDestroyed()) {
                        return;
                    }
                    progress.dismiss();
                    toast.ToastUtils.error(MainActivity.this, "Errore durante l'accesso alla lega. Verificare la connessione.", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    if (MainActivity.this.isDestroyed()) {
                        return;
                    }
                    progress.dismiss();
                    toast.ToastUtils.error(MainActivity.this, "Errore durante l'accesso alla lega. Verificare la connessione.", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (MainActivity.this.isDestroyed()) {
                        return;
                    }
                    progress.dismiss();
                    try {
                        toast.ToastUtils.error(MainActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        toast.ToastUtils.error(MainActivity.this, "Errore durante l'accesso alla lega. Verificare la connessione.", Toast.LENGTH_LONG).show();
                    }
                }

                // A 2xx reply with a plain-text body carries no league, so it is reported like a
                // failure.
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    if (MainActivity.this.isDestroyed()) {
                        return;
                    }
                    progress.dismiss();
                    toast.ToastUtils.error(MainActivity.this, "Errore durante l'accesso alla lega. Verificare la connessione.", Toast.LENGTH_LONG).show();
                }

                // A JSON array reply is also unusable here and is reported as an error.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    if (MainActivity.this.isDestroyed()) {
                        return;
                    }
                    progress.dismiss();
                    toast.ToastUtils.error(MainActivity.this, "Errore durante l'accesso alla lega. Verificare la connessione.", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (MainActivity.this.isDestroyed()) {
                        return;
                    }
                    progress.dismiss();
                    try {
                        JSONObject league = response.getJSONObject("league");
                        // The stamp is in seconds, the unit openLeague compares against when it
                        // later reads the cache.
                        league.put("_cache_timestamp", System.currentTimeMillis() / 1000);
                        // The league screen starts before the cache write. If cacheLeague throws,
                        // the error toast appears even though the screen is already open.
                        openLeagueScreen(league, false);
                        MyApplication.cacheLeague(league);
                    } catch (Exception e) {
                        toast.ToastUtils.error(MainActivity.this, "Errore durante l'accesso alla lega. Verificare la connessione.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Reloads the logged-in user's leagues, refreshes the leagues row, stores the list in the
     * cache and, after a successful cache write, updates notification topics at most once every
     * three hours.
     */
    private void refreshLeagues() {
        ApiClient.getUserLeagues(SessionManager.getInstance().getId(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // An unauthorized reply ends the session locally: the header switches to
                // logged-out and both league lists are cleared so the row shows the logged-out
                // card.
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    SessionManager.getInstance().logout(false);
                    updateAccountHeader();
                    leaguesArray = null;
                    visibleLeagues = null;
                    notifyLeaguesChanged();
                }
                try {
                    // errorResponse can be null; getString then throws and the generic message is
                    // used.
                    toast.ToastUtils.error(MainActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    toast.ToastUtils.error(MainActivity.this, "Errore durante il caricamento delle leghe", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    leaguesArray = response.getJSONArray("leagues");
                    // Filtering runs on every reload so newly hidden leagues and the last selected
                    // league's position are applied to fresh data.
                    visibleLeagues = filterHiddenLeagues(leaguesArray);
                    notifyLeaguesChanged();
                    // The same per-user key that onCreate and onResume read, so the next launch
                    // can show leagues before the network answers.
                    cache.CacheManager.putAsync("user_leagues_" + SessionManager.getInstance().getId(), leaguesArray.toString(), new cache.CacheWriteCallback() {
                        @Override
                        public void onSuccess() {
                            try {
                                Long lastUpdate = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext)
                                        .getLong("lastUpdatedNotificationTopics", 0L);
                                Long now = System.currentTimeMillis();
                                // Example: a last update two hours ago gives 7,200,000 ms, which
                                // is below 10,800,000, so the update is skipped unless forced.
                                // Because of Math.abs, a stored time less than three hours in the
                                // future also counts as recent.
                                if (!forceChannelUpdate && Math.abs(now - lastUpdate) < 10800000L) {
                                    Log.d("Notifications", "Not updating channels");
                                } else {
                                    Log.i("Notifications", "Updating channels");
                                    // Cleared before the update so a settings change forces only
                                    // one refresh.
                                    forceChannelUpdate = false;
                                    PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit()
                                            .putLong("lastUpdatedNotificationTopics", now).apply();
                                    MyApplication.updateNotificationTopics();
                                }
                            } catch (Exception e) {
                                Log.e("Notifications", "Error while updating channels: " + e.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                        }
                    });
                } catch (JSONException e) {
                    toast.ToastUtils.error(MainActivity.this, "Errore durante il caricamento delle leghe", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    // Applies the updated like counts to the loaded videos
    private void applyLikesUpdates(JSONArray videoLikes) {
        // Each entry in videoLikes carries an id and a likes count. The count is copied onto the
        // first video in videosArray with the same id, and then the videos row is rebound.
        try {
            if (videoLikes == null || videoLikes.length() == 0) return;
            if (videosArray == null || videosArray.length() == 0) return;
            for (int i=0;i<videoLikes.length();i++) {
                // Entries without an id cannot match anything and are skipped.
                String id = videoLikes.getJSONObject(i).optString("id", "");
                if (id.isEmpty()) continue;
                for (int j=0;j<videosArray.length();j++) {
                    String videoId = videosArray.getJSONObject(j).optString("id", "").trim();
                    // Ids are compared after trimming and ignoring case; break stops at the first
                    // match, so duplicate video ids update only the earlier one.
                    if (videoId.equalsIgnoreCase(id.trim())) {
                        videosArray.getJSONObject(j).put("likes", videoLikes.getJSONObject(i).optInt("likes", 0));
                        break;
                    }
                }
            }
            // Rebinds the home row that shows videosArray so the new counts are displayed.
            refreshBallottaggiItem();
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks for the notification permission once per onCreate when it is not yet granted. The
     * launcher's result is ignored.
     */
    private void requestNotificationPermission() {
        try {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip
            // the request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Result sink for the permission launcher. The outcome is not stored; the next call to
     * requestNotificationPermission checks the permission again.
     */
    private static void ignoreResult(Boolean aBoolean) {
    }

    /**
     * Called after the summary refresh and after like updates, because the videos row reads
     * videosArray only when it is bound.
     */
    private void refreshBallottaggiItem() {
        if (homeAdapter == null) return;
        // Rebinds the videos row (type 9): position 6 without the native ad, 7 with it.
        homeAdapter.notifyItemChanged(hasNativeAd ? 7 : 6);
    }

    private void restoreCollapsedHeight(View view) {
        // A height collapsed when the videos row was created empty is kept in the view's tag.
        if (!(view.getTag() instanceof Integer)) return;
        // Puts back the height saved when the row was first collapsed, then clears the tag so
        // later binds leave the layout params alone.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = (Integer) view.getTag();
        view.setLayoutParams(params);
        view.setTag(null);
    }

    /**
     * Moves the carousel to an adapter position more slowly than a default smooth scroll and
     * aligns the target slide's start edge.
     */
    private void smoothScrollCarouselTo(int pos) {
        if (carouselRecycler == null) return;
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(this) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Milliseconds per pixel, so 100 divided by densityDpi means 100 ms per inch of
                // travel at any density. Example: at 400 dpi each pixel takes 0.25 ms.
                return 100f / displayMetrics.densityDpi;
            }

            @Override
            protected int getHorizontalSnapPreference() {
                // Stops with the target slide's leading edge at the start, matching the
                // PagerSnapHelper alignment used on this list.
                return SNAP_TO_START;
            }
        };
        smoothScroller.setTargetPosition(pos);
        ((LinearLayoutManager) carouselRecycler.getLayoutManager()).startSmoothScroll(smoothScroller);
    }

    /**
     * Reports watched video ids to ApiClient.getVideoViews; both callbacks ignore the response.
     * The user key is the account id when logged in, otherwise a random UUID kept in preferences.
     */
    private void sendVideoViews(ArrayList<String> videoIds) {
        try {
            if (videoIds == null || videoIds.isEmpty()) return;
            String uid = "";
            if (SessionManager.getInstance().isLoggedIn()) {
                uid = String.valueOf(SessionManager.getInstance().getId());
            } else {
                // The anonymous id is created once and then reused, so repeated views from the
                // same install share one key.
                uid = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("videos_random_user_id", "");
                if (uid == null || uid.isEmpty()) {
                    uid = java.util.UUID.randomUUID().toString();
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("videos_random_user_id", uid).apply();
                }
            }
            // Example: ids ["a", "b"] become the single parameter "a,b".
            String idsConcat = TextUtils.join(",", videoIds);

            ApiClient.getVideoViews(uid, idsConcat, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                }
            });


        } catch (Exception e) {
        }
    }

    /**
     * Shows the home free-trial promo to non-premium users only when three time gates pass; every
     * failure is swallowed.
     */
    private void maybeShowFreeTrialDialog() {
        try {
            long now = System.currentTimeMillis();
            if (MyApplication.isPremiumUser()) return;

            long lastShown = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getLong("FreeTrialDialogLastShown", 0);
            // Gate 1: any free-trial dialog shown less than a day ago, including one shown from
            // another screen that writes this key, blocks this one. 0 means never shown and
            // passes.
            if (lastShown > 0 && Math.abs(now - lastShown) < 86400000) return; // 1 day

            long firstLaunchTime = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getLong("first_app_launch", 0);
            // Gate 2: a missing first-launch time, or one less than a day old, blocks the dialog.
            if (firstLaunchTime == 0 || Math.abs(now - firstLaunchTime) < 86400000) return; // 1 day

            lastShown = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getLong("FreeTrialDialogHomeLastShown", 0);
            // Gate 3: the home copy waits seven days between showings. Example: shown three days
            // ago passes gate 1 but is stopped here.
            if (lastShown > 0 && Math.abs(now - lastShown) < 604800000) return; // 7 day

            final PremiumPromptBuilder builder = new PremiumPromptBuilder("PROVA GRATIS\nIL MASTER PACK\nPER 7 GIORNI");
            builder.setSubtitle("SBLOCCA TUTTE LE FUNZIONALITÀ DELL'APP");
            builder.setMessage("Rimuovi la pubblicità e sblocca tutte le funzionalità Premium");
            builder.setPrimaryButtonText("PROVA GRATIS 7 GIORNI");
            builder.setSeparatorText("OPPURE");
            builder.setSecondaryButtonText("NON VOGLIO ESSERE UN UTENTE PREMIUM");

            PromoDialog d = new PromoDialog(this, builder, new PromoDialog.PremiumPromptListener() {
                @Override
                public void onPrimaryClick() {
                    try {
                        AnalyticsHelper.logEventWithParam("FreeTrialCTAClicked", "home");
                        MyApplication.openInAppPurchaseDirect(MainActivity.this, true);

                    } catch (Exception e) {
                    }
                }

                @Override
                public void onSecondaryClick() {
                }
            });

            d.show();

            AnalyticsHelper.logEventWithParam("FreeTrialDialogShow", "home");
            // Both keys are written so gate 1 and gate 3 restart from this moment.
            PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putLong("FreeTrialDialogHomeLastShown", now).putLong("FreeTrialDialogLastShown", now).apply();

        } catch (Exception e) {
        }
    }

    /**
     * Copies all bytes in 1024-byte chunks and flushes. Both streams are closed in every case, the
     * output first.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        try {
            // The loop stops when read returns -1 at end of stream, and also on a read of 0.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
        } finally {
            // Nested finally blocks make sure the input is closed even when closing the output
            // throws.
            try {
                out.close();
            } finally {
                in.close();
            }
        }
    }

    /**
     * Starts the once-a-day flexible update check through the Play Core update manager. Devices
     * flagged by isHuaweiDevice skip it.
     */
    private void checkAppUpdate() {
        try {
            if (MyApplication.isHuaweiDevice(this)) return;
            // shouldCheckAppVersion returns false while no positive timestamp is stored, so this
            // check runs only once that preference has a value.
            if (!shouldCheckAppVersion()) return;
            appUpdateManager = AppUpdateManagerFactory.create(this);

            // Runs asynchronously; only success is handled, and a failed lookup is silently
            // dropped.
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(this::handleStartupUpdate);
        } catch (Exception ignored) {
        }
    }

    /**
     * Only logged-in, unconfirmed users trigger the server lookup that may show the confirmation
     * dialog.
     */
    private void checkEmailConfirmation() {
        if (!SessionManager.getInstance().isLoggedIn()) return;
        if (!SessionManager.getInstance().isConfirmed()) {
            fetchEmailConfirmation();
        }
    }

    /**
     * Called from onResume so an update that finished downloading while the app was in the
     * background still shows the restart snackbar. It does nothing when checkAppUpdate never
     * created the manager.
     */
    private void checkDownloadedUpdate() {
        try {
            if (appUpdateManager == null) return;
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(this::handleDownloadedUpdate);
        } catch (Exception ignored) {
        }
    }

    /**
     * Releases the current ad first and then the loader itself. It is called before
     * super.onDestroy in onDestroy.
     */
    private void destroyNativeAd() {
        try {
            if (nativeAdLoader == null) return;

            if (nativeAd != null) {
                nativeAdLoader.destroy(nativeAd);
            }

            nativeAdLoader.destroy();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns a new array without hidden leagues, with the last selected league moved to the front
     * and the others kept in their original order. Example: leagues with ids 1, 2 and 3, last
     * selected 2 and 3 hidden give [2, 1]. A null input returns null.
     */
    private JSONArray filterHiddenLeagues(JSONArray leagues) {
        if (leagues == null) return null;

        // 0 is the default when no league has been selected yet.
        long lastSelectedId = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getLong("lastSelectedLeague", 0L);
        // Hidden ids are stored as strings, so each league id is converted before the lookup.
        Set<String> hiddenLeagueIds = MyApplication.getHiddenLeagues();
        JSONArray visibleLeagues = new JSONArray();

        // Skip hidden leagues and put the last selected league first
        for (int i = 0; i < leagues.length(); i++) {
            try {
                JSONObject myLeague = leagues.getJSONObject(i);
                long leagueId = myLeague.getLong("id");

                if (!hiddenLeagueIds.contains(String.valueOf(leagueId))) {
                    // The selected league is placed first by rebuilding the list: it goes in
                    // first, followed by everything collected so far. If two entries share that
                    // id, the later one ends up first.
                    if (lastSelectedId == leagueId) {
                        JSONArray newList = new JSONArray();
                        newList.put(myLeague);
                        for (int j = 0; j < visibleLeagues.length(); j++) {
                            newList.put(visibleLeagues.getJSONObject(j));
                        }
                        visibleLeagues = newList;
                    } else {
                        visibleLeagues.put(myLeague);
                    }
                }
            } catch (Exception ignored) {}
        }

        return visibleLeagues;
    }

    /**
     * Sets the chat badge from the server's unread count. Logged-out users and failed requests
     * show 0.
     */
    private void loadUnreadCount() {
        try {
            if (!SessionManager.getInstance().isLoggedIn()) {
                setBadgeCount(0);
                return;
            }
            ApiClient.getUnreadCount(new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (MainActivity.this.isDestroyed()) {
                        return;
                    }
                    setBadgeCount(0);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Starts at 0, and the finally block always applies it, so a malformed or null
                    // "unread" still resets the badge instead of leaving an old number.
                    int count = 0;
                    try {
                        if (response != null && response.has("unread") && !response.isNull("unread")) {
                            count = response.optInt("unread", 0);
                        }
                    } catch (Exception e) {
                    } finally {
                        setBadgeCount(count);
                    }
                }

            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Fetches the confirmation state, stores it in the session and, if the session still counts as
     * unconfirmed, asks the user to confirm the address.
     */
    private void fetchEmailConfirmation() {
        ApiClient.getEmailConfirmation(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (MainActivity.this.isDestroyed()) {
                    return;
                }
                if (!SessionManager.getInstance().isLoggedIn()) return;
                try {
                    String confirmation = response.getString("confirmation");
                    SessionManager.getInstance().setConfirmation(confirmation);

                    if (!SessionManager.getInstance().isConfirmed()) {
                        showConfirmEmailDialog();
                    }
                } catch (Exception e) {
                }
            }

        });
    }

    /**
     * Logged-in users get the chat screen with their visible leagues as a JSON string (an empty
     * array when none are loaded); others get a warning and the login screen.
     */
    private void openChat() {
        try {
            if (SessionManager.getInstance().isLoggedIn()) {
                Intent intent = new Intent(MainActivity.this, ChatRoomsActivity.class);
                JSONArray myLeagues = visibleLeagues != null ? visibleLeagues : new JSONArray();
                intent.putExtra("leagues", myLeagues.toString());
                startActivity(intent);
            } else {
                toast.ToastUtils.warning(MainActivity.this, "Per accedere alla chat e’ necessario avere un account").show();
                startActivity(new Intent(MainActivity.this, LoginNewActivity.class));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Switches the drawer header between the logged-in and logged-out layouts. It is called on
     * every resume and after a 401 logout, so it must work with either session state.
     */
    private void updateAccountHeader() {
        try {
            if (SessionManager.getInstance().isLoggedIn()) {
                accountNameText.setText(SessionManager.getInstance().getName());
                loggedOutLayout.setVisibility(View.GONE);
                loggedInLayout.setVisibility(View.VISIBLE);

                String imageLink = SessionManager.getInstance().getProfilePicUrl();
                // Without a profile picture URL the default player image is shown, which also
                // replaces an image left from a previous account.
                if (imageLink != null && !imageLink.isEmpty()) {
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(imageLink, avatarImage, AppUtils.DISPLAY_OPTIONS);
                } else {
                    avatarImage.setImageResource(R.drawable.player);
                }
            } else {
                loggedOutLayout.setVisibility(View.VISIBLE);
                loggedInLayout.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * True only when a positive timestamp is stored and at least 24 hours have passed since it.
     * Example: a stored time 25 hours ago returns true; none stored returns false.
     */
    private boolean shouldCheckAppVersion() {
        try {
            long lastTime = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getLong("check_app_version_timestamp", 0);
            if (lastTime <= 0) return false;
            Date now = new Date();
            if (now.getTime() - lastTime < 86400000) return false;

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Asks for a team name and joins the league by link. The dialog stays open when the trimmed
     * name is empty; otherwise it closes, a progress dialog runs during the request, and the
     * leagues reload afterwards.
     */
    private void showJoinLeagueDialog(long leagueId, String leagueName) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.join_league_by_link);
        dialog.setCancelable(true);

        Button button = dialog.findViewById(R.id.joinLinkButton);
        final EditText editText = dialog.findViewById(R.id.joinLinkTeamName);
        button.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        editText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        TextView titleText = dialog.findViewById(R.id.joinLinkTitle);
        titleText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        TextView infoText = dialog.findViewById(R.id.joinLinkLabel);
        infoText.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String teamName = editText.getText().toString().trim();
                // An empty name leaves the input dialog open so the user can correct it.
                if (!teamName.isEmpty()) {
                    dialog.dismiss();
                    final Dialog progress = ProgressDialogs.show(MainActivity.this, "LEGHE", "Iscrizione in corso...", true, false);

                    ApiClient.joinLeagueByLink(leagueId, teamName, leagueName, new JsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // A plain-text failure is passed on with a null body, which leads to
                            // the generic error text.
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            if (MainActivity.this.isDestroyed()) {
                                return;
                            }
                            if (progress != null) progress.dismiss();

                            try {
                                toast.ToastUtils.error(MainActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                toast.ToastUtils.error(MainActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            if (MainActivity.this.isDestroyed()) {
                                return;
                            }
                            if (progress != null) progress.dismiss();

                            // 202 Accepted means the request still waits for the league admin; any
                            // other success means the user has joined.
                            if (statusCode == HttpURLConnection.HTTP_ACCEPTED) {
                                toast.ToastUtils.success(MainActivity.this, "Richiesta di iscrizione inviata con successo! Attendi l'approvazione da parte dell'admin.").show();
                            } else {
                                toast.ToastUtils.success(MainActivity.this, "Congratulazioni! Ti sei iscritto alla Lega").show();
                            }

                            // Reloads leagues so a league the user has joined appears in the home
                            // row.
                            refreshLeagues();
                        }

                    });
                } else {
                    toast.ToastUtils.error(MainActivity.this, "Il nome che hai inserito non e' valido").show();
                }

            }
        });

        dialog.show();
    }

    /**
     * Records the check time for the daily throttle and, if an update exists that allows the
     * flexible type, starts that flow. Immediate-only updates are not started here.
     */
    private void handleStartupUpdate(AppUpdateInfo info) {
        saveUpdateCheckTime();

        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            if (info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                startUpdateFlow(info, AppUpdateType.FLEXIBLE);
            }
        }
    }

    /**
     * Used on resume: an update already downloaded in the background only needs the restart
     * prompt.
     */
    private void handleDownloadedUpdate(AppUpdateInfo info) {
        if (info.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateReadySnackbar();
        }
    }

    /**
     * Listener registered before the flexible flow; it reacts only to DOWNLOADED and offers the
     * restart snackbar.
     */
    private void onInstallStateChanged(InstallState state) {
        int status = state.installStatus();
        if (status == InstallStatus.DOWNLOADED) {
            showUpdateReadySnackbar();
        }
    }

    /**
     * Consent update callback. Statuses REQUIRED and UNKNOWN show the form right away;
     * NOT_REQUIRED does nothing. Any other status shows the form only for non-premium users
     * without stored consent whose form is due.
     */
    private void onConsentInfoUpdated() {
        if (isDestroyed()) {
            // Resetting the flag lets a later onResume request again, since this instance can no
            // longer show a form.
            consentRequested = false;
            return;
        }

        int status = consentInfo.getConsentStatus();

        if (status == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            return;
        }

        if (status == ConsentInformation.ConsentStatus.REQUIRED ||
                status == ConsentInformation.ConsentStatus.UNKNOWN) {

            // Marks a form as requested at application level before showing it.
            MyApplication.consentFormRequested = true;

            if (!isDestroyed()) {
                MyApplication.showConsentForm(this);
            }
            return;
        }

        // For any other status (such as obtained), the form is shown again only when all three
        // checks allow it.
        if (MyApplication.isPremiumUser() ||
                ConsentUtils.hasConsent() ||
                !ConsentUtils.isConsentFormDue()) {
            return;
        }

        MyApplication.consentFormRequested = true;
        if (!isDestroyed()) {
            MyApplication.showConsentForm(this);
        }
    }

    /**
     * Logs the form error and clears the flag so the next onResume retries the request.
     */
    private void onConsentError(FormError error) {
        Log.e("Consent", String.format("%s: %s",
                error.getErrorCode(),
                error.getMessage()));
        consentRequested = false;
    }

    /**
     * Configures the rating prompt library: the prompt appears only after 3 launches and 3 days,
     * and after a dismissal it waits another 3 launches and 3 days. Ratings under the four-star
     * threshold go to the mail feedback path.
     */
    private void showRateDialog() {
        new com.suddenh4x.ratingdialog.AppRating.Builder(this)
                .setIconDrawable(ContextCompat.getDrawable(this, R.drawable.logo_playstore))
                .setRateLaterButtonTextId(R.string.low_rate_after)
                .setTitleTextId(R.string.title_review)
                .setMessageTextId(R.string.message_review)
                .setConfirmButtonTextId(R.string.cta_confirm)

                .setStoreRatingTitleTextId(R.string.store_title)
                .setStoreRatingMessageTextId(R.string.store_message)
                .setRateNowButtonTextId(R.string.cta_confirm)

                .setRatingThreshold(com.suddenh4x.ratingdialog.preferences.RatingThreshold.FOUR)
                .setFeedbackTitleTextId(R.string.low_rate_title)
                .setNoFeedbackButtonTextId(R.string.low_rate_dismiss)
                .setRateNeverButtonTextId(R.string.low_rate_no)
                .setMailSettingsForFeedbackDialog(new com.suddenh4x.ratingdialog.preferences.MailSettings("supporto@leaguehub.example", "LeagueHub Android: Feedback", "", "Errore inviando la mail"))

                .setMinimumLaunchTimes(3)
                .setMinimumDays(3)
                .setMinimumLaunchTimesToShowAgain(3)
                .setMinimumDaysToShowAgain(3)

                .setRatingThreshold(com.suddenh4x.ratingdialog.preferences.RatingThreshold.FOUR)

                .setCustomTheme(R.style.RateDialog)

                .setMailFeedbackMessageTextId(R.string.mail_feedback)
                .setMailFeedbackButtonTextId(R.string.mail_cta)

                .setLoggingEnabled(false)
                .setDebug(false)

                .setRateNowButtonClickListener(new com.suddenh4x.ratingdialog.buttons.RateDialogClickListener() {
                    @Override
                    public void onClick() {
                        // The rate-now button opens the store listing, using the alternate app
                        // market on devices flagged by isHuaweiDevice.
                        if (MyApplication.isHuaweiDevice(MainActivity.this)) {
                            openHuaweiAppGallery();
                        } else openPlayStore();
                    }
                })
                .showIfMeetsConditions();
    }

    /**
     * Order matters: the layout and toolbar come first, then the cached data is loaded into
     * fields, and only then is HomeAdapter attached, so its first bind already sees that data. The
     * network checks run last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Application-wide setup runs here; a failure is ignored so the home screen still opens.
        try {
            ((MyApplication) getApplication()).initApp();
        } catch (Exception ignored) {
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);

        // Builds a logo-only custom title. Its width is the screen width in pixels minus 144 dp
        // converted to pixels, which leaves room for the toolbar buttons.
        try {
            // Get the screen width
            int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            // Example: a 1080 px screen at density 3 gives 1080 - 432 = 648 px.
            int screenWidthDp = screenWidth - DimensionUtils.dpToPx(144);

            // Create a LinearLayout as the custom title view
            LinearLayout layout = new LinearLayout(this);
            layout.setLayoutParams(new Toolbar.LayoutParams(screenWidthDp, Toolbar.LayoutParams.MATCH_PARENT));
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER);

            ImageView imageView = new ImageView(MainActivity.this);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(DimensionUtils.dpToPx(167), DimensionUtils.dpToPx(20));
            imageParams.setMargins(0, 0, 0, 0);
            imageView.setLayoutParams(imageParams);
            imageView.setImageResource(R.drawable.full_logo);
            layout.addView(imageView);

            getSupportActionBar().setCustomView(layout);

            // Applied again after setCustomView so the custom view keeps these params whatever
            // that call assigned.
            layout.setLayoutParams(new Toolbar.LayoutParams(screenWidthDp, Toolbar.LayoutParams.MATCH_PARENT));
        } catch (Exception ignored) {
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list shows the drawer icons in their own colors.
        navigationView.setItemIconTintList(null);

        Menu m = navigationView.getMenu();

        // Every titled drawer item is re-titled with the custom typeface span and an 18 dp size
        // span, both covering the whole title.
        for (int i = 0, len = m.size(); i < len; ++i) {
            final MenuItem mi = m.getItem(i);
            // Items without a title have nothing to style.
            if (mi.getTitle() == null || mi.getTitle().length() == 0)
                continue;
            SpannableString title = new SpannableString(mi.getTitle());
            title.setSpan(new CustomTypefaceSpan("", MyApplication.getTypeface("AkrobatBlack")), 0,
                    title.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            // Reduce size of title
            title.setSpan(new AbsoluteSizeSpan(18, true), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            mi.setTitle(title);
        }

        // All drawer links are wired inside one try block. If a view is missing, its
        // setOnClickListener throws and none of the listeners after it are set.
        try {
            View premiumButton = navigationView.findViewById(R.id.menuPremiumButton);
            premiumButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    MyApplication.openInAppPurchase(MainActivity.this);
                }
            });

            View fmToolsImage = navigationView.findViewById(R.id.fmtoolsImage);
            fmToolsImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Opens the external page in whatever app handles the link; without a
                        // handler the tap does nothing.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://leghe.leaguehub.example/tool/")));
                    } catch (Exception ignored) {
                    }
                }
            });

            View fmOddsImage = navigationView.findViewById(R.id.fmoddsImage);
            fmOddsImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://odds.leaguehub.example")));
                    } catch (Exception ignored) {
                    }
                }
            });

            View fmChampionsImage = navigationView.findViewById(R.id.fmchampionsImage);
            fmChampionsImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Tries the store app's market scheme first; when no app handles it,
                        // startActivity throws and the web listing is opened instead.
                        Uri uri = Uri.parse("market://details?id=" + "com.example.tournament");
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(goToMarket);
                    } catch (Exception e) {
                        try {
                            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + "com.example.tournament");
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(goToMarket);
                        } catch (Exception ignored) {
                        }
                    }
                }
            });

            View igImage = navigationView.findViewById(R.id.menuSocialInstagram);
            igImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri = Uri.parse("https://instagram.com/_u/leaguehubapp");
                    Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);
                    // setPackage limits the link to the social app. If that app is not installed,
                    // startActivity throws and the web profile is opened instead.
                    instagramIntent.setPackage("com.instagram.android");

                    try {
                        startActivity(instagramIntent);
                    } catch (Exception ex) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://instagram.com/leaguehubapp")));
                        } catch (Exception ignored) {
                        }
                    }
                }
            });

            View fbImage = navigationView.findViewById(R.id.menuSocialFacebook);
            fbImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri = Uri.parse("https://facebook.com/leaguehubapp");
                    Intent intent;

                    try {
                        // getApplicationInfo throws when the app is not installed, so the web link
                        // stays. An installed and enabled app gets its own link scheme.
                        ApplicationInfo applicationInfo =
                                getPackageManager().getApplicationInfo("com.facebook.katana", PackageManager.GET_META_DATA);
                        if (applicationInfo.enabled) {
                            uri = Uri.parse("fb://facewebmodal/f?href=" +
                                    "https://facebook.com/leaguehubapp");
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        intent = new Intent(Intent.ACTION_VIEW, uri);

                        startActivity(intent);
                    } catch (Exception ignored) {
                    }
                }
            });

            View tkImage = navigationView.findViewById(R.id.menuSocialTiktok);
            tkImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.tiktok.com/@leaguehubapp")));
                    } catch (Exception ignored) {
                    }
                }
            });

            View ytImage = navigationView.findViewById(R.id.menuSocialYoutube);
            ytImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same pattern as the other social links: the app's own package is tried
                    // first, then a web page.
                    Uri uri = Uri.parse("https://www.youtube.com/channel/YOUR_CHANNEL_ID");
                    Intent youtubeIntent = new Intent(Intent.ACTION_VIEW, uri);
                    youtubeIntent.setPackage("com.google.android.youtube");

                    try {
                        startActivity(youtubeIntent);
                    } catch (Exception ex) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://www.leaguehub.example/youtube")));
                        } catch (Exception ignored) {
                        }
                    }
                }
            });

            View tgImage = navigationView.findViewById(R.id.menuSocialTelegram);
            tgImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri = Uri.parse("https://t.me/examplechannel");
                    try {
                        // An installed and enabled messaging app receives its own resolve link;
                        // otherwise the web link opens.
                        ApplicationInfo applicationInfo =
                                getPackageManager().getApplicationInfo("org.telegram.messenger", PackageManager.GET_META_DATA);
                        if (applicationInfo.enabled) {
                            uri = Uri.parse("tg://resolve?domain=leaguehubofficial");
                        }
                    } catch (Exception ignored) {
                    }

                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (Exception ignored) {
                    }
                }
            });

        } catch (Exception ignored) {
        }

        // Shows the last cached summary at once. A missing cache entry, a null value or a parse
        // failure forces a network refresh instead.
        try {
            if (cache.CacheManager.contains("home_summary")) {
                String jsonString = cache.CacheManager.get("home_summary", String.class);
                if (jsonString != null) {
                    JSONObject summary = new JSONObject(jsonString);
                    // news and live are required: if either is missing, getJSONArray or
                    // getJSONObject throws and the catch forces a refresh. videos and categories
                    // are optional.
                    newsArray = summary.getJSONArray("news");
                    liveObject = summary.getJSONObject("live");
                    if (!summary.isNull("videos")) videosArray = summary.getJSONArray("videos");
                    if (!summary.isNull("categories"))
                        categoriesArray = summary.getJSONArray("categories");
                } else {
                    refreshSummaryIfStale(true);
                }
            } else {
                refreshSummaryIfStale(true);
            }
        } catch (Exception e) {
            refreshSummaryIfStale(true);
        }

        // Cached leagues for the logged-in user are loaded before the adapter exists, so the
        // leagues row's first bind already has data.
        if (SessionManager.getInstance().isLoggedIn()) {
            try {
                String cacheKey = "user_leagues_" + SessionManager.getInstance().getId();

                if (cache.CacheManager.contains(cacheKey)) {
                    String jsonString = cache.CacheManager.get(cacheKey, String.class);
                    if (jsonString != null) {
                        leaguesArray = new JSONArray(jsonString);
                        visibleLeagues = filterHiddenLeagues(leaguesArray);
                    }
                }
            } catch (Exception ex) {
            }
        }

        // Remote carousel config: a JSON object with "timer" in seconds and a "slides" array.
        // Invalid JSON leaves the defaults of 5 seconds and no slides.
        String jsonCarouselString = AnalyticsHelper.getString("adv_home_carousel");
        if (jsonCarouselString != null && !jsonCarouselString.isEmpty()) {
            try {
                JSONObject jsonCarouselObject = new JSONObject(jsonCarouselString);
                carouselDelaySeconds = jsonCarouselObject.optInt("timer", 5);
                JSONArray slides = jsonCarouselObject.optJSONArray("slides");
                if (slides != null) {
                    carouselSlides = slides;
                }
            } catch (Exception ex) {
            }
        }

        RecyclerView recyclerView = findViewById(R.id.homeRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // With no item animator, the many notify calls rebind rows in place without fade or move
        // animations.
        recyclerView.setItemAnimator(null);

        homeAdapter = new HomeAdapter();
        recyclerView.setAdapter(homeAdapter);

        swipeRefresh = findViewById(R.id.swipe_container);
        swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.white);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh forces both the summary and the database download, skipping
                // their staleness windows.
                refreshSummaryIfStale(true);
                refreshDatabaseIfStale(true);
            }

        });

        NavigationView nv = findViewById(R.id.nav_view);
        // All header views come from header 0 of the drawer; updateAccountHeader relies on these
        // fields being set here.
        loggedInLayout = (RelativeLayout) nv.getHeaderView(0).findViewById(R.id.nav_layout_logged_in);
        loggedOutLayout = (RelativeLayout) nv.getHeaderView(0).findViewById(R.id.nav_layout_not_logged_in);

        loginButton = (RelativeLayout) nv.getHeaderView(0).findViewById(R.id.loginButton);
        loginButton.setClickable(true);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, LoginNewActivity.class));
            }
        });

        avatarImage = (ImageView) nv.getHeaderView(0).findViewById(R.id.imageView);
        avatarImage.setClickable(true);
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Avatar, name and account link open the account screen only when logged in; while
                // logged out their layout is hidden.
                if (SessionManager.getInstance().isLoggedIn()) {
                    startActivity(new Intent(MainActivity.this, AccountActivity.class));
                }
            }
        });

        accountNameText = (TextView) nv.getHeaderView(0).findViewById(R.id.textView);
        accountNameText.setClickable(true);
        accountNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SessionManager.getInstance().isLoggedIn()) {
                    startActivity(new Intent(MainActivity.this, AccountActivity.class));
                }
            }
        });

        accountLinkText = (TextView) nv.getHeaderView(0).findViewById(R.id.textAccount);
        // Underlines the existing label text in place.
        SpannableString spanString = new SpannableString(accountLinkText.getText());
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        accountLinkText.setText(spanString);

        accountLinkText.setClickable(true);
        accountLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SessionManager.getInstance().isLoggedIn()) {
                    startActivity(new Intent(MainActivity.this, AccountActivity.class));
                }
            }
        });

        palmaresButton = (LinearLayout) nv.getHeaderView(0).findViewById(R.id.palmaresButton);
        palmaresButton.setClickable(true);
        palmaresButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trophy list needs a user id, so it does nothing while logged out.
                if (!SessionManager.getInstance().isLoggedIn()) return;

                Intent intent = new Intent(MainActivity.this, UserPalmaresNewActivity.class);
                intent.putExtra("user", SessionManager.getInstance().getId());
                startActivity(intent);
            }
        });

        Button premiumButton = findViewById(R.id.premiumButton);
        premiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyApplication.openInAppPurchase(MainActivity.this);
            }
        });

        findViewById(R.id.menuLineupsLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ExpectedActivity.class));
            }
        });

        findViewById(R.id.menuDoubtsLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, BallottaggiActivity.class));
            }
        });

        findViewById(R.id.menuLiveLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(MainActivity.this, NewLiveActivity.class));
            }
        });

        findViewById(R.id.menuMarksLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(MainActivity.this, NewMarksActivity.class));
            }
        });

        findViewById(R.id.menuStatsLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(MainActivity.this, NewStatsActivity.class));
            }
        });

        // Applies the live state from the cached summary, if any, before the network answers.
        updateLiveIcon();

        // Shows the rating prompt only if the library's launch and day conditions are met.
        showRateDialog();
        LinearLayout premiumLayout = (LinearLayout) findViewById(R.id.premiumLayout);
        // Owners of the purchased product get the promo layout collapsed to zero height and made
        // invisible, so it takes no space.
        if (MyApplication.isProductPurchased("remove_ads_2025")) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) premiumLayout.getLayoutParams();
            params.height = 0;
            premiumLayout.setLayoutParams(params);
            premiumLayout.setVisibility(View.INVISIBLE);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) premiumLayout.getLayoutParams();
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            premiumLayout.setLayoutParams(params);
            premiumLayout.setVisibility(View.VISIBLE);
        }

        // Narrow screens get 12 dp side padding on the bottom menu.
        if (DimensionUtils.isSmallScreen()) {
            LinearLayout menuLayout = (LinearLayout) findViewById(R.id.menuLayout);
            int smallPadding = DimensionUtils.dpToPx(12);
            menuLayout.setPadding(smallPadding, 0, smallPadding, 0);
        }

        // The remaining startup checks each handle their own errors and run independently, so
        // their order here does not matter for correctness.
        checkEmailConfirmation();

        loadUnreadCount();
        loadNativeAd();
        SessionManager.getInstance().refreshPurchases();
        requestNotificationPermission();
        checkAppUpdate();
    }

    /**
     * Ignores every title set on the activity, so the toolbar keeps only the custom logo view.
     */
    @Override
    public void setTitle(CharSequence title) {
    }

    /**
     * Back closes the open drawer first; only with the drawer closed does the activity handle back
     * normally.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The chat item uses a custom action view with a badge. Taps on a custom action view do not
     * reach onOptionsItemSelected, so the view gets its own click listener.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        this.chatMenuItem = menu.findItem(R.id.action_chat);
        this.chatMenuItem.setActionView(R.layout.chat_badge);
        ((TextView) this.chatMenuItem.getActionView().findViewById(R.id.notificationBadgeCount)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        this.chatMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.openChat();
            }
        });
        // Starts the badge hidden; loadUnreadCount fills in the real value once it answers.
        setBadgeCount(0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_chat) {
            openChat();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.impostazioni) {
            Intent intent = new Intent(MainActivity.this, PreferencesActivity.class);
            // Request code 2 lets onActivityResult decide whether notification topics must be
            // forced on the next league refresh.
            MainActivity.this.startActivityForResult(intent, 2);
        } else if (item.getItemId() == R.id.help) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.leaguehub.example/guide/")));
            } catch (Exception e) {
                toast.ToastUtils.info(MainActivity.this, "Il sistema non puo' aprire l'url. Accedere da browser a https://www.leaguehub.example/guide/ o contattare il supporto a supporto@leaguehub.example", Toast.LENGTH_LONG).show();
            }
        } else if (item.getItemId() == R.id.contatti) {
            Intent intent = new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("mailto:" + "supporto@leaguehub.example"));
            intent.putExtra(Intent.EXTRA_SUBJECT, "LeagueHub Android: Feedback");
            intent.putExtra(Intent.EXTRA_TEXT, "");
            // Without an app that handles mailto, nothing happens.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(Intent.createChooser(intent, "Contatta LeagueHub"));
            }
        } else if (item.getItemId() == R.id.valuta) {
            final String appName = getPackageName();
            // On devices flagged by isHuaweiDevice, the market's review intent is tried first,
            // then its details link, then a web page.
            if (MyApplication.isHuaweiDevice(this)) {
                try {
                    try {
                        Intent intent = new Intent("com.huawei.appmarket.intent.action.guidecomment");
                        intent.setPackage("com.huawei.appmarket");
                        startActivity(intent);
                    } catch (Exception e) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("appmarket://details?id=" + appName)));
                        } catch (Exception e1) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://appgallery.cloud.huawei.com/marketshare/app/YOUR_APP_ID")));
                            } catch (Exception e2) {
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/examplechannel/" + appName)));
                } catch (Exception e3) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/examplechannel/" + appName)));
                    } catch (Exception ignored) {
                    }
                }
            }
        } else if (item.getItemId() == R.id.info) {
            Intent intent = new Intent(MainActivity.this, InfoActivity.class);
            MainActivity.this.startActivity(intent);
        } else if (item.getItemId() == R.id.invita) {
            // The picker's item id matches the label index: 0 contacts, 1 email, 2 SMS, then the
            // share targets.
            final PickerDialog pickerDialog = new PickerDialog(MainActivity.this, "INVITI");
            pickerDialog.addItems(PickerDialog.createTextItems(new CharSequence[]{"RUBRICA", "EMAIL", "SMS", "WHATSAPP", "FACEBOOK", "TWITTER", "GOOGLE+"}, 0));
            pickerDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Example: the WhatsApp row logs the event "Invited_method3".
                    AnalyticsHelper.logEvent("Invited_method" + String.valueOf(id));

                    switch ((int) id) {
                        case 0:
                            Intent intent = new Intent(Intent.ACTION_PICK,
                                    ContactsContract.Contacts.CONTENT_URI);
                            // Request code 1 is handled at the end of onActivityResult, which
                            // turns the picked contact into an SMS or email invite.
                            startActivityForResult(intent, 1);
                            break;
                        case 1:
                            Intent mailIntent = new Intent();
                            mailIntent.setAction(Intent.ACTION_SEND);
                            mailIntent.putExtra(Intent.EXTRA_TEXT, "Ciao, unisciti a me su LeagueHub http://www.leaguehub.example");
                            mailIntent.setType("message/rfc822");
                            startActivity(Intent.createChooser(mailIntent, "INVITI"));
                            break;
                        case 2:
                            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                            smsIntent.setData(Uri.parse("sms:"));
                            smsIntent.putExtra("sms_body", "Ciao, unisciti a me su LeagueHub http://www.leaguehub.example");
                            startActivity(smsIntent);
                            break;
                        case 3:
                            try {
                                // getPackageInfo throws when the app is missing, which leads to
                                // the "not installed" warning instead of a failed share.
                                getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                                Intent waIntent = new Intent(Intent.ACTION_SEND);
                                waIntent.setType("text/plain");
                                waIntent.setPackage("com.whatsapp");
                                waIntent.putExtra(Intent.EXTRA_TEXT, "Ciao, unisciti a me su LeagueHub http://www.leaguehub.example");
                                startActivity(waIntent);
                            } catch (Exception e) {
                                toast.ToastUtils.warning(MainActivity.this, "WhatsApp non è installato sul tuo smartphone", Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 4:
                            try {
                                getPackageManager().getPackageInfo("com.facebook.katana", PackageManager.GET_META_DATA);
                                Intent fbIntent = new Intent(Intent.ACTION_SEND);
                                fbIntent.setType("text/plain");
                                fbIntent.setPackage("com.facebook.katana");
                                fbIntent.putExtra(Intent.EXTRA_TEXT, "Ciao, unisciti a me su LeagueHub http://www.leaguehub.example");
                                startActivity(fbIntent);
                            } catch (Exception e) {
                                toast.ToastUtils.warning(MainActivity.this, "Facebook non è installato sul tuo smartphone", Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 5:
                            try {
                                getPackageManager().getPackageInfo("com.twitter.android", PackageManager.GET_META_DATA);
                                Intent twitterIntent = new Intent(Intent.ACTION_SEND);
                                twitterIntent.setType("text/plain");
                                twitterIntent.setPackage("com.twitter.android");
                                twitterIntent.putExtra(Intent.EXTRA_TEXT, "Ciao, unisciti a me su LeagueHub http://www.leaguehub.example");
                                startActivity(twitterIntent);
                            } catch (Exception e) {
                                toast.ToastUtils.warning(MainActivity.this, "Twitter non è installato sul tuo smartphone", Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 6:
                            try {
                                getPackageManager().getPackageInfo("com.google.android.apps.plus", PackageManager.GET_META_DATA);
                                Intent googlePlusIntent = new Intent(Intent.ACTION_SEND);
                                googlePlusIntent.setType("text/plain");
                                googlePlusIntent.setPackage("com.google.android.apps.plus");
                                googlePlusIntent.putExtra(Intent.EXTRA_TEXT, "Ciao, unisciti a me su LeagueHub http://www.leaguehub.example");
                                startActivity(googlePlusIntent);
                            } catch (Exception e) {
                                toast.ToastUtils.warning(MainActivity.this, "Google+ non è installato sul tuo smartphone", Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                }
            });
            pickerDialog.show();
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the carousel timer so it does not run while the screen is hidden.
        stopCarouselAutoScroll();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restarts auto-scroll unless a drag was still in progress when the screen was left.
        if (!userScrolling) startCarouselAutoScroll();

        // Check if user has seen the onboarding
        if (!PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getBoolean(String.format("onboarding_new_%d", 2025), false)) {
            // While the onboarding for this season has not been seen, it opens first; pending
            // joins and the consent request wait for a later resume.
            startActivity(new Intent(this, OnBoardingNewActivity.class));
        } else {

            // Pending join by league link
            if (MyApplication.joinLeaguePending) {
                // The flag is cleared first so the join dialog appears once, even if this code
                // runs again.
                MyApplication.joinLeaguePending = false;
                if (SessionManager.getInstance().isLoggedIn()) {
                    MyApplication.joinLeagueAfterLogin = false;
                    showJoinLeagueDialog(MyApplication.joinLeagueId, MyApplication.joinLeagueName);
                } else {
                    // Remembered so the next resume after a successful login shows the join
                    // dialog.
                    MyApplication.joinLeagueAfterLogin = true;
                    toast.ToastUtils.success(MainActivity.this, "Esegui il login o registrati gratis per unirti alla Lega!")
                            .show();
                    startActivity(new Intent(MainActivity.this, LoginNewActivity.class));
                }
            } else if (MyApplication.joinLeagueAfterLogin) {
                // Runs on the resume after login. If the user is still logged out, the pending
                // join is dropped.
                MyApplication.joinLeagueAfterLogin = false;
                if (SessionManager.getInstance().isLoggedIn()) {
                    showJoinLeagueDialog(MyApplication.joinLeagueId, MyApplication.joinLeagueName);
                }
            }

            // Requests consent only when no request is already in progress.
            if (!consentRequested) {
                requestConsentInfo();
            }
        }

        // The application's version check runs on every resume; its failures are ignored.
        try {
            ((MyApplication) getApplication()).checkAppVersion(this);
        } catch (Exception ignored) {
        }

        // Reset current opened league
        MyApplication.currentLeague = null;

        // Refreshed on every resume because login or logout may have happened on another screen.
        updateAccountHeader();

        if (SessionManager.getInstance().isLoggedIn()) {
            // Load cached leagues data first
            if (visibleLeagues == null) {
                // Fills the leagues row from the cache only when nothing is loaded yet; the
                // network refresh that follows replaces it.
                try {
                    String cacheKey = "user_leagues_" + SessionManager.getInstance().getId();

                    if (cache.CacheManager.contains(cacheKey)) {
                        String jsonString = cache.CacheManager.get(cacheKey, String.class);
                        if (jsonString != null) {
                            leaguesArray = new JSONArray(jsonString);
                            visibleLeagues = filterHiddenLeagues(leaguesArray);
                            notifyLeaguesChanged();
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            refreshLeagues();
        } else {
            // Logged-out users see the create-league card, and topics are updated right away since
            // there are no leagues to wait for.
            leaguesArray = null;
            visibleLeagues = null;
            notifyLeaguesChanged();

            MyApplication.updateNotificationTopics();
        }

        // Non-forced refreshes: the database after an hour, the summary after five minutes.
        refreshDatabaseIfStale(false);
        refreshSummaryIfStale(false);
        loadUnreadCount();

        // This early return, like the null-URL return below, skips the update check and the
        // free-trial dialog for this resume.
        if (MyApplication.openPremiumOnResume) {
            MyApplication.openPremiumOnResume = false;
            MyApplication.openInAppPurchase(this);
            return;
        } else if (MyApplication.openLinkPending) {
            MyApplication.openLinkPending = false;
            if (MyApplication.pendingLinkUrl == null) return;
            Uri uri = Uri.parse(MyApplication.pendingLinkUrl);
            String host = uri.getHost();
            // Links to other hosts open in an external app. Links to the app's own site open
            // in-app: natively when an API URL is known, otherwise in the web news view.
            if (host != null && !host.equalsIgnoreCase("www.leaguehub.example") && !host.equalsIgnoreCase("leaguehub.example")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                }
            } else if (MyApplication.pendingLinkApiUrl != null) {
                Intent intent = new Intent(this, FantaNewsNativeActivity.class);
                intent.putExtra("url", MyApplication.pendingLinkApiUrl);
                intent.putExtra("contentUrl", MyApplication.pendingLinkUrl);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, FantanewsSingleActivity.class);
                intent.putExtra("url", MyApplication.pendingLinkUrl);
                intent.putExtra("title", MyApplication.pendingLinkTitle);
                startActivity(intent);
            }
        }

        checkDownloadedUpdate();
        maybeShowFreeTrialDialog();
    }


    @Override
    protected void onDestroy() {
        // The ad is destroyed before super.onDestroy; the update listener is removed and the
        // carousel timer stopped afterwards.
        destroyNativeAd();
        super.onDestroy();
        unregisterUpdateListener();
        stopCarouselAutoScroll();
    }


    /**
     * Hands the league to LeagueActivity through the static MyApplication.currentLeague rather
     * than an extra. onResume sets it back to null when the home screen returns.
     */
    private void openLeagueScreen(JSONObject leagueObj, boolean shouldUpdateCache) {
        MyApplication.currentLeague = leagueObj;
        Intent intent = new Intent(this, LeagueActivity.class);
        intent.putExtra("updateCache", shouldUpdateCache ? "YES" : "NO");
        startActivity(intent);
    }

    /**
     * Shows an indefinite snackbar whose action installs the downloaded flexible update.
     */
    private void showUpdateReadySnackbar() {
        try {
            Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(
                    android.R.id.content),
                    "L'aggiornamento è stato scaricato.",
                    Snackbar.LENGTH_INDEFINITE
            );
            snackbar.setAction("RIAVVIA", v -> {
                if (appUpdateManager != null) {
                    // completeUpdate installs the downloaded update and restarts the app.
                    appUpdateManager.completeUpdate();
                }
            });
            snackbar.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens this app's store listing, through the market scheme first and the web page second.
     */
    private void openPlayStore() {
        // Stays empty if getPackageName throws, in which case the web fallback opens a listing URL
        // without an id.
        String appName = "";

        try {
            appName = getPackageName();

            try {
                Uri uri = Uri.parse("market://details?id=" + appName);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
                return;
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
        }

        try {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + appName);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(goToMarket);
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the alternate market's review screen; if no app handles it, the regular store listing
     * is used instead.
     */
    private void openHuaweiAppGallery() {
        try {
            Log.i("Rate HMS", "rating on HMS App Gallery");
            Intent intent = new Intent("com.huawei.appmarket.intent.action.guidecomment");
            intent.setPackage("com.huawei.appmarket");
            startActivity(intent);
        } catch (Exception e) {
            Log.i("Rate HMS", "error rating on HMS App Gallery");
            openPlayStore();
        }
    }

    /**
     * Refreshes the database when forced or when the last refresh is an hour or more away in
     * either direction. Example: a refresh 59 minutes ago is skipped, one 61 minutes ago runs.
     */
    private void refreshDatabaseIfStale(boolean forceRefresh) {

        boolean shouldRefresh = forceRefresh;
        if (!shouldRefresh) {
            Long lastRefresh = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getLong("lastRefreshedDb", 0);
            Long now = System.currentTimeMillis();

            if (Math.abs(now - lastRefresh) >= 3600000) {
                shouldRefresh = true;
            }
        }
        if (shouldRefresh) refreshDatabase();
    }

    /**
     * Same rule with a five-minute window. Example: last refresh 299 seconds ago is skipped, 300
     * seconds ago runs.
     */
    private void refreshSummaryIfStale(boolean forceRefresh) {
        boolean shouldRefresh = forceRefresh;
        if (!shouldRefresh) {
            Long lastRefresh = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getLong("lastRefreshedSummary", 0);
            Long now = System.currentTimeMillis();

            if (Math.abs(now - lastRefresh) >= 300000) {
                shouldRefresh = true;
            }
        }
        if (shouldRefresh) refreshSummary();
    }

    /**
     * Registers the install listener before starting the flow so the DOWNLOADED state is seen.
     * Request code 1027 returns in onActivityResult.
     */
    private void startUpdateFlow(AppUpdateInfo info, int type) {
        try {
            if (appUpdateManager == null || info == null) return;

            appUpdateManager.registerListener(installListener);

            appUpdateManager.startUpdateFlowForResult(info, type, this, 1027);
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks the consent SDK for the current status and routes the result to onConsentInfoUpdated or
     * onConsentError.
     */
    private void requestConsentInfo() {
        try {
            // The flag is set before the call so a quick second resume does not start another
            // request.
            consentRequested = true;
            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();
            consentInfo = UserMessagingPlatform.getConsentInformation(this);
            consentInfo.requestConsentInfoUpdate(this, params,
                    this::onConsentInfoUpdated,
                    this::onConsentError);

        } catch (Exception e) {
            Log.e("Consent", e.getMessage());
        }
    }

    private void saveUpdateCheckTime() {
        try {
            // Records the time of the last update check for shouldCheckAppVersion's 24-hour gate.
            PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putLong("check_app_version_timestamp", new Date().getTime()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks the server to resend the confirmation mail. The toast appears before the request
     * completes, and on success the session's confirmation value is set to "w".
     */
    private void sendConfirmationEmail() {
        if (!SessionManager.getInstance().isLoggedIn()) return;
        toast.ToastUtils.success(MainActivity.this, "A breve riceverai un'email per confermare il tuo account. Ricordati di aprirla e di cliccare sul link. Grazie!", Toast.LENGTH_LONG).show();

        ApiClient.resendEmailConfirmation(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (MainActivity.this.isDestroyed()) {
                    return;
                }
                if (!SessionManager.getInstance().isLoggedIn()) return;
                SessionManager.getInstance().setConfirmation("w");
            }
        });

    }

    /**
     * Opens the news list, filtered by the given category JSON when one is passed; null opens the
     * unfiltered list.
     */
    private void openNewsList(JSONObject category) {
        try {
            Intent intent = new Intent(this, NewsActivity.class);
            if (category != null) intent.putExtra("category", category.toString());
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Collects a new address twice, validates it and hands it to resendConfirmationEmail. Each
     * validation failure reopens a fresh dialog, so what the user typed is lost.
     */
    private void showChangeEmailDialog() {
        if (!SessionManager.getInstance().isLoggedIn()) return;

        String email = SessionManager.getInstance().getEmail();

        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("CONFERMA EMAIL");
        builder.setMessage("Inserisci l'indirizzo email corretto");

        LinearLayout container = new LinearLayout(MainActivity.this);
        container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.setOrientation(LinearLayout.VERTICAL);

        final EditText emailEditText = new EditText(MainActivity.this);
        // The first field only displays the current address; it is disabled so it cannot be
        // edited.
        emailEditText.setEnabled(false);
        emailEditText.setText(email);
        emailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        emailEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        emailEditText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.bluegrey));
        emailEditText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        emailEditText.setHintTextColor(ContextCompat.getColor(MainActivity.this, R.color.bluegrey));
        emailEditText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.addView(emailEditText);

        final EditText newEmailEditText = new EditText(MainActivity.this);
        newEmailEditText.setHint("Inserisci l'indirizzo email corretto");
        newEmailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        newEmailEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        newEmailEditText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.darkfmblue));
        newEmailEditText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        newEmailEditText.setHintTextColor(ContextCompat.getColor(MainActivity.this, R.color.bluegrey));
        newEmailEditText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.addView(newEmailEditText);

        final EditText newEmailConfirmEditText = new EditText(MainActivity.this);
        newEmailConfirmEditText.setHint("Ripeti l'indirizzo email corretto");
        newEmailConfirmEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        newEmailConfirmEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        newEmailConfirmEditText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.darkfmblue));
        newEmailConfirmEditText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        newEmailConfirmEditText.setHintTextColor(ContextCompat.getColor(MainActivity.this, R.color.bluegrey));
        newEmailConfirmEditText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.addView(newEmailConfirmEditText);

        builder.setView(container);
        builder.setPositiveButton("CONFERMA", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();


                String email = newEmailEditText.getText().toString().trim();
                // Validation order: empty first, then mismatch, then format, so only one error is
                // reported per attempt.
                if (email.isEmpty()) {
                    toast.ToastUtils.error(MainActivity.this, "L'email non puo' essere vuota", Toast.LENGTH_SHORT).show();
                    showChangeEmailDialog();
                    return;
                }

                String confirmEmail = newEmailConfirmEditText.getText().toString().trim();
                if (!email.equalsIgnoreCase(confirmEmail)) {
                    toast.ToastUtils.error(MainActivity.this, "Le email non combaciano", Toast.LENGTH_SHORT).show();
                    showChangeEmailDialog();
                    return;
                }

                if (!AppUtils.isValidEmail(email)) {
                    toast.ToastUtils.error(MainActivity.this, "L'email inserita non e' valida", Toast.LENGTH_SHORT).show();
                    showChangeEmailDialog();
                    return;
                }

                resendConfirmationEmail(email);
            }
        });
        builder.setNegativeButton("ANNULLA", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                try {
                    // Button colors can be set only once the dialog is shown, because the buttons
                    // do not exist before then.
                    TextView positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    TextView negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if (positive != null) {
                        positive.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
                    }
                    if (negative != null) {
                        negative.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.red));
                    }
                } catch (Exception ignored) {
                }
            }
        });

        dialog.show();
    }

    /**
     * A dialog that cannot be cancelled: the user either confirms the current address, which
     * resends the mail, or opens the change dialog.
     */
    private void showConfirmEmailDialog() {
        String email = SessionManager.getInstance().getEmail();

        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                .setCancelable(false)
                .setTitle("CONFERMA EMAIL")
                .setMessage("Per proteggere il tuo account e' necessario confermare il tuo indirizzo email. L'indirizzo " + email + " e' corretto?")

                .setPositiveButton("SI, E' CORRETTO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();

                        sendConfirmationEmail();
                    }
                })

                .setNegativeButton("NO, VOGLIO AGGIORNARLO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();

                        showChangeEmailDialog();
                    }
                })
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                try {
                    TextView positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    TextView negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    // No neutral button is configured, so this lookup is null-checked before use.
                    TextView neutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                    if (positive != null) {
                        positive.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
                    }
                    if (negative != null) {
                        negative.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.red));
                    }
                    if (neutral != null) {
                        neutral.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
                    }
                } catch (Exception ignored) {
                }
            }
        });


        dialog.show();
    }

    /**
     * Lists the leagues hidden from the home row and unhides the one the user picks. Without
     * loaded leagues, or without any hidden league, it only shows a warning.
     */
    private void showHiddenLeagues() {
        if (leaguesArray == null || leaguesArray.length() <= 0) {
            toast.ToastUtils.warning(MainActivity.this, "Non ci sono leghe nascoste", Toast.LENGTH_LONG).show();
            return;
        }

        final List<JSONObject> hiddenLeagues = new ArrayList<>();
        for (int i = 0; i < leaguesArray.length(); i++) {
            try {
                JSONObject myLeague = leaguesArray.getJSONObject(i);
                long leagueId = myLeague.getLong("id");

                // Hidden state is read from MyApplication for each league in the full list.
                if (MyApplication.isLeagueHidden(leagueId)) hiddenLeagues.add(myLeague);
            } catch (JSONException ignored) {
            }
        }

        if (hiddenLeagues.size() == 0) {
            toast.ToastUtils.warning(MainActivity.this, "Non ci sono leghe nascoste", Toast.LENGTH_LONG).show();
            return;
        }

        CharSequence[] items = new CharSequence[hiddenLeagues.size()];
        for (int i = 0; i < hiddenLeagues.size(); i++) {
            try {
                String rawLeagueName = hiddenLeagues.get(i).optString("name", "").trim();
                if (!rawLeagueName.isEmpty()) {
                    items[i] = rawLeagueName;
                } else {
                    // A league without a name gets a fallback label; for example id 42 gives "Lega
                    // 42".
                    items[i] = String.format("Lega %d", hiddenLeagues.get(i).getLong("id"));
                }
            } catch (JSONException e) {
                items[i] = "";
            }
        }

        final PickerDialog pickerDialog = new PickerDialog(this, "RIATTIVA UNA LEGA");
        pickerDialog.addItems(PickerDialog.createTextItems(items, 0));
        pickerDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The picked id is used as the index into hiddenLeagues, matching the order
                    // the names were added.
                    JSONObject myLeague = hiddenLeagues.get((int) id);
                    long leagueId = myLeague.getLong("id");

                    MyApplication.unhideLeague(leagueId);
                    toast.ToastUtils.success(MainActivity.this, "Lega riattivata con successo!").show();

                    // Filtering again puts the unhidden league back into the home row at its
                    // original position.
                    visibleLeagues = filterHiddenLeagues(leaguesArray);
                    notifyLeaguesChanged();
                } catch (JSONException ignored) {
                }
            }
        });

        pickerDialog.show();
    }

    private void openLeagueSelector() {
        startActivity(new Intent(this, LeagueSelectorActivity.class));
    }

    /**
     * Short snackbar on the content view; a failure to find the view is ignored.
     */
    private void showSnackbar(String text) {
        try {
            Snackbar.make(MainActivity.this.getWindow().getDecorView().findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes handled below: 1027 update flow, 2 settings, 33 video player, 1 contact
        // picker.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1027) { // In-app update
            // Any code other than RESULT_OK and RESULT_CANCELED counts as a failed update.
            if (resultCode != RESULT_OK && resultCode != RESULT_CANCELED) {
                // A code other than OK or cancelled means the update flow failed, so the user is
                // told.
                showSnackbar("Errore download aggiornamento");
            }
            return;
        }

        if (requestCode == 2) {
            // Settings Activity
            Log.d("Notifications", "Return from settings");
            if (resultCode == Activity.RESULT_OK) {
                Log.d("Notifications", "Result is OK");
                // Only a RESULT_OK return forces the next topic refresh; any other result clears
                // the force.
                forceChannelUpdate = true;
            } else {
                Log.i("Notifications", "Result is NOT OK");
                forceChannelUpdate = false;
            }

            return;
        }

        if (requestCode == 33 && resultCode == Activity.RESULT_OK) {
            // Video Player Request
            ArrayList<String> videoIds = null;
            try {
                // The player returns the watched ids as a serializable list. A missing or wrong
                // extra leaves null, which sendVideoViews ignores.
                videoIds = (ArrayList<String>) data.getSerializableExtra("videoIds");
            } catch (Exception ignored) {
            }
            sendVideoViews(videoIds);

            JSONArray videosLikes = null;
            try {
                String videosLikesString = data.getStringExtra("videosLikes");
                if (videosLikesString != null) videosLikes = new JSONArray(videosLikesString);
            } catch (Exception ignored) {

            }
            applyLikesUpdates(videosLikes);
            return;
        }

        // Any other request code is not handled here.
        if (requestCode != 1) return;

        Log.d("MainActivity", "Got result from contacts picker");

        if (resultCode == Activity.RESULT_OK) {
            Log.d("MainActivity", "Contacts picker OK");

            Cursor cursor = null;
            Cursor pCur = null;
            Cursor emailCursor = null;
            try {
                // Reads the picked contact's name and id, then looks for a mobile number and,
                // failing that, an email address.
                Uri contactData = data.getData();
                cursor = getContentResolver().query(contactData, null, null, null, null);
                if (cursor.moveToFirst()) {
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                    String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                    String phone = null;
                    String email = null;
                    // Only mobile numbers count; the first one found is used and the rest are
                    // ignored.
                    pCur = getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                    // Only a mobile number is used
                    while (pCur.moveToNext()) {
                        String number = pCur.getString(
                                pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        int type = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                            phone = number;
                            break;
                        }
                    }
                    pCur.close();

                    // A mobile number wins: an SMS draft with the contact's name is opened and no
                    // email lookup is made.
                    if (phone != null) {
                        cursor.close();

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("sms:" + phone));
                        intent.putExtra("sms_body", "Ciao " + name + ", unisciti a me su LeagueHub http://www.leaguehub.example");
                        startActivity(intent);
                        return;
                    }


                    // Without a mobile number, the contact's first email address is used for a
                    // mailto invite.
                    emailCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
                    if (emailCursor.moveToNext()) {
                        email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                    }
                    emailCursor.close();
                    cursor.close();
                    if (email != null) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
                        intent.putExtra(Intent.EXTRA_SUBJECT, "LeagueHub");
                        intent.putExtra(Intent.EXTRA_TEXT, "Ciao " + name + ", unisciti a me su LeagueHub http://www.leaguehub.example");
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(Intent.createChooser(intent, "Invita su LeagueHub"));
                        }
                        return;
                    }

                    // The contact has neither a mobile number nor an email address, so no invite
                    // can be built.
                    toast.ToastUtils.warning(MainActivity.this, "Il contatto selezionato non possiede ne un numero di telefono ne un indirizzo email", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                toast.ToastUtils.error(MainActivity.this, "Errore durante l'accesso ai dati del contatto", Toast.LENGTH_SHORT).show();
                return;
            } finally {
                // The finally block closes any cursor that is still open, including on the early
                // returns and the error path.
                if (pCur != null) pCur.close();
                if (emailCursor != null) emailCursor.close();
                if (cursor != null) cursor.close();
            }
        }

    }

    /**
     * Fixed-layout home list. Position decides the view type, and most rows read activity fields
     * when bound.
     */
    private class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.HomeViewHolder> {

        /**
         * Position to type with the ad: 0 carousel, 1 leagues, 2 sponsor (7), 3 big news, 4 ad
         * (99), 5 and 6 small news (4), 7 videos (9), 8 ballottaggi (6), 9 special leagues (2), 10
         * tools (5). Without the ad, position 4 is dropped and every later row moves up by one.
         */
        @Override
        public int getItemViewType(int position) {
            if (hasNativeAd) {
                if (position == 0) return 0;
                if (position == 1) return 1;
                if (position == 2) return 7;
                if (position == 3) return 3;
                if (position == 4) return 99;
                if (position == 5) return 4;
                if (position == 6) return 4;
                if (position == 7) return 9;
                if (position == 8) return 6;
                if (position == 9) return 2;
                // Every remaining position is the tools row; getItemCount limits this to position
                // 10 with the ad and 9 without.
                return 5;
            } else {
                if (position == 0) return 0;
                if (position == 1) return 1;
                if (position == 2) return 7;
                if (position == 3) return 3;
                if (position == 4) return 4;
                if (position == 5) return 4;
                if (position == 6) return 9;
                if (position == 7) return 6;
                if (position == 8) return 2;
                return 5;
            }
        }

        @Override
        public void onBindViewHolder(HomeAdapter.HomeViewHolder holder, final int position) {
            // Types 0, 1, 2 and 6 need nothing at bind time: their content and listeners are set
            // once in onCreateViewHolder.
            final int viewType = getItemViewType(position);

            if (viewType == 0) {
                // Carousel
            } else if (viewType == 1) {
                // Leagues
            } else if (viewType == 9) {
                // Videos
                RecyclerView videoRecyclerView = holder.itemView.findViewById(R.id.videosList);
                // While there are no videos, the list is hidden again on each bind.
                if (videosArray == null || videosArray.length() == 0) {
                    videoRecyclerView.setVisibility(View.GONE);
                } else {
                    videoRecyclerView.setHasFixedSize(true);
                    videoRecyclerView.setVerticalScrollBarEnabled(false);
                    videoRecyclerView.setHorizontalScrollBarEnabled(false);
                    LinearLayoutManager horizontalManager = new LinearLayoutManager(MainActivity.this, LinearLayoutManager.HORIZONTAL,
                            false);
                    videoRecyclerView.setLayoutManager(horizontalManager);
                    videoRecyclerView.setAdapter(new VideosAdapter());
                    // When videos arrive after the row was created empty, the heights saved in the
                    // tags are restored and both views are shown.
                    restoreCollapsedHeight(videoRecyclerView);
                    videoRecyclerView.setVisibility(View.VISIBLE);
                    View headerRL = holder.itemView.findViewById(R.id.headerLayout);
                    restoreCollapsedHeight(headerRL);
                    headerRL.setVisibility(View.VISIBLE);
                }
            } else if (viewType == 2) {
                // Speciali
            } else if (viewType == 3) {

                // News Categories
                RecyclerView categoriesRecyclerView = holder.itemView.findViewById(R.id.categoriesList);
                // A new categories adapter is attached on each bind so the chips always reflect
                // the current categoriesArray.
                categoriesRecyclerView.setHasFixedSize(true);
                categoriesRecyclerView.setVerticalScrollBarEnabled(false);
                categoriesRecyclerView.setHorizontalScrollBarEnabled(false);
                LinearLayoutManager horizontalManager = new LinearLayoutManager(MainActivity.this, LinearLayoutManager.HORIZONTAL,
                        false);
                categoriesRecyclerView.setLayoutManager(horizontalManager);
                categoriesRecyclerView.setAdapter(new CategoriesAdapter());
                categoriesRecyclerView.setVisibility(View.VISIBLE);

                // Main News
                ImageView image = holder.itemView.findViewById(R.id.newsImage);
                TextView title = holder.itemView.findViewById(R.id.newsTitle);
                TextView category = holder.itemView.findViewById(R.id.newsCategory);

                // No news yet: the big card is cleared instead of keeping content from an earlier
                // bind.
                if (newsArray == null || newsArray.length() < 1) {
                    image.setImageDrawable(null);
                    title.setText("");
                    category.setText("");
                } else {
                    try {
                        final JSONObject news = newsArray.getJSONObject(0);

                        if (news.has("title") && !news.isNull("title")) {
                            title.setText(news.getString("title"));
                        } else {
                            title.setText("");
                        }

                        // The image is cleared before the new load so a recycled view does not
                        // briefly show the old picture. A news item without an image gets the
                        // default artwork.
                        image.setImageDrawable(null);
                        if (news.has("image") && !news.isNull("image")) {
                            com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions = MyApplication.newsImageOptions();
                            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(news.getString("image"), image, displayOptions);
                        } else {
                            image.setImageResource(R.drawable.fantanews);
                        }

                        // The first category labels the card; a missing or empty list falls back
                        // to "NEWS".
                        if (news.has("categories") && !news.isNull("categories")) {
                            JSONArray categoriesArray = news.getJSONArray("categories");
                            if (categoriesArray.length() > 0) {
                                category.setText(categoriesArray.getString(0));
                            } else {
                                category.setText("NEWS");
                            }
                        } else {
                            category.setText("NEWS");
                        }


                    } catch (Exception ignored) {
                    }
                }

            } else if (viewType == 4) {
                // Small News
                ImageView image = holder.itemView.findViewById(R.id.newsImage);
                TextView title = holder.itemView.findViewById(R.id.newsTitle);
                TextView category = holder.itemView.findViewById(R.id.newsCategory);

                // Small news rows start right after the big news, and one row later when the ad is
                // present. Example: without the ad, position 4 minus 3 gives news index 1; with
                // the ad, position 5 minus 4 also gives index 1.
                int adNegativeOffset = hasNativeAd ? 4 : 3;

                // Too few news items: the card is blanked and its click is removed, so a tap
                // cannot open stale content.
                if (newsArray == null || newsArray.length() <= position - adNegativeOffset) {
                    image.setImageDrawable(null);
                    title.setText("");
                    category.setText("");

                    holder.itemView.findViewById(R.id.newsCard).setOnClickListener(null);
                } else {
                    try {
                        final JSONObject news = newsArray.getJSONObject(position - adNegativeOffset);

                        if (news.has("title") && !news.isNull("title")) {
                            title.setText(news.getString("title"));
                        } else {
                            title.setText("");
                        }

                        image.setImageDrawable(null);
                        // The thumbnail is preferred over the full image; with neither, the card
                        // stays without an image.
                        if (news.has("thumbnail") && !news.isNull("thumbnail")) {
                            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(news.getString("thumbnail"), image, AppUtils.DISPLAY_OPTIONS);
                        } else if (news.has("image") && !news.isNull("image")) {
                            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(news.getString("image"), image, AppUtils.DISPLAY_OPTIONS);
                        }

                        if (news.has("categories") && !news.isNull("categories")) {
                            JSONArray categoriesArray = news.getJSONArray("categories");
                            if (categoriesArray.length() > 0) {
                                category.setText(categoriesArray.getString(0));
                            } else {
                                category.setText("NEWS");
                            }
                        } else {
                            category.setText("NEWS");
                        }

                        holder.itemView.findViewById(R.id.newsCard).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // News with an API URL opens in the native reader, with the
                                    // web URL passed as contentUrl; otherwise it opens in the web
                                    // view with its title.
                                    if (news.has("api_url") && !news.isNull("api_url")) {
                                        String apiUrl = news.getString("api_url");
                                        String url = news.getString("url");

                                        Intent intent = new Intent(MainActivity.this, FantaNewsNativeActivity.class);
                                        intent.putExtra("url", apiUrl);
                                        intent.putExtra("contentUrl", url);
                                        startActivity(intent);
                                    } else {
                                        String url = news.getString("url");
                                        String title = news.getString("title");

                                        Intent intent = new Intent(MainActivity.this, FantanewsSingleActivity.class);
                                        intent.putExtra("url", url);
                                        intent.putExtra("title", title);
                                        startActivity(intent);

                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                    } catch (Exception e) {
                        // A malformed item removes the listener so the card cannot open anything.
                        holder.itemView.findViewById(R.id.newsCard).setOnClickListener(null);
                    }
                }
            } else if (viewType == 99) {
                // The ad view is added only to an empty container, so a rebind does not add it
                // twice.
                ViewGroup parentViewGroup = holder.itemView.findViewById(R.id.boxParentView);
                if (parentViewGroup.getChildCount() == 0) {
                    // A view can have only one parent, so the ad is detached from any earlier
                    // container before addView.
                    if (nativeAdView.getParent() != null && nativeAdView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) nativeAdView.getParent()).removeView(nativeAdView);
                    }
                    nativeAdView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    parentViewGroup.addView(nativeAdView);
                }
            } else if (viewType == 5) {
                // Fantatools

                holder.itemView.findViewById(R.id.layout_tools_1).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, QuotazioniActivity.class);
                        intent.putExtra("activity", "Main");
                        startActivity(intent);

                    }
                });

                holder.itemView.findViewById(R.id.layout_tools_2).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, UnavailablePlayersActivity.class);

                        startActivity(intent);

                    }
                });

                holder.itemView.findViewById(R.id.layout_tools_3).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, AssistsActivity.class);

                        startActivity(intent);

                    }
                });

                holder.itemView.findViewById(R.id.layout_tools_4).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, GuidaNewActivity.class);

                        startActivity(intent);

                    }
                });

                holder.itemView.findViewById(R.id.layout_tools_5).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, TransfersNewActivity.class);

                        startActivity(intent);

                    }
                });

                holder.itemView.findViewById(R.id.layout_tools_6).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        Intent intent = new Intent(MainActivity.this, ConsigliActivity.class);

                        startActivity(intent);

                    }
                });
            } else if (viewType == 6) {
                // Ballottaggi
            } else if (viewType == 7) {
                // Sponsor Banner
                if (sponsorBanner == null || !sponsorBanner.optBoolean("active", false)) {
                    // Without an active banner, the card's margins are removed as well, so the
                    // collapsed row leaves no gap.
                    CardView cardView = (CardView) holder.itemView;
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) cardView.getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                    cardView.setLayoutParams(params);
                }
            }

        }

        /**
         * Each view type is inflated once per holder. Listeners that do not depend on position are
         * attached here rather than in onBindViewHolder.
         */
        @Override
        public HomeAdapter.HomeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                // Carousel
                View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_carousel_cell, parent, false);

                // The carousel height keeps a 1.9:1 ratio to the screen width minus 48 dp.
                // Example: a 400 dp screen gives 352 dp width and round(185.26) = 185 dp height.
                int carouselWidthDp = DimensionUtils.getScreenWidthDp() - 48;
                int carouselHeightDp = Math.toIntExact(Math.round(carouselWidthDp / 1.9));

                carouselRecycler = cellView.findViewById(R.id.homeCarouselRecyclerView);
                carouselRecycler.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        DimensionUtils.dpToPx(carouselHeightDp)));
                LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivity.this);
                layoutManager.setOrientation(RecyclerView.HORIZONTAL);
                carouselRecycler.setLayoutManager(layoutManager);

                carouselAdapter = new CarouselAdapter();
                carouselRecycler.setAdapter(carouselAdapter);

                // Snap Helper
                androidx.recyclerview.widget.PagerSnapHelper snapHelper = new androidx.recyclerview.widget.PagerSnapHelper();
                snapHelper.attachToRecyclerView(carouselRecycler);

                // Starting in the middle of the 1000 virtual positions lets the user swipe
                // backwards as well as forwards.
                carouselRecycler.scrollToPosition(500);
                carouselRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        switch (newState) {
                            case RecyclerView.SCROLL_STATE_IDLE:
                                // When a scroll settles, auto-scroll restarts; dragging stops it.
                                // The settling phase changes nothing.
                                userScrolling = false;
                                startCarouselAutoScroll();
                                break;
                            case RecyclerView.SCROLL_STATE_DRAGGING:
                                userScrolling = true;
                                stopCarouselAutoScroll();
                                break;
                            case RecyclerView.SCROLL_STATE_SETTLING:
                                break;
                        }
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, final int dx, final int dy) {
                        // Shrink the slides the farther they are from the center
                        float midpoint = recyclerView.getWidth() / 2.f;
                        // Children shrink linearly with their distance from the center, down to
                        // 90%. Example: a child centered in the list keeps scale 1.0, one halfway
                        // to the edge gets 0.95, one at or past the edge gets 0.9.
                        float focus_offset_factor = 0.1f;
                        for (int i = 0; i < recyclerView.getChildCount(); i++) {
                            View child = recyclerView.getChildAt(i);
                            float childMidPoint =
                                    (child.getLeft() + child.getRight()) / 2.f;
                            float d = Math.min(
                                    midpoint,Math.abs(midpoint - childMidPoint));
                            float normalizedDistance = d / midpoint;
                            float scaleFactor = 1 - normalizedDistance * focus_offset_factor;
                            float newScale = Math.max(.9f, scaleFactor);
                            child.setScaleX(newScale);
                            child.setScaleY(newScale);
                        }
                    }
                });

                // Starts the timer as soon as the carousel exists; the carouselScheduled guard
                // prevents a double post if onResume already started it.
                startCarouselAutoScroll();

                return new HomeViewHolder(cellView);
            } else if (viewType == 1) {
                // User Leagues
                View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_leagues, parent, false);

                cellView.findViewById(R.id.newLeagueButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openLeagueSelector();
                    }
                });

                RecyclerView leaguesRecyclerView = cellView.findViewById(R.id.homeLeaguesRecyclerView);

                LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivity.this);
                layoutManager.setOrientation(RecyclerView.HORIZONTAL);

                leaguesRecyclerView.setLayoutManager(layoutManager);
                // The spacing decoration gives the first and last league cards wider outer margins
                // than the gaps between cards.
                leaguesRecyclerView.addItemDecoration(new LeagueSpacingDecoration());

                // The field is replaced on each creation of this row, so notifyLeaguesChanged
                // always targets the adapter currently on screen.
                leaguesAdapter = new LeaguesAdapter();
                leaguesRecyclerView.setAdapter(leaguesAdapter);

                return new HomeViewHolder(cellView);

            } else if (viewType == 2) {
                // Speciali Banner
                View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.special_league_banner, parent, false);
                cellView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(MainActivity.this, SpecialLeaguesActivity.class));
                    }
                });
                return new HomeViewHolder(cellView);
            } else if (viewType == 3) {
                // Fanta News Big
                View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_big_news, parent, false);
                cellView.findViewById(R.id.showNewsButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openNewsList(null);
                    }
                });

                cellView.findViewById(R.id.newsCard).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View o) {
                        if (newsArray == null || newsArray.length() < 1) return;

                        try {
                            final JSONObject news = newsArray.getJSONObject(0);

                            if (news.has("api_url") && !news.isNull("api_url")) {
                                String apiUrl = news.getString("api_url");
                                String url = news.getString("url");

                                Intent intent = new Intent(MainActivity.this, FantaNewsNativeActivity.class);
                                intent.putExtra("url", apiUrl);
                                intent.putExtra("contentUrl", url);
                                startActivity(intent);
                            } else {
                                String url = news.getString("url");
                                String title = news.getString("title");

                                Intent intent = new Intent(MainActivity.this, FantanewsSingleActivity.class);
                                intent.putExtra("url", url);
                                intent.putExtra("title", title);
                                startActivity(intent);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
                return new HomeViewHolder(cellView);
            } else if (viewType == 4) {
                // Fanta News Small
                View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_small_news, parent, false);
                return new HomeViewHolder(cellView);
            } else if (viewType == 99) {
                // Native Ad
                View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_native_ad_view, parent, false);
                return new HomeViewHolder(cellView);
            } else if (viewType == 5) {
                // Fanta Tools
                View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_fanta_tools_new, parent, false);
                return new HomeViewHolder(cellView);
            } else if (viewType == 6) {
                // Ballottaggi
                View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_ballottaggi_layout, parent, false);
                return new HomeViewHolder(cellView);
            } else if (viewType == 9) {
                // Videos
                View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_videos, parent, false);

                // With no videos when the row is created, the list and header are collapsed to
                // zero height and their original heights are kept in the view tags for
                // restoreCollapsedHeight.
                if (videosArray == null || videosArray.length() == 0) {
                    RecyclerView videoRecyclerView = cellView.findViewById(R.id.videosList);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoRecyclerView.getLayoutParams();
                    videoRecyclerView.setTag(params.height);
                    params.height = 0;
                    videoRecyclerView.setLayoutParams(params);
                    videoRecyclerView.setVisibility(View.GONE);

                    RelativeLayout headerRL = cellView.findViewById(R.id.headerLayout);
                    RelativeLayout.LayoutParams hParams = (RelativeLayout.LayoutParams) headerRL.getLayoutParams();
                    headerRL.setTag(hParams.height);
                    hParams.height = 0;
                    headerRL.setLayoutParams(hParams);
                    headerRL.setVisibility(View.GONE);
                }

                return new HomeViewHolder(cellView);
            } else {
                // Sponsor Banner
                View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_sponsor_banner, parent, false);

                // Every type not matched above, which is only 7 in getItemViewType, is the sponsor
                // banner.
                ImageView bannerImage = cellView.findViewById(R.id.bannerImage);

                if (sponsorBanner == null || !sponsorBanner.optBoolean("active", false)) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bannerImage.getLayoutParams();
                    params.height = 0;
                    bannerImage.setLayoutParams(params);
                    bannerImage.setVisibility(View.GONE);
                } else {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bannerImage.getLayoutParams();
                    // The banner height comes from its "height" value in dp, defaulting to 100.
                    params.height = DimensionUtils.dpToPx(sponsorBanner.optInt("height", 100));
                    bannerImage.setLayoutParams(params);

                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(sponsorBanner.optString("src"), bannerImage, AppUtils.DISPLAY_OPTIONS);

                    ((CardView) cellView).setCardBackgroundColor(Color.parseColor("#" + sponsorBanner.optString("background_color", "000000")));

                    // A banner without a click URL is shown but cannot be tapped.
                    final String clickUrl = sponsorBanner.optString("click_url");
                    if (!clickUrl.isEmpty()) {
                        cellView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)));

                                    // After opening the link, an optional click_event with a name
                                    // and an optional parameter is logged; an empty name logs
                                    // nothing.
                                    if (sponsorBanner != null && !sponsorBanner.isNull("click_event")) {
                                        String clickEventName = sponsorBanner.getJSONObject("click_event").optString("name");
                                        String clickEventParam = sponsorBanner.getJSONObject("click_event").optString("par");
                                        if (!clickEventName.isEmpty()) {
                                            if (!clickEventParam.isEmpty()) {
                                                AnalyticsHelper.logEventWithParam(clickEventName, clickEventParam);
                                            } else {
                                                AnalyticsHelper.logEvent(clickEventName);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // If the link cannot be opened, it is copied to the clipboard
                                    // and the user is told.
                                    ClipData clipData = ClipData.newPlainText("LeagueHub", clickUrl);
                                    ClipboardManager manager = (ClipboardManager) MainActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                                    manager.setPrimaryClip(clipData);
                                    toast.ToastUtils.warning(MainActivity.this, "Errore nell'apertura dell'url: il link e' stato copiato negli appunti").show();
                                }
                            }
                        });
                    }
                }
                return new HomeViewHolder(cellView);
            }
        }

        @Override
        public int getItemCount() {
            // The extra row is the native ad; the count grows from 10 to 11 together with
            // notifyItemInserted(4) when the ad arrives.
            return hasNativeAd ? 11 : 10;
        }

        public class HomeViewHolder extends RecyclerView.ViewHolder {

            /**
             * itemView is cast to ViewGroup, so every layout inflated for this adapter must have a
             * ViewGroup root.
             */
            public ViewGroup itemContainer;

            public HomeViewHolder(View itemView) {
                super(itemView);
                this.itemContainer = (ViewGroup) itemView;
            }
        }
    }

    /**
     * Horizontal list of league cards followed by one trailing card. Logged-out users see only a
     * create-league card.
     */
    private class LeaguesAdapter extends RecyclerView.Adapter<LeaguesAdapter.LeagueViewHolder> {

        /**
         * Logged-in users: positions inside visibleLeagues are league cards (0) and the trailing
         * position is the hidden-leagues card (1). Logged out, the single card is type 2.
         */
        @Override
        public int getItemViewType(int position) {
            if (SessionManager.getInstance().isLoggedIn()) {
                if (visibleLeagues == null) return 1;
                if (position < visibleLeagues.length()) return 0;
                return 1;
            }
            return 2;
        }

        @Override
        public void onBindViewHolder(LeagueViewHolder holder, int position) {
            // Only league cards need binding; the other two card types were fully set up when
            // created.
            if (getItemViewType(position) == 0) {
                try {
                    final JSONObject myLeague = visibleLeagues.getJSONObject(position);

                    JSONObject myTeam = myLeague.getJSONObject("myteam");

                    TextView leagueName = holder.itemView.findViewById(R.id.leagueName);
                    TextView teamName = holder.itemView.findViewById(R.id.teamName);

                    ImageView teamLogo = (ImageView) holder.itemView.findViewById(R.id.teamLogo);
                    RelativeLayout leagueBackground = (RelativeLayout) holder.itemView.findViewById(R.id.leagueCardBackground);
                    leagueName.setText(myLeague.getString("name").toUpperCase());
                    teamName.setText(myTeam.getString("team_name"));

                    // Null colors fall back to black and white for the default team logo.
                    String primaryColor = myTeam.isNull("primary_color") ? "000000" : myTeam.getString("primary_color");
                    String secondaryColor = myTeam.isNull("secondary_color") ? "FFFFFF" : myTeam.getString("secondary_color");

                    if (myTeam.has("team_logo") && !myTeam.isNull("team_logo")) {
                        teamLogo.setImageDrawable(null);
                        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(myTeam.getString("team_logo"), teamLogo, AppUtils.DISPLAY_OPTIONS);
                    } else {
                        MyApplication.setDefaultTeamLogo(teamLogo, Color.parseColor("#" + primaryColor), Color.parseColor("#" + secondaryColor));
                    }

                    // Leagues marked special get their own background and white text; the else
                    // branch resets a recycled card to the normal look.
                    if (myLeague.optInt("special", 0) == 1) {
                        leagueBackground.setBackgroundResource(R.drawable.special_leagues_home);
                        leagueName.setTextColor(Color.WHITE);
                        teamName.setTextColor(Color.WHITE);
                    } else {
                        leagueBackground.setBackground(null);
                        leagueName.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
                        teamName.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
                    }

                    holder.itemView.findViewById(R.id.leagueCard).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openLeague(myLeague);
                        }
                    });
                } catch (Exception e) {
                    Log.e("Home", "Error populating league item: " + e.getMessage());
                }

            }
        }

        @Override
        public LeaguesAdapter.LeagueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_leagues_item,
                        parent, false);
                return new LeagueViewHolder(cellView);
            } else if (viewType == 1) {
                View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_leagues_hidden,
                        parent, false);
                cellView.findViewById(R.id.leagueCard).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showHiddenLeagues();
                    }
                });
                cellView.findViewById(R.id.showHiddenLeaguesButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showHiddenLeagues();
                    }
                });
                return new LeagueViewHolder(cellView);
            } else {
                View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_leagues_new,
                        parent, false);
                cellView.findViewById(R.id.leagueCard).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openLeagueSelector();
                    }
                });
                cellView.findViewById(R.id.createNewLeagueButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openLeagueSelector();
                    }
                });
                return new LeagueViewHolder(cellView);
            }
        }

        /**
         * Example: 3 visible leagues give 4 items, with position 3 being the hidden-leagues card.
         * Logged out, null or empty gives 1.
         */
        @Override
        public int getItemCount() {
            if (!SessionManager.getInstance().isLoggedIn() || visibleLeagues == null || visibleLeagues.length() == 0)
                return 1;
            return visibleLeagues.length() + 1;
        }

        public class LeagueViewHolder extends RecyclerView.ViewHolder {

            public ViewGroup itemContainer;

            public LeagueViewHolder(View itemView) {
                super(itemView);
                this.itemContainer = (ViewGroup) itemView;
            }
        }
    }

    /**
     * A TypefaceSpan that applies a given Typeface object instead of a font family name.
     */
    private class CustomTypefaceSpan extends TypefaceSpan {
        private final Typeface typeface;

        /**
         * Creates a span that draws the text with the given typeface.
         */
        public CustomTypefaceSpan(String family, Typeface type) {
            // Callers pass an empty family name; the typeface field, not the family name, decides
            // how the text is drawn.
            super(family);
            this.typeface = type;
        }

        // Apply our typeface, faking the bold / italic styles it lacks
        private void applyTypeface(Paint paint, Typeface newFace) {
            // Styles the current paint asks for but the new face lacks are simulated. Example:
            // bold old text with a regular new face gives fake = BOLD, so fake bold is switched
            // on.
            Typeface oldFace = paint.getTypeface();
            int oldStyle = (oldFace == null) ? 0 : oldFace.getStyle();
            int fake = oldStyle & ~newFace.getStyle();        // styles we must fake

            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }
            if ((fake & Typeface.ITALIC) != 0) {
                // -0.25 slants the glyphs to simulate italic.
                paint.setTextSkewX(-0.25f);
            }
            paint.setTypeface(newFace);
        }

        /**
         * Applied in both draw and measure so the measured width matches the drawn text.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            applyTypeface(ds, typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyTypeface(paint, typeface);
        }
    }

    /**
     * Horizontal list of video covers backed by videosArray; a tap opens the player at that index.
     */
    private class VideosAdapter extends RecyclerView.Adapter<VideosAdapter.VideoViewHolder> {

        @Override
        public void onBindViewHolder(VideosAdapter.VideoViewHolder holder, final int position) {
            try {
                // The last cover is flagged so it gets no trailing padding.
                holder.bindVideo(videosArray.getJSONObject(position), position, position == videosArray.length() - 1);
            } catch (Exception ignored) {

            }
        }

        @Override
        public VideosAdapter.VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_video_cell_view, parent,
                    false);
            return new VideosAdapter.VideoViewHolder(cellView);
        }

        @Override
        public int getItemCount() {
            if (videosArray == null || videosArray.length() == 0) return 0;
            return videosArray.length();
        }

        /**
         * Holder that caches the cover and creator image views, and resets them before each bind.
         */
        public class VideoViewHolder extends RecyclerView.ViewHolder {
            private ImageView videoImage = null;
            private RoundedImageView creatorImage = null;

            public VideoViewHolder(View itemView) {
                super(itemView);
                videoImage = itemView.findViewById(R.id.imageVideo);
                creatorImage = itemView.findViewById(R.id.imageCreator);
            }

            /**
             * Clears the image, listener and border left by the previous binding, because holders
             * are recycled.
             */
            private void clearItem() {
                try {
                    itemView.setClickable(false);
                    itemView.setOnClickListener(null);
                    videoImage.setImageDrawable(null);
                    creatorImage.setImageDrawable(null);
                    creatorImage.setBorderWidth(0.f);
                } catch (Exception ignored) {
                }
            }

            public void bindVideo(final JSONObject video, final int index, boolean last) {
                try {
                    // Every cover except the last gets 12 dp of right padding, which spaces the
                    // covers without a gap after the last one.
                    if (last) {
                        itemView.setPadding(DimensionUtils.dpToPx(0), DimensionUtils.dpToPx(0), DimensionUtils.dpToPx(0), DimensionUtils.dpToPx(0));
                    } else {
                        itemView.setPadding(DimensionUtils.dpToPx(0), DimensionUtils.dpToPx(0), DimensionUtils.dpToPx(12), DimensionUtils.dpToPx(0));
                    }

                    clearItem();
                    // An empty object leaves the cell blank and not clickable.
                    if (video.length() == 0) return;
                    itemView.setClickable(true);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openVideoPlayer(video, index);
                        }
                    });

                    String coverUrl = video.optString("cover_url", "");
                    if (!coverUrl.isEmpty()) {
                        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(coverUrl, videoImage, AppUtils.DISPLAY_OPTIONS);
                    }

                    if (!video.isNull("creator")) {
                        JSONObject creator = video.getJSONObject("creator");
                        // A creator that is empty keeps the cover but shows no creator image or
                        // border.
                        if (creator == null || creator.length() == 0) return;

                        String iconUrl = creator.optString("icon", "");
                        if (!iconUrl.isEmpty()) com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(iconUrl, creatorImage, AppUtils.DISPLAY_OPTIONS);

                        String borderColor = creator.optString("border_color", "");
                        if (!borderColor.isEmpty()) {
                            // A color without '#' gets one added, so "FF0000" becomes "#FF0000"
                            // before parsing.
                            if (!borderColor.startsWith("#")) {
                                borderColor = "#" + borderColor;
                            }
                            creatorImage.setBorderColor(Color.parseColor(borderColor));
                            creatorImage.setBorderWidth((float) DimensionUtils.dpToPx(1));
                        }

                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Horizontal row of category chips from categoriesArray; a tap opens the news list for that
     * category.
     */
    private class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.CategoryViewHolder> {

        @Override
        public void onBindViewHolder(CategoriesAdapter.CategoryViewHolder holder, final int position) {
            try {
                holder.bindCategory(categoriesArray.getJSONObject(position), position == categoriesArray.length() - 1);
            } catch (Exception ignored) {

            }
        }

        @Override
        public CategoriesAdapter.CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_news_categories_cell_view,
                    parent, false);
            return new CategoriesAdapter.CategoryViewHolder(cellView);
        }

        @Override
        public int getItemCount() {
            if (categoriesArray == null || categoriesArray.length() == 0) return 0;
            return categoriesArray.length();
        }

        public class CategoryViewHolder extends RecyclerView.ViewHolder {
            private TextView categoryText = null;

            public CategoryViewHolder(View itemView) {
                super(itemView);
                categoryText = itemView.findViewById(R.id.categoryTextView);
            }

            private void clearItem() {
                try {
                    categoryText.setText("");
                    categoryText.setClickable(false);
                    categoryText.setOnClickListener(null);
                } catch (Exception ignored) {
                }
            }

            /**
             * The same pattern as the video cells: trailing 8 dp padding except on the last chip,
             * a reset, then binding. An empty category object stays blank and cannot be tapped.
             */
            public void bindCategory(final JSONObject category, boolean last) {
                try {
                    if (last) {
                        itemView.setPadding(DimensionUtils.dpToPx(0), DimensionUtils.dpToPx(0), DimensionUtils.dpToPx(0), DimensionUtils.dpToPx(0));
                    } else {
                        itemView.setPadding(DimensionUtils.dpToPx(0), DimensionUtils.dpToPx(0), DimensionUtils.dpToPx(8), DimensionUtils.dpToPx(0));
                    }
                    clearItem();
                    if (category.length() == 0) return;

                    categoryText.setText(category.optString("name", ""));
                    categoryText.setClickable(true);
                    categoryText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openNewsList(category);
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Loads one native ad when the remote flag allows it and the user is not premium. The ad view
     * is built from a custom small layout, extra network settings are attached, and the loaded ad
     * is placed at home position 4.
     */
    private void loadNativeAd() {
        try {
            // Remote flag read through AnalyticsHelper; when it is off, no loader is created and
            // destroyNativeAd returns early.
            boolean isNativeEnabled = AnalyticsHelper.getBoolean("applovin_max_native_enabled");
            if (!isNativeEnabled) return;

            if (MyApplication.isPremiumUser()) return;

            MaxNativeAdViewBinder smallBinder = new MaxNativeAdViewBinder.Builder(R.layout.native_custom_small_ad_view)
                    .setTitleTextViewId(R.id.title_text_view)
                    .setBodyTextViewId(R.id.advertiser_text_view)
                    .setMediaContentViewGroupId(R.id.media_view_container)
                    .setOptionsContentViewGroupId(R.id.options_view)
                    .setCallToActionButtonId(R.id.cta_button)
                    .build();

            // The view is built up front and passed to loadAd; the callback may swap in the view
            // it returns.
            nativeAdView = new MaxNativeAdView(smallBinder, this);

            TeadsMediationSettings.Builder tBuilder = new TeadsMediationSettings.Builder();

            // Load consent
            try {
                // The stored consent string is forwarded to the extra network's settings only when
                // it is not empty.
                String consentString = ConsentUtils.getConsentString();
                if (!(consentString == null || consentString.isEmpty())) {
                    tBuilder.userConsent("1", consentString, TCFVersion.V2, ConsentUtils.getCmpSdkId());
                }
            } catch (Exception ignored) {
            }

            tBuilder.pageSlotUrl("https://www.leaguehub.example/");

            TeadsMediationSettings teadsMediationSettings = tBuilder.build();
            String teadsSettings = teadsMediationSettings.toJsonEncoded();

            nativeAdLoader = new MaxNativeAdLoader("YOUR_AD_UNIT_ID", this);
            nativeAdLoader.setLocalExtraParameter("google_content_url", "https://www.leaguehub.example/");
            nativeAdLoader.setLocalExtraParameter("teadsSettings", teadsSettings);
            nativeAdLoader.setNativeAdListener(new MaxNativeAdListener() {
                @Override
                public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd ad) {
                    try {
                        if (MainActivity.this.isDestroyed()) return;

                        // If another ad is loaded, cleanup
                        if (MainActivity.this.nativeAd != null) {
                            // A previous ad is destroyed before its reference is replaced, so only
                            // one ad is held at a time.
                            MainActivity.this.nativeAdLoader.destroy(MainActivity.this.nativeAd);
                        }

                        MainActivity.this.nativeAd = ad;

                        // Add ad view to view.
                        if (nativeAdView != null) {
                            // The row switches to the ad layout only on the first ad:
                            // notifyItemInserted(4) shifts the later rows, and refreshNewsItems
                            // rebinds the news block, whose indices depend on the offset.
                            MainActivity.this.nativeAdView = nativeAdView;
                            boolean hadNativeAd = MainActivity.this.hasNativeAd;
                            MainActivity.this.hasNativeAd = true;
                            if (!hadNativeAd && homeAdapter != null) homeAdapter.notifyItemInserted(4);
                            refreshNewsItems();
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
                    Log.e("Error load native", error.getMessage());
                }

                @Override
                public void onNativeAdClicked(final MaxAd ad) {
                }

                @Override
                public void onNativeAdExpired(final MaxAd ad) {
                }
            });
            // Revenue events go to the shared listener in AnalyticsHelper.
            nativeAdLoader.setRevenueListener(AnalyticsHelper.revenueListener);
            nativeAdLoader.loadAd(nativeAdView);
        } catch (Exception e) {
            Log.e("Error native", e.getLocalizedMessage());
        }
    }

    /**
     * Horizontal spacing for league cards: 24 dp before the first card, 16 dp between cards, and
     * 24 dp after the last one.
     */
    private class LeagueSpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // All offsets are reset first because the same Rect is reused for every child.
            outRect.top = 0;
            outRect.bottom = 0;
            outRect.left = 0;
            outRect.right = 0;

            int adapterPos = parent.getChildAdapterPosition(view);
            // A view that is no longer bound to the adapter gets no offsets.
            if (adapterPos == RecyclerView.NO_POSITION) return;

            // Start padding
            if (adapterPos == 0) {
                outRect.left = DimensionUtils.dpToPx(24);
                outRect.right = 0;
                return;
            }

            outRect.left = DimensionUtils.dpToPx(16);

            // The trailing card is the last item, so it is the one that receives the end padding.
            if (parent.getAdapter() != null && adapterPos == parent.getAdapter().getItemCount() - 1) {
                // end padding
                outRect.right = DimensionUtils.dpToPx(24);
            } else {
                outRect.right = 0;
            }
        }
    }

    /**
     * Endless-looking carousel: 1000 virtual positions map onto the slides, starting at 500.
     */
    private class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.CarouselViewHolder> {

        // Maps an adapter position onto a slide index, position 500 being the first slide
        private int carouselIndex(int position) {
            // Example with 3 slides: position 501 gives (1 % 3) = 1, and position 498 gives -2,
            // which is shifted to 1. With no slides it returns 0 and the bind loads nothing.
            if (carouselSlides == null || carouselSlides.length() == 0) return 0;
            int idx = (position - 500) % carouselSlides.length();
            if (idx < 0) idx += carouselSlides.length();
            return idx;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public void onBindViewHolder(CarouselAdapter.CarouselViewHolder holder, final int position) {
            ImageView slideImage = holder.itemView.findViewById(R.id.homeCarouselImage);
            // Clearing first keeps a recycled cell from showing the old slide while the new image
            // loads.
            slideImage.setImageDrawable(null);

            int rIndex = carouselIndex(position);
            if (carouselSlides != null && rIndex < carouselSlides.length()) {
                try {
                    JSONObject slide = carouselSlides.getJSONObject(rIndex);
                    String imageUrl = slide.getString("image");
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(imageUrl, slideImage, AppUtils.DISPLAY_OPTIONS);
                } catch (Exception ignored) {

                }
            }
        }

        @Override
        public CarouselAdapter.CarouselViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_carousel_item,
                    parent, false);

            // Same width and 1.9 ratio as the carousel row, so each slide fills the visible area.
            int carouselWidth = DimensionUtils.getScreenWidthDp() - 48;
            int carouselHeight = Math.toIntExact(Math.round(carouselWidth / 1.9));
            RecyclerView.LayoutParams parentParams = new RecyclerView.LayoutParams(DimensionUtils.dpToPx(carouselWidth),
                    DimensionUtils.dpToPx(carouselHeight));
            cellView.setLayoutParams(parentParams);

            cellView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (carouselRecycler == null) return;
                    // The slide is found from the adapter position at tap time, because a listener
                    // set at creation time cannot know which position the holder will be bound to.
                    int pos = carouselRecycler.getChildAdapterPosition(view);
                    if (pos == RecyclerView.NO_POSITION) return;
                    int rIndex = carouselIndex(pos);
                    if (carouselSlides == null || rIndex >= carouselSlides.length()) return;

                    try {
                        JSONObject slide = carouselSlides.getJSONObject(rIndex);
                        // Slides without a url do nothing when tapped. External slides open
                        // outside the app, the others in the web news view, and every opened slide
                        // logs its campaign.
                        if (!slide.isNull("url")) {
                            if (slide.optBoolean("external")) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(slide.getString("url"))));
                            } else {
                                Intent intent = new Intent(MainActivity.this, FantanewsSingleActivity.class);
                                intent.putExtra("url", slide.getString("url"));
                                intent.putExtra("title", "Adv");
                                startActivity(intent);
                            }

                            AnalyticsHelper.logEventWithParams("AdvCarouselClick", "campaign", slide.optString("campaign", ""));
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
            return new CarouselViewHolder(cellView);
        }

        @Override
        public int getItemCount() {
            // Fixed virtual size that the index mapping and the timer's wrap at 999 rely on.
            return 1000;
        }

        public class CarouselViewHolder extends RecyclerView.ViewHolder {

            public ViewGroup itemContainer;

            public CarouselViewHolder(View itemView) {
                super(itemView);
                this.itemContainer = (ViewGroup) itemView;
            }
        }
    }

    /**
     * Schedules the next auto-advance unless the user is dragging, one is already pending, or the
     * delay is zero or negative.
     */
    private void startCarouselAutoScroll() {
        if (userScrolling) return;
        if (carouselScheduled) return;
        if (carouselDelaySeconds <= 0) return;

        carouselScheduled = true;
        // Example: a 5-second delay posts the task after 5000 ms.
        handler.postDelayed(autoScrollTask, carouselDelaySeconds * 1000);
    }

    /**
     * Advances the carousel by one slide and reschedules itself, so the loop continues until
     * stopCarouselAutoScroll removes it.
     */
    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            if (carouselRecycler == null) return;

            // Cleared before rescheduling so the startCarouselAutoScroll call at the end can post
            // again.
            carouselScheduled = false;

            if (!userScrolling) {
                // The next position is the first visible one plus one; past position 999 it jumps
                // to 0 without animation.
                int pos = ((LinearLayoutManager) carouselRecycler.getLayoutManager()).findFirstVisibleItemPosition() + 1;
                if (pos > 999) {
                    carouselRecycler.scrollToPosition(0);
                } else {
                    smoothScrollCarouselTo(pos);
                }
            }

            startCarouselAutoScroll();
        }
    };

    /**
     * Clears the guard and removes any pending post, so the next start schedules a fresh task.
     */
    private void stopCarouselAutoScroll() {
        carouselScheduled = false;
        handler.removeCallbacks(autoScrollTask);
    }

    /**
     * Removes the install listener registered by startUpdateFlow; called from onDestroy.
     */
    private void unregisterUpdateListener() {
        try {
            if (appUpdateManager != null) {
                appUpdateManager.unregisterListener(installListener);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Fetches the home summary through ApiClient.getSummary, updates the news, live, video and
     * category fields, rebinds the affected rows and caches the raw response for the next launch.
     */
    private void refreshSummary() {
        // As with the database, the timestamp is written before the request, so a failure still
        // waits five minutes before the next automatic attempt.
        PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putLong("lastRefreshedSummary", System.currentTimeMillis()).apply();

        ApiClient.getSummary(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int s, Header[] h, JSONObject response) {
                try {
                    newsArray = response.getJSONArray("news");
                    liveObject = response.getJSONObject("live");
                    // Missing videos or categories keep the previous arrays instead of clearing
                    // them.
                    if (!response.isNull("videos")) {
                        videosArray = response.getJSONArray("videos");
                    }
                    if (!response.isNull("categories")) {
                        categoriesArray = response.getJSONArray("categories");
                    }

                    // The live icon, news block and videos row are refreshed only after all fields
                    // are set.
                    updateLiveIcon();
                    refreshNewsItems();
                    refreshBallottaggiItem();

                    // The cache holds the whole response under the key onCreate reads at startup.
                    cache.CacheManager.putAsync("home_summary",
                            response.toString(),
                            new cache.CacheWriteCallback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onFailure(Exception e) {
                                }
                            });


                } catch (JSONException ignored) {
                    Log.e("FantaNews", "Error parsing response");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Failures only show a toast; the fields keep their cached values.
                toast.ToastUtils.error(MainActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
            }
        });
    }

}
