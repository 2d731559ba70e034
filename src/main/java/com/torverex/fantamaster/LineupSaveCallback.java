/*
 * Handles the server's answer to saving a CreateTeamLineupActivity lineup, dismissing the progress
 * dialog on either outcome while the activity is alive.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import toast.ToastUtils;

/**
 * Answer of saving the lineup: on success the screen closes, else the server's message is shown.
 */
class LineupSaveCallback extends JsonHttpResponseHandler {
    final CreateTeamLineupActivity activity;
    final Dialog progress;

    LineupSaveCallback(CreateTeamLineupActivity activity, Dialog progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // The answer can arrive after the activity is destroyed; nothing is touched then.
        if (activity.isDestroyed())
            return;
        progress.dismiss();
        // A static flag on the activity, cleared before the screen finishes.
        CreateTeamLineupActivity.newLineup = false;
        ToastUtils.success(activity, "Formazione salvata", Toast.LENGTH_SHORT).show();
        activity.finish();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        if (activity.isDestroyed())
            return;
        progress.dismiss();
        // A missing body, or an empty or missing error_message, falls back to the generic text.
        String message = errorResponse != null ? errorResponse.optString("error_message", "") : "";
        ToastUtils.error(activity, message.isEmpty() ? "Errore durante il salvataggio della formazione" : message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        // A non-JSON failure is forwarded with a null body, so it shows the generic text.
        onFailure(statusCode, headers, throwable, (JSONObject) null);
    }
}
