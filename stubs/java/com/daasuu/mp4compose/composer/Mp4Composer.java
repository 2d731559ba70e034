// Stand-in for Mp4Composer-android's Mp4Composer (com.github.MasayukiSuda:Mp4Composer-android, which no registry
// here serves): the members the app calls. It hands the work on to the Transcoder library (served): the cut
// from trim's start to its end, the size kept within size()'s box with its aspect (FillMode.PRESERVE_ASPECT_FIT)
// and the re-encode into the destination. A watermark filter is accepted and not drawn.
package com.daasuu.mp4compose.composer;

import android.media.MediaMetadataRetriever;

import com.daasuu.mp4compose.FillMode;
import com.daasuu.mp4compose.filter.GlWatermarkFilter;
import com.otaliastudios.transcoder.Transcoder;
import com.otaliastudios.transcoder.TranscoderListener;
import com.otaliastudios.transcoder.TranscoderOptions;
import com.otaliastudios.transcoder.source.DataSource;
import com.otaliastudios.transcoder.source.FileDescriptorDataSource;
import com.otaliastudios.transcoder.source.FilePathDataSource;
import com.otaliastudios.transcoder.source.TrimDataSource;
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy;
import com.otaliastudios.transcoder.validator.WriteAlwaysValidator;

import java.io.FileDescriptor;

public class Mp4Composer {
    public interface Listener {
        void onProgress(double progress);

        void onCompleted();

        void onCanceled();

        void onFailed(Exception exception);
    }

    private final FileDescriptor srcFd;
    private final String srcPath;
    private final String destPath;
    private int width, height;
    private long trimStartMs, trimEndMs = -1;
    private Listener listener;

    public Mp4Composer(FileDescriptor srcFd, String destPath) {
        this(srcFd, null, destPath);
    }

    public Mp4Composer(String srcPath, String destPath) {
        this(null, srcPath, destPath);
    }

    private Mp4Composer(FileDescriptor srcFd, String srcPath, String destPath) {
        this.srcFd = srcFd;
        this.srcPath = srcPath;
        this.destPath = destPath;
    }

    public Mp4Composer size(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public Mp4Composer fillMode(FillMode fillMode) {
        return this;
    }

    public Mp4Composer filter(GlWatermarkFilter filter) {
        return this;
    }

    public Mp4Composer trim(long trimStartMs, long trimEndMs) {
        this.trimStartMs = trimStartMs;
        this.trimEndMs = trimEndMs;
        return this;
    }

    public Mp4Composer listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public Mp4Composer start() {
        DataSource source = srcFd != null ? new FileDescriptorDataSource(srcFd) : new FilePathDataSource(srcPath);
        // Mp4Composer stops at trimEndMs itself, whereas this stub turns it into an amount cut
        // from the tail using the file's duration. If the duration cannot be read, it keeps
        // everything to the end.
        if (trimStartMs > 0 || trimEndMs >= 0) {
            long cutEndUs = 0;
            if (trimEndMs >= 0) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    if (srcFd != null) retriever.setDataSource(srcFd); else retriever.setDataSource(srcPath);
                    long durationMs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    cutEndUs = Math.max(0, durationMs - trimEndMs) * 1000L;
                } catch (RuntimeException e) {
                    cutEndUs = 0;
                } finally {
                    try { retriever.release(); } catch (Exception ignored) { }
                }
            }
            source = new TrimDataSource(source, trimStartMs * 1000L, cutEndUs);
        }
        // The destination is written also where the track needs no re-encoding.
        TranscoderOptions.Builder options = Transcoder.into(destPath).addDataSource(source).setValidator(new WriteAlwaysValidator());
        // In this stub the video is only scaled down to fit within the box and may come out
        // smaller than it. Mp4Composer writes exactly width x height, with the picture fitted
        // inside and bordered.
        if (width > 0 && height > 0) {
            options.setVideoTrackStrategy(DefaultVideoStrategy.atMost(width, height).build());
        }
        options.setListener(new TranscoderListener() {
            @Override
            public void onTranscodeProgress(double progress) {
                if (listener != null) listener.onProgress(progress);
            }

            @Override
            public void onTranscodeCompleted(int successCode) {
                if (listener != null) listener.onCompleted();
            }

            @Override
            public void onTranscodeCanceled() {
                if (listener != null) listener.onCanceled();
            }

            @Override
            public void onTranscodeFailed(Throwable exception) {
                if (listener != null) listener.onFailed(exception instanceof Exception ? (Exception) exception : new Exception(exception));
            }
        }).transcode();
        return this;
    }
}
