package useragent;

import kotlin.KotlinVersion;

/**
 * Utility methods for determining the version of the Kotlin runtime.
 */
public final class SdkVersions {

    /**
     * Gets the Kotlin runtime version, or null when the Kotlin runtime is not available.
     */
    public static String getSdkVersion() {
        // NoClassDefFoundError is thrown when the Kotlin runtime classes are absent at runtime,
        // and that case maps to null.
        try {
            return KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
