/*
 * Checks one runtime permission and starts a system request when it is missing; verify then reads
 * the grant results that come back to the activity's permission callback.
 */
package com.norvavik.dalratix.api;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtil {

    /**
     * True means already granted; false means a request has started and its answer arrives later
     * under requestCode.
     */
    public static boolean request(Activity activity, String permission, int requestCode) {
        int result = ContextCompat.checkSelfPermission(activity, permission);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            String[] permissions = new String[]{permission};
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            return false;
        }
    }

    public static boolean verify(int[] grantResults) {
        // An empty result array, as when the request is interrupted, counts as denied.
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
