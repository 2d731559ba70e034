/*
 * Wraps an activity's runtime location permission flow and a fused location client, so the
 * activity can ask for coarse location and get coordinates through a LocationCallback.
 * requestLocationPermission asks only for permissions not yet granted, using request code 101. The
 * activity must forward its permission results to onPermissionResult, which either reports success
 * or, when the system says a rationale should be shown, opens a dialog whose OK button asks again.
 * fetchLastLocation creates the location client on first use and passes the last known position to
 * the callback; releaseLocationClient drops the client. Exceptions inside the request, check,
 * fetch and result methods are caught and ignored.
 */
package app.consent;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

public class LocationPermissionHelper {
    private AppCompatActivity activity;
    private List<String> requestedPermissions = new ArrayList<>();
    /**
     * Recomputed from requestedPermissions on each request or check.
     */
    private List<String> missingPermissions;
    /**
     * Holds the permissions denied in the last result; it is a field because the rationale
     * dialog's OK listener reads it later.
     */
    private List<String> rationalePermissions = new ArrayList<>();
    /**
     * Optional: every call site checks for null, so without a callback the results are dropped.
     */
    private LocationCallback callback = null;
    private FusedLocationProviderClient locationClient = null;

    public LocationPermissionHelper(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * onPermissionsGranted fires when nothing is missing; onLocationReceived fires only when a
     * non-null last location arrives.
     */
    public interface LocationCallback {
        void onPermissionsGranted();
        void onLocationReceived(double latitude, double longitude);
    }

    public void setCallback(LocationCallback callback) {
        this.callback = callback;
    }

    private List<String> filterMissing(List<String> inputList) {
        List<String> missing = new ArrayList<>();
        for (String permission : inputList) {
            if (!isGranted(permission)) {
                missing.add(permission);
            }
        }
        return missing;
    }

    private boolean isGranted(String permission) {
        int result = activity.checkSelfPermission(permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public void fetchLastLocation() {
        try {
            initLocationClient();

            // Passing the activity ties the listener to the activity's lifecycle.
            locationClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // getLastLocation can succeed with null when no location is cached, and in
                    // that case nothing is reported.
                    if (location != null && callback != null) {
                        callback.onLocationReceived(location.getLatitude(), location.getLongitude());
                    }
                }
            });
        } catch (Exception ex) {
            // ignored
        }
    }

    private void initLocationClient() {
        try {
            if (locationClient == null) {
                locationClient = LocationServices.getFusedLocationProviderClient(activity);
            }
        } catch (Exception ex) {
            // ignored
        }
    }

    public void releaseLocationClient() {
        // The next fetchLastLocation builds a new client.
        locationClient = null;
    }

    /**
     * The negative button has no listener, so cancelling only closes the dialog and no request
     * follows.
     */
    private void showRationale(String message, DialogInterface.OnClickListener callback) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", callback)
                .setNegativeButton("Annulla", null)
                .create()
                .show();
    }

    public void requestLocationPermission() {
        try {
            requestedPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            // filterMissing keeps only the entries not yet granted.
            missingPermissions = filterMissing(requestedPermissions);
            if (missingPermissions.size() > 0) {
                // The code 101 must match the check in onPermissionResult, and the result arrives
                // later through the activity.
                activity.requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), 101);
            } else if (callback != null) {
                // When the permission is already granted, the callback fires at once with no
                // system dialog.
                callback.onPermissionsGranted();
            }
        } catch (Exception ex) {
            // ignored
        }
    }

    public boolean hasLocationPermission() {
        try {
            requestedPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            missingPermissions = filterMissing(requestedPermissions);
            // True when every requested permission is granted; any exception gives false.
            return missingPermissions.size() <= 0;
        } catch (Exception ex) {
            // ignored
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results with other request codes are ignored, so the activity can forward all of its
        // results here.
        if (requestCode == 101) {
            try {
                rationalePermissions = new ArrayList<>();
                for (String permission : permissions) {
                    // Checks the current grant state instead of reading grantResults.
                    if (!isGranted(permission)) {
                        rationalePermissions.add(permission);
                    }
                }
                if (rationalePermissions.size() > 0) {
                    // Only the first denied permission decides whether to explain. If the system
                    // says no rationale is needed, for example after the user chose not to be
                    // asked again, nothing happens and no callback fires.
                    if (activity.shouldShowRequestPermissionRationale(rationalePermissions.get(0))) {
                        showRationale("Questi permessi sono necessari per poter usufruire della funzione.", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Asks again with the same code, so the result comes back into
                                // this method.
                                activity.requestPermissions(rationalePermissions.toArray(new String[rationalePermissions.size()]), 101);
                            }
                        });
                    }
                } else if (callback != null) {
                    callback.onPermissionsGranted();
                }
            } catch (Exception ex) {
                // ignored
            }
        }
    }
}
