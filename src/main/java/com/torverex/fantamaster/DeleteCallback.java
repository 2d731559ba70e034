/*
 * Handles the server reply to deleting a story chosen in the options dialog. On success it removes
 * that story from the activity's list, caches the new list, then either closes the viewer or shows
 * the story that moved into the same index. On failure it shows an error and resumes playback.
 */
package com.torverex.fantamaster;

import android.widget.Toast;

import org.json.JSONObject;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;

class DeleteCallback extends JsonHttpResponseHandler {

    final MoreOptionsListener listener;

    DeleteCallback(MoreOptionsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // The reply can arrive after the viewer has closed, so nothing is touched then.
        if (listener.activity.isDestroyed()) return;
        listener.activity.shouldReload = true;
        toast.ToastUtils.success(listener.activity, "Storia eliminata con successo", Toast.LENGTH_SHORT).show();
        try {
            listener.activity.stories = PreviewMediaActivity.removeStory(listener.activity.stories, listener.storyIndex);
            listener.activity.cacheStories();

            // Example: deleting index 4 of 5 leaves 4 stories, so the index equals the length and
            // the viewer closes. Deleting index 2 shows the former index 3.
            if (listener.activity.stories.length() == 0 || listener.storyIndex == listener.activity.stories.length()) {
                listener.activity.finishWithResult();
            } else {
                boolean notAnImage = ! "i".equals(listener.activity.storyType);
                if (notAnImage) {
                    listener.activity.resetPlayer();
                }
                listener.activity.showStory(true);
            }

        } catch (Exception e) {}
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
        if (listener.activity.isDestroyed()) return;
        toast.ToastUtils.error(listener.activity, "Errore storia non eliminata", Toast.LENGTH_SHORT).show();
        listener.activity.resumeStory();
    }
}
