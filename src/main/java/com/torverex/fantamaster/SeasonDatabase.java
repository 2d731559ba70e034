/*
 * Keeps one asset-backed SQLite helper per season year, and the database file is named after the
 * year. Years before 2018 use version 2 with a forced upgrade, and later years use version 1. On
 * an upgrade, a year before 2025 deletes its database and replaces the cached instance, while
 * later years do nothing. Write-ahead logging is turned off on every open.
 */
package com.torverex.fantamaster;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public class SeasonDatabase extends com.readystatesoftware.sqliteasset.SQLiteAssetHelper {
    private static Map<Integer, SeasonDatabase> instances = new HashMap<>();
    private int year;

    private SeasonDatabase(Context context, int year) {
        super(context, Integer.toString(year), null, year < 2018 ? 2: 1);
        this.year = year;
        if (year < 2018) {
            setForcedUpgrade(2);
        }
    }
    /**
     * Creates the helper for a year on first request with the application context and returns the
     * cached one after that.
     */
    public static SeasonDatabase getInstance(int year) {
        if (!instances.containsKey(year)) {
            instances.put(year, new SeasonDatabase(MyApplication.appContext, year));
        }
        return instances.get(year);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.disableWriteAheadLogging();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (year < 2025) {
            if (oldVersion != newVersion) {
                MyApplication.appContext.deleteDatabase(Integer.toString(year));
                // The replaced helper is stored so that later getInstance calls use a new helper
                // for the recreated database.
                instances.put(year, new SeasonDatabase(MyApplication.appContext, year));
            } else {
                super.onUpgrade(db, oldVersion, newVersion);
            }
        }

    }
}
