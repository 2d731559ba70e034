/*
 * Shows a news article natively. The article JSON is fetched and flattened into supported content
 * blocks, with ad rows and latest-news rows added. An inner adapter renders them, with row 0 as
 * the header and row i+1 as blocks entry i. After each article a thumbnail ad loads, and a sticky
 * player starts only when that ad fails, cannot show or is closed: either a WebView built from an
 * embedded video block or an IMA-driven VideoView, chosen by a remote setting. Swipes and menu
 * items change article by tearing down the sticky player, clearing the blocks and reloading.
 * Asynchronous callbacks share these fields, so many of them first return if the activity is
 * destroyed.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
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
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.FriendlyObstructionPurpose;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.makeramen.roundedimageview.RoundedImageView;
import com.ogury.ad.OguryAdError;
import com.ogury.ad.OguryThumbnailAd;
import com.ogury.ad.OguryThumbnailAdListener;
import com.ogury.ad.OguryThumbnailGravity;

import app.consent.ConsentUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoader;
import toast.ToastUtils;
import videoplayer.VideoAdsPlayer;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.teads.adapter.admob.nativead.TeadsNativeAdapter;
import tv.teads.sdk.AdOpportunityTrackerView;
import tv.teads.sdk.AdRatio;
import tv.teads.sdk.TeadsMediationSettings;
import tv.teads.sdk.mediation.TeadsAdapterListener;
import tv.teads.helper.TeadsHelper;
import tv.teads.sdk.utils.userConsent.TCFVersion;

/**
 * The activity is also its own gesture listener. A GestureDetectorCompat built with this activity
 * feeds onFling, which turns horizontal swipes into article navigation, while the other listener
 * callbacks return false so ordinary taps and scrolls pass through to the list.
 */
public class FantaNewsNativeActivity extends MyBaseActivity implements GestureDetector.OnGestureListener {

    /**
     * Block names kept by buildBlocks; a block with any other blockName is dropped. Lists,
     * galleries and the video-embed/dugout block are rewritten or set aside there instead of being
     * rendered as they arrive.
     */
    private static final Set<String> SUPPORTED_BLOCKS = new HashSet<>(Arrays.asList("core/paragraph", "core/heading", "core/image", "core/quote", "core-embed/youtube", "core-embed/instagram", "core-embed/twitter", "core-embed/facebook", "core/list", "core/gallery", "video-embed/dugout"));

    /**
     * Rows after the header: adapter position p shows blocks.get(p - 1). The list is filled by
     * buildBlocks, insertAdBlocks and appendLatestNews, and emptied when moving to another
     * article.
     */
    private List<JSONObject> blocks = new ArrayList<>();
    /**
     * The article's video-embed/dugout block, held outside blocks so it never becomes a list row;
     * initStickyWebView reads its meta to build the sticky WebView.
     */
    private JSONObject dugoutBlock = null;
    /**
     * Set by attachStickyWebView once the sticky WebView is on screen. initStickyWebView returns
     * early while it is true, and article navigation resets it for the WebView type.
     */
    private boolean stickyShown = false;
    /**
     * Becomes true once the thumbnail ad has errored, could not be shown or was closed.
     * initStickyWebView does nothing before that, so the WebView sticky never starts while the
     * thumbnail is still in play.
     */
    private boolean adsDone = false;
    /**
     * Content video for the IMA sticky player, taken from the article's video_url. An empty value
     * makes playStickyVideo and resumeContentVideo return without doing anything.
     */
    private String videoUrl = "";

    /**
     * Static, so the id fetched by loadDeviceId is shared by every instance of this activity and
     * is requested only while it is still null.
     */
    private static String deviceId = null;

    private RecyclerViewX recyclerView;

    private TeadsAdapterListener teadsListener;
    /**
     * Key returned by TeadsHelper.attachListener. It is needed to detach teadsListener later and
     * is passed into the mediation settings so the adapter can reach that listener.
     */
    private int teadsListenerKey;

    /**
     * Playback position in milliseconds, saved when an ad pauses the content and used to seek back
     * on resume; 0 means playback starts from the beginning.
     */
    private int videoResumePosition = 0;

    /**
     * Holds the content VideoView and the IMA ad display. sizeStickyVideo sizes it, and it is
     * shown or hidden as the VideoView sticky starts and stops.
     */
    private ViewGroup videoContainer = null;
    private ImageLoader revenueTracker = null;

    private RequestHandle responseState = null;

    /**
     * Old selects the WebView sticky player and New selects the VideoView plus IMA player;
     * readStickyType overwrites this default in onCreate.
     */
    private StickyVideoType stickyType = StickyVideoType.Old;
    /**
     * The loader is kept so the previous MAX ad can be destroyed when a new one arrives, and so
     * the loader can be released in onDestroy.
     */
    private MaxNativeAdLoader maxNativeLoader = null;
    private MaxAd maxAd = null;
    private MaxNativeAdView maxNativeView = null;
    /**
     * True once a MAX native ad has been loaded into maxNativeView; the adapter places that view
     * in a row only when this is set.
     */
    private boolean maxAdReady = false;

    /**
     * Width divided by height for the sticky WebView, taken from the dugout block's aspectratio or
     * defaulting to 1.0; attachStickyWebView derives the height from it.
     */
    private double stickyAspectRatio = 1.0;
    /**
     * Floating container for the WebView sticky and its close button. It is null until
     * initStickyWebView runs and again after resetStickyWebView.
     */
    private RelativeLayout stickyContainer = null;
    private WebView stickyWebView = null;
    private RoundedImageView closeButton = null;
    /**
     * Seconds before the sticky close button appears, read from remote config in onCreate.
     * stickyCountdown returns to this value whenever a timer starts or the WebView is reset, and
     * drops to 0 when the timer fires.
     */
    private int stickyTimerSeconds = 10;
    private int stickyCountdown = 10;
    /**
     * The pending one-shot close-button timer, or null when none is scheduled.
     */
    private Timer stickyTimer = null;

    /**
     * Prepared listener for the content video. It seeks back to the position saved when an ad took
     * over, then starts playback with both channels at volume 0, so content after an ad resumes
     * muted where it stopped.
     */
    private void startMutedPlayback(MediaPlayer mp) {
        if (videoResumePosition > 0) {
            mp.seekTo(videoResumePosition);
        }
        mp.start();
        mp.setVolume(0, 0);
    }

    /**
     * Fetches the device id off the main thread and, when it arrives, refreshes the list on the
     * main looper unless the activity is gone. A null result leaves deviceId null, so the next
     * instance tries again; initStickyWebView reads the value when it fills its template.
     */
    private void loadDeviceId() {
        if (deviceId != null) return;
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                deviceId = DeviceIdProvider.getInstance().getDeviceId(getApplicationContext());
                if (deviceId != null) {
                    // Adapter calls belong on the main thread, so the refresh is posted to the
                    // main looper instead of being made from the background task.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (isDestroyed()) return;
                            if (newsAdapter != null) {
                                newsAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Issues an asynchronous GET for url through a new AsyncHttpClient with a fixed browser
     * user-agent header; the result goes only to callback. buildBlocks uses it for oEmbed lookups.
     */
    private void requestJson(String url, JsonHttpResponseHandler callback) {
        Log.i("NativeNews", "Loading: " + url);

        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.addHeader("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Safari/537.36");
        httpClient.get(url, callback);
    }

    /**
     * Resolves an in-site link while a blocking progress dialog shows, looking the path up as a
     * post slug. A match opens a new instance of this activity with that post's API url and the
     * original link as contentUrl. No match opens the link in an external viewer, and failures
     * show a toast.
     */
    private void openArticleLink(String slug, String articleUrl) {
        final Dialog progress = ProgressDialogs.show(this, "NEWS", "Caricamento in corso...", true, false);
        ApiClient.getNewsPostBySlug(slug, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                if (isDestroyed()) return;
                progress.dismiss();
                try {
                    // An empty array means no post has that slug, so the link is handed to
                    // whatever app handles it.
                    if (response.length() > 0) {
                        JSONObject post = response.getJSONObject(0);
                        Intent intent = new Intent(FantaNewsNativeActivity.this, FantaNewsNativeActivity.class);
                        intent.putExtra("url", ApiClient.getNewsPostUrl(post.getInt("id")));
                        intent.putExtra("contentUrl", articleUrl);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(articleUrl));
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    ToastUtils.normal(FantaNewsNativeActivity.this, "Errore durante il caricamento dell'articolo").show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (isDestroyed()) return;
                progress.dismiss();
                ToastUtils.normal(FantaNewsNativeActivity.this, "Errore durante il caricamento dell'articolo").show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                if (isDestroyed()) return;
                progress.dismiss();
                ToastUtils.normal(FantaNewsNativeActivity.this, "Errore durante il caricamento dell'articolo").show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (isDestroyed()) return;
                progress.dismiss();
                ToastUtils.normal(FantaNewsNativeActivity.this, "Errore durante il caricamento dell'articolo").show();
            }
        });
        // Logged as soon as the lookup is sent, not when it succeeds.
        AnalyticsHelper.logEvent("NewsNativeInternalClick");
    }

    /**
     * A remote boolean picks the native ad network. The adapter checks the same flag when it
     * creates and binds row type 10, so both sides must read it the same way.
     */
    private void loadNativeAd() {

        if (AnalyticsHelper.getBoolean("applovin_max_native_enabled")) {
            loadMaxNativeAd();
        } else {
            loadAdMobNativeAd();
        }
    }

    /**
     * Builds a MAX native ad view from a layout binder and colours it for the current theme. It
     * attaches the Teads mediation settings as JSON and the content URL as local extras, then
     * loads. It is skipped when the remove-ads feature is on, and any exception is only logged.
     */
    private void loadMaxNativeAd() {
        try {
            if (MyApplication.hasFeature("remove_ads_2025")) return;
            MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder( R.layout.news_native_applovinnative_ad )
                    .setTitleTextViewId( R.id.ad_title_view )
                    .setBodyTextViewId( R.id.ad_body_view )
                    .setAdvertiserTextViewId( R.id.ad_advertiser_view )
                    .setIconImageViewId( R.id.ad_icon_view )
                    .setMediaContentViewGroupId( R.id.media_view_container )
                    .setOptionsContentViewGroupId(R.id.ad_options_view)
                    .setCallToActionButtonId( R.id.callToActionView)
                    .build();

            maxNativeView = new MaxNativeAdView(binder, this);
            // Colours are set here for the initial view and again in the adapter, because darkMode
            // can change after the ad has been placed.
            if (darkMode) {
                maxNativeView.getTitleTextView().setTextColor(Color.WHITE);
                maxNativeView.getAdvertiserTextView().setTextColor(Color.WHITE);
            } else {
                maxNativeView.getTitleTextView().setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                maxNativeView.getAdvertiserTextView().setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            }

            TeadsMediationSettings.Builder builder = new TeadsMediationSettings.Builder();
            // User consent is passed to Teads only when a non-empty consent string exists. Any
            // error while reading it leaves the settings without consent.
            try {
                String consentString = ConsentUtils.getConsentString();
                if (consentString != null && !consentString.isEmpty()) {
                    builder.userConsent("1", consentString, TCFVersion.V2, ConsentUtils.getCmpSdkId());
                }
            } catch (Exception ignore) {
            }
            if (contentUrl != null) builder.pageSlotUrl(contentUrl);
            TeadsMediationSettings mediationSettings = builder.build();
            String settingsJson = mediationSettings.toJsonEncoded();

            maxNativeLoader = new MaxNativeAdLoader("YOUR_MAX_NATIVE_AD_UNIT_ID", this);
            if (contentUrl != null) {
                maxNativeLoader.setLocalExtraParameter("google_content_url", contentUrl);
            }
            maxNativeLoader.setLocalExtraParameter("teadsSettings", settingsJson);
            maxNativeLoader.setRevenueListener(AnalyticsHelper.revenueListener);
            maxNativeLoader.setNativeAdListener(new MaxNativeAdListener() {
                @Override
                public void onNativeAdLoaded(MaxNativeAdView nativeAdView,  MaxAd ad) {
                    try {
                        if (isDestroyed()) return;

                        if (maxAd != null) {
                            maxNativeLoader.destroy(maxAd);
                        }
                        maxAd = ad;
                        if (nativeAdView != null) {
                            maxNativeView = nativeAdView;
                            maxAdReady = true;
                            newsAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception ignore) {}
                }
                @Override
                public void onNativeAdLoadFailed(String s, MaxError maxError) {
                }

                @Override
                public void onNativeAdClicked(MaxAd ad) {
                }

                @Override
                public void onNativeAdExpired(MaxAd ad) {
                }
            });

            maxNativeLoader.loadAd(maxNativeView);
        } catch (Exception e) {
            Log.e("Error", e.getLocalizedMessage());
        }
    }

    /**
     * Requests one AdMob native ad with muted video and the Teads mediation bundle. The result is
     * stored in nativeAd and shown by row type 10. It is skipped when the remove-ads feature is
     * on.
     */
    private void loadAdMobNativeAd() {
        if (MyApplication.hasFeature("remove_ads_2025")) return;

        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        AdLoader adLoader = new AdLoader.Builder(this, "YOUR_ADMOB_NATIVE_AD_UNIT_ID")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd ad) {
                        // An ad that arrives after destruction is destroyed at once, because
                        // onDestroy has already run and would not release it.
                        if (isDestroyed()) {
                            if (ad != null) {
                                try {
                                    ad.destroy();
                                } catch (Exception ignore) {
                                }
                            }
                            return;
                        }

                        // Show the ad.
                        nativeAd = ad;
                        newsAdapter.notifyDataSetChanged();
                    }
                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.e("News", "Native ad failed to load: " + loadAdError.getCode() + " " + loadAdError.getMessage() + " " + loadAdError.getCause());
                    }

                    @Override
                    public void onAdLoaded() {
                        Log.i("NativeNews", "Boh top loaded");
                    }
                }).withNativeAdOptions(new NativeAdOptions.Builder()
                        // Methods in the NativeAdOptions.Builder class can be
                        // used here to specify individual options settings.
                        .setReturnUrlsForImageAssets(false)
                        .setRequestMultipleImages(false)
                        .setAdChoicesPlacement(2)
                        .setMediaAspectRatio(1)
                        .setVideoOptions(videoOptions)
                        .build())
                .build();

        // Uses the same consent and page URL handling as the MAX path, but delivers it as a
        // network-extras Bundle for TeadsNativeAdapter instead of a JSON string.
        TeadsMediationSettings.Builder builder = new TeadsMediationSettings.Builder();
        try {
            String consentString = ConsentUtils.getConsentString();
            if (consentString != null && !consentString.isEmpty()) {
                builder.userConsent("1", consentString, TCFVersion.V2, ConsentUtils.getCmpSdkId());
            }
        } catch (Exception ignore) {
        }
        if (contentUrl != null) builder.pageSlotUrl(contentUrl);
        TeadsMediationSettings mediationSettings = builder.build();

        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        if (contentUrl != null) {
            requestBuilder.setContentUrl(contentUrl);
        }
        requestBuilder.addNetworkExtrasBundle(TeadsNativeAdapter.class, mediationSettings.toBundle());
        AdRequest request = requestBuilder.build();
        adLoader.loadAd(request);
    }

    /**
     * Fetches the article at articleUrl. On success it stores the response, picks up video_url,
     * rebuilds the blocks, starts the thumbnail ad, updates the prev/next menu items and logs a
     * view event. prepareStickyTag runs first so the sticky ad tag already carries the current
     * contentUrl.
     */
    private void loadArticle(String articleUrl) {
        prepareStickyTag();
        final Dialog progress = ProgressDialogs.show(this, "NEWS", "Caricamento in corso...", true, false);
        ApiClient.fetchNewsUrl(articleUrl, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (isDestroyed()) return;
                progress.dismiss();
                // Setting articleJson is what makes getItemCount non-zero, so the header row
                // appears from this point on.
                articleJson = response;

                // A JSON null video_url is treated as absent, so videoUrl becomes empty instead of
                // the text that optString returns for a null value.
                if (articleJson != null && !articleJson.isNull("video_url")) {
                    videoUrl = articleJson.optString("video_url", "");
                } else {
                    videoUrl = "";
                }

                buildBlocks(articleJson);
                loadThumbnailAd();
                updateNavButtons();

                // The view event carries the URL path with its leading and trailing slashes
                // trimmed and capped to the last 100 characters; a path of /serie-a/some-title/
                // gives serie-a/some-title. A root or empty path, a null contentUrl or a malformed
                // URL logs the event without a parameter.
                if (contentUrl != null) {
                    try {
                        URL url = new URL(contentUrl);
                        String path = url.getPath();
                        if (path != null && !path.isEmpty() && !path.equals("/")) {
                            if (path.startsWith("/")) {
                                path = path.substring(1);
                            }
                            if (path.endsWith("/")) {
                                path = path.substring(0, path.length() - 1);
                            }
                            String suffix;
                            if (path.length() > 100) {
                                suffix = path.substring(path.length() - 100);
                            } else {
                                suffix = path;
                            }
                            AnalyticsHelper.logEventWithParam("NewsNativeView", suffix);
                        } else {
                            AnalyticsHelper.logEvent("NewsNativeView");
                        }
                    } catch (Exception e) {
                        AnalyticsHelper.logEvent("NewsNativeView");
                    }
                } else {
                    AnalyticsHelper.logEvent("NewsNativeView");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (isDestroyed()) return;
                progress.dismiss();
                ToastUtils.normal(FantaNewsNativeActivity.this, "Errore durante il caricamento dell'articolo").show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                if (isDestroyed()) return;
                progress.dismiss();
                ToastUtils.normal(FantaNewsNativeActivity.this, "Errore durante il caricamento dell'articolo").show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (isDestroyed()) return;
                progress.dismiss();
                ToastUtils.normal(FantaNewsNativeActivity.this, "Errore durante il caricamento dell'articolo").show();
            }
        });
    }

    /**
     * Record the thumbnail ad's state: pending until the SDK reports a load, and shown only once
     * show() has been called without error. loadThumbnailAd resets both on each call.
     */
    private boolean thumbnailAdPending = true;
    private boolean thumbnailAdShown = true;
    /**
     * Loads a thumbnail ad for the current article and decides when the sticky player may start.
     * If the ad shows, the sticky waits for onAdClosed. If the ad loads but cannot show, errors or
     * throws, adsDone is set and showStickyOrFallback runs at once. With the remove-ads feature
     * nothing loads and adsDone is left as it was.
     */
    private void loadThumbnailAd() {

        if (MyApplication.hasFeature("remove_ads_2025")) {
            thumbnailAdPending = false;
            thumbnailAdShown = false;
            return;
        }

        thumbnailAdPending = true;
        thumbnailAdShown = false;

        oguryThumbnailAd = new OguryThumbnailAd(this, "YOUR_OGURY_THUMBNAIL_AD_UNIT_ID");

        oguryThumbnailAd.setListener(new OguryThumbnailAdListener() {
            @Override
            public void onAdLoaded(@NonNull OguryThumbnailAd ad) {
                thumbnailAdPending = false;

                if (isDestroyed()) {
                    return;
                }

                boolean fallbackNeeded = false;
                try {
                    // show() is attempted only on an ad that reports itself loaded; this check
                    // failing or show() throwing both lead to the sticky fallback below.
                    if (oguryThumbnailAd != null && oguryThumbnailAd.isLoaded()) {
                        thumbnailAdShown = true;
                        oguryThumbnailAd.show(FantaNewsNativeActivity.this, OguryThumbnailGravity.TOP_RIGHT, 10, 60);
                    } else {
                        thumbnailAdShown = false;
                        fallbackNeeded = true;
                    }
                } catch (Exception e) {
                    thumbnailAdShown = false;
                    fallbackNeeded = true;
                }

                if (fallbackNeeded) {
                    adsDone = true;
                    showStickyOrFallback();
                }
            }

            @Override
            public void onAdError(@NonNull OguryThumbnailAd ad, @NonNull OguryAdError error) {
                if (isDestroyed()) {
                    return;
                }

                adsDone = true;
                showStickyOrFallback();
            }

            @Override
            public void onAdClicked(@NonNull OguryThumbnailAd ad) {

            }

            @Override
            public void onAdClosed(@NonNull OguryThumbnailAd ad) {
                if (isDestroyed()) {
                    return;
                }

                // When the thumbnail was shown, closing it is what starts the sticky player.
                adsDone = true;
                showStickyOrFallback();
            }

            @Override
            public void onAdImpression(@NonNull OguryThumbnailAd ad) {

            }
        });

        oguryThumbnailAd.load(180, 180);
    }

    /**
     * Turns the article's content.blocks array into rows. Paragraphs and images are kept only when
     * their text or src is non-empty, and embeds only when they have an oembed URL. Lists become
     * paragraphs, galleries expand into image blocks, the dugout block is set aside, and headings
     * and quotes pass through. A missing content or blocks key only refreshes the list; any JSON
     * error shows a toast and skips the ad rows, the latest rows and the refresh.
     */
    private void buildBlocks(JSONObject article) {
        try {
            if (!article.has("content") || article.isNull("content")) {
                newsAdapter.notifyDataSetChanged();
                return;
            }
            JSONObject content = article.getJSONObject("content");
            if (!content.has("blocks") || content.isNull("blocks")) {
                newsAdapter.notifyDataSetChanged();
                return;
            }
            JSONArray jsonBlocks = content.getJSONArray("blocks");
            // The list and the dugout block are reset here, after the content and blocks keys have
            // been confirmed; article navigation also empties the list beforehand.
            blocks.clear();
            dugoutBlock = null;
            for (int i = 0; i < jsonBlocks.length(); i++) {
                JSONObject block = jsonBlocks.getJSONObject(i);
                String blockName = block.getString("blockName");
                if (SUPPORTED_BLOCKS.contains(blockName)) {
                    if (blockName.equalsIgnoreCase("core/paragraph")) {
                        String text = block.getJSONObject("meta").getString("content");
                        if (!text.isEmpty()) blocks.add(block);
                    } else if (blockName.equalsIgnoreCase("core/image")) {
                        String imageUrl = block.getJSONObject("meta").getJSONObject("img").getString("src");
                        if (!imageUrl.isEmpty()) blocks.add(block);
                    } else if (blockName.startsWith("core-embed")) {
                        JSONObject meta = block.getJSONObject("meta");
                        if (meta.has("oembed")) {
                            // The embed row is added before its HTML exists; the adapter hides its
                            // WebView until the oEmbed response fills meta.html.
                            blocks.add(block);
                            final String url = meta.getString("oembed");
                            // Each embed fires its own oEmbed request. Responses can arrive in any
                            // order, and each one updates only its own row.
                            requestJson(url, new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    Log.i("NativeNews", "Loaded: " + url + " " + response.toString());
                                    if (isDestroyed()) return;

                                    try {
                                        block.getJSONObject("meta").put("html", response.getString("html"));
                                        // JSONObject does not override equals, so indexOf finds
                                        // this exact block by identity even after ad rows were
                                        // inserted, and +1 skips the header row. If navigation has
                                        // since emptied the list, the index is -1 and nothing is
                                        // refreshed.
                                        int index = blocks.indexOf(block);
                                        if (index >= 0) newsAdapter.notifyItemChanged(index + 1);
                                    } catch (Exception e) {
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    Log.e("NativeNews", "Error loading oembed: " + statusCode);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                    Log.e("NativeNews", "Error loading oembed: " + statusCode);
                                }
                            });
                        }
                    } else if (blockName.equalsIgnoreCase("core/list")) {
                        // Renamed to core/paragraph so the adapter renders it with the paragraph
                        // layout. Each item becomes an li inside one ul string stored in
                        // meta.content, so items A and B give <ul><li>A</li><li>B</li></ul>.
                        block.put("blockName", "core/paragraph");
                        JSONArray items = block.getJSONObject("meta").getJSONArray("items");
                        StringBuilder itemsBuilder = new StringBuilder();
                        itemsBuilder.append("<ul>");
                        for (int j = 0; j < items.length(); j++) {
                            itemsBuilder.append(String.format("<li>%s</li>", items.getString(j)));
                        }
                        itemsBuilder.append("</ul>");
                        block.getJSONObject("meta").put("content", itemsBuilder.toString());
                        block.getJSONObject("meta").remove("items");
                        blocks.add(block);
                    } else if (blockName.equalsIgnoreCase("core/gallery")) {
                        // Every gallery image becomes its own core/image block whose meta.img is
                        // the original image object. Two pictures produce two rows, and the
                        // gallery block itself is not kept.
                        JSONArray imgs = block.getJSONObject("meta").getJSONArray("imgs");
                        for (int j = 0; j < imgs.length(); j++) {
                            JSONObject img = imgs.getJSONObject(j);
                            JSONObject newBlock = new JSONObject();
                            newBlock.put("blockName", "core/image");
                            JSONObject newMeta = new JSONObject();
                            newMeta.put("img", img);
                            newBlock.put("meta", newMeta);
                            blocks.add(newBlock);
                        }
                    } else if (blockName.equalsIgnoreCase("video-embed/dugout")) {
                        // Each dugout block overwrites this field, so only the last one in the
                        // array is used.
                        dugoutBlock = block;
                    } else {
                        blocks.add(block);
                    }
                }
            }
            // Ads are inserted before the latest-news rows are appended, so the mid-article
            // position is computed from content blocks only.
            insertAdBlocks();
            appendLatestNews();
            newsAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            ToastUtils.normal(this, "Errore durante il caricamento dell'articolo").show();
        }
    }

    /**
     * Called when IMA asks to pause the content. It remembers where playback was, stops the
     * content and detaches the media controller; resumeContentVideo attaches the controller again.
     */
    private void saveVideoPosition() {
        videoResumePosition = videoView.getCurrentPosition();
        videoView.stopPlayback();
        videoView.setMediaController(null);
    }

    /**
     * Starts the sticky player of the configured type. It is called only from the thumbnail ad
     * callbacks, each after setting adsDone, and any exception is swallowed so a failing sticky
     * leaves the article untouched.
     */
    private void showStickyOrFallback() {
        try {
            if (stickyType == StickyVideoType.New) {
                playStickyVideo();
            } else {
                initStickyWebView();
            }
        } catch (Exception e) {}
    }

    /**
     * IMA ad tag for the VideoView sticky. It stays empty until prepareStickyTag fills it from
     * remote config, and playStickyVideo does nothing while it is empty.
     */
    private String stickyAdTagUrl = "";
    private VideoView videoView;
    private MediaController mediaController;
    private VideoAdsPlayer adsVideoPlayer;
    private ImaSdkFactory imaSdkFactory;
    private AdsLoader adsLoader;
    private AdsManager adsManager;

    /**
     * Builds the IMA ad tag from the remote template. The package name replaces {BUNDLE_ID} and
     * the URL-encoded page URL replaces {URL}, falling back to a fixed site URL when there is no
     * contentUrl. Uri.encode also escapes slashes and colons, so a/b is inserted as a%2Fb. A
     * missing or empty template is kept as read.
     */
    private void prepareStickyTag() {
        try {
            stickyAdTagUrl = AnalyticsHelper.getString("ads_news_sticky_video_tag");
            if (stickyAdTagUrl != null && !stickyAdTagUrl.isEmpty()) {
                String appBundle = MyApplication.appContext.getPackageName();
                stickyAdTagUrl = stickyAdTagUrl.replace("{BUNDLE_ID}", appBundle);
                String url = contentUrl;
                if (url == null || url.isEmpty()) {
                    url = "https://www.sportnews.example";
                }
                url = Uri.encode(url);
                stickyAdTagUrl = stickyAdTagUrl.replace("{URL}", url);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Detaches the shared close button from whatever parent it has, because a View can have only
     * one parent and adding it to a new sticky container would otherwise throw.
     */
    private void removeCloseButtonFromParent() {
        try {
            if (closeButton == null) return;
            if (closeButton.getParent() == null) return;
            ViewParent parent = closeButton.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(closeButton);
            }
        } catch (Exception e) {
            Log.e("News", "removeWebViewCloseButtonFromSuperView: " + e.getMessage());
        }
    }

    /**
     * Removes the sticky WebView's container from the screen. It does nothing unless both the
     * container and the WebView exist and the container is attached.
     */
    private void removeStickyWebViewFromParent() {
        try {
            if (stickyContainer == null) return;
            if (stickyWebView == null) return;
            if (stickyContainer.getParent() == null) return;

            ViewParent parent = stickyContainer.getParent();

            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(stickyContainer);
            }
        } catch (Exception e) {
            Log.e("News", "removeWebViewFromSuperView: " + e.getMessage());
        }
    }

    /**
     * Sends one IMA ad request for the tag, with the content VideoView's position as progress so
     * the SDK can time ad breaks against it.
     */
    private void requestStickyAds(String tagUrl) {
        AdsRequest request = imaSdkFactory.createAdsRequest();
        request.setAdTagUrl(tagUrl);
        request.setContentProgressProvider(this::buildContentProgress);
        adsLoader.requestAds(request);
    }

    /**
     * VideoView sticky: it needs both an ad tag and a content video URL. The content path is set
     * first and then ads are requested; the container becomes visible only when IMA reports LOADED
     * or an error resumes the content.
     */
    private void playStickyVideo() {
        try {
            if (stickyAdTagUrl == null || stickyAdTagUrl.isEmpty()) return;
            if (videoUrl == null || videoUrl.isEmpty()) return;
            videoView.setVideoPath(videoUrl);
            requestStickyAds(stickyAdTagUrl);
        }
        catch (Exception ignore) {}

    }

    /**
     * Wraps hideStickyVideo in its own catch; used when leaving an article with the VideoView
     * sticky type.
     */
    private void hideSticky() {
        try {
            hideStickyVideo();
        }
        catch (Exception ignore) {}
    }

    /**
     * Tears down the WebView sticky: it stops the close-button timer, restores the countdown, and
     * detaches the close button and the container. Both references are dropped in finally, so
     * initStickyWebView always starts from fresh views even if a step throws.
     */
    private void resetStickyWebView() {
        try {
            cancelStickyTimer();
            stickyCountdown = stickyTimerSeconds;
            removeCloseButtonFromParent();
            removeStickyWebViewFromParent();
            if (stickyWebView != null) {
                stickyWebView.clearHistory();
            }
        } catch (Exception e) {
            Log.e("News", "resetWebView: " + e.getMessage());
        } finally {
            stickyContainer = null;
            stickyWebView = null;
        }
    }

    /**
     * Returns from an ad to the content video. It reloads the content path with the controller
     * attached, resumes muted from the saved position through startMutedPlayback, and hides the
     * sticky when the content finishes. It cancels the countdown and shows the close button and
     * container at once. Nothing happens without a video URL.
     */
    private void resumeContentVideo() {
        cancelStickyTimer();

        if (videoUrl == null || videoUrl.isEmpty()) return;

        videoView.setVideoPath(videoUrl);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(this::startMutedPlayback);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                try {
                    // The sticky is hidden in finally, whether or not notifying the ad player
                    // throws.
                    adsVideoPlayer.notifyContentComplete();
                } catch (Exception ignore) {
                } finally {
                    hideStickyVideo();
                }
            }
        });

        closeButton.setVisibility(View.VISIBLE);
        videoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Sizes the VideoView container at a 16:9 ratio from the remote width in dp. The width
     * defaults to 256 when unset or non-positive, and the height has a floor of 144 dp: 256 dp
     * gives ceil(144.0) = 144 dp, while 200 dp gives ceil(112.5) = 113, which is raised to 144.
     */
    private void sizeStickyVideo() {
        try {
            int videoWidth = (int) AnalyticsHelper.getLong("news_sticky_video_width");
            if (videoWidth <= 0) {
                videoWidth = 256;
            }
            int videoHeight = (int) Math.ceil(videoWidth / 1.777777777777777777777777777777777777777777777778);
            int minimumHeight = 144;
            if (videoHeight < minimumHeight) {
                videoHeight = minimumHeight;
            }

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
            layoutParams.width = DimensionUtils.dpToPx(videoWidth);
            layoutParams.height = DimensionUtils.dpToPx(videoHeight);
            videoContainer.setLayoutParams(layoutParams);
        } catch (Exception ignore) {
        }
    }

    /**
     * Starts a one-shot countdown of stickyTimerSeconds. Timer runs its task on its own thread, so
     * the work is posted to the main looper. That work zeroes the countdown and shows the close
     * button, for the WebView type only while the WebView is still attached outside a
     * LinearLayout. Any previous timer is cancelled first, so restarting never leaves two pending.
     */
    private void startStickyTimer() {
        try {
            cancelStickyTimer();
            stickyCountdown = stickyTimerSeconds;
            stickyTimer = new Timer();
            stickyTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                cancelStickyTimer();
                                if (isDestroyed()) return;
                                stickyCountdown = 0;

                                if (stickyType == StickyVideoType.Old) {
                                    if (stickyWebView == null || stickyContainer == null) return;
                                    if (stickyContainer.getParent() == null) return;
                                    // With a LinearLayout parent the close button stays hidden;
                                    // dismissSticky likewise leaves a container inside a
                                    // LinearLayout in place.
                                    if (stickyContainer.getParent() instanceof LinearLayout) return;
                                }

                                if (closeButton != null) {
                                    closeButton.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception ignore) {}
                        }
                    });
                }
            }, stickyTimerSeconds * 1000);
        } catch (Exception ignore) {}
    }

    /**
     * Shows the previous and next menu items only when the article has a non-null previous or next
     * object. Any exception, for example from menu items not yet assigned, is swallowed and leaves
     * their visibility unchanged.
     */
    private void updateNavButtons() {
        try {
            if (!articleJson.has("previous") || articleJson.isNull("previous")) {
                previousMenuItem.setVisible(false);
            } else {
                previousMenuItem.setVisible(true);
            }

            if (!articleJson.has("next") || articleJson.isNull("next")) {
                nextMenuItem.setVisible(false);
            } else {
                nextMenuItem.setVisible(true);
            }
        } catch (Exception ignore) {}
    }

    /**
     * Close-button action. The VideoView type is hidden, while the WebView container is removed
     * from its parent unless that parent is a LinearLayout. stickyShown stays true, so the WebView
     * sticky does not come back until the next article resets it.
     */
    private void dismissSticky() {
        try {

            if (stickyType == StickyVideoType.New) {
                hideStickyVideo();
                return;
            }

            if (stickyContainer == null) return;
            if (stickyWebView == null) return;
            if (stickyContainer.getParent() == null) return;

            ViewParent parent = stickyContainer.getParent();
            if (parent instanceof LinearLayout) return;

            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(stickyContainer);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Floats the sticky container over the activity's content view, right-aligned with a 10 dp gap
     * and 40 dp from the top. The width is the remote dp width (0 becomes 256) in pixels, and the
     * height is ceil(width / stickyAspectRatio). On a 3x screen 1080 px wide, 256 dp is 768 px and
     * the left margin is 1080 - 768 - 30 = 282 px; an aspect ratio of 2 gives a 384 px height. A
     * container already attached is left alone.
     */
    private void attachStickyWebView() {
        try {
            if (stickyContainer == null || stickyWebView == null) return;
            if (stickyContainer.getParent() != null) return;

            int videoWidth = (int) AnalyticsHelper.getLong("news_sticky_video_width");
            if (videoWidth == 0) videoWidth = 256;
            videoWidth = DimensionUtils.dpToPx(videoWidth);
            int videoHeight = (int) Math.ceil(videoWidth / stickyAspectRatio);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
            stickyWebView.setLayoutParams(params);

            RelativeLayout.LayoutParams containerLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int left = Resources.getSystem().getDisplayMetrics().widthPixels - videoWidth - DimensionUtils.dpToPx(10);
            int top = DimensionUtils.dpToPx(40);
            containerLp.setMargins(left, top, 0, 0);
            stickyContainer.setLayoutParams(containerLp);

            ((ViewGroup) findViewById(android.R.id.content)).addView(stickyContainer);

            if (closeButton != null) {
                // The button starts visible only if the countdown has already run out, for example
                // when the timer setting is 0 or negative.
                closeButton.setVisibility(isCloseButtonVisible() ? View.VISIBLE : View.INVISIBLE);
            }

            stickyShown = true;
        } catch (Exception e) {
            Log.e("News", "attachWebViewToView: " + e.getMessage());
        }
    }

    /**
     * Creates the single close button once and reuses it across articles: an 18 dp black oval with
     * 3 dp padding, offset 8 dp for the VideoView type or 12 dp for the WebView type. It starts
     * invisible. The VideoView type adds it to the video container here, while the WebView type
     * adds it to each new sticky container. Tapping it calls dismissSticky.
     */
    private void createCloseButton() {
        try {
            if (closeButton != null) return;

            int closeWidth = DimensionUtils.dpToPx(18);
            int margin = DimensionUtils.dpToPx(3);
            int closeOffset = DimensionUtils.dpToPx(stickyType == StickyVideoType.New ? 8 : 12);

            closeButton = new RoundedImageView(this);
            RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(closeWidth, closeWidth);
            closeButtonParams.setMargins(closeOffset, closeOffset, 0, 0);
            closeButton.setLayoutParams(closeButtonParams);
            closeButton.mutateBackground(true);
            closeButton.setOval(true);
            closeButton.setBackgroundColor(Color.BLACK);
            closeButton.setCornerRadius(9);
            closeButton.setImageResource(R.drawable.close_drawable);
            closeButton.setClickable(true);

            closeButton.setPadding(margin, margin, margin, margin);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissSticky();
                }
            });
            closeButton.setVisibility(View.INVISIBLE);
            if (stickyType == StickyVideoType.New) {
                videoContainer.addView(closeButton);
            }
        } catch (Exception e) {
            Log.e("News", "createWebViewCloseButton: " + e.getMessage());
        }
    }

    /**
     * Which sticky player this activity uses; readStickyType chooses it.
     */
    private enum StickyVideoType {
        Old,
        New,
    }

    /**
     * The remote string fm, in any letter case, selects the VideoView player; any other value or a
     * null selects the WebView player. A read error keeps the current value.
     */
    private void readStickyType() {
        try {
            String type = AnalyticsHelper.getString("ads_news_sticky_video_type");
            if (type != null && type.equalsIgnoreCase("fm")) {
                stickyType = StickyVideoType.New;
            } else {
                stickyType = StickyVideoType.Old;
            }
        } catch (Exception ignore) {}
    }

    /**
     * Moves to the next article when the current one links one. It tears down the sticky of the
     * current type and points articleUrl and contentUrl at the linked post. It empties the list so
     * getItemCount returns 0, detaches the Teads listener, reattaches the adapter and loads the
     * new article. A missing next object or any error stops the rest.
     */
    private void goToNextArticle() {
        try {
            if (!articleJson.has("next") || articleJson.isNull("next")) return;

            if (stickyType == StickyVideoType.New) {
                hideSticky();
            } else {
                resetStickyWebView();
                stickyShown = false;
            }

            JSONObject next = articleJson.getJSONObject("next");
            articleUrl = ApiClient.getNewsPostUrl(next.getInt("id"));
            contentUrl = next.getString("link");

            articleJson = null;
            blocks.clear();
            if (teadsListener != null) {
                TeadsHelper.detachListener(teadsListenerKey);
                teadsListener = null;
            }
            RecyclerView newsList = findViewById(R.id.newsRecyclerView);
            // Detaching and reattaching the adapter removes every child row, including ad views
            // created in onCreateViewHolder, so the new article is laid out from scratch.
            newsList.setAdapter(null);
            newsList.setAdapter(newsAdapter);
            loadArticle(articleUrl);
            AnalyticsHelper.logEvent("NewsNativePrevNext");
        } catch (Exception ignore) {}
    }

    /**
     * Mirrors goToNextArticle, following the previous object instead of next.
     */
    private void goToPreviousArticle() {
        try {
            if (!articleJson.has("previous") || articleJson.isNull("previous")) return;

            if (stickyType == StickyVideoType.New) {
                hideSticky();
            } else {
                resetStickyWebView();
                stickyShown = false;
            }

            JSONObject previous = articleJson.getJSONObject("previous");
            articleUrl = ApiClient.getNewsPostUrl(previous.getInt("id"));
            contentUrl = previous.getString("link");

            articleJson = null;
            blocks.clear();
            if (teadsListener != null) {
                TeadsHelper.detachListener(teadsListenerKey);
                teadsListener = null;
            }
            RecyclerView newsList = findViewById(R.id.newsRecyclerView);
            newsList.setAdapter(null);
            newsList.setAdapter(newsAdapter);
            loadArticle(articleUrl);
            AnalyticsHelper.logEvent("NewsNativePrevNext");
        } catch (Exception ignore) {}
    }

    /**
     * Hides the VideoView sticky: it cancels the countdown, hides the close button, stops playback
     * and hides the container.
     */
    private void hideStickyVideo() {
        try {
            cancelStickyTimer();
            if (closeButton != null) {
                closeButton.setVisibility(View.GONE);
            }
            videoView.stopPlayback();
            videoContainer.setVisibility(View.GONE);
        } catch (Exception ignore) {
        }
    }

    /**
     * Builds and shows the WebView sticky for the current article. It runs at most once per
     * article, because attachStickyWebView sets stickyShown, and only after adsDone. It also
     * requires the remove-ads feature off, the remote sticky switch on, and a dugout block whose
     * meta has non-null videoid and html. That html is a template filled with the device id,
     * package, app name, store URL, consent string and videoid.
     */
    private void initStickyWebView() {
        try {
            if (stickyShown) return;

            if (!adsDone) return;
            
            removeStickyWebViewFromParent();
            resetStickyWebView();

            if (MyApplication.hasFeature("remove_ads_2025")) return;
            if (!AnalyticsHelper.getBoolean("ads_news_sticky_onefootball_video")) return;

            if (dugoutBlock == null) return;

            JSONObject meta = dugoutBlock.getJSONObject("meta");
            if (meta == null || meta.length() == 0) return;

            // If can't find relevant info - do nothing
            if (meta.isNull("videoid") || meta.isNull("html")) return;

            // An article without aspectratio is shown square, because the height then equals the
            // width.
            stickyAspectRatio = meta.has("aspectratio") ? meta.getDouble("aspectratio") : 1.0;

            stickyContainer = new RelativeLayout(this);
            RelativeLayout.LayoutParams stickyParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            stickyContainer.setLayoutParams(stickyParams);
            stickyContainer.setBackgroundColor(Color.TRANSPARENT);

            stickyWebView = new WebView(this);
            stickyWebView.setBackgroundColor(Color.TRANSPARENT);
            stickyWebView.setVerticalScrollBarEnabled(false);
            stickyWebView.setHorizontalScrollBarEnabled(false);

            int cacheMode = WebSettings.LOAD_DEFAULT;
            stickyWebView.getSettings().setJavaScriptEnabled(true);
            stickyWebView.getSettings().setDomStorageEnabled(true);
            stickyWebView.getSettings().setCacheMode(cacheMode);
            stickyWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            stickyWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // While page content is fullscreen the swipe detector is removed so gestures are not
            // taken as article navigation; it is recreated when fullscreen ends.
            FullscreenChromeClient chrome = new FullscreenChromeClient(this, new FullscreenListener() {
                @Override
                public void onShow() {
                    touchDetector = null;
                }
                @Override
                public void onHide() {
                    touchDetector = new GestureDetectorCompat(FantaNewsNativeActivity.this, FantaNewsNativeActivity.this);
                }
            });
            stickyWebView.setWebChromeClient(chrome);
            // Every navigation inside the sticky is handed to an external app through ACTION_VIEW
            // and cancelled in the WebView; if no app can take it, the WebView loads it itself.
            stickyWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // The request-based overload delegates to the string one, so both callback
                    // forms behave alike.
                    return shouldOverrideUrlLoading(view, request.getUrl().toString());
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(viewIntent);
                        return true;
                    } catch (Exception e) { }
                    return false;
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                }
            });

            String html = meta.getString("html");
            boolean isHuawei = MyApplication.isHuaweiDevice(this);
            // The store link depends on which app store MyApplication detects for this device.
            String storeUrl = isHuawei ? "https://appgallery.huawei.com/#/app/YOUR_APPGALLERY_APP_ID" : "https://play.google.com/store/apps/details?id=" + getPackageName();
            String consentString = ConsentUtils.getConsentString();

            // Placeholders are replaced as literal text, and a missing device id or consent string
            // becomes empty. A device id fetched later does not reach a sticky that is already
            // built.
            html = html.replace("%DEVICEID%", deviceId != null ? deviceId : "")
                       .replace("%APPBUNDLE%", getPackageName())
                       .replace("%APPNAME%", getString(R.string.app_name))
                       .replace("%APPSTOREURL%", storeUrl)
                       .replace("%CONSENTSTRING%", consentString == null ? "" : consentString)
                       .replace("%EMBEDCODE%", meta.getString("videoid"));

            stickyWebView.clearHistory();
            stickyWebView.loadUrl("about:blank");
            stickyWebView.loadDataWithBaseURL("https://www.sportnews.example", html, "text/html; charset=utf-8", "UTF-8", null);
            stickyWebView.setVisibility(View.VISIBLE);
            stickyContainer.addView(stickyWebView);

            // The close button is shared, so resetStickyWebView has already detached it from any
            // older container before it is added here. It stays invisible until the timer fires.
            createCloseButton();
            if (stickyContainer != null && closeButton != null) {
                closeButton.setVisibility(View.INVISIBLE);
                stickyContainer.addView(closeButton);
            }

            // Attaching comes before the timer so that the timer's checks find the container
            // already on screen.
            attachStickyWebView();
            startStickyTimer();

        } catch (Exception e) {
            Log.e("News", "initWKWebView: " + e.getMessage());
        }
    }

    /**
     * Adds ad rows to the content blocks: a top box at index 1 when there are at least two blocks,
     * a middle box when there are at least three, and a native ad at the end when any exist. The
     * middle index is round(len / 2), plus 1 when the top box went in. For 5 blocks the top box
     * goes to 1 and the middle box to round(2.5) + 1 = 4; for 3 blocks the middle box goes to 2 +
     * 1 = 3. Nothing is added with the remove-ads feature or an empty list.
     */
    private void insertAdBlocks() {

        if (MyApplication.hasFeature("remove_ads_2025")) return;

        int len = blocks.size();
        if (len == 0) return;

        int increment = 0;

        if (len >= 2) {
            try {
                JSONObject block = new JSONObject();
                block.put("blockName", "ads/admob-box-top");
                block.put("meta", new JSONObject());
                blocks.add(1, block);

                // Counts the top box so the middle index, computed from the original length,
                // shifts past it.
                increment = 1;
            } catch (Exception ignore) {}
        }

        if (len >= 3) {
            try {
                JSONObject block = new JSONObject();
                block.put("blockName", "ads/admob-box");
                block.put("meta", new JSONObject());

                float halfF = len / 2.0f;
                int half = Math.round(halfF);
                half += increment;

                blocks.add(half, block);
            } catch (Exception ignore) {}
        }

        try {
            JSONObject block = new JSONObject();
            block.put("blockName", "ads/admob-native");
            block.put("meta", new JSONObject());

            blocks.add(block);
        } catch (Exception ignore) {}
    }

    /**
     * Appends one news/latest row per entry in the article's latest array, using each entry as the
     * row's meta; these rows render as view type 9. A missing array or a bad entry stops the loop
     * silently and keeps the rows already added.
     */
    private void appendLatestNews() {
        JSONObject data = articleJson;
        if (data == null) return;

        try {
            if (!data.has("latest") || data.isNull("latest")) return;
            JSONArray latest = data.getJSONArray("latest");
            for (int i = 0; i < latest.length(); i++) {
                JSONObject block = new JSONObject();
                block.put("blockName", "news/latest");
                block.put("meta", latest.getJSONObject(i));
                blocks.add(block);
            }
        } catch (Exception ex) {}
    }

    /**
     * Cancels any pending close-button timer and forgets it; with no timer it does nothing.
     */
    private void cancelStickyTimer() {
        try {
            if (stickyTimer != null) {
                stickyTimer.cancel();
            }
            stickyTimer = null;
        } catch (Exception ignore) {
        }
    }

    /**
     * The close button may show once the countdown has reached 0 or below.
     */
    private boolean isCloseButtonVisible() {
        return stickyCountdown <= 0;
    }

    /**
     * On API 25 and lower the override configuration is not applied at all; newer versions pass it
     * on to the superclass.
     */
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) return;
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    /**
     * Every touch reaches the gesture detector before the view hierarchy, and it is consumed only
     * when onFling accepts a swipe, because the other listener methods return false. A null
     * touchDetector, set during fullscreen content, turns this off.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchDetector != null && touchDetector.onTouchEvent(event)) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Sets up the screen in a fixed order. The article URL comes from the intent, then the sticky
     * type, the content VideoView and its container, and the close button. The IMA loader and its
     * listeners follow, since they need the container and button to exist. Next come the ad tag,
     * the timer length, the list with its adapter and the article load, then the theme, the device
     * id, the native ad and a possible interstitial.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fanta_news_native);

        touchDetector = new GestureDetectorCompat(this, this);

        String urlExtra = this.getIntent().getStringExtra("url");
        if (urlExtra != null) this.articleUrl = urlExtra;

        String contentUrlExtra = this.getIntent().getStringExtra("contentUrl");
        if (contentUrlExtra != null) this.contentUrl = contentUrlExtra;

        // Without an article URL there is nothing to load, so the activity closes; a missing
        // contentUrl is allowed.
        if (articleUrl == null) {
            finish();
            return;
        }

        readStickyType();

        mediaController = new MediaController(this);
        videoView = findViewById(R.id.videoView);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        videoContainer = findViewById(R.id.videoPlayerContainer);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        adsVideoPlayer = new VideoAdsPlayer(videoView, audioManager);
        videoContainer.setVisibility(View.GONE);
        // Both calls need videoContainer, found just above. createCloseButton also needs
        // stickyType, read earlier, to choose its offset and its parent.
        sizeStickyVideo();
        createCloseButton();

        imaSdkFactory = ImaSdkFactory.getInstance();
        // The IMA display container renders ads into the same container that holds the content
        // VideoView, through the VideoAdsPlayer wrapper.
        AdDisplayContainer adDisplayContainer = ImaSdkFactory.createAdDisplayContainer(videoContainer, adsVideoPlayer);
        ImaSdkSettings settings = imaSdkFactory.createImaSdkSettings();
        adsLoader = imaSdkFactory.createAdsLoader(this, settings, adDisplayContainer);

        adsLoader.addAdErrorListener(new AdErrorEvent.AdErrorListener() {
            @Override
            public void onAdError(AdErrorEvent adErrorEvent) {
                if (isDestroyed()) return;
                Log.i("IMABasicSample", "Ad Error: " + adErrorEvent.getError().getMessage());
                // A failed ad request falls back to playing the content video.
                resumeContentVideo();
            }
        });

        adsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
                if (isDestroyed()) return;

                // Each successful ad response replaces adsManager, and the listeners below run on
                // it until ALL_ADS_COMPLETED destroys it.
                adsManager = adsManagerLoadedEvent.getAdsManager();

                adsManager.addAdErrorListener(new AdErrorEvent.AdErrorListener() {
                    @Override
                    public void onAdError(AdErrorEvent adErrorEvent) {
                        if (isDestroyed()) return;
                        // An error during an ad break drops that break and returns to the content.
                        adsManager.discardAdBreak();
                        resumeContentVideo();
                    }
                });
                adsManager.addAdEventListener(new AdEvent.AdEventListener() {
                    @Override
                    public void onAdEvent(AdEvent adEvent) {
                        if (isDestroyed()) return;

                        if (adEvent.getType() != AdEvent.AdEventType.AD_PROGRESS) {
                            Log.i("IMABasicSample", "Event: " + adEvent.getType());
                        }

                        switch (adEvent.getType()) {
                            // LOADED starts the ad and reveals the container with the close button
                            // hidden. CONTENT_PAUSE_REQUESTED saves and stops the content and
                            // starts the close-button countdown. CONTENT_RESUME_REQUESTED brings
                            // the content back along with the close button, and ALL_ADS_COMPLETED
                            // releases the manager. Other event types are only logged, except
                            // progress events.
                            case LOADED:

                                if (adsManager != null) {
                                    adsManager.start();
                                }
                                if (closeButton != null) {
                                    closeButton.setVisibility(View.GONE);
                                }
                                if (videoContainer != null) {
                                    videoContainer.setVisibility(View.VISIBLE);
                                }
                                break;
                            case CONTENT_PAUSE_REQUESTED:
                                saveVideoPosition();
                                startStickyTimer();
                                break;
                            case CONTENT_RESUME_REQUESTED:
                                resumeContentVideo();
                                break;
                            case ALL_ADS_COMPLETED:
                                if (adsManager != null) {
                                    adsManager.destroy();
                                    adsManager = null;
                                }
                                break;
                        }
                    }
                });

                AdsRenderingSettings renderingSettings = ImaSdkFactory.getInstance().createAdsRenderingSettings();
                // The manager must be initialised before the LOADED event can arrive, and that
                // event is where start() is called.
                adsManager.init(renderingSettings);
            }
        });

        prepareStickyTag();
        if (closeButton != null) {
            // The custom close button sits over the ad, so it is registered as a friendly
            // obstruction with the close-ad purpose; this is why it has to exist by this point.
            adDisplayContainer.registerFriendlyObstruction(
                    ImaSdkFactory.getInstance().createFriendlyObstruction(
                            closeButton,
                            FriendlyObstructionPurpose.CLOSE_AD,
                            "custom close button"));
        }
        // Read once per activity. A value of 0 lets the close button show as soon as the sticky
        // appears.
        stickyTimerSeconds = (int) AnalyticsHelper.getLong("news_sticky_video_timer");
        stickyCountdown = stickyTimerSeconds;

        // No rows show until the article arrives, because getItemCount returns 0 while articleJson
        // is null.
        newsAdapter = new NewsAdapter();

        NewsLayoutManager layoutManager = new NewsLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView = (RecyclerViewX) findViewById(R.id.newsRecyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(newsAdapter);
        loadArticle(articleUrl);

        // The theme preference is applied to the background now and to rows when they bind. The
        // menu checkbox is synced here only if the menu already exists; otherwise
        // onCreateOptionsMenu does it.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
        darkMode = prefs.getBoolean("news_dark_mode", false);
        if (darkModeMenuItem != null) {
            darkModeMenuItem.setChecked(darkMode);
        }
        try {
            findViewById(R.id.newsLayout).setBackgroundColor(darkMode ? ContextCompat.getColor(this, R.color.darkModeBackground) : Color.WHITE);
        } catch (Exception ex) {}
        revenueTracker = MyApplication.getImageLoader(this);
        loadDeviceId();
        loadNativeAd();

        try {
            MyApplication app = (MyApplication) getApplication();
            app.maybeShowInterstitial(this);
        } catch (Exception ignore) {}

        AnalyticsHelper.noop();
    }

    private MenuItem previousMenuItem;
    private MenuItem nextMenuItem;

    /**
     * Menu positions are fixed: item 0 is previous, 1 is next and 3 is the dark-mode toggle, so
     * reordering the menu resource would wire these fields to the wrong items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.news_native, menu);
        previousMenuItem = menu.getItem(0);
        nextMenuItem = menu.getItem(1);
        darkModeMenuItem = menu.getItem(3);
        darkModeMenuItem.setChecked(darkMode);
        return true;
    }

    /**
     * Releases resources before the superclass: the timer, the AdMob native ad, the MAX ad and its
     * loader, the IMA ads manager, the Teads listener, and finally the sticky WebView after it is
     * removed from the screen.
     */
    @Override
    protected void onDestroy() {

        cancelStickyTimer();

        try {
            if (nativeAd != null) {
                nativeAd.destroy();
                nativeAd = null;
            }
            if (maxNativeLoader != null) {
                if (maxAd != null) {
                    maxNativeLoader.destroy(maxAd);
                    maxAd = null;
                }
                maxNativeLoader.destroy();
                maxNativeLoader = null;
            }
            if (adsManager != null) {
                adsManager.destroy();
                adsManager = null;
            }
            if (teadsListener != null) {
                TeadsHelper.detachListener(teadsListenerKey);
                teadsListener = null;
            }
            removeStickyWebViewFromParent();
            if (stickyWebView != null) {
                stickyWebView.destroy();
                stickyWebView = null;
            }
        } catch (Exception ignore) {
        }

        super.onDestroy();
    }

    /**
     * Accepts only horizontal swipes, with horizontal travel of 100 to 1000 pixels and vertical
     * travel of at most 100. A right-to-left swipe goes to the next article and left-to-right to
     * the previous. From x 800 to x 300 with 40 px vertical drift, dx is 500, so the next article
     * loads. Returning true makes dispatchTouchEvent consume the event.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // The start event can be null, and the swipe is then ignored.
        if (e1 == null || e2 == null) return false;

        float x1 = e1.getX();
        float x2 = e2.getX();
        float y1 = e1.getY();
        float y2 = e2.getY();

        float dx = Math.abs(x1 - x2);
        float dy = Math.abs(y1 - y2);

        if (dx < 100 || dx > 1000) {
            return false;
        }

        if (dy > 100) {
            return false;
        }

        if (x1 > x2) {
            goToNextArticle();
        } else {
            goToPreviousArticle();
        }

        return true;
    }

    /**
     * Share sends contentUrl as plain text. The dark-mode toggle flips the theme, repaints the
     * background and rebinds every row, then saves the value under news_dark_mode so later
     * articles open with it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, contentUrl);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent,"Condividi"));
            return true;
        } else if (id == R.id.action_dark_mode) {
            darkMode = !darkMode;
            if (darkModeMenuItem != null) {
                darkModeMenuItem.setChecked(darkMode);
            }
            try {
                findViewById(R.id.newsLayout).setBackgroundColor(darkMode ? ContextCompat.getColor(this, R.color.darkModeBackground) : Color.WHITE);
            } catch (Exception ex) {}
            // Every row rebinds so its colours follow the new theme.
            if (newsAdapter != null) newsAdapter.notifyDataSetChanged();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
            prefs.edit().putBoolean("news_dark_mode", darkMode).apply();
            return true;
        } else if (id == R.id.action_prev) {
            goToPreviousArticle();
            return true;
        } else if (id == R.id.action_next) {
            goToNextArticle();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Touches that no child consumed also reach the detector here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchDetector != null && touchDetector.onTouchEvent(event)) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Returning false lets the down event continue to the list and its rows, so taps and scrolls
     * still work alongside swipe detection.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Scrolls are not consumed, so vertical scrolling of the list is unaffected.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * Content progress for IMA: it reports not ready until the VideoView knows its duration, then
     * the current position and duration in milliseconds.
     */
    private VideoProgressUpdate buildContentProgress() {
        if (videoView.getDuration() <= 0) {
            return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        }
        return new VideoProgressUpdate(videoView.getCurrentPosition(), videoView.getDuration());
    }

    /**
     * Lays out 250 dp beyond the visible area, so nearby rows such as embeds and ads are created
     * and start loading before they scroll into view.
     */
    private class NewsLayoutManager extends LinearLayoutManager {

        public NewsLayoutManager(Context context) {
            super(context);
        }

        @Override
        protected int getExtraLayoutSpace(RecyclerView.State state) {
            return DimensionUtils.dpToPx(250);
        }

    }

    /**
     * The current article response. It is null between articles, which empties the list, and it
     * also supplies the previous and next links.
     */
    private JSONObject articleJson;
    private NewsAdapter newsAdapter;

    /**
     * Renders the header at position 0 and blocks.get(p - 1) at each position p. getItemViewType
     * maps block names to holder types 1 to 11, and onCreateViewHolder builds a layout for each.
     * Box ads load when a holder is created rather than when it is bound, and binding reads
     * darkMode and the article fields each time.
     */
    private class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {

            public ViewGroup container;

            /**
             * Every row root is cast to ViewGroup, so each row layout must have a ViewGroup root.
             */
            public ViewHolder(View view) {
                super(view);
                container = (ViewGroup)view;
            }

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Header row: fonts are set once per created holder, and the article data is filled in
            // at bind time.
            if (viewType == 0) {
                View headerLayout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.news_native_header, parent, false);
                TextView title = headerLayout.findViewById(R.id.newsTitle);
                title.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                ((TextView)headerLayout.findViewById(R.id.newsCategory)).setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
                ((TextView)headerLayout.findViewById(R.id.newsDateTime)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
                ((TextView)headerLayout.findViewById(R.id.newsAuthor)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
                return new ViewHolder(headerLayout);
            } else if (viewType == 1) {
                // Paragraph rows use LinkClickMovementMethod, so tapped links are routed by host
                // instead of by the default handling.
                View paragraphLayout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.news_native_paragraph, parent, false);
                TextView textView = paragraphLayout.findViewById(R.id.paragraphTextView);
                textView.setTypeface(MyApplication.getTypeface("InterRegular"));
                textView.setLinksClickable(true);
                Linkify.addLinks(textView, Linkify.WEB_URLS);
                textView.setMovementMethod(new LinkClickMovementMethod());
                return new ViewHolder(paragraphLayout);
            } else if (viewType == 2) {
                View headingLayout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.news_native_heading, parent, false);
                TextView textView = headingLayout.findViewById(R.id.headingTextView);
                textView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                return new ViewHolder(headingLayout);
            } else if (viewType == 3) {
                View quoteLayout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.news_native_quote, parent, false);
                TextView textView = quoteLayout.findViewById(R.id.quoteTextView);
                textView.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"), Typeface.ITALIC);
                return new ViewHolder(quoteLayout);
            } else if (viewType == 4) {
                View imageLayout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.news_native_image, parent, false);
                TextView textView = imageLayout.findViewById(R.id.imageCaptionTextView);
                textView.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
                return new ViewHolder(imageLayout);
            } else if (viewType == 5) {
                // Embed rows get a JavaScript-enabled WebView that prefers cached resources and
                // autoplays media. Its links open externally like the sticky WebView's, and
                // fullscreen content suspends swipe navigation.
                View embedLayout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.news_native_embed, parent, false);
                WebView webView = embedLayout.findViewById(R.id.newsEmbedWebView);
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.setVerticalScrollBarEnabled(false);
                webView.setHorizontalScrollBarEnabled(false);

                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                webView.setWebChromeClient(new FullscreenChromeClient(FantaNewsNativeActivity.this, new FullscreenListener() {
                    @Override
                    public void onShow() {
                        touchDetector = null;
                    }
                    @Override
                    public void onHide() {
                        touchDetector = new GestureDetectorCompat(FantaNewsNativeActivity.this, FantaNewsNativeActivity.this);
                    }
                }));
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        return shouldOverrideUrlLoading(view, request.getUrl().toString());
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        try {
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(viewIntent);
                            return true;
                        } catch (Exception e) {
                        }
                        return false;
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                    }
                });
                return new ViewHolder(embedLayout);
            } else if (viewType == 6) {
                // Middle box ad, built and loaded once per created holder. It is either an AdMob
                // banner carrying Amazon bid extras, or a MAX MREC that first asks Amazon for a
                // bid and then loads with the response or the error attached. The remote test flag
                // switches the AdMob size to 300x600, while the Amazon request stays 300x250.
                ViewGroup boxLayout = (LinearLayout)LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.news_native_box_ad, parent, false);
                if (!MyApplication.isApplovinBoxEnabled()) {
                    // AdMob version
                    AdView adView = new AdView(parent.getContext());
                    adView.setAdUnitId("YOUR_ADMOB_BOX_AD_UNIT_ID");
                    AdSize size = AnalyticsHelper.getBoolean("test_news_box_300x600") ? new AdSize(300, 600) : AdSize.MEDIUM_RECTANGLE;
                    adView.setAdSize(size);
                    boxLayout.addView(adView);

                    AdRequest.Builder builder = new AdRequest.Builder();
                    if (contentUrl != null) {
                        builder.setContentUrl(contentUrl);
                    }

                    Bundle bundle = DTBAdUtil.createAdMobBannerRequestBundle("YOUR_APS_ADMOB_SLOT_UUID", 300, 250);
                    builder.addNetworkExtrasBundle(APSAdMobCustomEvent.class, bundle);
                    builder.addCustomEventExtrasBundle(APSAdMobCustomBannerEvent.class, bundle);

                    AdRequest request = builder.build();
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            Log.i("NativeNews", "Box loaded");
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            Log.e("NativeNews", "Box failed to load");
                        }
                    });
                    adView.loadAd(request);
                } else {
                    // AppLovin version
                    MaxAdView maxAdView = new MaxAdView("YOUR_MAX_BOX_AD_UNIT_ID", MaxAdFormat.MREC, FantaNewsNativeActivity.this);
                    if (contentUrl != null) {
                        maxAdView.setLocalExtraParameter("google_content_url", contentUrl);
                    }
                    maxAdView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    boxLayout.addView(maxAdView);

                    DTBAdRequest dtbAdRequest = new DTBAdRequest(MyApplication.getAmazonNetworkInfo());
                    DTBAdSize dtbAdSize = new DTBAdSize(300, 250, "YOUR_APS_MAX_SLOT_UUID");
                    dtbAdRequest.setSizes(dtbAdSize);
                    // The MAX view loads only after the Amazon bid request answers, on success and
                    // on failure alike, so the bid or its error is attached as a local extra
                    // first.
                    dtbAdRequest.loadAd(new DTBAdCallback() {
                        @Override
                        public void onFailure(@NonNull AdError adError) {
                            try {
                                Log.e("AdError", "Oops banner ad load has failed: " + adError.getMessage());
                                maxAdView.setLocalExtraParameter("amazon_ad_error", adError);
                                maxAdView.setRevenueListener(AnalyticsHelper.revenueListener);
                                maxAdView.loadAd();
                            } catch (Exception ignore) {
                            }
                        }

                        @Override
                        public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                            try {
                                maxAdView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                                maxAdView.setRevenueListener(AnalyticsHelper.revenueListener);
                                maxAdView.loadAd();
                            } catch (Exception ignore) {
                            }
                        }
                    });
                }
                return new ViewHolder(boxLayout);
            } else if (viewType == 7) {
                // Teads Format
                View adLayout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.news_native_teads_ad, parent, false);
                return new ViewHolder(adLayout);
            } else if (viewType == 8) {
                // Taboola Format
                View adLayout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.news_native_taboola_ad, parent, false);
                return new ViewHolder(adLayout);
            } else if (viewType == 9) {
                View headerLayout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.news_native_recommended, parent, false);
                TextView title = headerLayout.findViewById(R.id.newsTitle);
                title.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                ((TextView)headerLayout.findViewById(R.id.newsCategory)).setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
                ((TextView)headerLayout.findViewById(R.id.newsDateTime)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
                return new ViewHolder(headerLayout);
            } else if (viewType == 10) {
                // AdMob native row: only fonts are set here, and the ad assets are bound from
                // nativeAd in onBindViewHolder.
                if (!AnalyticsHelper.getBoolean("applovin_max_native_enabled")) {
                    View adLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_native_admobnative_ad, parent, false);
                    TextView headline = adLayout.findViewById(R.id.adHeadlineView);
                    TextView body = adLayout.findViewById(R.id.adBodyView);
                    Button cta = adLayout.findViewById(R.id.adCtaView);
                    TextView price = adLayout.findViewById(R.id.adPriceView);
                    TextView attribution = adLayout.findViewById(R.id.adAttributionView);
                    headline.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                    body.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
                    cta.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                    price.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
                    attribution.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
                    return new ViewHolder(adLayout);
                } else {
                    // MAX native row. If the ad is not ready yet the layout stays empty and
                    // onBindViewHolder fills it later. Otherwise maxNativeView is moved here from
                    // any earlier parent, since a view can have only one parent.
                    LinearLayout boxTopLayout = (LinearLayout) LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.news_native_box_top_app_lovin, parent, false);

                    if (!maxAdReady) {
                        return new ViewHolder(boxTopLayout);
                    }

                    if (boxTopLayout.getChildCount() == 0) {
                        if (maxNativeView.getParent() != null && maxNativeView.getParent() instanceof ViewGroup) {
                            ((ViewGroup) maxNativeView.getParent()).removeView(maxNativeView);
                        }
                        maxNativeView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        if (darkMode) {
                            maxNativeView.getTitleTextView().setTextColor(Color.WHITE);
                            maxNativeView.getAdvertiserTextView().setTextColor(Color.WHITE);
                        } else {
                            maxNativeView.getTitleTextView().setTextColor(ContextCompat.getColor(FantaNewsNativeActivity.this, R.color.colorPrimary));
                            maxNativeView.getAdvertiserTextView().setTextColor(ContextCompat.getColor(FantaNewsNativeActivity.this, R.color.colorPrimary));
                        }

                        boxTopLayout.addView(maxNativeView);
                    }

                    return new ViewHolder(boxTopLayout);
                }
            } else if (viewType == 11) {
                if (!MyApplication.isApplovinBoxEnabled()) {
                    // Box Top
                    View adLayout = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.news_native_box_top_ad, parent, false);
                    AdView adView = adLayout.findViewById(R.id.boxAdView);

                    // Top box ad, AdMob branch. A Teads listener is attached for each created
                    // holder and its key goes into the mediation settings. Ratio updates set this
                    // AdView's height to the reported ratio's height at the medium-rectangle width
                    // in pixels. Each new holder overwrites the listener and key fields, which
                    // navigation and onDestroy detach.
                    TeadsHelper.initialize();
                    teadsListener = new TeadsAdapterListener() {
                        @Override
                        public void onRatioUpdated(@NonNull AdRatio adRatio) {
                            int rectangleWidth = AdSize.MEDIUM_RECTANGLE.getWidthInPixels(FantaNewsNativeActivity.this);
                            ViewGroup.LayoutParams containerParams = adView.getLayoutParams();
                            containerParams.height = adRatio.calculateHeight(rectangleWidth);
                            adView.setLayoutParams(containerParams);
                        }

                        @Override
                        public void adOpportunityTrackerView(@NonNull AdOpportunityTrackerView adOpportunityTrackerView) {
                        }
                    };

                    teadsListenerKey = TeadsHelper.attachListener(teadsListener);

                    TeadsMediationSettings.Builder builder = new TeadsMediationSettings.Builder();
                    try {
                        String consentString = ConsentUtils.getConsentString();
                        if (consentString != null && !consentString.isEmpty()) {
                            builder.userConsent("1", consentString, TCFVersion.V2, ConsentUtils.getCmpSdkId());
                        }
                    } catch (Exception ignore) {
                    }
                    if (contentUrl != null) builder.pageSlotUrl(contentUrl);

                    builder.setMediationListenerKey(teadsListenerKey);

                    TeadsMediationSettings mediationSettings = builder.build();

                    AdRequest.Builder requestBuilder = new AdRequest.Builder();
                    if (contentUrl != null) {
                        requestBuilder.setContentUrl(contentUrl);
                    }

                    requestBuilder.addNetworkExtrasBundle(TeadsNativeAdapter.class, mediationSettings.toBundle());

                    Bundle bundle = DTBAdUtil.createAdMobBannerRequestBundle("YOUR_APS_ADMOB_SLOT_UUID", 300, 250);
                    requestBuilder.addNetworkExtrasBundle(APSAdMobCustomEvent.class, bundle);
                    requestBuilder.addCustomEventExtrasBundle(APSAdMobCustomBannerEvent.class, bundle);

                    AdRequest request = requestBuilder.build();
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            Log.i("NativeNews", "Box top loaded");
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            Log.e("NativeNews", "Box top failed to load");
                        }
                    });
                    adView.loadAd(request);

                    return new ViewHolder(adLayout);
                } else {
                    // AppLovin version
                    LinearLayout boxTopLayout = (LinearLayout)LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.news_native_box_top_app_lovin, parent, false);

                    // MAX top box at a fixed 300 x 250 dp until a Teads ratio update sets its
                    // height. As in the middle box, it loads only after the Amazon bid request
                    // answers.
                    MaxAdView maxAdView = new MaxAdView("YOUR_MAX_BOX_TOP_AD_UNIT_ID", MaxAdFormat.MREC, FantaNewsNativeActivity.this);
                    if (contentUrl != null) {
                        maxAdView.setLocalExtraParameter("google_content_url", contentUrl);
                    }
                    maxAdView.setLayoutParams(new ViewGroup.LayoutParams(DimensionUtils.dpToPx(300), DimensionUtils.dpToPx(250)));
                    boxTopLayout.addView(maxAdView);

                    TeadsHelper.initialize();
                    teadsListener = new TeadsAdapterListener() {
                        @Override
                        public void onRatioUpdated(@NonNull AdRatio adRatio) {
                            int rectangleWidth = AdSize.MEDIUM_RECTANGLE.getWidthInPixels(FantaNewsNativeActivity.this);
                            maxAdView.getLayoutParams().width = DimensionUtils.dpToPx(300);
                            maxAdView.getLayoutParams().height = adRatio.calculateHeight(rectangleWidth);
                            maxAdView.setLayoutParams(maxAdView.getLayoutParams());
                        }

                        @Override
                        public void adOpportunityTrackerView(@NonNull AdOpportunityTrackerView adOpportunityTrackerView) {
                        }
                    };

                    teadsListenerKey = TeadsHelper.attachListener(teadsListener);

                    TeadsMediationSettings.Builder builder = new TeadsMediationSettings.Builder();
                    try {
                        String consentString = ConsentUtils.getConsentString();
                        if (consentString != null && !consentString.isEmpty()) {
                            builder.userConsent("1", consentString, TCFVersion.V2, ConsentUtils.getCmpSdkId());
                        }
                    } catch (Exception ignore) {
                    }
                    if (contentUrl != null) builder.pageSlotUrl(contentUrl);

                    builder.setMediationListenerKey(teadsListenerKey);

                    TeadsMediationSettings mediationSettings = builder.build();
                    String settingsJson = mediationSettings.toJsonEncoded();
                    maxAdView.setLocalExtraParameter("teadsSettings", settingsJson);

                    DTBAdRequest dtbAdRequest = new DTBAdRequest(MyApplication.getAmazonNetworkInfo());
                    DTBAdSize dtbAdSize = new DTBAdSize(300, 250, "YOUR_APS_MAX_SLOT_UUID");
                    dtbAdRequest.setSizes(dtbAdSize);
                    dtbAdRequest.loadAd(new DTBAdCallback() {
                        @Override
                        public void onFailure(@NonNull AdError adError) {
                            try {
                                Log.e("AdError", "Oops banner ad load has failed: " + adError.getMessage());
                                maxAdView.setLocalExtraParameter("amazon_ad_error", adError);
                                maxAdView.setRevenueListener(AnalyticsHelper.revenueListener);
                                maxAdView.loadAd();
                            } catch (Exception ignore) {
                            }
                        }

                        @Override
                        public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                            try {
                                maxAdView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                                maxAdView.setRevenueListener(AnalyticsHelper.revenueListener);
                                maxAdView.loadAd();
                            } catch (Exception ignore) {
                            }
                        }
                    });

                    return new ViewHolder(boxTopLayout);
                }
            }

            // Not reached for types from getItemViewType, which returns only 0 to 11.
            return null;
        }


        /**
         * Binds each row by type inside one try block, so an error is logged and leaves the row
         * partly bound. Rows are recycled, so branches reset the views they may have changed
         * earlier, such as images, click listeners and WebView content.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            int type = getItemViewType(position);

            try {
                if (type == 0) {
                    ImageView newsImage = holder.container.findViewById(R.id.newsImage);
                    TextView newsDateTime = holder.container.findViewById(R.id.newsDateTime);
                    TextView newsCategory = holder.container.findViewById(R.id.newsCategory);
                    TextView newsTitle = holder.container.findViewById(R.id.newsTitle);
                    TextView newsAuthor = holder.container.findViewById(R.id.newsAuthor);

                    newsTitle.setTextColor(darkMode ? Color.WHITE : ContextCompat.getColor(FantaNewsNativeActivity.this,R.color.colorPrimary));

                    String title = articleJson.getJSONObject("title").getString("rendered");
                    newsTitle.setText(Html.fromHtml(title, Html.FROM_HTML_MODE_COMPACT));

                    try {
                        String dateStr = articleJson.getString("date");
                        // The API date is parsed as yyyy-MM-dd'T'HH:mm:ss and shown as dd/MM/yyyy
                        // HH:mm; an unparsable value is shown raw.
                        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        Date date = dt.parse(dateStr);
                        dt = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                        dateStr = dt.format(date);
                        newsDateTime.setText(dateStr);
                    } catch (Exception e) {
                        newsDateTime.setText(articleJson.getString("date"));
                    }

                    if (articleJson.has("_embedded")) {
                        JSONObject embedded = articleJson.getJSONObject("_embedded");
                        // The category is the first term of the first term group, and any empty or
                        // missing level hides it.
                        if (embedded.has("wp:term") && !embedded.isNull("wp:term")) {
                            JSONArray terms = embedded.getJSONArray("wp:term");
                            if (terms.length() > 0) {
                                JSONArray subTerms = terms.getJSONArray(0);
                                if (subTerms.length() > 0) {
                                    JSONObject term = subTerms.getJSONObject(0);
                                    newsCategory.setText(term.getString("name"));
                                    newsCategory.setVisibility(View.VISIBLE);
                                } else {
                                    newsCategory.setVisibility(View.GONE);
                                }
                            } else {
                                newsCategory.setVisibility(View.GONE);
                            }
                        } else {
                            newsCategory.setVisibility(View.GONE);
                        }

                        if (embedded.has("wp:featuredmedia") && !embedded.isNull("wp:featuredmedia")) {
                            JSONArray fmedia = embedded.getJSONArray("wp:featuredmedia");
                            if (fmedia.length() > 0) {
                                JSONObject media = fmedia.getJSONObject(0);
                                JSONObject details = media.getJSONObject("media_details");
                                int imgWidth = details.getInt("width");
                                int imgHeight = details.getInt("height");
                                // The image height keeps the media's aspect ratio at full screen
                                // width: 1200 x 800 gives a ratio of 1.5, so on a 1080 px screen
                                // the height is 1080 / 1.5 = 720 px.
                                float ratio = (float)imgWidth / imgHeight;
                                float screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
                                float imageHeight = screenWidth / ratio;
                                ViewGroup.LayoutParams params = newsImage.getLayoutParams();
                                params.height = Math.round(imageHeight);
                                newsImage.setLayoutParams(params);
                                newsImage.setImageDrawable(null);
                                String url = media.getString("source_url");

                                ImageLoader.getInstance().displayImage(url, newsImage);

                                newsImage.setVisibility(View.VISIBLE);
                            } else {
                                newsImage.setImageResource(R.drawable.fantanews);
                                newsImage.setVisibility(View.VISIBLE);
                            }
                        } else {
                            newsImage.setImageResource(R.drawable.fantanews);
                            newsImage.setVisibility(View.VISIBLE);
                        }

                        if (embedded.has("author") && !embedded.isNull("author")) {
                            JSONArray authors = embedded.getJSONArray("author");
                            if (authors.length() > 0) {
                                JSONObject author = authors.getJSONObject(0);
                                newsAuthor.setText(author.getString("name"));
                                newsAuthor.setVisibility(View.VISIBLE);
                            } else {
                                newsAuthor.setVisibility(View.GONE);
                            }
                        } else {
                            newsAuthor.setVisibility(View.GONE);
                        }
                    } else {
                        newsImage.setImageResource(R.drawable.fantanews);
                        newsCategory.setVisibility(View.GONE);
                        newsAuthor.setVisibility(View.GONE);
                    }
                } else {
                    // Block
                    final JSONObject block = blocks.get(position-1);
                    final JSONObject meta = block.getJSONObject("meta");
                    if (type == 1) {
                        // Paragraph
                        TextView textView = holder.container.findViewById(R.id.paragraphTextView);
                        textView.setTextColor(darkMode ? Color.WHITE : ContextCompat.getColor(FantaNewsNativeActivity.this,R.color.darkfmblue));
                        textView.setLinkTextColor(ContextCompat.getColor(FantaNewsNativeActivity.this,darkMode ? R.color.fmgreen : R.color.colorPrimary));
                        // Paragraph content is rendered through Html.fromHtml, including the ul
                        // markup that buildBlocks builds from list blocks.
                        textView.setText(Html.fromHtml(meta.getString("content"), Html.FROM_HTML_MODE_COMPACT));
                    } else if (type == 2) {
                        // Heading
                        TextView textView = holder.container.findViewById(R.id.headingTextView);
                        textView.setTextColor(darkMode ? Color.WHITE : ContextCompat.getColor(FantaNewsNativeActivity.this, R.color.colorPrimary));
                        Spanned markup = Html.fromHtml(meta.getString("heading"), Html.FROM_HTML_MODE_COMPACT);
                        String size = meta.getString("size");
                        // xl and xxl use 24 dp, l and m use 22 dp, and xs and sm use 20 dp; any
                        // other size keeps the text size the view already has.
                        switch (size) {
                            case "xl":case "xxl":
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                                break;
                            case "l":case "m":
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                                break;
                            case "xs":case "sm":
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                                break;
                        }
                        textView.setText(markup);
                    } else if (type == 3) {
                        // Quote
                        TextView textView = holder.container.findViewById(R.id.quoteTextView);
                        textView.setTextColor(darkMode ? Color.WHITE : ContextCompat.getColor(FantaNewsNativeActivity.this,R.color.colorPrimary));
                        textView.setText(Html.fromHtml(meta.getString("quote"), Html.FROM_HTML_MODE_COMPACT));
                    } else if (type == 4) {
                        // Image
                        ImageView imageView = holder.container.findViewById(R.id.newsImageView);
                        try {
                            JSONObject img = meta.getJSONObject("img");
                            TextView textView = holder.container.findViewById(R.id.imageCaptionTextView);
                            if (img.has("caption") && !img.isNull("caption")) {
                                textView.setText(Html.fromHtml(img.getString("caption"), Html.FROM_HTML_MODE_COMPACT));
                                textView.setVisibility(View.VISIBLE);
                            } else {
                                textView.setVisibility(View.GONE);
                            }
                            String url = img.getString("src");
                            int imgWidth = img.getInt("width");
                            int imgHeight = img.getInt("height");
                            float ratio = (float)imgWidth / imgHeight;
                            float screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
                            float imageHeight = screenWidth / ratio;
                            ViewGroup.LayoutParams params = imageView.getLayoutParams();
                            params.height = Math.round(imageHeight);
                            imageView.setLayoutParams(params);

                            imageView.setImageDrawable(null);
                            // The listener and clickability are cleared before the optional link
                            // is set, so a recycled row never keeps a previous image's link.
                            imageView.setOnClickListener(null);
                            imageView.setClickable(false);

                            ImageLoader.getInstance().displayImage(url, imageView);

                            final String link = meta.optString("link", "");
                            if (!link.isEmpty()) {
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                            startActivity(intent);
                                        } catch (Exception e) {}
                                    }
                                });
                                imageView.setClickable(true);
                            }
                        } catch (Exception e) {
                            imageView.setImageDrawable(null);
                        }
                    } else if (type == 5) {
                        // WebView
                        WebView webView = holder.container.findViewById(R.id.newsEmbedWebView);
                        // The WebView is blanked first so a recycled row never shows a previous
                        // embed. Rows without html, because the oEmbed request is pending or
                        // failed, stay hidden until notifyItemChanged rebinds them.
                        if (meta.has("html")) {
                            webView.clearHistory();
                            webView.loadUrl("about:blank");
                            webView.loadDataWithBaseURL("https://www.sportnews.example", meta.getString("html"), "text/html; charset=utf-8", "UTF-8", null);
                            webView.setVisibility(View.VISIBLE);
                        } else {
                            webView.clearHistory();
                            webView.loadUrl("about:blank");
                            webView.setVisibility(View.GONE);
                        }
                    } else if (type == 9) {
                        ImageView newsImage = holder.container.findViewById(R.id.newsImage);
                        TextView newsDateTime = holder.container.findViewById(R.id.newsDateTime);
                        TextView newsCategory = holder.container.findViewById(R.id.newsCategory);
                        TextView newsTitle = holder.container.findViewById(R.id.newsTitle);

                        newsTitle.setTextColor(darkMode ? Color.WHITE : ContextCompat.getColor(FantaNewsNativeActivity.this,R.color.colorPrimary));
                        newsTitle.setText(Html.fromHtml(meta.getString("title"), Html.FROM_HTML_MODE_COMPACT));
                        newsDateTime.setText(meta.getString("date"));
                        if (meta.has("image") && !meta.isNull("image")) {

                            newsImage.setImageDrawable(null);
                            String imageUrl = meta.getString("image");
                            ImageLoader.getInstance().displayImage(imageUrl, newsImage);
                        } else {
                            newsImage.setImageResource(R.drawable.fantanews);
                        }
                        if (meta.has("category") && !meta.isNull("category")) {
                            // The category is shown upper-cased, with ULTIME NOTIZIE when it is
                            // missing.
                            newsCategory.setText(meta.getString("category").toUpperCase());
                        } else {
                            newsCategory.setText("ULTIME NOTIZIE");
                        }
                        // Tapping the whole row opens the entry as a new instance of this activity
                        // with its API url and link.
                        holder.container.setClickable(true);
                        holder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    Intent intent = new Intent(FantaNewsNativeActivity.this, FantaNewsNativeActivity.class);
                                    intent.putExtra("url", ApiClient.getNewsPostUrl(meta.getInt("id")));
                                    intent.putExtra("contentUrl", meta.getString("link"));
                                    startActivity(intent);
                                    AnalyticsHelper.logEvent("NewsNativeRecommendedClick");
                                } catch (Exception ignore) { }
                            }
                        });
                    } else if (type == 10) {
                        if (!AnalyticsHelper.getBoolean("applovin_max_native_enabled")) {
                            // AdMob native row: without a loaded nativeAd the ad view is hidden.
                            // Otherwise each asset is bound in its own try with a fallback, and
                            // setNativeAd registers the view last. A missing rating shows 5 stars.
                            if (nativeAd != null) {
                                holder.container.findViewById(R.id.adView).setVisibility(View.VISIBLE);

                                NativeAdView adView = holder.container.findViewById(R.id.adView);
                                ImageView adIconView = holder.container.findViewById(R.id.adIconView);
                                TextView adHeadlineView = holder.container.findViewById(R.id.adHeadlineView);
                                TextView adBodyView = holder.container.findViewById(R.id.adBodyView);
                                Button adCtaView = holder.container.findViewById(R.id.adCtaView);
                                TextView adPriceView = holder.container.findViewById(R.id.adPriceView);
                                MediaView adMediaView = holder.container.findViewById(R.id.adMediaView);
                                SimpleRatingBar adRatingView = holder.container.findViewById(R.id.adRatingView);

                                if (darkMode) {
                                    adHeadlineView.setTextColor(ContextCompat.getColor(FantaNewsNativeActivity.this,R.color.white));
                                } else {
                                    adHeadlineView.setTextColor(ContextCompat.getColor(FantaNewsNativeActivity.this,R.color.darkfmblue));
                                }

                                try {
                                    if (nativeAd.getIcon() != null) {
                                        adIconView.setImageDrawable(nativeAd.getIcon().getDrawable());
                                    }
                                    adView.setIconView(adIconView);
                                } catch (Exception ignore) {
                                }

                                try {
                                    if (nativeAd.getHeadline() != null) {
                                        adHeadlineView.setText(nativeAd.getHeadline());
                                    } else {
                                        adHeadlineView.setText("Pubblicita'");
                                    }
                                    adView.setHeadlineView(adHeadlineView);
                                } catch (Exception ignore) {
                                }

                                try {
                                    if (nativeAd.getStarRating() != null && nativeAd.getStarRating() > 0) {
                                        adRatingView.setRating(nativeAd.getStarRating().floatValue());
                                    } else {
                                        adRatingView.setRating(5.0f);
                                    }
                                    adView.setStarRatingView(adRatingView);
                                } catch (Exception ignore) {
                                }

                                try {
                                    if (nativeAd.getBody() != null) {
                                        adBodyView.setText(nativeAd.getBody());
                                    } else {
                                        adBodyView.setText("");
                                    }
                                    adView.setBodyView(adBodyView);
                                } catch (Exception e) {
                                }

                                try {
                                    if (nativeAd.getCallToAction() != null) {
                                        adCtaView.setText(nativeAd.getCallToAction());
                                    } else {
                                        adCtaView.setText("Vai'");
                                    }
                                    adView.setCallToActionView(adCtaView);
                                } catch (Exception e) {
                                }

                                try {
                                    adView.setMediaView(adMediaView);
                                    adMediaView.setMediaContent(nativeAd.getMediaContent());
                                } catch (Exception e) {
                                }

                                try {
                                    String storePrice = nativeAd.getPrice();
                                    String storeName = nativeAd.getStore();
                                    // The price line reads store - price; an ad with neither store
                                    // nor price gives Store - GRATIS.
                                    String price = String.format("%s - %s", storeName == null || storeName.isEmpty() ? "Store" : storeName, storePrice == null || storePrice.isEmpty() ? "GRATIS" : storePrice);
                                    adPriceView.setText(price);

                                    adView.setPriceView(adPriceView);
                                    adView.setStoreView(adPriceView);
                                } catch (Exception ignore) {
                                }

                                // This method tells the Google Mobile Ads SDK that you have finished populating your
                                // native ad view with this native ad. The SDK will populate the adView's MediaView
                                // with the media content from this native ad.
                                adView.setNativeAd(nativeAd);
                            } else {
                                holder.container.findViewById(R.id.adView).setVisibility(View.GONE);
                            }
                        } else {
                            // For MAX the ad view is placed into this holder if it is not there
                            // yet, and the colours are refreshed.
                            if (maxNativeView != null && maxAdReady) {
                                // The single MAX view moves into whichever row binds it, and that
                                // row is cleared first, so the view is never in two rows at once.
                                if (maxNativeView.getParent() != holder.container) {
                                    if (maxNativeView.getParent() instanceof ViewGroup) {
                                        ((ViewGroup) maxNativeView.getParent()).removeView(maxNativeView);
                                    }
                                    holder.container.removeAllViews();
                                    maxNativeView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    holder.container.addView(maxNativeView);
                                }
                                if (darkMode) {
                                    maxNativeView.getTitleTextView().setTextColor(Color.WHITE);
                                    maxNativeView.getAdvertiserTextView().setTextColor(Color.WHITE);
                                } else {
                                    maxNativeView.getTitleTextView().setTextColor(ContextCompat.getColor(FantaNewsNativeActivity.this, R.color.colorPrimary));
                                    maxNativeView.getAdvertiserTextView().setTextColor(ContextCompat.getColor(FantaNewsNativeActivity.this, R.color.colorPrimary));
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("Ads", "Error: " + ex.getMessage());
            }
        }

        /**
         * The header row plus one row per block, or nothing until an article has loaded.
         */
        @Override
        public int getItemCount() {

            if (articleJson != null) {
                return blocks.size()+1;
            } else {
                return 0;
            }
        }

        /**
         * Works in two steps. Block names first map to internal codes 1 to 14, which then collapse
         * to holder types: the four embed kinds share type 5, and the ad and latest rows take 6 to
         * 11. Unknown names and JSON errors fall back to paragraph type 1. For example,
         * ads/admob-box becomes 9 and then 6, and ads/admob-box-top becomes 14 and then 11.
         */
        @Override
        public int getItemViewType(int position) {

            if (position == 0) return 0;
            int itemType = 1;
            try {
                JSONObject object = blocks.get(position - 1);
                String blockName = object.getString("blockName");
                switch (blockName) {
                    case "core/paragraph":
                        itemType = 1;
                        break;
                    case "core/heading":
                        itemType = 2;
                        break;
                    case "core/quote":
                        itemType = 3;
                        break;
                    case "core/image":
                        itemType = 4;
                        break;
                    case "core-embed/twitter":
                        itemType = 5;
                        break;
                    case "core-embed/facebook":
                        itemType = 6;
                        break;
                    case "core-embed/instagram":
                        itemType = 7;
                        break;
                    case "core-embed/youtube":
                        itemType = 8;
                        break;
                    case "ads/admob-box":
                        itemType = 9;
                        break;
                    case "ads/teads-inread":
                        itemType = 10;
                        break;
                    case "ads/taboola-widget":
                        itemType = 11;
                        break;
                    case "news/latest":
                        itemType = 12;
                        break;
                    case "ads/admob-native":
                        itemType = 13;
                        break;
                    case "ads/admob-box-top":
                        itemType = 14;
                        break;
                    default:
                        itemType = 1;
                        break;
                }
            } catch (JSONException e) {}

            switch (itemType) {
                case 1:
                case 2:
                case 3:
                case 4:
                    return itemType;
                case 5:
                case 6:
                case 7:
                case 8:
                    return 5;
                case 9:
                    return 6;
                case 10:
                    return 7;
                case 11:
                    return 8;
                case 12:
                    return 9;
                case 13:
                    return 10;
                case 14:
                    return 11;
            }

            return 1;
        }

    }

    /**
     * Handles link taps in paragraphs. On finger up, the touch point becomes a text offset by
     * removing padding and adding scroll. A URL span there whose host matches the site host and
     * whose path is not the root opens in-app through openArticleLink, with the path, leading
     * slash included, as the slug. Other URLs go to an external viewer. Such taps are consumed,
     * and all other events fall through to the default handling and report unconsumed.
     */
    private class LinkClickMovementMethod extends LinkMovementMethod {

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();

                int blockLine = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(blockLine, x);

                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                if (link.length > 0) {
                    ClickableSpan linkSpan = link[0];
                    if (linkSpan instanceof URLSpan) {
                        URLSpan urlSpan = (URLSpan) linkSpan;
                        String url = urlSpan.getURL();
                        Uri uri = Uri.parse(url);
                        if (uri != null && uri.getHost() != null && uri.getHost().equalsIgnoreCase("www.sportnews.example") && uri.getPath() != null && !uri.getPath().isEmpty() && !uri.getPath().equalsIgnoreCase("/")) {
                            String slug = uri.getPath();
                            openArticleLink(slug, url);
                        } else {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            } catch (Exception ignore) {
                            }
                        }
                        return true;
                    }
                }
            }
            super.onTouchEvent(widget, buffer, event);
            return false;
        }

    }

    /**
     * Null while fullscreen web content is showing, which disables swipe navigation in
     * dispatchTouchEvent and onTouchEvent.
     */
    private GestureDetectorCompat touchDetector;
    private String articleUrl;
    /**
     * Public page URL of the current article. It is used for sharing, analytics, ad targeting and
     * the sticky ad tag, and it may be null.
     */
    protected String contentUrl;
    /**
     * Theme flag read from preferences in onCreate; rows pick up changes on their next bind.
     */
    private boolean darkMode;
    private MenuItem darkModeMenuItem;

    /**
     * The loaded AdMob native ad shown by row type 10; onDestroy destroys it.
     */
    private NativeAd nativeAd;
    /**
     * Kept in a field so onAdLoaded can check and show the same instance that was loaded.
     */
    private OguryThumbnailAd oguryThumbnailAd;

}
