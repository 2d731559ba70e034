package com.torverex.fantamaster;

import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * A video the tests make, as a device's media framework would read it. Robolectric's media shadows read no file:
 * they are told this one's video track (360x240, 30 fps, one 4 KiB sample a second), its metadata and its frames,
 * and a file descriptor is matched to the file it is open on. Robolectric's MediaExtractor gives every sample the
 * time 0 and never ends a track; EndOfTrack gives each sample its time and ends the track after the last, as a
 * device does, so that a transcode comes to its end.
 */
final class TestVideo {
    private TestVideo() {
    }

    static File make(File file, int seconds) throws IOException {
        Files.write(file.toPath(), new byte[seconds * 4096]);
        read(file, seconds);
        return file;
    }

    /** Tells the shadows what a device would read in the file: a video of that length. */
    static void read(File file, int seconds) {
        byte[] samples = new byte[seconds * 4096];
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 360, 240);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
        format.setLong(MediaFormat.KEY_DURATION, seconds * 1_000_000L);
        DataSource.setFileDescriptorTransform((fd, offset) -> path(fd));
        Bitmap frame = Bitmap.createBitmap(360, 240, Bitmap.Config.ARGB_8888);
        for (DataSource source : List.of(DataSource.toDataSource(file.getPath()), DataSource.toDataSource(MyApplication.appContext, Uri.fromFile(file)))) {
            ShadowMediaExtractor.addTrack(source, format, samples);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "360");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
            for (long time : new long[]{-1, seconds * 500_000L}) ShadowMediaMetadataRetriever.addFrame(source, time, frame);
        }
    }

    /** The file a descriptor is open on, as the system names it. */
    private static String path(FileDescriptor fd) {
        try {
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"))).toString();
        } catch (IOException e) {
            return fd.toString();
        }
    }

    @Implements(MediaExtractor.class)
    public static class EndOfTrack extends ShadowMediaExtractor {
        @Implementation
        @Override
        protected int getSampleTrackIndex() {
            int track = super.getSampleTrackIndex();
            return track < 0 || read(track) < samples(track).length ? track : -1;
        }

        @Implementation
        protected long getSampleTime() {
            int track = super.getSampleTrackIndex();
            if (track < 0) return -1;
            MediaFormat format = ReflectionHelpers.getField(info(track), "format");
            return read(track) * format.getLong(MediaFormat.KEY_DURATION) / samples(track).length;
        }

        private int read(int track) {
            return ((int[]) ReflectionHelpers.getField(this, "trackSampleReadPositions"))[track];
        }

        private Object info(int track) {
            return ((List<?>) ReflectionHelpers.getField(this, "tracks")).get(track);
        }

        private byte[] samples(int track) {
            return ReflectionHelpers.getField(info(track), "sampleData");
        }
    }
}
