package cache;

/**
 * Answer of CacheManager.getAsync, delivered on the main thread.
 */
public interface CacheReadCallback<T> {
    void onSuccess(T value);

    void onFailure(Exception e);
}
