// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served): an outside service. There is
// no server here, so a fetch activates nothing and every value comes from the defaults XML the app sets
// (<defaultsMap><entry><key/><value/></entry></defaultsMap>), or the map a test sets. Called members only.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> values = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Reads the defaults from an XML resource of the running application. */
    public synchronized Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, Object> defaults = new HashMap<>();
        try (XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId)) {
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        defaults.put(key.trim(), value == null ? "" : value.trim());
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        return setDefaultsAsync(defaults);
    }

    /** Replaces the defaults, as the service does (a test's own call stands for a value the console would send). */
    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        values.clear();
        for (Map.Entry<String, Object> e : defaults.entrySet()) values.put(e.getKey(), String.valueOf(e.getValue()));
        return Tasks.forResult(null);
    }

    /** Nothing is fetched, so nothing new is activated: the result is false. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    public synchronized String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        return getString(key).matches("(?i)1|true|t|yes|y|on");
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
