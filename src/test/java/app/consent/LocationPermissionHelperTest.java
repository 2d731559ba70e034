/*
 * Drives LocationPermissionHelper on a Robolectric activity and records its callbacks in events.
 * The test checks the following: the request uses code 101 for coarse location only; a denial with
 * a rationale shows a dialog whose OK button asks again; and onPermissionResult reports a grant
 * only for code 101 and only when the permission is really held, whatever the result array says.
 * No location event is ever recorded.
 */
package app.consent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationPermissionHelperTest {
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

    @Test
    public void asksWithCode101AndCallsBackOnlyOnceTheGrantIsLive() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LocationPermissionHelper helper = new LocationPermissionHelper(activity);
        List<String> events = new ArrayList<>();
        helper.setCallback(new LocationPermissionHelper.LocationCallback() {
            @Override
            public void onPermissionsGranted() {
                events.add("granted");
            }

            @Override
            public void onLocationReceived(double latitude, double longitude) {
                events.add("location");
            }
        });

        helper.requestLocationPermission();
        // The shadow records each requestPermissions call, and this returns the most recent one.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{COARSE}, request.requestedPermissions);
        // Asking does not grant the permission, and Robolectric starts with it not granted.
        assertFalse(helper.hasLocationPermission());

        // Denied with a rationale to show: the dialog's OK asks again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(COARSE, true);
        // A denied result while a rationale is due makes the helper show an AlertDialog, picked up
        // below as the latest dialog.
        helper.onPermissionResult(101, new String[]{COARSE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main looper so that the re-request from the click has
        // happened before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        // A different request object shows that a second requestPermissions call was made.
        assertNotSame(request, again);
        assertEquals(101, again.requestCode);

        // The result array is not trusted: only the live grant counts, and only for code 101.
        helper.onPermissionResult(101, new String[]{COARSE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(events.isEmpty());
        shadowOf(activity.getApplication()).grantPermissions(COARSE);
        // With the grant now live, a result under a different request code is still ignored.
        helper.onPermissionResult(7, new String[]{COARSE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(events.isEmpty());
        helper.onPermissionResult(101, new String[]{COARSE}, new int[]{PackageManager.PERMISSION_DENIED});
        // The array says denied, yet the callback fires, because the helper checks the live grant.
        assertEquals(List.of("granted"), events);
        assertTrue(helper.hasLocationPermission());
        // With the permission already held, requesting again calls onPermissionsGranted directly
        // and adds a second entry.
        helper.requestLocationPermission();
        assertEquals(List.of("granted", "granted"), events);
    }
}
