/*
 * Cuts a video into consecutive pieces of up to ten seconds, at most six, on the IntentService
 * worker thread. onHandleIntent reads the duration, decides the piece count, runs VideoResizer on
 * each time range and sends progress to the caller's ResultReceiver after each piece. It then
 * broadcasts the output paths, or an error broadcast if anything throws, and onDestroy broadcasts
 * a destroy action when the service ends.
 */
package com.torverex.fantamaster;

import android.app.IntentService;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.File;

public class VideoResizingIntentService extends IntentService {

    ResultReceiver resultReceiver;
    private String logTag = "VCA";

    public VideoResizingIntentService() {
        super("VideoResizingIntentService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Intent videoResized = new Intent();
        videoResized.setAction("videoResizedDestroy");
        sendBroadcast(videoResized);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Read as a file path, because it goes through new File; a missing extra throws and
            // ends in the error broadcast.
            final String inputURI = intent.getStringExtra("com.example.fantastories.extra.FILENAME");
            resultReceiver = intent.getParcelableExtra("receiver");
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                long runTime;
                try {
                    retriever.setDataSource(this, Uri.fromFile(new File(inputURI)));
                    // A null or non-numeric duration makes parseLong throw, which also ends in the
                    // error broadcast.
                    runTime = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                } finally {
                    retriever.release();
                }
                // Ten-second pieces capped at six: 32000 ms gives ceil(3.2) = 4, but the last
                // piece would be 2000 ms, shorter than 3000, so it is merged into the previous one
                // for 3 pieces. A duration of 0 gives no pieces and an empty result array.
                int numberOfPieces = (int) Math.min(Math.ceil(runTime / 10000.0), 6);
                if (numberOfPieces > 1 && runTime - ((numberOfPieces - 1) * 10000) < 3000) {
                    numberOfPieces--;
                }
                String[] outputURIs = new String[numberOfPieces];
                int previousProgress = 0;
                Bundle bundle = new Bundle();
                for (int i = 0; i < numberOfPieces; i++) {
                    // The last piece always ends at runTime, so the merged remainder is kept:
                    // 32000 ms makes the third piece span 20000 to 32000 ms, and 65000 ms caps at
                    // 6 pieces, the last spanning 50000 to 65000 ms.
                    outputURIs[i] = new VideoResizer().resize(inputURI, i * 10000, (i == numberOfPieces - 1) ? (int) runTime : (i + 1) * 10000,
                            new ResizeProgressCallback(this, bundle, previousProgress, 100 / numberOfPieces));
                    previousProgress = 100 / numberOfPieces * (i + 1);
                    // Sends the progress at which piece i ended, e.g. 33, 66 and 99 for three
                    // pieces.
                    bundle.putInt("progress", previousProgress);
                    // Result code 10 marks progress updates; a missing receiver makes this throw
                    // and leads to the error broadcast.
                    resultReceiver.send(10, bundle);
                }
                Intent videoResized = new Intent();
                videoResized.setAction("videoResized");
                videoResized.putExtra("multipleVideos", outputURIs);
                sendBroadcast(videoResized);
            } catch (Throwable throwable) {
                Intent videoResized = new Intent();
                videoResized.setAction("videoResizedError");
                sendBroadcast(videoResized);
            }
        }
    }

    interface ProgressListener {
        void onProgress(int progress);
    }
}
