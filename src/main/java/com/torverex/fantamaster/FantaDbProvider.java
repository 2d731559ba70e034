/*
 * Gives one shared SQLiteAssetHelper for the database teams_2025 at version 1, built lazily from
 * MyApplication.appContext on the first getInstance call and opened from the app's assets.
 */
package com.torverex.fantamaster;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class FantaDbProvider extends SQLiteAssetHelper {
    private static FantaDbProvider instance = null;

    private FantaDbProvider(Context context) {
        super(context, "teams_2025", null, 1);
    }

    public static FantaDbProvider getInstance() {
        if (instance == null) {
            instance = new FantaDbProvider(MyApplication.appContext);
        }
        return instance;
    }
}
