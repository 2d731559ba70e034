/*
 * Keeps ad adapter listeners in one shared instance under an integer id, their hash code;
 * initialize must run first, and the id later finds or removes the listener.
 */
package tv.teads.helper

import java.lang.ref.WeakReference
import tv.teads.sdk.mediation.TeadsAdapterListener as TeadsBannerAdapterListener

class TeadsHelper {

    // Listeners keyed by their hash code
    private val listeners = HashMap<Int, WeakReference<TeadsBannerAdapterListener>>()

    companion object {
        private var instance: TeadsHelper? = null

        @JvmStatic
        var INSTANCE: TeadsHelper?
            get() {
                // A missing instance throws here, so the safe calls on INSTANCE below never see
                // null.
                if (instance == null) {
                    throw NullPointerException("You need to call TeadsHelper.initialize before accessing INSTANCE")
                }
                return instance
            }
            set(value) {
                instance = value
            }

        @JvmStatic
        fun initialize() {
            // Calling again replaces the instance and drops every registered listener.
            INSTANCE = TeadsHelper()
        }

        /**
         * Registers the listener and returns its id, which is the listener's hash code.
         */
        @JvmStatic
        fun attachListener(listener: TeadsBannerAdapterListener): Int {
            // Two listeners with equal hash codes share one id, and the later put replaces the
            // earlier.
            INSTANCE?.listeners?.put(listener.hashCode(), WeakReference(listener))
            return listener.hashCode()
        }

        @JvmStatic
        fun detachListener(listenerId: Int): WeakReference<TeadsBannerAdapterListener>? {
            return INSTANCE?.listeners?.remove(listenerId)
        }
    }

    fun getListener(listenerId: Int): TeadsBannerAdapterListener? {
        val listener = listeners[listenerId]
        // Null once the id is detached or its listener has been garbage collected.
        return listener?.get()
    }
}
