// Stand-in for com.danikula:videocache (HttpProxyCacheServer), which no registry here serves: only
// the members the app calls, written from its callers. No local proxy: a video already downloaded
// is played from its file; any other is played from its own URL while a background download fills
// the cache, telling the registered listeners how much of it is available.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpProxyCacheServer {
    /**
     * There is no size limit or eviction here, so the folder only grows. The library's default
     * keeps the cache within a total size by dropping the least recently used files.
     */
    private final File dir;
    private final Map<String, List<CacheListener>> listeners = new ConcurrentHashMap<>();
    private final Set<String> downloading = ConcurrentHashMap.newKeySet();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    public HttpProxyCacheServer(Context context) {
        dir = new File(context.getCacheDir(), "video-cache");
        dir.mkdirs();
    }

    private File file(String url) {
        return new File(dir, Integer.toHexString(url.hashCode()) + "-" + url.length());
    }

    public String getProxyUrl(String url) {
        File cached = file(url);
        if (cached.exists()) return Uri.fromFile(cached).toString();
        download(url);
        return url;
    }

    public void registerCacheListener(CacheListener listener, String url) {
        listeners.computeIfAbsent(url, u -> new CopyOnWriteArrayList<>()).add(listener);
        File cached = file(url);
        if (cached.exists()) notify(url, cached, 100);
    }

    public void unregisterCacheListener(CacheListener listener) {
        for (List<CacheListener> list : listeners.values()) list.remove(listener);
    }

    private void download(final String url) {
        if (!downloading.add(url)) return;
        worker.execute(() -> {
            File target = file(url);
            File part = new File(dir, target.getName() + ".download");
            try {
                URLConnection connection = new URL(url).openConnection();
                long length = connection.getContentLengthLong();
                long done = 0;
                int reported = -1;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // This is held at 99 until the finished file is renamed into place, and
                        // only that rename reports 100. An unknown content length reports 0
                        // throughout the download.
                        int percent = length > 0 ? (int) (done * 99 / length) : 0;
                        if (percent != reported) notify(url, part, reported = percent);
                    }
                }
                if (part.renameTo(target)) notify(url, target, 100);
            } catch (Exception e) {
                part.delete();
            } finally {
                downloading.remove(url);
            }
        });
    }

    private void notify(final String url, final File file, final int percent) {
        List<CacheListener> list = listeners.get(url);
        if (list == null) return;
        for (final CacheListener listener : list) {
            main.post(() -> listener.onCacheAvailable(file, url, percent));
        }
    }
}
