/*
 * Contract for forwarding activity results and runtime-permission results, with the same arguments
 * as the Activity callbacks.
 */
package com.torverex.fantamaster;

import android.content.Intent;

public interface ActivityResultDelegate {
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
