/*
 * Handles one preview PUT started by UploadResponseHandler. A failure goes straight to the batch's
 * response handler. A success adds one to the shared counter, updates progress and, if it is the
 * last of the 2n uploads, saves the stories; content callbacks do the same, so either kind can be
 * last.
 */
package com.torverex.fantamaster;

import org.json.JSONArray;
import com.loopj.android.http.AsyncHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

class PreviewUploadCallback extends AsyncHttpResponseHandler {
    final UploadResponseHandler uploadHandler;
    final JSONArray uploadData;
    final JSONArray copied;

    PreviewUploadCallback(UploadResponseHandler uploadHandler, JSONArray uploadData, JSONArray copied) {
        this.uploadHandler = uploadHandler;
        this.uploadData = uploadData;
        this.copied = copied;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
        uploadHandler.responseHandler.onFailure(statusCode, headers, errorResponse, error);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
        // increment the counter, send to server when we are done with all contents
        if (uploadHandler.counter.incrementAndGet() == (uploadData.length() * 2)) {
            // Only the callback whose increment returns exactly 2n gets here, so with n = 3 the
            // save runs once, on the sixth finished upload.
            ApiClient.saveStories(uploadHandler.id, copied, uploadHandler.responseHandler);
        }
        // Same scale as for content, e.g. n=4 and counter 2 gives 12 + 20 = 32.
        int perc = (int) (50.0/(uploadData.length() * 2) * uploadHandler.counter.get());
        uploadHandler.progressListener.onProgress(perc + 20);
    }
}
