package com.torverex.fantamaster;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.ImageView;

import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * The application: keeps its context for the screens' static lookups, starts the image loader,
 * analytics and remote config (AnalyticsHelper) once per process, and serves the app's fonts (assets/fonts/NAME.ttf) and the small badges drawn in code.
 */
public class MyApplication extends Application {

    public static Context appContext;

    private static final Map<String, Typeface> typefaces = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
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

    public static void setTeamColors(ImageView imageView, int color1, int color2) {
        imageView.setImageDrawable(getTeamLogo(color1, color2));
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
