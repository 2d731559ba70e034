/*
 * Handles the server reply that hands out upload slots for a batch of story items, then PUTs each
 * item's content and preview bytes to their own upload URLs. The reply's upload_data entries pair
 * by index with items. Each finished PUT is counted on the shared counter by ContentUploadCallback
 * or PreviewUploadCallback, and the one that brings it to twice the entry count calls
 * ApiClient.saveStories with the item descriptions. Failures from the first request or from any
 * PUT go to responseHandler, and progress runs from 20 to 70.
 */
package com.torverex.fantamaster;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import com.loopj.android.http.Base64;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import org.json.JSONArray;
import org.json.JSONObject;
import cz.msebera.android.httpclient.Header;

class UploadResponseHandler extends JsonHttpResponseHandler {
    /**
     * Receives 20 when uploads start, then 20 plus the finished share of 50 after each PUT,
     * reaching 70 when all are done.
     */
    final LeagueActivity.ProgressListener progressListener;
    /**
     * Each entry needs type, format, overlays, background and base64 thumbn_data and content_data,
     * at the same index as its upload_data entry.
     */
    final JSONArray items;
    /**
     * Counts finished PUTs of both kinds; the save threshold of 2n assumes it starts at 0 for this
     * batch.
     */
    final AtomicInteger counter;
    /**
     * Passed to ApiClient.saveStories when the last upload finishes.
     */
    final long id;
    /**
     * Receives every failure as well as the result of saveStories.
     */
    final JsonHttpResponseHandler responseHandler;

    UploadResponseHandler(LeagueActivity.ProgressListener progressListener, JSONArray items, AtomicInteger counter, long id, JsonHttpResponseHandler responseHandler) {
        this.progressListener = progressListener;
        this.items = items;
        this.counter = counter;
        this.id = id;
        this.responseHandler = responseHandler;
    }

    /**
     * Both failure variants are forwarded unchanged.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        responseHandler.onFailure(statusCode, headers, responseString, throwable);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        AsyncHttpClient s3Uploader[] = null;
        try {
            // start uploading the contents and their previews
            progressListener.onProgress(20);
            // A missing upload_data key throws into the catch before any client is created.
            JSONArray uploadData = response.getJSONArray("upload_data");

            // one client for each preview and one for each content
            s3Uploader = new AsyncHttpClient[uploadData.length() * 2];

            // creating the contents array to send at the end
            JSONArray contents = new JSONArray();

            // describe each content with its final urls
            for (int i = 0; i < uploadData.length(); i++) {
                String contentUrl = uploadData.getJSONObject(i).getString("content_url");
                String previewUrl = uploadData.getJSONObject(i).getString("preview_url");
                JSONObject object = new JSONObject();
                object.put("content", contentUrl);
                object.put("preview", previewUrl);
                // items must have at least as many entries as upload_data, since i indexes both; a
                // missing key throws before any PUT starts.
                object.put("type", items.getJSONObject(i).getString("type"));
                object.put("format", items.getJSONObject(i).getString("format"));
                object.put("overlays", items.getJSONObject(i).getJSONArray("overlays"));
                object.put("background", items.getJSONObject(i).getString("background"));
                contents.put(object);
            }
            // One copy is shared by all callbacks. It is built before any PUT begins, so it is
            // complete whenever the last upload finishes.
            final JSONArray copied = ApiClient.copyJsonArray(contents);
            for (int i = 0; i < uploadData.length(); i++) {
                String contentUploadUrl = uploadData.getJSONObject(i).getString("content_upload_url");
                String previewUploadUrl = uploadData.getJSONObject(i).getString("preview_upload_url");

                JSONObject contentUploadHeaders = uploadData.getJSONObject(i).getJSONObject("content_headers");
                JSONObject previewUploadHeaders = uploadData.getJSONObject(i).getJSONObject("preview_headers");
                final byte[] thumbnail = Base64.decode(items.getJSONObject(i).getString("thumbn_data"), Base64.DEFAULT);
                final byte[] data = Base64.decode(items.getJSONObject(i).getString("content_data"), Base64.DEFAULT);

                // Layout of the 2n clients: previews at i, contents at n + i. For example, with n
                // = 3, item 1's preview is at index 1 and its content at index 4.
                s3Uploader[i] = new AsyncHttpClient();
                s3Uploader[uploadData.length() + i] = new AsyncHttpClient();

                // use a longer timeout for the uploads
                s3Uploader[i].setTimeout(60000);
                s3Uploader[uploadData.length() + i].setTimeout(60000);

                // add the headers required by the upload urls
                Iterator<String> previewRequestHeaders = previewUploadHeaders.keys();
                // Each key in preview_headers becomes a header on the preview client, and each key
                // in content_headers on the content client; the Content-Type value is also passed
                // explicitly to put.
                while (previewRequestHeaders.hasNext()) {
                    String key = previewRequestHeaders.next();
                    String value = previewUploadHeaders.getString(key);
                    s3Uploader[i].addHeader(key, value);
                }

                Iterator<String> contentRequestHeaders = contentUploadHeaders.keys();
                while (contentRequestHeaders.hasNext()) {
                    String key = contentRequestHeaders.next();
                    String value = contentUploadHeaders.getString(key);
                    s3Uploader[uploadData.length() + i].addHeader(key, value);
                }

                // Each item gets a fresh pair of callbacks, all sharing this handler's counter and
                // the same copied array.
                AsyncHttpResponseHandler contentUploadCallback = new ContentUploadCallback( UploadResponseHandler.this, uploadData, copied );
                AsyncHttpResponseHandler thumbnailUploadCallback = new PreviewUploadCallback( UploadResponseHandler.this, uploadData, copied );

                // upload first the content (long) and then the preview (small)
                s3Uploader[uploadData.length() + i].put(null, contentUploadUrl, new ByteArrayEntity(data), contentUploadHeaders.getString("Content-Type"), contentUploadCallback);
                // preview
                s3Uploader[i].put(null, previewUploadUrl, new ByteArrayEntity(thumbnail), previewUploadHeaders.getString("Content-Type"), thumbnailUploadCallback);
            }
        }
        catch (Exception e) {
            // Stops the uploads already started and reports one failure with the cause.
            if (s3Uploader != null) {
                // Slots for items not yet reached are still null and are skipped.
                for (AsyncHttpClient client : s3Uploader) {
                    if (client != null) {
                        client.cancelAllRequests(true);
                    }
                }
            }
            // Reported through the string variant of onFailure, so responseHandler sees one
            // failure for the whole batch.
            responseHandler.onFailure(statusCode, headers, "Exception getting the parameters", e);
        }
    }

}
