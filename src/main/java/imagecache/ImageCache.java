package imagecache;

import android.graphics.Bitmap;

import java.util.Collection;

/**
 * Image cache interface.
 */

public interface ImageCache {

    /**
     * Puts the bitmap in the cache.
     *
     * @param k The key for the image.
     * @param b The bitmap that is the corresponding value.
     * @return Whether or not the put was successful.
     */
    boolean put(String k, Bitmap b);

    /**
     * Gets the bitmap in the cache corresponding to the given key.
     *
     * @param k The key for the image.
     * @return The bitmap that is the corresponding value.
     */
    Bitmap get(String k);

    /**
     * The keys currently in the cache.
     *
     * @return The collection in the cache.
     */
    Collection<String> keys();

    /**
     * Removes the entry stored under the key. The returned bitmap is the value that was removed.
     */
    Bitmap remove(String k);
}
