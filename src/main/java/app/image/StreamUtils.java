/*
 * Stream helpers for the image loader: a buffered copy that reports progress and can be cancelled,
 * plus close and drain operations that swallow IO errors.
 */
package app.image;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
    public interface ProgressListener {
        /**
         * Return false to ask for cancellation; total may be an estimate.
         */
        boolean shouldContinue(int totalRead, int total);
    }

    public static boolean copyStream(InputStream inputStream, OutputStream outputStream,
                                     ProgressListener progressListener, int bufferSize)
            throws IOException {
        int total = inputStream.available();
        // available() is only a hint, so when it gives nothing a 500 KB estimate is used to keep
        // the progress percentage defined.
        if (total <= 0) {
            total = 1024 * 500;
        }
        byte[] buffer = new byte[bufferSize];

        // The listener is asked before any byte is copied as well as after each chunk.
        if (shouldAbort(progressListener, 0, total)) {
            return false;
        }

        int totalRead = 0;
        int read;
        while ((read = inputStream.read(buffer, 0, bufferSize)) != -1) {
            outputStream.write(buffer, 0, read);
            totalRead += read;

            if (shouldAbort(progressListener, totalRead, total)) {
                return false;
            }
        }
        outputStream.flush();
        return true;
    }

    private static boolean shouldAbort(ProgressListener progressListener, int totalRead, int total) {
        if (progressListener == null) {
            return false;
        }
        // A stop request is honoured only below 75% progress: with total 1000 and 800 read, 80 is
        // not below 75, so copying continues.
        return !progressListener.shouldContinue(totalRead, total)
                && totalRead * 100 / total < 75;
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads to the end of the stream and then closes it, ignoring read errors.
     */
    public static void drainStream(InputStream inputStream) {
        byte[] buffer = new byte[1024 * 32];
        try {
            int r = 0;
            while (r != -1) {
                r = inputStream.read(buffer, 0, buffer.length);
            }
        } catch (IOException e) {
        } finally {
            closeQuietly(inputStream);
        }
    }
}
