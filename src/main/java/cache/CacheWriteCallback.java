package cache;

/**
 * Answer of CacheManager.putAsync and deleteAsync, delivered on the main thread.
 */
public interface CacheWriteCallback {
    void onSuccess();

    void onFailure(Exception e);
}
