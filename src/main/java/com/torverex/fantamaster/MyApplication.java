package com.torverex.fantamaster;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;

import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The application: keeps the application context for the static helpers and starts analytics
 * and remote config (AnalyticsHelper) once per process.
 */
public class MyApplication extends Application {

    public static Context appContext;
    private static final Map<String, Typeface> typefaces = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        AnalyticsHelper.init(this);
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
     * The app's font of that name, from assets/fonts/NAME.ttf, loaded once.
     */
    public static synchronized Typeface getTypeface(String name) {
        Typeface typeface = typefaces.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(appContext.getAssets(), "fonts/" + name + ".ttf");
            typefaces.put(name, typeface);
        }
        return typeface;
    }

    /**
     * The theme's action bar height in pixels, or 0 when the theme gives none.
     */
    public static int getActionBarSize() {
        TypedValue value = new TypedValue();
        if (!appContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) return 0;
        return TypedValue.complexToDimensionPixelSize(value.data, appContext.getResources().getDisplayMetrics());
    }
}
