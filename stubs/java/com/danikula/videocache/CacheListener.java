// Stand-in for com.danikula:videocache (CacheListener), which no registry here serves: only the
// member the app calls, written from its callers.
package com.danikula.videocache;

import java.io.File;

public interface CacheListener {
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
