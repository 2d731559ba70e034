/*
 * Handles the server reply to reporting a story from the options dialog. It shows a success or
 * error toast and resumes the playback the dialog paused, unless the viewer has already been
 * destroyed.
 */
package com.torverex.fantamaster;

import android.widget.Toast;

import org.json.JSONObject;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;

class ReportCallback extends JsonHttpResponseHandler {

    final MoreOptionsListener listener;

    ReportCallback(MoreOptionsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        if (listener.activity.isDestroyed()) return;
        toast.ToastUtils.success(listener.activity, "Storia segnalata con successo", Toast.LENGTH_SHORT).show();
        listener.activity.resumeStory();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
        if (listener.activity.isDestroyed()) return;
        toast.ToastUtils.error(listener.activity, "Errore storia non eliminata", Toast.LENGTH_SHORT).show();
        listener.activity.resumeStory();
    }

    /**
     * Replies that are not JSON arrive here as text and are routed to the JSON failure handler
     * with a null body.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        onFailure(statusCode, headers, throwable, (JSONObject) null);
    }
}
