/*
 * Each helper checks one runtime permission through a new PermissionManager. When the permission
 * is held, it returns true at once. Otherwise it starts a system request and returns false, and
 * the user's answer arrives later through the activity's permission-result callback. Because the
 * manager is local, its request code and flags are not kept after the helper returns.
 */
package com.dornetia.repdoctorvisits2.Class;

import android.Manifest;
import android.app.Activity;

public class RequiredPermission {

    public static boolean hasPhonePermission(Activity activity) {
        PermissionManager permissionManager = new PermissionManager(activity);
        String[] permissions = {Manifest.permission.READ_PHONE_STATE};
        if (permissionManager.hasPermissions(permissions)) return true;
        permissionManager.requestPermissions(permissions);
        return false;
    }

    /**
     * The caller's code is passed through to requestPermissions, so the result callback can tell
     * this request apart from ones that use the default code.
     */
    public static boolean hasPhonePermission(Activity activity, int code) {
        PermissionManager permissionManager = new PermissionManager(activity);
        String[] permissions = {Manifest.permission.READ_PHONE_STATE};
        if (permissionManager.hasPermissions(permissions)) return true;
        permissionManager.requestPermissions(permissions, code);
        return false;
    }

    public static boolean hasCallPermission(Activity activity) {
        PermissionManager permissionManager = new PermissionManager(activity);
        String[] permissions = {Manifest.permission.CALL_PHONE};
        if (permissionManager.hasPermissions(permissions)) return true;
        permissionManager.requestPermissions(permissions);
        return false;
    }
    public static boolean hasLocationPermission(Activity activity) {
        PermissionManager permissionManager = new PermissionManager(activity);
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        if (permissionManager.hasPermissions(permissions)) return true;
        permissionManager.requestPermissions(permissions);
        return false;
    }

}
