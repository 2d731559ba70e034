package tv.melsadex.helper

import java.lang.ref.WeakReference
import tv.melsadex.sdk.mediation.MelsadexAdapterListener as MelsadexBannerAdapterListener

/**
 * Holds weak references to banner adapter listeners so they can be looked up by an integer id.
 */
class MelsadexHelper {

    // Listeners keyed by their hash code
    private val listeners = HashMap<Int, WeakReference<MelsadexBannerAdapterListener>>()

    companion object {
        private var instance: MelsadexHelper? = null

        @JvmStatic
        var INSTANCE: MelsadexHelper?
            get() {
                // Reading INSTANCE before initialize() throws, so the ?. calls in attachListener
                // and detachListener throw instead of being skipped.
                if (instance == null) {
                    throw NullPointerException("You need to call MelsadexHelper.initialize before accessing INSTANCE")
                }
                return instance
            }
            set(value) {
                instance = value
            }

        @JvmStatic
        fun initialize() {
            INSTANCE = MelsadexHelper()
        }

        /**
         * Registers the listener and returns its id, which is the listener's hash code.
         */
        @JvmStatic
        fun attachListener(listener: MelsadexBannerAdapterListener): Int {
            // Listeners with equal hash codes share an id, and the later one replaces the earlier.
            INSTANCE?.listeners?.put(listener.hashCode(), WeakReference(listener))
            return listener.hashCode()
        }

        @JvmStatic
        fun detachListener(listenerId: Int): WeakReference<MelsadexBannerAdapterListener>? {
            return INSTANCE?.listeners?.remove(listenerId)
        }
    }

    /**
     * Returns null for an unknown id or once the listener has been garbage-collected.
     */
    fun getListener(listenerId: Int): MelsadexBannerAdapterListener? {
        val listener = listeners[listenerId]
        return listener?.get()
    }
}
