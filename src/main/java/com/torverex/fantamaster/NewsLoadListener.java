/*
 * Handles the JSON answer of the article request for ApiNewsActivity. On success the dialog
 * closes, the response becomes the activity's article and showArticle runs; either failure path
 * closes the dialog and shows an error toast.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.widget.Toast;

import org.json.JSONObject;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;

/**
 * Answer of the article request: dismisses the progress dialog, keeps the article and shows it. A
 * failure shows a toast.
 */
class NewsLoadListener extends JsonHttpResponseHandler {

    final ApiNewsActivity activity;
    final Dialog progress;

    NewsLoadListener(ApiNewsActivity activity, Dialog progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // The answer can arrive after the screen is gone, so returning here keeps it from touching
        // a destroyed activity and its dialog.
        if (activity.isDestroyed()) return;
        progress.dismiss();
        activity.article = response;
        activity.showArticle();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
        if (activity.isDestroyed()) return;
        progress.dismiss();
        toast.ToastUtils.error(activity, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        // A non-JSON error body goes to the JSON failure handler with a null response, so both
        // failure kinds share one path.
        onFailure(statusCode, headers, throwable, (JSONObject) null);
    }
}
