/*
 * Converts between dp and pixels and measures the screen from the system display metrics
 * (Resources.getSystem, not the resources of any Context). It also adapts a runtime-permission
 * list to the running Android version and then checks which permissions are not yet granted.
 * getMissingPermissions runs filterPermissions first, so callers can pass one fixed permission
 * list on every version.
 */
package com.torverex.fantamaster;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class DimensionUtils {
    /**
     * Truncates toward zero, e.g. 10 dp at density 2.75 gives 27.5, returned as 27.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Also truncates, e.g. 100 px at density 3.0 gives 33.3, returned as 33.
     */
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Rounds rather than truncating, e.g. 2340 px at density 2.75 is 850.9, returned as 851.
     */
    public static int getScreenHeightDp() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        float density = displayMetrics.density;
        int heightPixels = displayMetrics.heightPixels;
        return Math.round((float) heightPixels / density);
    }

    /** In pixels. */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenWidthDp() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        float density = displayMetrics.density;
        int widthPixels = displayMetrics.widthPixels;
        return Math.round((float) widthPixels / density);
    }

    /**
     * Strictly less than, so a width equal to widthDp is not below it.
     */
    public static boolean isScreenWidthBelow(int widthDp) {
        return getScreenWidthDp() < widthDp;
    }

    /**
     * A width of 1080 px at density 3.0 is exactly 360 dp and does not count as small.
     */
    public static boolean isSmallScreen() {
        return isScreenWidthBelow(360);
    }

    /**
     * Rewrites the request for the running SDK. From Android 11 (R), WRITE_EXTERNAL_STORAGE is
     * dropped. From 13 (TIRAMISU), READ_EXTERNAL_STORAGE becomes READ_MEDIA_IMAGES plus
     * READ_MEDIA_VIDEO. Below 13, either media permission becomes READ_EXTERNAL_STORAGE. Each
     * replacement is added once; other entries pass through as given, duplicates included. Any
     * exception, such as one from a null entry, yields an empty array.
     */
    public static String[] filterPermissions(String[] permissions) {
        try {
            String[] results = new String[0];
            if (permissions == null || permissions.length == 0) return results;
            // filter out some permissions based on the Android version
            List<String> permissionsList = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && permissions[i].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) continue;
                // on Android 13, if we are requesting READ_EXTERNAL_STORAGE we simply use READ_MEDIA_IMAGES and READ_MEDIA_VIDEO instead
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && permissions[i].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // On Android 13, [READ_EXTERNAL_STORAGE, CAMERA] becomes [READ_MEDIA_IMAGES,
                    // READ_MEDIA_VIDEO, CAMERA]; a second READ_EXTERNAL_STORAGE adds nothing.
                    if (!permissionsList.contains(Manifest.permission.READ_MEDIA_IMAGES)) {
                        permissionsList.add(Manifest.permission.READ_MEDIA_IMAGES);
                        permissionsList.add(Manifest.permission.READ_MEDIA_VIDEO);
                    }
                    continue;
                }
                // on Android 12L or lower, if we are requesting READ_MEDIA_IMAGES or READ_MEDIA_VIDEO, use READ_EXTERNAL_STORAGE instead
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && (permissions[i].equalsIgnoreCase(Manifest.permission.READ_MEDIA_IMAGES) || permissions[i].equalsIgnoreCase(Manifest.permission.READ_MEDIA_VIDEO))) {
                    // Below 13, [READ_MEDIA_IMAGES, READ_MEDIA_VIDEO] collapses to the single
                    // entry [READ_EXTERNAL_STORAGE].
                    if (!permissionsList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    continue;
                }
                permissionsList.add(permissions[i]);
            }
            if (permissionsList.isEmpty()) return results;
            return permissionsList.toArray(new String[permissionsList.size()]);
        } catch (Exception e) {
            Log.e("Util", "Error: " + e.getMessage());
        }
        return new String[0];
    }

    /**
     * Returns, in filtered order, the permissions left by filterPermissions that
     * ContextCompat.checkSelfPermission reports as not granted. A null context, null or empty
     * input, an input that filters to nothing, or any exception gives an empty array.
     */
    public static String[] getMissingPermissions(Context context, String[] permissions) {
        String[] missing = new String[0];

        if (context == null) {
            return missing;
        }

        try {
            if (permissions != null && permissions.length != 0) {
                String[] filtered = filterPermissions(permissions);

                if (filtered.length == 0) {
                    return missing;
                }

                List<String> missingList = new ArrayList<>();

                for (int i = 0; i < filtered.length; i++) {
                    int localCheck = ContextCompat.checkSelfPermission(context, filtered[i]);
                    if (localCheck != PackageManager.PERMISSION_GRANTED) {
                        missingList.add(filtered[i]);
                    }
                }

                if (missingList.isEmpty()) {
                    return missing;
                }

                return missingList.toArray(new String[missingList.size()]);
            }
        } catch (Exception e) {
            Log.e("Util", "Error: " + e.getMessage());
        }

        return missing;
    }
}
