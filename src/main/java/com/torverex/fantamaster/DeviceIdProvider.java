package com.torverex.fantamaster;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * The id this install gives ad tags: made once, at random, and kept in the default shared
 * preferences.
 */
public class DeviceIdProvider {
    private static final DeviceIdProvider INSTANCE = new DeviceIdProvider();
    private static final String KEY = "adDeviceId";

    public static DeviceIdProvider getInstance() {
        return INSTANCE;
    }

    public synchronized String getDeviceId(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String id = sp.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString(KEY, id).apply();
        }
        return id;
    }
}
