package com.torverex.fantamaster;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import com.otaliastudios.transcoder.Transcoder;
import com.otaliastudios.transcoder.TranscoderListener;
import com.otaliastudios.transcoder.source.FilePathDataSource;
import com.otaliastudios.transcoder.source.TrimDataSource;
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy;
import com.otaliastudios.transcoder.validator.WriteAlwaysValidator;

import java.io.File;

/**
 * Cuts one piece of a video, from startMs to endMs, and re-encodes it at most 720x1280 into a new
 * file in the cache folder, through the Transcoder library. Blocks until the piece is written and
 * returns its path; progress goes to the listener in percent.
 */
class VideoResizer {

    String resize(String inputPath, int startMs, int endMs,
                  final VideoResizingIntentService.ProgressListener listener) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        long durationMs;
        try {
            retriever.setDataSource(inputPath);
            durationMs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } finally {
            retriever.release();
        }

        File output = File.createTempFile("resized_" + startMs + "_", ".mp4");
        Transcoder.into(output.getAbsolutePath())
                .addDataSource(new TrimDataSource(new FilePathDataSource(inputPath),
                        startMs * 1000L, Math.max(0, durationMs - endMs) * 1000L))
                .setVideoTrackStrategy(DefaultVideoStrategy.atMost(720, 1280).build())
                // A piece is written even where its track needs no re-encoding.
                .setValidator(new WriteAlwaysValidator())
                // The caller's thread waits below, so progress is reported from the main thread.
                .setListenerHandler(new Handler(Looper.getMainLooper()))
                .setListener(new TranscoderListener() {
                    @Override
                    public void onTranscodeProgress(double progress) {
                        listener.onProgress((int) (progress * 100));
                    }

                    @Override
                    public void onTranscodeCompleted(int successCode) {
                    }

                    @Override
                    public void onTranscodeCanceled() {
                    }

                    @Override
                    public void onTranscodeFailed(Throwable exception) {
                    }
                })
                .transcode()
                .get();
        return output.getAbsolutePath();
    }
}
