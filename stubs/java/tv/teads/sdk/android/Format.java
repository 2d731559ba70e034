// Stand-in for the Teads ad SDK (tv.teads.sdk, served by no registry): an ad network. No ad ever fills: every
// load ends in the listener's failure. Called members only.
package tv.teads.sdk.android;

public final class Format {
    private Format() {
    }

    /** The name the ad engine knows a view class by. */
    public static String className(Class<?> viewClass) {
        return viewClass.getName();
    }
}
