/*
 * Reads the install referrer once on a background thread and passes it to the callback given at
 * construction, after converting it with the inherited buildReferrerJson. fetchReferrer is the
 * entry point: it starts a thread that opens the referrer client connection, and the result
 * arrives later in the state listener. Every failure path, whether a non-OK response code or an
 * exception, is only logged and the callback is not invoked.
 */
package com.torverex.fantamaster;

import android.content.Context;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import org.json.JSONObject;

public class InstallReferrerHelper extends ReferrerParser {

    private InstallReferrerClient referrerClient;
    /**
     * May be null; the OK branch checks it before calling, so a null callback simply discards the
     * referrer.
     */
    private ReferrerCallback callback;

    public interface ReferrerCallback {
        void onReferrer(JSONObject referrer);
    }

    public InstallReferrerHelper(ReferrerCallback cb) {
        super();
        callback = cb;
    }

    /**
     * Connects to the Install Referrer service and passes the parsed referrer to the callback.
     */
    private void connectReferrer(final Context context) {
        try {
            // Kept in a field so the listener reads from and closes the same connection that was
            // opened here.
            referrerClient = InstallReferrerClient.newBuilder(context).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established.
                            try {
                                // If reading the referrer or converting it throws, the exception
                                // is logged and the callback is skipped.
                                ReferrerDetails rd = referrerClient.getInstallReferrer();
                                if (callback != null) {
                                    callback.onReferrer(buildReferrerJson(rd.getInstallReferrer()));
                                }
                            } catch (Exception e) {
                                Log.i("InstallReferrer", "getInstallReferrer Exception: " + e.getMessage());
                            } finally {
                                try {
                                    // Ending in finally closes the connection after the read,
                                    // whether the read or the callback threw or not.
                                    referrerClient.endConnection();
                                } catch (Exception ignored) {}
                            }
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            // API not available on the current Play Store app.
                            Log.i("InstallReferrer", "FEATURE_NOT_SUPPORTED");
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // Connection couldn't be established.
                            Log.i("InstallReferrer", "SERVICE_UNAVAILABLE");
                            break;
                        // Any other response code is logged with its number, and nothing else
                        // happens.
                        default:
                            Log.i("InstallReferrer", "responseCode: " + responseCode);
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    Log.i("InstallReferrer", "onInstallReferrerServiceDisconnected");
                }
            });
        } catch (Exception ex) {
            Log.i("InstallReferrer", "InstallReferrerClient connection: " + ex.getMessage());
        }
    }

    public void fetchReferrer(final Context context) {
        try {
            // The connection starts from a new thread, so fetchReferrer returns to its caller at
            // once.
            new Thread() {
                public void run() {
                    connectReferrer(context);
                }
            }.start();
        } catch (Exception ignored) {}
    }

}
