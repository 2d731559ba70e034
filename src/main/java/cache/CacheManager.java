package cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A disk cache of strings by key (server answers kept to show before the network answers). One
 * file per key under the app's cache folder; when the files pass the size given to init, the least
 * recently written go first. init must be called once (by the Application) before any other call.
 * The async calls run on one background thread and answer on the main thread.
 */
public class CacheManager {

    private static File dir;
    private static long maxSize;
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized void init(Context context, long maxBytes) {
        dir = new File(context.getCacheDir(), "cache_manager");
        dir.mkdirs();
        maxSize = maxBytes;
    }

    public static synchronized boolean contains(String key) {
        return file(key).exists();
    }

    /** The value stored under key, or null when there is none. */
    public static synchronized <T> T get(String key, Class<T> type) throws IOException {
        File f = file(key);
        if (!f.exists()) return null;
        return type.cast(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    public static synchronized void put(String key, Object value) throws IOException {
        File f = file(key);
        Files.write(f.toPath(), String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        trim(f);
    }

    public static synchronized void delete(String key) throws IOException {
        Files.deleteIfExists(file(key).toPath());
    }

    public static <T> void getAsync(final String key, final Class<T> type, final CacheReadCallback<T> callback) {
        worker.execute(() -> {
            try {
                final T value = get(key, type);
                if (value == null) throw new IOException("Key not found: " + key);
                main.post(() -> callback.onSuccess(value));
            } catch (final Exception e) {
                main.post(() -> callback.onFailure(e));
            }
        });
    }

    public static void putAsync(final String key, final Object value, final CacheWriteCallback callback) {
        worker.execute(() -> {
            try {
                put(key, value);
                if (callback != null) main.post(callback::onSuccess);
            } catch (final Exception e) {
                if (callback != null) main.post(() -> callback.onFailure(e));
            }
        });
    }

    public static void deleteAsync(final String key, final CacheWriteCallback callback) {
        worker.execute(() -> {
            try {
                delete(key);
                if (callback != null) main.post(callback::onSuccess);
            } catch (final Exception e) {
                if (callback != null) main.post(() -> callback.onFailure(e));
            }
        });
    }

    private static File file(String key) {
        if (dir == null) throw new IllegalStateException("CacheManager.init has not been called");
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            return new File(dir, name.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Deletes the least recently written files, but not the one just written, until the rest fit in maxSize. */
    private static void trim(File written) {
        File[] files = dir.listFiles();
        if (files == null) return;
        long total = 0;
        for (File f : files) total += f.length();
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length && total > maxSize; i++) {
            if (files[i].equals(written)) continue;
            total -= files[i].length();
            files[i].delete();
        }
    }
}
