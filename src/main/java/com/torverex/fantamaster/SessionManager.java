/*
 * Keeps the signed-in user's JSON record in a lazily built singleton. It is loaded at construction
 * from the first of three stores that opens without error, and type records which store was used
 * so that logout clears the matching one. Getters read fields from the record and fall back to
 * defaults. login, updateUser, storePurchases and setConfirmation change the record and then
 * rewrite it through saveUser. login, logout and updateUser also send the local userLoginChanged
 * broadcast. Purchases live inside the record and are fetched from the server at most once a day
 * unless forced.
 */
package com.torverex.fantamaster;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.facebook.login.LoginManager;

import org.json.JSONArray;
import org.json.JSONObject;

import cache.CacheManager;
import cache.CacheWriteCallback;
import com.loopj.android.http.JsonHttpResponseHandler;
import app.notify.NotificationHelper;
import cz.msebera.android.httpclient.Header;
import secureprefs.PasswordPreferences;
import securestorage.SecureStorage;
import securestorage.StorageConfig;
import social.FacebookSession;

public class SessionManager {
    /**
     * Built on the first getInstance call and returned unchanged afterwards.
     */
    private static SessionManager instance;
    /**
     * Null means logged out, which is what isLoggedIn checks. The constructor always replaces the
     * initial empty object, either with the parsed record or with null.
     */
    private JSONObject user = new JSONObject();
    /**
     * 1, 2 or 3 names the store used, in the order the stores are tried; 0 after logout. saveUser
     * and the constructor set it, and logout reads it.
     */
    private int type = 0;

    /**
     * Writes the whole record as a JSON string. It tries the password preferences file first, then
     * SecureStorage, then the default shared preferences under key loggedin_user, and each
     * exception falls through to the next. A null user writes nothing.
     */
    private void saveUser() {
        if (user == null) {
            return;
        }
        String rawJson = user.toString();
        try {
            PasswordPreferences sp = new PasswordPreferences(
                    MyApplication.appContext,
                    "YOUR_PREFS_PASSWORD",
                    "loggedin_user.xml"
            );
            sp.edit().putString("user", rawJson).commit();
            type = 1;
            Log.d("User", "Using encryption method 1");
        }
        catch (Exception e) {
            try {
                // configure the secure storage before using it
                StorageConfig.Builder builder = new StorageConfig.Builder(
                        MyApplication.appContext
                );
                builder.setEnabled(true).build();
                SecureStorage.with(MyApplication.appContext).put("user").withValue(rawJson).execute();
                type = 2;
                Log.d("User", "Using encryption method 2");
            } catch (Exception e2) {
                SharedPreferences vulnerablePreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
                vulnerablePreferences.edit().putString("loggedin_user", rawJson).apply();
                type = 3;
                Log.d("User", "Using encryption method 3");
            }
        }
    }

    /**
     * The first call runs the constructor, which reads from MyApplication.appContext, so that
     * context must already be set.
     */
    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * Reads the stored JSON from the same three stores in the same order as saveUser. Only an
     * exception moves on to the next store: a store that opens but holds no user yields null,
     * which means logged out. Unparsable JSON also leaves the user logged out.
     */
    private SessionManager() {
        // Get user data
        String rawUser = null;
        try {
            PasswordPreferences sp = new PasswordPreferences(
                    MyApplication.appContext,
                    "YOUR_PREFS_PASSWORD",
                    "loggedin_user.xml"
            );
            rawUser = sp.getString("user", null);
            type = 1;
            Log.d("User", "Using encryption method 1");
        }
        catch (Exception e) {
            try {
                // configure the secure storage before using it
                StorageConfig.Builder builder = new StorageConfig.Builder(
                        MyApplication.appContext
                );
                builder.setEnabled(true).build();
                rawUser = SecureStorage.with(MyApplication.appContext).get("user").withDefault(null).execute();
                type = 2;
                Log.d("User", "Using encryption method 2");
            } catch (Exception e2) {
                SharedPreferences vulnerablePreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
                rawUser = vulnerablePreferences.getString("loggedin_user", null);
                type = 3;
                Log.d("User", "Using encryption method 3");
            }
        }
        if (rawUser != null) {
            try {
                this.user = new JSONObject(rawUser);
            } catch (Exception e) {
                this.user = null;
            }
        }
        else {
            this.user = null;
        }
        // A restored session hands its token to ApiClient, as login does.
        if (this.user != null) ApiClient.setAuthToken(getAuthToken());
    }

    /**
     * When logged out, user.getString throws on the null user, so this and the other plain getters
     * return their empty or zero default.
     */
    public String getAuthToken() {
        try {
            return user.getString("auth_token");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A missing or JSON-null field, or being logged out, gives "-" rather than an empty string, as
     * in getGender and getProvince.
     */
    public String getBirthdate() {
        String birthdate = "-";
        try {
            if (user.has("birthdate") && !user.isNull("birthdate")) birthdate = user.getString("birthdate");
        } catch (Exception e) {}
        return birthdate;
    }

    public String getGender() {
        String gender = "-";
        try {
            if (user.has("gender") && !user.isNull("gender")) gender = user.getString("gender");
        } catch (Exception e) {}
        return gender;
    }

    /**
     * Defaults to true when logged out or when the field is absent or not numeric; only the value
     * 1 counts as subscribed.
     */
    public boolean isNewsletter() {
        boolean newsletter = true;
        try {
            newsletter = (user.getInt("newsletter") == 1);
        } catch (Exception e) {}
        return newsletter;
    }

    public String getProfilePicUrl() {
        try {
            return user.getString("profile_pic_url");
        } catch (Exception e) {
            return "";
        }
    }

    public String getProvince() {
        String province = "-";
        try {
            if (user.has("province") && !user.isNull("province")) province = user.getString("province");
        } catch (Exception e) {}
        return province;
    }

    public String getEmail() {
        try {
            return user.getString("email");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns 0 when logged out or when the id is missing.
     */
    public long getId() {
        try {
            return user.getLong("id");
        } catch (Exception e) {
            return 0;
        }
    }

    public String getName() {
        try {
            return user.getString("name");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * True only when confirmation is present, not JSON null, and not "n" in either case, so "y",
     * "" or any other text counts as confirmed.
     */
    public boolean isConfirmed() {
        try {
            return (user.has("confirmation") && !user.isNull("confirmation") && !user.getString("confirmation").equalsIgnoreCase("n"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Looks for a purchase whose name.android equals product_id, ignoring case. A malformed entry
     * met before the match ends the search with false.
     */
    public boolean hasPurchase(String product_id) {
        if (!isLoggedIn()) return false;
        if (user.isNull("purchases")) return false;
        try {
            JSONArray purchases = user.getJSONArray("purchases");
            for (int i = 0; i < purchases.length(); i++) {
                if (purchases.getJSONObject(i).getJSONObject("name").getString("android").equalsIgnoreCase(product_id)) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    /**
     * Static, so it can fire without the instance; any exception it hits is swallowed.
     */
    public static void notifyUserChanged() {
        try {
            Intent intent = new Intent("userLoginChanged");
            LocalBroadcastManager.getInstance(MyApplication.appContext).sendBroadcast(intent);
        }
        catch (Exception ignored) {}
    }

    /**
     * Goes through the one-day limit in loadPurchases, unlike a forced load.
     */
    public void refreshPurchases() {
        loadPurchases(false);
    }

    /**
     * With force true it always asks the server. Otherwise it fetches when the record has no
     * purchases or the last successful fetch is more than a day away in either direction.
     */
    public void loadPurchases(boolean force) {
        if (!isLoggedIn()) return;
        // check whether the purchases need to be loaded
        final String lastRefreshKey = String.format("lastRefreshUserPurchases_%d", getId());
        boolean load = force;
        if (!load) {
            if (user.isNull("purchases")) load = true;
            long lastRefresh = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getLong(lastRefreshKey, 0);
            long difference = System.currentTimeMillis() - lastRefresh;
            // 86,400,000 ms is one day. abs also refetches when the stored time lies in the
            // future, and a missing key reads as 0, which is far past the limit.
            if (Math.abs(difference) > (1000 * 60 * 60 * 24)) load = true;
        }
        if (load) {
            // get them from the server
            Log.i("User", "Loading purchases from server");
            // Only success is handled; a failed request leaves the timestamp unchanged, so the
            // next call tries again.
            ApiClient.getUserPurchases(getId(), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // we are done
                    Log.i("User", "Successfully loaded purchases");
                    // The timestamp is saved before the login check, so a reply that arrives after
                    // logout still holds off the next automatic fetch for that id.
                    PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putLong(lastRefreshKey, System.currentTimeMillis()).apply();
                    // Skips storing purchases when the user logged out while the request was in
                    // flight.
                    if (!isLoggedIn()) return;
                    // parse the response
                    try {
                        if (!response.isNull("purchases")) {
                            JSONArray data = response.getJSONArray("purchases");
                            // store the data
                            storePurchases(data);
                        }
                    } catch (Exception ignored) {}
                }
            });
        }
    }

    /**
     * With notify true, ApiClient.logout is called as well. The two cache deletes run first
     * because their keys use the email and id, which read as empty and 0 once user is null.
     */
    public void logout(boolean notify) {
        CacheManager.deleteAsync("user_leagues_" + getEmail(), new CacheWriteCallback() {
            @Override
            public void onFailure(Exception error) {}
            @Override
            public void onSuccess() {}
        });
        CacheManager.deleteAsync("user_leagues_" + getId(), new CacheWriteCallback() {
            @Override
            public void onFailure(Exception error) {}
            @Override
            public void onSuccess() {}
        });
        if (notify) ApiClient.logout();
        PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().remove("chat_token").remove("chat_nickname").remove("lastUpdatedNotificationTopics").apply();
        // From here isLoggedIn is false and every getter returns its default.
        user = null;
        ApiClient.setAuthToken(null);
        boolean handled = true;
        try {
            // Type 1 clears the whole password preferences file and type 2 clears all of
            // SecureStorage. Types 3 and 0 fall to the default branch, which removes only
            // loggedin_user from the default preferences.
            switch (type) {
                case 1: {
                    PasswordPreferences sp = new PasswordPreferences(
                            MyApplication.appContext,
                            "YOUR_PREFS_PASSWORD",
                            "loggedin_user.xml"
                    );
                    sp.edit().clear().apply();
                    Log.d("User", "Deleted using encryption method 1");
                    break;
                }
                case 2: {
                    // configure the secure storage before using it
                    StorageConfig.Builder builder = new StorageConfig.Builder(
                            MyApplication.appContext
                    );
                    builder.setEnabled(true).build();

                    SecureStorage.with(MyApplication.appContext).clear().execute();
                    Log.d("User", "Deleted using encryption method 2");
                    break;
                }
                default:
                    handled = false;
            }
        }
        catch (Exception ignored) { }
        if (!handled) {
            SharedPreferences vulnerablePreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
            vulnerablePreferences.edit().remove("loggedin_user").apply();
            Log.d("User", "Deleted using encryption method 3");
        }
        // 0 marks that no stored user is recorded.
        type = 0;
        if (FacebookSession.isLogged()) LoginManager.getInstance().logOut();
        NotificationHelper.ackNoAuthToken(MyApplication.appContext);
        notifyUserChanged();
    }

    /**
     * Puts purchases into the in-memory record and rewrites the whole record. It does nothing when
     * logged out or given null, and sends no broadcast.
     */
    public void storePurchases(JSONArray purchases) {
        if (!isLoggedIn()) return;
        if (purchases == null) return;
        try {
            user.put("purchases", purchases);
            saveUser();
        } catch (Exception ignored) {}
    }

    /**
     * Makes newUser the session and passes its token to ApiClient. It clears the chat and
     * notification-topic keys from any previous account before saving and broadcasting. newUser is
     * kept by reference, so later changes to that object show up in the session.
     */
    public void login(JSONObject newUser) {
        this.user = newUser;
        ApiClient.setAuthToken(getAuthToken());
        PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().remove("chat_token").remove("chat_nickname").remove("lastUpdatedNotificationTopics").apply();
        saveUser();
        NotificationHelper.ackAuthToken(MyApplication.appContext);
        notifyUserChanged();
    }

    /**
     * Overwrites the field that isConfirmed reads, e.g. "n" makes it false; the record is saved
     * but no broadcast is sent.
     */
    public void setConfirmation(String confirmation) {
        if (!isLoggedIn()) return;
        try {
            user.put("confirmation", confirmation);
            saveUser();
        }
        catch (Exception ignored) {}
    }

    /**
     * Replaces the record with newUser while carrying over the purchases already held, so a record
     * without them does not drop them. When called while logged out, newUser becomes the session
     * but no auth token is passed to ApiClient.
     */
    public void updateUser(JSONObject newUser) {
        try {
            JSONArray purchases = null;
            if (user != null && !user.isNull("purchases")) {
                purchases = user.getJSONArray("purchases");
            }
            this.user = newUser;
            if (purchases != null) {
                newUser.put("purchases", purchases);
            }
            saveUser();
            notifyUserChanged();
        } catch (Exception ignored) {}
    }
}
