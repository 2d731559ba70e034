/*
 * Keeps this device's Firebase Cloud Messaging state in step with the app and its server. It hands
 * the FCM token to ApiClient either for a logged-out device or for the logged-in user, creates
 * sound-specific notification channels, and reconciles topic subscriptions with a wanted set. All
 * persistent state lives in the default SharedPreferences: the last acknowledged token and user,
 * the token seen by the last topic sync, and the topics believed subscribed. The two token methods
 * remove each other's acknowledgement keys, so switching login state forces a new upload.
 * syncTopics lets only one sync run at a time through a static flag.
 */
package app.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

public class NotificationHelper {
    /**
     * Channel table read by createNotificationChannels. Each map holds "id" (the channel id),
     * "name" (its user-visible name), "sound" (the raw resource name used to build the sound URI)
     * and "resource" (the raw resource id as a decimal string).
     */
    private static final List<HashMap<String,String>> soundChannels;
    static {
        ArrayList<HashMap<String,String>> list = new ArrayList<>();
        HashMap<String,String> channel = new HashMap<>();
        channel.put("name", "Rigore Sbagliato");
        channel.put("resource", String.valueOf(R.raw.sound_mpenalty));
        channel.put("sound", "sound_mpenalty");
        channel.put("id", "fm_mpenalty");
        list.add(channel);

        channel = new HashMap<>();
        channel.put("name", "Giocatore Sostituito");
        channel.put("resource", String.valueOf(R.raw.sound_sout));
        channel.put("sound", "sound_sout");
        channel.put("id", "fm_sout");
        list.add(channel);

        channel = new HashMap<>();
        channel.put("name", "Giocatore in Campo");
        channel.put("resource", String.valueOf(R.raw.sound_sin));
        channel.put("sound", "sound_sin");
        channel.put("id", "fm_sin");
        list.add(channel);

        channel = new HashMap<>();
        channel.put("name", "Espulsione");
        channel.put("resource", String.valueOf(R.raw.sound_rcard));
        channel.put("sound", "sound_rcard");
        channel.put("id", "fm_rcard");
        list.add(channel);

        channel = new HashMap<>();
        channel.put("name", "Gol Subito");
        channel.put("resource", String.valueOf(R.raw.sound_gotgoal));
        channel.put("sound", "sound_gotgoal");
        channel.put("id", "fm_gotgoal");
        list.add(channel);

        channel = new HashMap<>();
        channel.put("name", "Ammonizione");
        channel.put("resource", String.valueOf(R.raw.sound_ycard));
        channel.put("sound", "sound_ycard");
        channel.put("id", "fm_ycard");
        list.add(channel);

        channel = new HashMap<>();
        channel.put("name", "Gol");
        channel.put("resource", String.valueOf(R.raw.sound_goal));
        channel.put("sound", "sound_goal");
        channel.put("id", "fm_goal");
        list.add(channel);

        // There are seven entries, and the list is wrapped unmodifiable, so no channel can be
        // added or dropped after class loading.
        soundChannels = Collections.unmodifiableList(list);
    }

    /**
     * Uploads the current FCM token for a device with no logged-in user, and does nothing when a
     * user is logged in. The token is fetched asynchronously, so the login state is checked again
     * inside the callback; a login that happens during the fetch stops the anonymous upload.
     */
    public static void ackNoAuthToken(final Context context) {
        if (SessionManager.getInstance().isLoggedIn()) {
            Log.e("NotificationToken", "Authenticated");
            return;
        }
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                                               @Override
                                               public void onComplete(Task<String> task) {
                                                   if (SessionManager.getInstance().isLoggedIn()) {
                                                       Log.e("NotificationToken", "Authenticated");
                                                       return;
                                                   }
                                                   try {
                                                       // Failure, a null result and an empty token all end
                                                       // the callback with only a log, leaving the stored
                                                       // acknowledgement unchanged so the next call tries
                                                       // again.
                                                       if (!task.isSuccessful()) {
                                                           Log.e("NotificationToken", "getInstanceId failed", task.getException());
                                                           return;
                                                       }
                                                       if (task.getResult() == null) {
                                                           Log.e("NotificationToken", "Result is null");
                                                           return;
                                                       }
                                                       final String freshToken = task.getResult();
                                                       if (freshToken == null || freshToken.isEmpty()) {
                                                           Log.e("NotificationToken", "Token is null or empty");
                                                           return;
                                                       }
                                                       Log.i("NotificationToken", "Token is: " + freshToken);
                                                       SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
                                                       // Skips the request when this exact token was
                                                       // already acknowledged anonymously. For example,
                                                       // stored "X" and fresh "X" return here, while stored
                                                       // "X" and fresh "Y", or nothing stored, go on to
                                                       // upload.
                                                       String token = prefs.getString("acked_noauth_notification_token", null);
                                                       if (token != null && token.equals(freshToken)) {
                                                           Log.i("NotificationToken", "Token already acked");
                                                           return;
                                                       }
                                                       ApiClient.registerNotificationToken(freshToken, new JsonHttpResponseHandler() {
                                                           @Override
                                                           public void onSuccess(int i, Header[] headers, JSONObject data) {
                                                               Log.i("NotificationToken", "Deleted notification token");
                                                               SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
                                                               // Records the token only after the server accepted
                                                               // it, and drops the logged-in keys so a later
                                                               // ackAuthToken cannot treat its old record as still
                                                               // current.
                                                               prefs.edit().putString("acked_noauth_notification_token", freshToken).remove("acked_auth_notification_token").remove("acked_auth_user").apply();
                                                           }

                                                           @Override
                                                           public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject data) {
                                                               // Nothing is written on failure, so the same token
                                                               // is offered again on the next call.
                                                               Log.e("NotificationToken", "Error: " + i);
                                                           }
                                                       });
                                                   } catch (Exception e) {
                                                       Log.e("NotificationToken", "Error: " + e.getMessage());
                                                   }
                                               }
                                           }
                    );
        } catch (Exception e) {
            Log.e("NotificationToken", "Error: " + e.getMessage());
        }
    }

    /**
     * Uploads the current FCM token for the logged-in user, mirroring ackNoAuthToken but keyed by
     * both token and user id. Login is rechecked in the callback because a logout during the fetch
     * must not upload a token for a session that has ended.
     */
    public static void ackAuthToken(final Context context) {
        if (!SessionManager.getInstance().isLoggedIn()) {
            Log.e("NotificationToken", "Not authenticated");
            return;
        }
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                                               @Override
                                               public void onComplete(Task<String> task) {
                                                   if (!SessionManager.getInstance().isLoggedIn()) {
                                                       Log.e("NotificationToken", "Not authenticated");
                                                       return;
                                                   }
                                                   try {
                                                       if (!task.isSuccessful()) {
                                                           Log.e("NotificationToken", "getInstanceId failed", task.getException());
                                                           return;
                                                       }
                                                       if (task.getResult() == null) {
                                                           Log.e("NotificationToken", "Result is null");
                                                           return;
                                                       }
                                                       final String freshToken = task.getResult();
                                                       if (freshToken == null || freshToken.isEmpty()) {
                                                           Log.e("NotificationToken", "Token is null or empty");
                                                           return;
                                                       }
                                                       Log.i("NotificationToken", "Token is: " + freshToken);
                                                       SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
                                                       String token = prefs.getString("acked_auth_notification_token", null);
                                                       // A stored user id of 0, which is also the default
                                                       // when none is stored, means no user
                                                       // acknowledgement, so the skip test below requires a
                                                       // non-zero id.
                                                       final long userId = prefs.getLong("acked_auth_user", 0);
                                                       // The current user is read before the request, so
                                                       // the id stored on success is the one the token was
                                                       // uploaded for, even if the session changes before
                                                       // the response arrives.
                                                       final long currentUserId = SessionManager.getInstance().getId();
                                                       // All four conditions must hold to skip. For
                                                       // example, token T acknowledged for user 5 skips
                                                       // only while user 5 is logged in with token T; user
                                                       // 7 with the same T, or user 5 with a new token,
                                                       // uploads again.
                                                       if (token != null && userId != 0 && token.equals(freshToken) && userId == currentUserId) {
                                                           Log.i("NotificationToken", "Token already acked");
                                                           return;
                                                       }
                                                       ApiClient.registerPushToken(freshToken, new JsonHttpResponseHandler() {
                                                           @Override
                                                           public void onSuccess(int i, Header[] headers, JSONObject data) {
                                                               Log.i("NotificationToken", "Uploaded notification token");
                                                               SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
                                                               // Stores token and user together and removes the
                                                               // anonymous key, so logging out later makes
                                                               // ackNoAuthToken upload again.
                                                               prefs.edit().putString("acked_auth_notification_token", freshToken).putLong("acked_auth_user", currentUserId).remove("acked_noauth_notification_token").apply();
                                                           }

                                                           @Override
                                                           public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject data) {
                                                               Log.e("NotificationToken", "Error: " + i);
                                                           }
                                                       });
                                                   } catch (Exception e) {
                                                       Log.e("NotificationToken", "Error: " + e.getMessage());
                                                   }
                                               }
                                           }
                    );
        } catch (Exception e) {
            Log.e("NotificationToken", "Error: " + e.getMessage());
        }
    }

    /**
     * Creates the missing sound channels from the table above. It acts only on Android 8.0 (API
     * 26) and later, where notification channels exist, and any exception is logged and swallowed.
     */
    public static void createNotificationChannels(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name;
                NotificationManager mNotifyManager = context.getSystemService(NotificationManager.class);
                // These are the ids of channels the app already has. They are skipped below, so
                // repeated calls create each channel once and never rebuild an existing one.
                Set<String> existingChannels = mNotifyManager.getNotificationChannels().stream().map(NotificationHelper::channelId).collect(Collectors.toSet());
                List<NotificationChannel> newChannels = new ArrayList<>();
                for(HashMap<String,String> soundChannel : soundChannels) {
                    if(existingChannels.contains(soundChannel.get("id"))) {
                        continue;
                    }
                    Uri sound = Uri.parse("android.resource://" + MyApplication.appContext.getPackageName() + "/raw/" + soundChannel.get("sound"));
                    name = soundChannel.get("name");

                    // Each channel gets high importance and its own sound, played with
                    // notification usage and sonification content type.
                    NotificationChannel mChannel = new NotificationChannel(soundChannel.get("id"), name, NotificationManager.IMPORTANCE_HIGH);
                    mChannel.setDescription("");
                    mChannel.setSound(sound, new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build());
                    newChannels.add(mChannel);
                }
                // All missing channels are registered in one call, so an exception during the loop
                // means none from this pass are created.
                if(!newChannels.isEmpty()) {
                    mNotifyManager.createNotificationChannels(newChannels);
                }
            }
        } catch (Exception e) {
            Log.e("cahnnels", String.valueOf(e.getLocalizedMessage()));
        }
    }

    /**
     * Adapter used as a method reference when collecting existing channel ids.
     */
    private static String channelId(NotificationChannel channel) {
        return channel.getId();
    }

    /**
     * Persists the set of topics believed to be subscribed. A copy is stored, so later changes to
     * the caller's set, such as newSavedTopics in the subscription callbacks, do not alter the
     * instance handed to SharedPreferences; commit writes synchronously on the calling thread.
     */
    private static void saveTopics(Set<String> topics) {
        try {
            Log.i("Notifications", "Saving notifications topics");
            Set<String> saved = new HashSet<>(topics);
            PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putStringSet("fm_notification_channels", saved).commit();
        } catch(Exception e) {
            Log.e("Notifications", "Exception: " + e.getMessage());
        }
    }

    /**
     * Remembers the token the last topic sync used, so the next sync can tell whether the old
     * subscriptions still belong to this token.
     */
    private static void saveFirebaseToken(String firebaseToken) {
        try {
            PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putString("fm_firebase_token", firebaseToken).commit();
        } catch(Exception e) {
            Log.e("Notifications", "Exception: " + e.getMessage());
        }
    }

    /**
     * Stays true from the start of a sync until its last subscribe or unsubscribe has finished, or
     * until an early exit or exception path clears it. It is static, so it guards every caller.
     */
    private static boolean topicSyncRunning = false;
    /**
     * Makes FCM topic subscriptions match myTopics, persisting progress as each change completes;
     * a null set does nothing. When the token is unchanged, only the difference from the saved
     * topics is applied; otherwise every wanted topic is subscribed.
     */
    public static void syncTopics(Context context, Set<String> myTopics) {
        if(myTopics != null) {
            // A second call while one is running does not queue. It removes the
            // "lastUpdatedNotificationTopics" preference and returns, so its topics are not
            // applied by this call.
            if(topicSyncRunning) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
                prefs.edit().remove("lastUpdatedNotificationTopics").commit();
                return;
            }
            topicSyncRunning = true;
            Log.d("Notifications", "Saving topics: " + myTopics.toString());
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            try {
                                // Each early exit clears the running flag; otherwise every later
                                // syncTopics call would take the busy path above.
                                if (!task.isSuccessful()) {
                                    Log.e("Notifications", "getInstanceId failed", task.getException());
                                    topicSyncRunning = false;
                                    return;
                                }
                                if (task.getResult() == null) {
                                    Log.e("Notifications", "Result is null");
                                    topicSyncRunning = false;
                                    return;
                                }
                                String token = task.getResult();
                                if (token == null || token.isEmpty()) {
                                    Log.e("Notifications", "Token is null or empty");
                                    topicSyncRunning = false;
                                    return;
                                }
                                Log.i("Notifications", "Token is: " + token);

                                SharedPreferences firebasePrefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
                                // The empty default means a first sync always counts as a token
                                // change, since an accepted token is never empty.
                                String savedToken = firebasePrefs.getString("fm_firebase_token", "");
                                final Set<String> savedTopics = firebasePrefs.getStringSet("fm_notification_channels", new HashSet<String>());
                                Set<String> toDelete, toSend;
                                Set<String> myTopicsSet = new HashSet<>(myTopics);
                                // With the same token, saved topics no longer wanted are
                                // unsubscribed and wanted topics not yet saved are subscribed. For
                                // example, saved {a, b} and wanted {b, c} give toDelete {a} and
                                // toSend {c}.
                                if (savedToken.equals(token)) {
                                    Log.i("Notifications", "Token is the same");
                                    toDelete = new HashSet<>(savedTopics);
                                    toDelete.removeAll(myTopics);

                                    toSend = new HashSet<>(myTopicsSet);
                                    toSend.removeAll(savedTopics);
                                } else {
                                    Log.i("Notifications", "Token has changed");
                                    toDelete = new HashSet<>();
                                    toSend = new HashSet<>(myTopics);
                                }
                                // The new token and the starting topic set are stored before any
                                // subscription result arrives: the saved topics when the token is
                                // unchanged, or an empty set when it changed.
                                saveFirebaseToken(token);
                                final Set<String> newSavedTopics;
                                if(savedToken.equals(token)) {
                                    newSavedTopics = new HashSet<>(savedTopics);
                                } else {
                                    newSavedTopics = new HashSet<>();
                                }
                                saveTopics(newSavedTopics);
                                // With no difference to apply, the flag is cleared and no FCM call
                                // is made.
                                if (toDelete.size() <= 0 && toSend.size() <= 0) {
                                    // No changes :}
                                    Log.i("Notifications", "Nothing to send or delete");
                                    saveTopics(newSavedTopics);
                                    topicSyncRunning = false;
                                    return;
                                }
                                // Counts outstanding operations; for example, one delete and two
                                // sends start at 3. Whichever callback or failed start brings the
                                // count to 0 clears the running flag, whatever the order of
                                // completion.
                                final AtomicInteger topicsPending = new AtomicInteger(toDelete.size() + toSend.size());

                                if (toDelete.size() > 0) {
                                    Log.d("Notifications", "Deleting topics: " + toDelete);
                                    for (final String topic : toDelete) {
                                        try {
                                            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(Task<Void> task) {
                                                            // A failed unsubscribe keeps the topic in the saved
                                                            // set, so the next sync with the same token sees it
                                                            // as still to delete and retries.
                                                            if (!task.isSuccessful()) {
                                                                Log.e("Notifications", "failed to unsubscribe from topic: " + topic);
                                                                AnalyticsHelper.logEvent("FailedUnsubscribeTopic");

                                                                newSavedTopics.add(topic);
                                                                saveTopics(newSavedTopics);
                                                            } else {
                                                                Log.i("Notifications", "unsubscribed from topic: " + topic);

                                                                // Removing the topic and saving at once keeps stored
                                                                // state current even if the app stops before the
                                                                // other operations finish.
                                                                newSavedTopics.remove(topic);
                                                                saveTopics(newSavedTopics);
                                                            }
                                                            if (topicsPending.decrementAndGet() == 0) {
                                                                topicSyncRunning = false;
                                                            }
                                                        }
                                                    });
                                        } catch (Exception e) {
                                            // An exception while starting the call still counts
                                            // the operation as done, so the flag can clear; the
                                            // saved set is left as it was for this topic.
                                            Log.e("Notifications", "Exception: " + e.getMessage());
                                            if (topicsPending.decrementAndGet() == 0) {
                                                topicSyncRunning = false;
                                            }
                                        }
                                    }
                                } else {
                                    Log.i("Notifications", "Nothing to delete");
                                }

                                if (toSend.size() > 0) {
                                    Log.d("Notifications", "Sending topics: " + toSend);
                                    for (final String topic : toSend) {
                                        try {
                                            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(Task<Void> task) {
                                                            // A failed subscribe removes the topic from the
                                                            // saved set, so the next sync with the same token
                                                            // sends it again.
                                                            if (!task.isSuccessful()) {
                                                                Log.e("Notifications", "failed to subscribe to topic: " + topic);
                                                                AnalyticsHelper.logEvent("FailedSubscribeTopic");

                                                                newSavedTopics.remove(topic);
                                                                saveTopics(newSavedTopics);
                                                            } else {
                                                                Log.i("Notifications", "subscribed to topic: " + topic);

                                                                // The topic is added only on success, so the saved
                                                                // set lists just the topics FCM confirmed.
                                                                newSavedTopics.add(topic);
                                                                saveTopics(newSavedTopics);
                                                            }
                                                            if (topicsPending.decrementAndGet() == 0) {
                                                                topicSyncRunning = false;
                                                            }
                                                        }
                                                    });
                                        } catch (Exception e) {
                                            // The same counting rule applies as for a failed
                                            // unsubscribe start.
                                            Log.e("Notifications", "Exception: " + e.getMessage());
                                            if (topicsPending.decrementAndGet() == 0) {
                                                topicSyncRunning = false;
                                            }
                                        }
                                    }
                                } else {
                                    Log.i("Notifications", "Nothing to send");
                                }
                            } catch (Exception e) {
                                // Any other exception in the token callback clears the flag so
                                // later syncs are not blocked, even if some operations started
                                // above are still pending.
                                Log.e("Notifications", "Exception: " + e.getMessage());
                                topicSyncRunning = false;
                            }
                        }
                    });
        }
    }
}
