/*
 * Static logger that formats messages and writes them to logcat under the image loader's tag,
 * controlled by two volatile switches. enabled gates every level, and debugLogging also gates
 * logDebug and is off by default.
 */
package app.image;

import android.util.Log;

public final class AppLog {
    private static volatile boolean enabled = true;
    private static volatile boolean debugLogging = false;

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public static void setDebugLogging(boolean isEnabled) {
        debugLogging = isEnabled;
    }

    public static void logDebug(String format, Object... args) {
        if (debugLogging) {
            log(Log.DEBUG, null, format, args);
        }
    }

    public static void logInfo(String format, Object... args) {
        log(Log.INFO, null, format, args);
    }

    public static void logWarning(String format, Object... args) {
        log(Log.WARN, null, format, args);
    }

    public static void logError(String format, Object... args) {
        log(Log.ERROR, null, format, args);
    }

    public static void logException(Throwable ex) {
        log(Log.ERROR, ex, null);
    }

    private static void log(int priority, Throwable ex, String format, Object... args) {
        if (!enabled) {
            return;
        }
        // Formatting is skipped when there are no arguments, so a message holding a literal % is
        // printed as is.
        if (args.length > 0) {
            format = String.format(format, args);
        }

        if (ex != null) {
            // logException passes no message, so the exception's own message is used, followed by
            // its stack trace.
            if (format == null) {
                format = ex.getMessage();
            }
            format = String.format("%1$s\n%2$s", format, Log.getStackTraceString(ex));
        }
        Log.println(priority, com.nostra13.universalimageloader.core.ImageLoader.TAG, format);
    }
}
