/*
 * Precondition helpers that throw instead of returning: a false condition raises AssertionError, a
 * null reference raises IllegalArgumentException, otherwise the reference is returned.
 */
package app.http;

@SuppressWarnings("WeakerAccess")
class Checks {

    public static void checkTrue(boolean expression, String message) {
        if (!expression) {
            throw new AssertionError(message);
        }
    }

    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new IllegalArgumentException(message + " should not be null!");
        }
        return reference;
    }

}
