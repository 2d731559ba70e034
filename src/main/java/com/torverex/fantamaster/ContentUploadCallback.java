package com.torverex.fantamaster;

import org.json.JSONArray;
import com.loopj.android.http.AsyncHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

/**
 * Finishes one content upload. It shares the counter with PreviewUploadCallback, and whichever
 * callback reaches 2n saves the stories.
 */
class ContentUploadCallback extends AsyncHttpResponseHandler {
    final UploadResponseHandler uploadHandler;
    final JSONArray uploadData;
    final JSONArray copied;

    ContentUploadCallback(UploadResponseHandler uploadHandler, JSONArray uploadData, JSONArray copied) {
        this.uploadHandler = uploadHandler;
        this.uploadData = uploadData;
        this.copied = copied;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
        // Each failed upload forwards its own failure, so one batch can report several.
        uploadHandler.responseHandler.onFailure(statusCode, headers, errorResponse, error);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
        // increment the counter, send to server when we are done with all contents
        if (uploadHandler.counter.incrementAndGet() == (uploadData.length() * 2)) {
            ApiClient.saveStories(uploadHandler.id, copied, uploadHandler.responseHandler);
        }
        // Each completed upload adds 50/(2n) points above the base 20, e.g. n=2 and counter 1 gives
        // 32.
        int perc = (int) (50.0/(uploadData.length() * 2) * uploadHandler.counter.get());
        uploadHandler.progressListener.onProgress(perc + 20);
    }
}
