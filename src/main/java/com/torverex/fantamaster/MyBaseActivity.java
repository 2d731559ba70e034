/*
 * Base activity that gives the app's screens shared action bar styling and ad handling, choosing
 * behaviour by the subclass's simple class name. onCreate flattens the action bar and clears the
 * permanent-menu-key flag. onStart replaces the title with a custom TextView. When the layout has
 * a bottomBannerContainer and the remove_ads_2025 feature is absent, onStart also creates one
 * banner per instance: either an AppLovin MaxAdView loaded after an Amazon bid, or an AdMob
 * AdView. onPause and onResume stop and restart the AppLovin banner's auto refresh, and onResume
 * may show an interstitial.
 */
package com.torverex.fantamaster;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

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
import com.applovin.sdk.AppLovinSdkUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.torverex.fantamaster.newlive.NewLiveActivity;
import com.torverex.fantamaster.newlive.NewLiveMatchDetailActivity;
import com.torverex.fantamaster.newstats.NewStatsActivity;
import com.torverex.fantamaster.newstats.NewStatsDetailActivity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MyBaseActivity extends AppCompatActivity {




    /**
     * Activities in this set show the custom title without the up arrow; all others also get
     * DISPLAY_HOME_AS_UP in onStart. Names are compared with getSimpleName, so renaming a subclass
     * removes it from the set without any error.
     */
    private static final Set<String> compactTitleActivities = new HashSet<>(
            Arrays.asList("MainActivity",
                    "ChatImageActivity",
                    "QuotazioniActivity",
                    "LoginActivity",
                    "LeagueBidActivity",
                    "LeaguePlayersMultiSelectionActivity")
    );
    /**
     * onStart does not install its title TextView for these activities, so a custom view they set
     * themselves stays in place. setTitle still replaces it on every call.
     */
    private static final Set<String> noActionBarTitleActivities = new HashSet<>(
            Arrays.asList("LeagueActivity",
                    "MainActivity",
                    "LineupBaseActivity",
                    "LineupLeagueActivity",
                    "LineupLocalTeamActivity",
                    "LeagueRankingActivity",
                    "LeagueTeamPlayersActivity",
                    "BallottaggioCreatorActivity",
                    "LeagueTeamsActivity",
                    "LeagueFixturesActivity",
                    "LeagueLineupsActivity",
                    "LeagueLiveGamesActivity",
                    "NewsActivity")
    );




    /**
     * onResume skips the interstitial attempt for these activities.
     */
    private static final Set<String> noInterstitialActivities = new HashSet<>(
            Arrays.asList("LoginNewActivity",
                    "ResetPasswordActivity",
                    "InAppPurchaseActivity",
                    "LineupBaseActivity",
                    "LineupLeagueActivity")
    );


    /**
     * AdMob banner unit for each activity, with several screens sharing a unit. Activities not
     * listed fall back to the default returned by getBannerAdUnitId.
     */
    private static final Map<String, String> bannerAdUnitIds =  new HashMap<String, String>() {{
        put("LeagueActivity",                   "YOUR_ADMOB_BANNER_UNIT_ID_1");
        put("LeagueHighlightsActivity",         "YOUR_ADMOB_BANNER_UNIT_ID_2");
        put("LeagueDayLineupsActivity",         "YOUR_ADMOB_BANNER_UNIT_ID_3");
        put("LeagueLineupsDetailActivity",      "YOUR_ADMOB_BANNER_UNIT_ID_3");
        put("NewLiveActivity",                  "YOUR_ADMOB_BANNER_UNIT_ID_4");
        put("LiveScoresActivity",               "YOUR_ADMOB_BANNER_UNIT_ID_4");
        put("NewLiveMatchDetailActivity",       "YOUR_ADMOB_BANNER_UNIT_ID_5");
        put("LiveUserRatingActivity",           "YOUR_ADMOB_BANNER_UNIT_ID_5");
        put("LiveGameActivity",                 "YOUR_ADMOB_BANNER_UNIT_ID_5");
        put("NewStatsActivity",                 "YOUR_ADMOB_BANNER_UNIT_ID_6");
        put("NewStatsDetailActivity",           "YOUR_ADMOB_BANNER_UNIT_ID_6");
        put("LeagueLiveActivity",               "YOUR_ADMOB_BANNER_UNIT_ID_7");
        put("LeagueSimulatedLiveActivity",      "YOUR_ADMOB_BANNER_UNIT_ID_7");
        put("ProbabileActivity",                "YOUR_ADMOB_BANNER_UNIT_ID_8");
        put("ExpectedActivity",                 "YOUR_ADMOB_BANNER_UNIT_ID_8");
        put("FantaNewsNativeActivity",          "YOUR_ADMOB_BANNER_UNIT_ID_9");
        put("MarksActivity",                    "YOUR_ADMOB_BANNER_UNIT_ID_10");
        put("NewMarksActivity",                 "YOUR_ADMOB_BANNER_UNIT_ID_10");
        put("TeamPlayersActivity",              "YOUR_ADMOB_BANNER_UNIT_ID_11");
        put("LeagueTeamPlayersActivity",        "YOUR_ADMOB_BANNER_UNIT_ID_11");
    }};
    /**
     * AppLovin banner unit for each activity, used only when AppLovin is enabled. Activities not
     * listed get the default unit chosen in onStart.
     */
    private static final Map<String, String> applovinBannerUnitIds =  new HashMap<String, String>() {{
        put("LeagueActivity",                   "YOUR_APPLOVIN_BANNER_UNIT_ID_1");
        put("LeagueLineupsDetailActivity",      "YOUR_APPLOVIN_BANNER_UNIT_ID_2");
        put("NewLiveActivity",                  "YOUR_APPLOVIN_BANNER_UNIT_ID_3");
        put("NewLiveMatchDetailActivity",       "YOUR_APPLOVIN_BANNER_UNIT_ID_4");
        put("LiveUserRatingActivity",           "YOUR_APPLOVIN_BANNER_UNIT_ID_4");
        put("LeagueLiveActivity",               "YOUR_APPLOVIN_BANNER_UNIT_ID_5");
        put("LeagueSimulatedLiveActivity",      "YOUR_APPLOVIN_BANNER_UNIT_ID_5");
        put("FantaNewsNativeActivity",          "YOUR_APPLOVIN_BANNER_UNIT_ID_6");
        put("LeagueTeamPlayersActivity",        "YOUR_APPLOVIN_BANNER_UNIT_ID_7");
        put("ExpectedActivity",                 "YOUR_APPLOVIN_BANNER_UNIT_ID_8");
        put("NewStatsActivity",                 "YOUR_APPLOVIN_BANNER_UNIT_ID_9");
        put("NewStatsDetailActivity",           "YOUR_APPLOVIN_BANNER_UNIT_ID_9");
        put("LeagueRankingActivity",            "YOUR_APPLOVIN_BANNER_UNIT_ID_10");
    }};


    /**
     * When MyApplication.isHuaweiDevice is true, every activity gets the same unit, ahead of the
     * map lookup.
     */
    private String getBannerAdUnitId(String activityName) {
        if (MyApplication.isHuaweiDevice(this))
            return "YOUR_ADMOB_BANNER_UNIT_ID_12";
        if (bannerAdUnitIds.containsKey(activityName))
            return bannerAdUnitIds.get(activityName);
        else
            return "YOUR_ADMOB_BANNER_UNIT_ID_13";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        try {
            // Removes the shadow under the action bar; an activity without an action bar throws
            // here, and the error is ignored.
            getSupportActionBar().setElevation(0.0f);
        } catch (Exception e) {
        }
        try {
            // Setting the private sHasPermanentMenuKey flag to false through reflection makes the
            // action bar show its overflow menu even on devices with a hardware menu key. Where
            // the field does not exist, getDeclaredField throws and the step is skipped.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Only an AppLovin banner is paused here; an AdMob view is left untouched.
            if (adView!=null && adView instanceof MaxAdView) {
                // Let the AppLovin banner pause its auto refresh right away
                ((MaxAdView) adView).setExtraParameter( "allow_pause_auto_refresh_immediately", "true" );
                ((MaxAdView) adView).stopAutoRefresh();
            }
        } catch (Exception e) {
            Log.e("Ads", "Error handling applovin banner refresh: "+e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            String activityName = getClass().getSimpleName();
            // Every resume of an activity outside noInterstitialActivities asks MyApplication
            // whether to show an interstitial, and errors are only logged. MarksTopFlopActivity
            // also makes this request from its onCreate.
            if (!noInterstitialActivities.contains(activityName)) {
                ((MyApplication) getApplication()).maybeShowInterstitial(this);
            }
        } catch (Exception e) {
            Log.e("Ads", "Error showing interstitial: "+e.getMessage());
        }
        try {
            // Restarts the refresh that onPause stopped.
            if (adView!=null && adView instanceof MaxAdView) {
                ((MaxAdView) adView).startAutoRefresh();
            }
        } catch (Exception e) {
            Log.e("Ads", "Error handling applovin banner refresh: "+e.getMessage());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            String activityName = this.getClass().getSimpleName();

            // The title becomes a white, single-line, 22dp TextView in the AkrobatBold typeface,
            // cut with an ellipsis at the end, and MainActivity's title is upper-cased. The same
            // styling is repeated in setTitle, so a change to one should be made in both.
            if (!noActionBarTitleActivities.contains(activityName)) {
                CharSequence title = activityName.equalsIgnoreCase("MainActivity") ? getTitle().toString().toUpperCase() : getTitle();
                TextView textView = new TextView(getApplicationContext());
                textView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT));

                textView.setText(title);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                textView.setTextColor(Color.WHITE);
                textView.setMaxLines(1);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                getSupportActionBar().setCustomView(textView);
            }

            // DISPLAY_SHOW_CUSTOM is set in both branches so the custom view appears; only
            // activities outside compactTitleActivities also get the up arrow.
            if (compactTitleActivities.contains(activityName))
                getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            else
                getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
        } catch(Exception e) {
            Log.e("CustomFont", "Error: "+e.getMessage());
        }
        try {
            // Only layouts that contain bottomBannerContainer get a banner, and the container is
            // hidden entirely when the remove_ads_2025 feature is present.
            ViewGroup bannerContainer = findViewById(R.id.bottomBannerContainer);
            if (bannerContainer!=null) {
                if (MyApplication.hasFeature("remove_ads_2025")) {
                    bannerContainer.setVisibility(View.GONE);
                } else {
                    bannerContainer.setVisibility(View.VISIBLE);
                    // onStart runs again each time the activity returns to the foreground, and
                    // this null check stops a second banner from being added to the same
                    // container.
                    if (adView == null) {
                        String activityName = this.getClass().getSimpleName();
                        String contentUrl = null;
                        // contentUrl gives the ad request the page this screen matches. The news
                        // screen passes its article address when it has one, a few screens pass a
                        // fixed page, and the rest pass none. Any failure here just leaves it
                        // null.
                        try {
                            if (this instanceof FantaNewsNativeActivity) {
                                String articleUrl = ((FantaNewsNativeActivity) this).contentUrl;
                                if (articleUrl!=null)
                                    contentUrl = articleUrl;
                            } else if (this instanceof NewStatsActivity || this instanceof NewStatsDetailActivity) {
                                contentUrl = "https://www.soccer-app.example/listone-quotazioni-fantacalcio-serie-a/";
                            } else if (this instanceof AssistsActivity) {
                                contentUrl = "https://www.soccer-app.example/assist-fantacalcio-live/";
                            } else if (this instanceof NewLiveActivity || this instanceof NewLiveMatchDetailActivity) {
                                contentUrl = "https://www.soccer-app.example/voti-fantacalcio-live/";
                            } else if (this instanceof ExpectedActivity) {
                                contentUrl = "https://www.soccer-app.example/probabili-formazioni-serie-a-live/";
                            } else if (this instanceof UnavailablePlayersActivity) {
                                contentUrl = "https://www.soccer-app.example/infortunati-serie-a/";
                            }
                        } catch (Exception e) {}

                        Boolean isApplovinEnabled = MyApplication.isApplovinEnabled() ;

                        if (isApplovinEnabled) {
                            // AppLovin path: the banner is full width, and its adaptive banner
                            // height is converted from dp to pixels.
                            String adUnitId = applovinBannerUnitIds.containsKey(activityName) ? applovinBannerUnitIds.get(activityName) : "YOUR_APPLOVIN_BANNER_UNIT_ID_DEFAULT";
                            adView = new MaxAdView(adUnitId, this);
                            MaxAdFormat adaptiveAdFormat = MaxAdFormat.BANNER;
                            final int heightDp = adaptiveAdFormat.getAdaptiveSize(this).getHeight();
                            final int heightPx = AppLovinSdkUtils.dpToPx( this, heightDp );
                            adView.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightPx) );
                            ((MaxAdView)adView).setExtraParameter("adaptive_banner", "true");
                            if (contentUrl!=null)
                                ((MaxAdView)adView).setLocalExtraParameter("google_content_url", contentUrl);

                            bannerContainer.addView(adView);
                            // Banner size used for the Amazon bid request
                            AppLovinSdkUtils.Size size= adaptiveAdFormat.getSize();

                            // The Amazon bid request uses the fixed banner size. On success or
                            // failure, the callback attaches the result to the MaxAdView and only
                            // then loads the ad, so the AppLovin request starts after the Amazon
                            // answer. The isDestroyed check skips loading into an activity that
                            // has closed in the meantime.
                            DTBAdSize adSize = new DTBAdSize(size.getWidth(), size.getHeight(), "YOUR_AMAZON_SLOT_UUID");
                            DTBAdRequest amazonLoader = new DTBAdRequest(MyApplication.getAmazonNetworkInfo());
                            amazonLoader.setSizes(adSize);
                            DTBAdCallback amazonCallback = new DTBAdCallback() {
                                @Override
                                public void onFailure(AdError adError) {
                                    if (adView!=null && !isDestroyed()) {
                                        ((MaxAdView)adView).setLocalExtraParameter( "amazon_ad_error", adError );
                                        ((MaxAdView)adView).setRevenueListener(AnalyticsHelper.revenueListener);
                                        ((MaxAdView)adView).loadAd();
                                    }
                                }

                                @Override
                                public void onSuccess(DTBAdResponse dtbAdResponse) {
                                    if (adView!=null && !isDestroyed()) {
                                        ((MaxAdView)adView).setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                                        ((MaxAdView)adView).setRevenueListener(AnalyticsHelper.revenueListener);
                                        ((MaxAdView)adView).loadAd();
                                    }
                                }};
                            amazonLoader.loadAd(amazonCallback);



                        } else {
                            // AdMob path: the unit from getBannerAdUnitId goes through
                            // MyApplication.resolveAdUnit. The request carries the same Amazon
                            // bundle both as network extras and as custom banner event extras.
                            String adUnitId = MyApplication.resolveAdUnit(getBannerAdUnitId(activityName));
                            adView = new com.google.android.gms.ads.AdView(this);
                            ((com.google.android.gms.ads.AdView)adView).setAdUnitId(adUnitId);
                            ((com.google.android.gms.ads.AdView)adView).setAdSize(getAdSize());
                            bannerContainer.addView(adView);

                            Bundle extras = DTBAdUtil.createAdMobBannerRequestBundle("banner");

                            AdRequest.Builder admobBuilder = new AdRequest.Builder();

                            admobBuilder.addNetworkExtrasBundle(APSAdMobCustomEvent.class, extras);
                            admobBuilder.addCustomEventExtrasBundle(APSAdMobCustomBannerEvent.class, extras);

                            if (contentUrl!=null)
                                admobBuilder.setContentUrl(contentUrl);

                            AdRequest adRequest = admobBuilder.build();



                            ((com.google.android.gms.ads.AdView)adView).loadAd(adRequest);
                        }

                    }
                }
            }
        } catch (Exception e) {
            // Any failure while building the banner is logged, and the screen continues without an
            // ad.
            Log.e("Ads", "Error while loading ad: "+e.getMessage());
        }

    }

    /**
     * Banner shared by onStart, onPause and onResume. It holds either a MaxAdView or an AdMob
     * AdView, so onPause and onResume check the type before using it.
     */
    private View adView;

    /**
     * Computes the width in dp for an anchored adaptive AdMob banner as screen pixels divided by
     * density, truncated. For example, 1080 px at density 2.75 gives 392 dp. The system display
     * metrics describe the whole screen, not the activity window.
     */
    public AdSize getAdSize() {
        // Screen width in dp, used as the ad width.

        DisplayMetrics outMetrics = Resources.getSystem().getDisplayMetrics();

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.

        return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Parses the adv_header_stadium JSON from AnalyticsHelper; if the current league has an entry
     * under league_ followed by its id, that object replaces the top level. For example, with
     * currentLeague id 7 and a league_7 key present, only that entry's sponsor flag counts.
     * Returns false when the chosen object has sponsor set to true and true otherwise, and invalid
     * JSON throws to the caller.
     */
    protected boolean canShowSponsorBanner() throws Exception {
        JSONObject adStadium = new JSONObject(AnalyticsHelper.getString("adv_header_stadium"));
        if (MyApplication.currentLeague!=null) {
            String key = String.format("league_%d", MyApplication.currentLeague.optInt("id"));
            if (!adStadium.isNull(key))
                adStadium = adStadium.getJSONObject(key);
        }
        if (adStadium.optBoolean("sponsor", false))
            return false;
        else
            return true;

    }


    /**
     * Besides setting the normal title, installs the styled TextView as the action bar's custom
     * view on every call, including for activities in noActionBarTitleActivities. MainActivity's
     * title is upper-cased first.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (this.getClass().getSimpleName().equalsIgnoreCase("MainActivity"))
            title = title.toString().toUpperCase();

        super.setTitle(title);

        try {
            TextView textView = new TextView(getApplicationContext());
            textView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));

            textView.setText(title);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
            textView.setTextColor(Color.WHITE);
            textView.setMaxLines(1);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            getSupportActionBar().setCustomView(textView);
        } catch(Exception e) {
            Log.e("CustomFont", "Error: "+e.getMessage());
        }

    }
}
