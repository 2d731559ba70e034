/*
 * Checks what the app's ad code does when no ad ever loads. It looks at the banner view and unit
 * each screen puts at the bottom, and at MyApplication's screen counter that paces interstitials.
 * It counts the log lines written when an interstitial is asked for, and checks that a failed
 * rewarded video grants nothing. Remote config values are written straight into
 * FirebaseRemoteConfig's private map by reflection, and the After method turns both AppLovin flags
 * off again so the next test starts with them off. The third test connects the app's banner and
 * interstitial adapters to a proxy listener that records every callback.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.ads.MaxAdView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Ads through the networks' stand-ins, which never fill: banners, the interstitials' pacing, MAX with its Amazon bid
 * (banner, rewarded video, native), and the app's own mediation adapters. Nothing is granted on a missing ad.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /** Remote config as the console would set it (the stand-in keeps one instance for the process). */
    @SuppressWarnings("unchecked")
    private static void remoteConfig(String key, String value) throws Exception {
        // getDeclaredField throws NoSuchFieldException when the class has no such field, which
        // fails the test rather than silently setting nothing.
        java.lang.reflect.Field values = FirebaseRemoteConfig.class.getDeclaredField("values");
        values.setAccessible(true);
        ((Map<String, String>) values.get(FirebaseRemoteConfig.getInstance())).put(key, value);
    }

    @After
    public void backToTheDefaults() throws Exception {
        remoteConfig("applovin_enabled", "false");
        remoteConfig("applovin_max_native_enabled", "false");
    }

    private static long interstitialsAsked() {
        // Each request leaves one log line under the "Ads" tag starting with this text, so the
        // matching lines count the requests.
        return ShadowLog.getLogsForTag("Ads").stream().filter(log -> log.msg.startsWith("No interstitial for")).count();
    }

    private static View banner(Activity screen) {
        // The banner is the container's first child; getChildAt gives null when the container is
        // empty.
        return ((ViewGroup) screen.findViewById(R.id.bottomBannerContainer)).getChildAt(0);
    }

    @Test
    public void screensShowBannersAndPacedInterstitialsThatNeverFillAndNoneToWhoBoughtNoAds() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        AdView ad = (AdView) banner(hub);
        assertEquals("YOUR_ADMOB_BANNER_UNIT_ID_1", ad.getAdUnitId());
        // No children means no ad content was placed in the banner.
        assertEquals(0, ad.getChildCount());

        // Each screen counts as it opens (the home, the hub; the teams and the ranking twice, as their code asks too); from the
        // fifth on an interstitial is asked for, which never comes, so nothing resets the count and the next one asks again.
        assertEquals(2, MyApplication.adCounter);
        StartHelper.tap(hub.getWindow().getDecorView(), "Squadre");
        StartHelper.started(hub, LeagueTeamsActivity.class);
        // The counter goes from 2 to 4, still below five, so no request is logged yet.
        assertEquals(4, MyApplication.adCounter);
        assertEquals(0, interstitialsAsked());
        StartHelper.tap(hub.getWindow().getDecorView(), "Classifica");
        LeagueRankingActivity ranking = StartHelper.started(hub, LeagueRankingActivity.class);
        assertEquals("YOUR_ADMOB_BANNER_UNIT_ID_13", ((AdView) banner(ranking)).getAdUnitId());
        assertEquals(6, MyApplication.adCounter);
        // The ranking screen takes the counter to 6; both counts are at five or more, so two
        // requests are logged.
        assertEquals(2, interstitialsAsked());
        StartHelper.tap(hub.getWindow().getDecorView(), "Squadre");
        StartHelper.started(hub, LeagueTeamsActivity.class);
        // Two more requests make 4, since a request that never fills does not reset the counter.
        assertEquals(4, interstitialsAsked());
        // Still 0, because no interstitial was shown.
        assertEquals(0, MyApplication.lastInterstitialShownAt);

        // Who bought no ads (a purchase the server keeps, read at sign-in) gets no banner, and screens aren't counted.
        SessionManager.getInstance().logout(false);
        JSONObject bought = new JSONObject().put("name", new JSONObject().put("android", "remove_ads_2025"));
        StartHelper.store(standIn.server, "users/2/purchases", new JSONObject().put("purchases", new JSONArray().put(bought)));
        LoginNewActivity login = StartHelper.signIn(new android.content.Intent(MyApplication.appContext, LoginNewActivity.class), "lucia@example.com", "lucia123");
        // hasFeature turns true only once the purchase read that follows sign-in has finished.
        assertTrue(StartHelper.runUntil(login, () -> MyApplication.hasFeature("remove_ads_2025")));
        LeagueActivity lucias = StartHelper.started(StartHelper.openLeague("LEGA DEL LUNEDI"), LeagueActivity.class);
        assertEquals(View.GONE, lucias.findViewById(R.id.bottomBannerContainer).getVisibility());
        // 8 is the value after the second teams visit (6 + 2); the home and league opened for the
        // second user add nothing.
        assertEquals(8, MyApplication.adCounter);
    }

    @Test
    public void onMaxTheBannerTheRewardedAndTheNativeAdsBidOnAmazonFirstAndNeverFill() throws Exception {
        // With both flags on, banners, rewarded video and native ads go through MAX instead of
        // AdMob.
        remoteConfig("applovin_enabled", "true");
        remoteConfig("applovin_max_native_enabled", "true");
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        MaxAdView ad = (MaxAdView) banner(hub);
        // The view's toString names the format and the unit, so one assertion checks both.
        assertEquals("MaxAdView BANNER YOUR_APPLOVIN_BANNER_UNIT_ID_1", ad.toString());
        assertEquals(0, ad.getChildCount());

        // The home's list keeps its ten rows: no native ad came.
        MainActivity home = StartHelper.home(null, null);
        // Ten rows means no native ad row was inserted into the home's list.
        assertEquals(10, ((RecyclerView) home.findViewById(R.id.homeRecyclerView)).getAdapter().getItemCount());

        List<Integer> errors = new ArrayList<>();
        // onComplete records 0, so a success would also show in the list and break the assertion
        // below.
        RewardedAdManager.getInstance().showRewardedVideo(hub, "Statistiche", new RewardedAdManager.RewardCallback() {
            @Override
            public void onComplete() {
                errors.add(0);
            }

            @Override
            public void onError(int errorCode) {
                errors.add(errorCode);
            }
        });
        StartHelper.idle(hub);
        // Exactly one callback arrived: onError with MAX's no-fill code.
        assertEquals(List.of(com.applovin.mediation.ads.MaxRewardedAd.NO_FILL), errors);
        assertEquals("Si e' verificato un errore (204). Riprovare piu' tardi.", ShadowToast.getTextOfLatestToast());
        // isNetworkError(204) is false, so no fill does not count as a network error, and the
        // feature stays locked.
        assertFalse(RewardedAdManager.isNetworkError(204));
        assertFalse(FeatureAccess.getInstance().isUnlocked("Statistiche"));
    }

    @Test
    public void theAppsMediationAdaptersLoadThroughTheirNetworksAndReportNoFill() throws Exception {
        List<String> heard = new ArrayList<>();
        // One dynamic proxy implements both listener interfaces: every call adds the method name,
        // plus the code when the first argument is an AdError, and returns null.
        Object listener = java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CustomEventBannerListener.class, CustomEventInterstitialListener.class}, (proxy, method, args) -> {
                    heard.add(method.getName() + (args != null && args[0] instanceof AdError ? " " + ((AdError) args[0]).getCode() : ""));
                    return null;
                });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MadvertiseInterstitialAdapter madvertise = new MadvertiseInterstitialAdapter();
        PiemmeInterstitialAdapter piemme = new PiemmeInterstitialAdapter();
        new MadvertiseBannerAdapter().requestBannerAd(activity, (CustomEventBannerListener) listener, "banner-placement", AdSize.BANNER, null, null);
        new PiemmeBannerAdapter().requestBannerAd(activity, (CustomEventBannerListener) listener, "/piemme/banner", AdSize.MEDIUM_RECTANGLE, null, null);
        madvertise.requestInterstitialAd(activity, (CustomEventInterstitialListener) listener, "interstitial-placement", null, null);
        piemme.requestInterstitialAd(activity, (CustomEventInterstitialListener) listener, "/piemme/interstitial", null, null);
        StartHelper.idle(activity);
        String noFill = "onAdFailedToLoad " + AdRequest.ERROR_CODE_NO_FILL;
        // Four identical entries: each of the four requests failed with no fill and reported
        // nothing else.
        assertEquals(List.of(noFill, noFill, noFill, noFill), heard);

        // With nothing loaded there is nothing to show: Madvertise says so, Piemme shows nothing.
        madvertise.showInterstitial();
        piemme.showInterstitial();
        // Index 4 is the only new entry after both show calls, and the size of 5 shows the other
        // adapter's show added no callback.
        assertEquals("onAdFailedToLoad " + AdRequest.ERROR_CODE_INTERNAL_ERROR, heard.get(4));
        assertEquals(5, heard.size());
        assertTrue(activity.getWindow().getDecorView().isShown());
    }
}
