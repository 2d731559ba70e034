/*
 * Holds one fixed integer resource identifier, assigned in a static initializer.
 */
package app.widget;

public final class ResourceIdsPrimary {
    public static final int resourceId;

    static {
        resourceId = 2131099747;
    }
}
