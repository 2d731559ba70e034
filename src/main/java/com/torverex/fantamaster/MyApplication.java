package com.torverex.fantamaster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;

import com.danikula.videocache.HttpProxyCacheServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cache.CacheManager;
import cz.msebera.android.httpclient.Header;

/**
 * The application: keeps its context for the screens' static lookups, starts the image loader,
 * analytics and remote config (AnalyticsHelper) once per process, and serves the app's fonts (assets/fonts/NAME.ttf) and the small badges drawn in code.
 * It also holds what the screens share for the whole process: the league that is open, the
 * join-league and deep-link requests waiting for the home screen, the interstitial pacing, the
 * purchase checks, the images loaded through Universal Image Loader, and the user's own data kept in
 * the default preferences (hidden leagues, guide notes and ratings, shared lists).
 */
public class MyApplication extends Application {

    public static Context appContext;

    private static final Map<String, Typeface> typefaces = new HashMap<>();

    /** The league the user has open (MainActivity sets it before opening LeagueActivity). */
    public static JSONObject currentLeague;

    /** A league to join, from an invite link, shown by the home screen (after login when needed). */
    public static boolean joinLeaguePending = false;
    public static boolean joinLeagueAfterLogin = false;
    public static long joinLeagueId = 0;
    public static String joinLeagueName;

    /** A link to open once the home screen resumes: a page (pendingLinkUrl) or an API address. */
    public static boolean openLinkPending = false;
    public static String pendingLinkUrl;
    public static String pendingLinkApiUrl;
    public static String pendingLinkTitle;
    public static boolean openPremiumOnResume = false;
    public static boolean consentFormRequested = false;

    /** Interstitial pacing: screens opened since the last one, and when it was shown (seconds). */
    public static int adCounter = 0;
    public static long lastInterstitialShownAt = 0;

    private static PurchaseManager purchaseManager;
    private static HttpProxyCacheServer proxy;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        CacheManager.init(this, 20L * 1024 * 1024);
        AnalyticsHelper.init(this);
        SharedPreferences prefs = prefs();
        adCounter = prefs.getInt("adCounter", 0);
        lastInterstitialShownAt = prefs.getLong("lastShownAd", 0) / 1000;
        // The first launch: the home's free-trial prompt waits a day from it.
        if (prefs.getLong("first_app_launch", 0) == 0) prefs.edit().putLong("first_app_launch", System.currentTimeMillis()).apply();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(appContext);
    }


    // ---- Start of the app (MainActivity) ----

    /**
     * Once per process, from the home screen: notification channels, the push token sent for the
     * user or for nobody signed in, and the purchase side; on the first run, the Play install
     * referrer, whose invite (join_league, join_code) becomes a pending join that the home screen offers.
     */
    public void initApp() {
        app.notify.NotificationHelper.createNotificationChannels(this);
        app.notify.NotificationHelper.ackNoAuthToken(this);
        app.notify.NotificationHelper.ackAuthToken(this);
        getPurchaseManager();
        if (prefs().getBoolean("installReferrerRead", false)) return;
        prefs().edit().putBoolean("installReferrerRead", true).apply();
        new InstallReferrerHelper(referrer -> {
            long leagueId = referrer.optLong("join_league", 0);
            if (leagueId <= 0) return;
            joinLeagueId = leagueId;
            joinLeagueName = referrer.optString("join_code", null);
            joinLeaguePending = true;
        }).fetchReferrer(this);
    }

    /**
     * Asks for an update when the installed version is below the remote config's "min_version".
     */
    public void checkAppVersion(final Activity activity) {
        long minVersion = AnalyticsHelper.getLong("min_version");
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (info.versionCode >= minVersion) return;
        } catch (Exception e) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Aggiornamento disponibile")
                .setMessage("È disponibile una nuova versione dell'app. Aggiornala per continuare ad usarla al meglio.")
                .setPositiveButton("Aggiorna", (dialog, which) -> activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()))))
                .setNegativeButton("Annulla", null)
                .show();
    }

    /** The app's own consent screen; the time it is shown is kept for ConsentUtils.isConsentFormDue. */
    public static void showConsentForm(Activity activity) {
        activity.startActivity(new Intent(activity, ConsentActivity.class));
        app.consent.ConsentUtils.markConsentFormShown();
    }

    /** Huawei devices without Google services: no Play update, Huawei ad units. */
    public static boolean isHuaweiDevice(Context context) {
        if (!"huawei".equalsIgnoreCase(Build.MANUFACTURER)) return false;
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    // ---- Leagues ----

    /** Keeps the league under "user_league_ID" in the cache, where the home reads it on the next tap. */
    public static void cacheLeague(JSONObject league) {
        try {
            CacheManager.put("user_league_" + league.getLong("id"), league.toString());
        } catch (Exception e) {
            Log.w("MyApplication", "League not cached: " + e);
        }
    }

    /** Reloads the league from the server, caches it and, when it is the open one, replaces it. */
    public static void refreshLeague(final Long leagueId) {
        ApiClient.getLeague(leagueId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject league = response.optJSONObject("league") != null ? response.optJSONObject("league") : response;
                cacheLeague(league);
                if (currentLeague != null && currentLeague.optLong("id") == leagueId) currentLeague = league;
            }
        });
    }

    /** Ids (as text) of the leagues the user hid from the home screen. */
    public static Set<String> getHiddenLeagues() {
        return new HashSet<>(prefs().getStringSet("hiddenLeagues", new HashSet<>()));
    }

    public static boolean isLeagueHidden(long leagueId) {
        return getHiddenLeagues().contains(String.valueOf(leagueId));
    }

    public static void unhideLeague(long leagueId) {
        Set<String> hidden = getHiddenLeagues();
        hidden.remove(String.valueOf(leagueId));
        prefs().edit().putStringSet("hiddenLeagues", hidden).apply();
    }

    /** Leagues whose chat the user turned off ("chatDisabledLeagues" in the preferences). */
    public static boolean isChatDisabled(long leagueId) {
        return prefs().getStringSet("chatDisabledLeagues", new HashSet<>()).contains(String.valueOf(leagueId));
    }

    // ---- Notifications ----

    /** A notification setting of the preferences screen; on unless the user turned it off. */
    public static boolean isNotificationEnabled(String key) {
        return prefs().getBoolean(key, true);
    }

    /** Adds the league's topic to the user's topics and syncs them. */
    public static void subscribeLeagueTopic(long leagueId) {
        Set<String> leagues = new HashSet<>(prefs().getStringSet("topicLeagues", new HashSet<>()));
        leagues.add(String.valueOf(leagueId));
        prefs().edit().putStringSet("topicLeagues", leagues).apply();
        updateNotificationTopics();
    }

    /**
     * The topics the user's settings ask for (each enabled setting of the preferences screen, each
     * league joined here, and, while fantascore is on, the user's team of each league the home
     * cached unless its switch is off), handed to NotificationHelper.syncTopics.
     */
    public static void updateNotificationTopics() {
        Set<String> topics = new HashSet<>();
        for (String key : NotificationPreferencesFragment.notificationKeys) {
            if (isNotificationEnabled(key)) topics.add(key);
        }
        for (String league : prefs().getStringSet("topicLeagues", new HashSet<>())) topics.add("league_" + league);
        try {
            JSONArray leagues = new JSONArray(CacheManager.get("user_leagues_" + SessionManager.getInstance().getId(), String.class));
            for (int i = 0; i < leagues.length(); i++) {
                String team = "league_team_" + leagues.getJSONObject(i).getJSONObject("myteam").getLong("id");
                if (isNotificationEnabled("fantascore") && isNotificationEnabled(team)) topics.add(team);
            }
        } catch (Exception noLeagues) {
            Log.d("Notifications", "No cached leagues: " + noLeagues);
        }
        app.notify.NotificationHelper.syncTopics(appContext, topics);
    }

    // ---- Purchases (the purchase side: PurchaseManager over Play Billing) ----

    /** The one PurchaseManager of the process, made on first use; null when billing can't start. */
    public static PurchaseManager getPurchaseManager() {
        if (purchaseManager == null) {
            try {
                purchaseManager = new PurchaseManager(appContext, null);
            } catch (Throwable e) {
                Log.w("MyApplication", "No purchase manager: " + e);
            }
        }
        return purchaseManager;
    }

    /**
     * Whether the product (in-app or subscription) is bought: on the store, or among the user's purchases that the
     * server keeps (read at sign-in and on restore); unpaid when neither answers.
     */
    public static boolean isProductPurchased(String sku) {
        PurchaseManager manager = getPurchaseManager();
        return manager != null && (manager.hasPurchase(sku) || manager.hasSubscription(sku)) || SessionManager.getInstance().hasPurchase(sku);
    }

    /** A feature bought on its own or through a pack, or unlocked for a while by the rewarded video that names it. */
    public static boolean hasFeature(String sku) {
        return isProductPurchased(sku) || hasAnyPaidPack() || (sku.equals("guida_asta_2025") && FeatureAccess.getInstance().isUnlocked("Guida"));
    }

    public static boolean hasMasterPack() {
        return isProductPurchased("master_pack") || isProductPurchased("master_pack_2") || isProductPurchased("master_pack_monthly");
    }

    public static boolean hasBundle() {
        return isProductPurchased("bundle");
    }

    public static boolean hasAnyPaidPack() {
        return hasMasterPack() || hasBundle();
    }

    public static boolean isPremiumUser() {
        return hasAnyPaidPack();
    }

    public static boolean isFantaSfigaPurchased() {
        return isProductPurchased("fantasfiga");
    }

    /** Starts the Play purchase of FantaSfiga through the purchase side. */
    public static void startFantaSfigaPurchase(Activity activity) {
        PurchaseManager manager = getPurchaseManager();
        if (manager != null) manager.purchaseInApp("fantasfiga", activity);
    }

    /** Reloads the purchases from the store, after a purchase. */
    public void refreshPremium() {
        PurchaseManager manager = getPurchaseManager();
        if (manager != null) manager.refreshPurchases();
    }

    /** Starts again what depends on the user's consents: analytics and remote config, notification topics. */
    public void refreshServices() {
        AnalyticsHelper.init(this);
        updateNotificationTopics();
    }

    /** The store's products screen. */
    public static void openInAppPurchase(Activity activity) {
        activity.startActivity(new Intent(activity, IAPActivity.class));
    }

    /** The premium purchase screen; directBuy starts the purchase at once. */
    public static void openInAppPurchaseDirect(Activity activity, boolean directBuy) {
        activity.startActivity(new Intent(activity, InAppPurchaseActivity.class).putExtra("direct_buy", directBuy));
    }

    // ---- Ads ----

    public static void setAdCounter(int counter) {
        adCounter = counter;
        prefs().edit().putInt("adCounter", counter).apply();
    }

    /**
     * Counts a screen opened, and shows an interstitial every "interstitial_frequency" screens (5
     * when remote config gives none), at most once every "interstitial_interval" seconds (120),
     * never to buyers of remove_ads_2025.
     */
    public void maybeShowInterstitial(Activity activity) {
        if (hasFeature("remove_ads_2025")) return;
        setAdCounter(adCounter + 1);
        long frequency = AnalyticsHelper.getLong("interstitial_frequency");
        long interval = AnalyticsHelper.getLong("interstitial_interval");
        if (adCounter < (frequency > 0 ? frequency : 5)) return;
        long now = System.currentTimeMillis() / 1000;
        if (now - lastInterstitialShownAt < (interval > 0 ? interval : 120)) return;
        showInterstitial(activity);
    }

    /**
     * Loads the interstitial for the screen and shows it when it comes; once shown the counter
     * resets and the time is kept, as the lineup screens do (the ad stand-ins never fill).
     */
    private void showInterstitial(final Activity activity) {
        com.google.android.gms.ads.interstitial.InterstitialAd.load(activity, resolveAdUnit("interstitial"), new com.google.android.gms.ads.AdRequest.Builder().build(),
                new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd ad) {
                        if (activity.isFinishing()) return;
                        ad.show(activity);
                        lastInterstitialShownAt = System.currentTimeMillis() / 1000;
                        setAdCounter(0);
                        prefs().edit().putLong("lastShownAd", System.currentTimeMillis()).apply();
                    }

                    @Override
                    public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError error) {
                        Log.i("Ads", "No interstitial for " + activity.getClass().getSimpleName() + ": " + error.getMessage());
                    }
                });
    }

    /** Ogury's thumbnail ad: none for buyers of remove_ads_2025; the stand-in never fills. */
    public void loadThumbnailAd(final Activity activity) {
        if (hasFeature("remove_ads_2025")) return;
        com.ogury.ad.OguryThumbnailAd thumbnailAd = new com.ogury.ad.OguryThumbnailAd(activity, resolveAdUnit("thumbnail"));
        thumbnailAd.setListener(new com.ogury.ad.OguryThumbnailAdListener() {
            @Override
            public void onAdLoaded(com.ogury.ad.OguryThumbnailAd ad) {
                if (!activity.isFinishing() && ad.isLoaded()) ad.show(activity, com.ogury.ad.OguryThumbnailGravity.TOP_RIGHT, 10, 60);
            }

            @Override
            public void onAdError(com.ogury.ad.OguryThumbnailAd ad, com.ogury.ad.OguryAdError error) {
                Log.i("Ads", "No thumbnail ad for " + activity.getClass().getSimpleName());
            }

            @Override
            public void onAdClicked(com.ogury.ad.OguryThumbnailAd ad) {
            }

            @Override
            public void onAdClosed(com.ogury.ad.OguryThumbnailAd ad) {
            }

            @Override
            public void onAdImpression(com.ogury.ad.OguryThumbnailAd ad) {
            }
        });
        thumbnailAd.load(180, 180);
    }

    /** Medium-rectangle boxes through AppLovin MAX (remote config "applovin_box_enabled"). */
    public static boolean isApplovinBoxEnabled() {
        return AnalyticsHelper.getBoolean("applovin_box_enabled");
    }

    /** The second interstitial unit, for Huawei devices or when remote config asks for it. */
    public static boolean useAlternateAdUnit(Activity activity) {
        return isHuaweiDevice(activity) || AnalyticsHelper.getBoolean("alternate_ad_unit");
    }

    /** The ad unit to use for a given one: remote config "ad_unit_UNIT" may replace it. */
    public static String resolveAdUnit(String adUnit) {
        String replaced = AnalyticsHelper.getString("ad_unit_" + adUnit);
        return replaced == null || replaced.isEmpty() ? adUnit : replaced;
    }

    // ---- Images (Universal Image Loader) ----

    public static ImageLoader getImageLoader(Context context) {
        return ImageLoader.getInstance();
    }

    /** The video cache's proxy, one per process. */
    public static synchronized HttpProxyCacheServer getProxy(Context context) {
        if (proxy == null) proxy = new HttpProxyCacheServer(context.getApplicationContext());
        return proxy;
    }

    /** News pictures: cached, scaled to the view, a grey block while loading or missing. */
    public static DisplayImageOptions newsImageOptions() {
        return imageOptions(getPositionBadge(Color.LTGRAY), true);
    }

    /** Cached in memory and on disk, the placeholder while loading, failed or without address. */
    private static DisplayImageOptions imageOptions(Drawable placeholder, boolean resized) {
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(resized ? ImageScaleType.EXACTLY : ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageOnLoading(placeholder).showImageOnFail(placeholder).showImageForEmptyUri(placeholder).build();
    }

    /**
     * A name as the image server files it: accents dropped, lower case, words joined by "-". With
     * url, the address of the player's picture.
     */
    public static String normalizeName(String name, boolean url) {
        String plain = Normalizer.normalize(name == null ? "" : name, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        String normalized = plain.toLowerCase().trim().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return url ? ApiClient.getFileUrl("images/players/" + normalized + ".png") : normalized;
    }

    private static String initial(String name) {
        return name == null || name.trim().isEmpty() ? "?" : name.trim().substring(0, 1).toUpperCase();
    }

    private static void display(ImageView view, String url, Drawable placeholder, boolean resized) {
        ImageLoader.getInstance().displayImage(url, view, imageOptions(placeholder, resized));
    }

    /** A Serie A team's crest (files/images/teams/NAME.png), its initial while missing. */
    public static void loadTeamLogo(ImageView view, String team) {
        display(view, team == null || team.isEmpty() ? null : ApiClient.getFileUrl("images/teams/" + normalizeName(team, false) + ".png"),
                getRoleBadge(Color.GRAY, initial(team)), false);
    }

    /**
     * A player's picture (files/images/players/NAME.png, or files/images/players/TEAM/NAME.png when
     * the team is known), scaled to the view when resized; a plain silhouette for no player.
     */
    public static void loadPlayerImage(ImageView view, String name, String team, boolean resized) {
        String url = null;
        if (name != null && !name.isEmpty()) {
            url = team == null || team.isEmpty() ? normalizeName(name, true)
                    : ApiClient.getFileUrl("images/players/" + normalizeName(team, false) + "/" + normalizeName(name, false) + ".png");
        }
        display(view, url, getRoleBadge(Color.LTGRAY, initial(name)), resized);
    }

    /** The icon of a match event (G goal, ASS assist, RC/YC cards, IN/OUT, PEN, CAP...), drawn in code; returns the code shown. */
    public static String loadEventIcon(ImageView view, String code) {
        String c = code == null ? "" : code.toUpperCase();
        int color;
        switch (c) {
            case "G": case "PEN": case "WIN": color = Color.parseColor("#2E7D32"); break;
            case "OG": case "RC": case "SP": case "MP": color = Color.parseColor("#C62828"); break;
            case "YC": color = Color.parseColor("#F9A825"); break;
            case "ASS": case "IN": case "CAP": color = Color.parseColor("#1565C0"); break;
            case "OUT": color = Color.parseColor("#6D4C41"); break;
            default: color = Color.DKGRAY;
        }
        view.setImageDrawable(getRoleBadge(color, c.length() > 3 ? c.substring(0, 3) : c));
        return c;
    }

    /** A fantasy team's default logo in its two colours. */
    public static void setDefaultTeamLogo(ImageView view, int color1, int color2) {
        view.setImageDrawable(getTeamLogo(color1, color2));
    }

    /** A fantasy team's default shirt of the given style (1 plain, 2 stripes, 3 hoops, 4 sash...). */
    public static void setDefaultTeamShirt(ImageView view, int style, int color1, int color2) {
        view.setImageBitmap(createJerseyBitmap(1, String.valueOf(style), "standard", color1, color2, color2, false, false));
    }

    /**
     * A shirt built from the layers that the shirt editor saves, scaled to 64 pixels when small, else 256:
     * shape_<model> in the primary colour, design_<model>_<design> and the sleeves ("full" arms_<model>,
     * "stripped" armsstripped_<model>, "standard" none) in the secondary one, details_<model> in the details
     * colour, shadow_<model> at half alpha. A design with no layer of its own takes the model's design whose
     * name ends in it (a team's default style 2 is "righe2"); a missing layer is left out. Outline draws the
     * shape's edge in dark grey.
     */
    public static Bitmap createJerseyBitmap(int model, String design, String arms, int primary, int secondary, int details, boolean outline, boolean small) {
        int size = small ? 64 : 256;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        RectF area = new RectF(0, 0, size, size);
        String designLayer = "design_" + model + "_" + design;
        if (appContext.getResources().getIdentifier(designLayer, "drawable", appContext.getPackageName()) == 0) {
            java.util.regex.Pattern numbered = java.util.regex.Pattern.compile("design_" + model + "_\\D+" + java.util.regex.Pattern.quote(String.valueOf(design)));
            for (java.lang.reflect.Field field : R.drawable.class.getFields()) {
                if (numbered.matcher(field.getName()).matches()) designLayer = field.getName();
            }
        }
        if (outline) {
            drawJerseyLayer(canvas, "shape_" + model, area, Color.DKGRAY);
            area.inset(size / 32f, size / 32f);
        }
        drawJerseyLayer(canvas, "shape_" + model, area, primary);
        drawJerseyLayer(canvas, designLayer, area, secondary);
        if ("full".equals(arms) || "stripped".equals(arms)) {
            drawJerseyLayer(canvas, ("full".equals(arms) ? "arms_" : "armsstripped_") + model, area, secondary);
        }
        drawJerseyLayer(canvas, "details_" + model, area, details);
        drawJerseyLayer(canvas, "shadow_" + model, area, null);
        return bitmap;
    }

    /** Draws the shirt's layer of this name over the area in one colour, or in its own at half alpha when the colour is null. */
    private static void drawJerseyLayer(Canvas canvas, String name, RectF area, Integer color) {
        int layer = appContext.getResources().getIdentifier(name, "drawable", appContext.getPackageName());
        if (layer == 0) return;
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        if (color == null) paint.setAlpha(128);
        else paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(BitmapFactory.decodeResource(appContext.getResources(), layer), null, area, paint);
    }

    // ---- Roles ----

    private static String roleKey(String role) {
        String r = role == null ? "" : role.trim().toUpperCase();
        if (r.startsWith("P")) return "gk";
        if (r.startsWith("D")) return "df";
        if (r.startsWith("C") || r.startsWith("M") || r.startsWith("E")) return "md";
        if (r.startsWith("T") || r.startsWith("W")) return "tr";
        return "at";
    }

    /** A role's colour resource: goalkeeper, defender, midfielder, attacker, playmaker (T). */
    public static int getRoleColor(String role) {
        switch (roleKey(role)) {
            case "gk": return R.color.goalkeeper;
            case "df": return R.color.defender;
            case "md": return R.color.midfielder;
            case "tr": return R.color.playmaker;
            default: return R.color.attacker;
        }
    }

    /** The role's small badge background (R.drawable.gk/df/md/tr/at_small_background). */
    public static int getRoleBadgeBackground(String role) {
        return appContext.getResources().getIdentifier(roleKey(role) + "_small_background", "drawable", appContext.getPackageName());
    }

    // ---- Guide, lists, sharing ----

    /** The user's note on a player in the auction guide ("guida_notes_NAME"), "" when none. */
    public static String getGuideNotes(String playerName) {
        return prefs().getString("guida_notes_" + playerName, "");
    }

    /** The user's stars for a player in the auction guide ("guida_rating_NAME"), 0 when none. */
    public static int getGuideRating(String playerName) {
        return prefs().getInt("guida_rating_" + playerName, 0);
    }

    /**
     * The guide's player lists: "lists" (each a map with its name and players) and "counter" (how
     * many lists each player is in), kept as JSON in the preferences. Both are there, empty at first.
     */
    public static Map<String, Object> getSharedLists() {
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> lists = new ArrayList<>();
        Map<String, Integer> counter = new HashMap<>();
        try {
            JSONObject saved = new JSONObject(prefs().getString("sharedLists", "{}"));
            Gson gson = new Gson();
            if (saved.has("lists")) lists = gson.fromJson(saved.getJSONArray("lists").toString(), new TypeToken<List<Map<String, Object>>>() {}.getType());
            // The screens save the counters as "player_counters" and read them back as "counter".
            if (saved.has("player_counters")) counter = gson.fromJson(saved.getJSONObject("player_counters").toString(), new TypeToken<Map<String, Integer>>() {}.getType());
            // Each list's players are a set, as the guide screens read them; JSON keeps them as an array.
            for (Map<String, Object> list : lists) {
                if (list.get("players") instanceof List) list.put("players", new HashSet<>((List<?>) list.get("players")));
            }
        } catch (Exception e) {
            Log.w("MyApplication", "Shared lists unreadable: " + e);
        }
        result.put("lists", lists);
        result.put("counter", counter);
        return result;
    }

    public static void saveSharedLists(Map<String, Object> lists) {
        prefs().edit().putString("sharedLists", new Gson().toJson(lists)).apply();
    }

    /** After a share: the text is also put on the clipboard, to paste where the chooser can't. */
    public static void copyShareText(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText("Fantamaster", text));
        toast.ToastUtils.info(context, "Testo copiato negli appunti", Toast.LENGTH_SHORT).show();
    }

    /** Makes sure the pictures folder that screenshots are saved into exists. */
    public static void createCameraFolder() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Camera");
        if (!folder.exists() && !folder.mkdirs()) Log.w("MyApplication", "Can't create " + folder);
    }

    /** The marks table of a source picked in the stats menu (TeamRepository reads marks_SOURCE). */
    public static String getNewsSource(String source) {
        if ("Fantacampionato Gazzetta".equals(source)) return "gazzetta";
        if ("Voti Redazionali".equals(source)) return "fantagazzetta";
        return "corriere";
    }

    /** The height of the bottom bar that screens leave free under their content: 56dp. */
    public static int getBottomBarHeight() {
        return Math.round(56 * appContext.getResources().getDisplayMetrics().density);
    }

    /**
     * Whether ads go through AppLovin MAX (remote config "applovin_enabled") rather than AdMob.
     */
    public static boolean isApplovinEnabled() {
        return AnalyticsHelper.getBoolean("applovin_enabled");
    }

    /**
     * The mediation network that Amazon bids are made for: the one isApplovinEnabled picks.
     */
    public static DTBAdNetworkInfo getAmazonNetworkInfo() {
        return new DTBAdNetworkInfo(isApplovinEnabled() ? DTBAdNetwork.MAX : DTBAdNetwork.GOOGLE_AD_MANAGER);
    }

    /**
     * The theme's action bar height in pixels, or 0 when the theme gives none.
     */
    public static int getActionBarSize() {
        TypedValue value = new TypedValue();
        if (!appContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) return 0;
        return TypedValue.complexToDimensionPixelSize(value.data, appContext.getResources().getDisplayMetrics());
    }

    public static Typeface getTypeface(String name) {
        Typeface typeface = typefaces.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(appContext.getAssets(), "fonts/" + name + ".ttf");
            typefaces.put(name, typeface);
        }
        return typeface;
    }

    /**
     * Team crest: a shield in the first colour with a vertical band of the second.
     */
    public static Drawable getTeamLogo(int color1, int color2) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Path shield = new Path();
        shield.moveTo(8, 4);
        shield.lineTo(56, 4);
        shield.lineTo(56, 36);
        shield.lineTo(32, 60);
        shield.lineTo(8, 36);
        shield.close();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color1);
        canvas.drawPath(shield, paint);
        canvas.save();
        canvas.clipPath(shield);
        paint.setColor(color2);
        canvas.drawRect(24, 0, 40, 64, paint);
        canvas.restore();
        return new BitmapDrawable(appContext.getResources(), bitmap);
    }

    /**
     * Role badge: a circle in the role's colour with its letter in white.
     */
    public static Drawable getRoleBadge(int color, String role) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(32, 32, 30, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(36);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(getTypeface("AkrobatBold"));
        canvas.drawText(role, 32, 32 - (paint.descent() + paint.ascent()) / 2, paint);
        return new BitmapDrawable(appContext.getResources(), bitmap);
    }

    /**
     * Placing badge (gold, silver, bronze): a plain circle in that colour.
     */
    public static Drawable getPositionBadge(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        new Canvas(bitmap).drawCircle(32, 32, 30, paint);
        return new BitmapDrawable(appContext.getResources(), bitmap);
    }
}
