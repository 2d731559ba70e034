// Stand-in for the fused location provider of Google Play services (com.google.android.gms:play-services-location):
// a service of the device, which the host here (Robolectric) lacks, so the served client never answers. The client
// gives the platform LocationManager's latest known fix. Called members only.
package com.google.android.gms.location;

import android.app.Activity;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
