package com.dornetia.repdoctorvisits2.Class;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dornetia.repdoctorvisits2.R;

/**
 * Runtime permission checks and requests for one Activity. Also handles the result callback,
 * sending the user to app settings when a permission can no longer be requested.
 */
public class PermissionManager {
    /**
     * Used by requestPermissions(String[]). onRequestPermissionsResult acts only on this code or
     * on the last custom code.
     */
    private final int DEFAULT_PERMISSION_CODE = 5;
    // this code can be used for calling onRequestPermissionsResult
    private int CUSTOM_PERMISSION_CODE;
    private boolean hasUniqueCode;
    public boolean isPermissionGranted;
    private final Activity activity;

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Below API 23 permissions are granted at install time, so this returns true without checking.
     * An empty array also returns true.
     */
    boolean hasPermissions(@NonNull String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            for (String permission : permissions)
                if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED)
                    return false;
        return true;
    }

    void requestPermissions(@NonNull String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, DEFAULT_PERMISSION_CODE);
    }

    /**
     * Stores the code so the result callback recognises it. Only the most recent custom code is
     * kept.
     */
    void requestPermissions(@NonNull String[] permissions, int code) {
        hasUniqueCode = true;
        CUSTOM_PERMISSION_CODE = code;
        ActivityCompat.requestPermissions(activity, permissions, code);
    }

    /**
     * True if at least one permission may still show a rationale, that is, it was not denied with
     * "don't ask again".
     */
    private boolean shouldShowRequestPermissionRationale(Activity activity, @NonNull String[] permissions) {
        for (String permission : permissions)
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
                return true;
        return false;
    }

    /**
     * isPermissionGranted is overwritten for each entry, so it ends up reflecting only the last
     * entry of the arrays. canAskAgain decides whether a temporary denial is requested again.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults, boolean canAskAgain) {
        // if permissions were not granted
        // @requestCode is the code that has been used for requesting permissions . this means :
        // 1- this is custom requestCode ----> then calling onRequestPermissionsResult is the result
        // of requestPermissions(permissions,myRequestCode) .
        // 2- this is default requestCode -----> then calling onRequestPermissionsResult is the result
        // of requestPermissions(permissions)
        if (((requestCode == DEFAULT_PERMISSION_CODE) || (hasUniqueCode && (requestCode == CUSTOM_PERMISSION_CODE)))) {

            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    isPermissionGranted = false;
                    // The rationale check covers the whole array, not just permissions[i]. One
                    // dialog is built for each denied entry.
                    if (!shouldShowRequestPermissionRationale(activity, permissions)) {

                        new AlertDialog.Builder(activity).setMessage(R.string.permissionRationaleMsg).
                                setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openAppSettings();
                                        Toast.makeText(activity.getApplicationContext(), "click on " + "Permissions", Toast.LENGTH_LONG).show();
                                    }
                                }).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Ends the whole process, not only this activity.
                                System.exit(0);
                            }
                        }).create().show();

                        // in this case permission is permanent denied
                        // so , tell user to enable permission via app settings menu.

                    } else {
                        // at least one permission is temporary denied . means the user clicked
                        // the deny button , but not the deny and don't ask again box.
                        // so , ask again if allowed , otherwise just make a toast.
                        if (canAskAgain) {
                            // The repeated request uses the default code, even when the first
                            // request used a custom one.
                            requestPermissions(permissions);
                        } else {
                            Toast.makeText(activity.getApplicationContext(), "Permission(s) Denied", Toast.LENGTH_LONG).show();
                        }
                    }
                } else isPermissionGranted = true;
            }
        }
    }

    // open application info screen
    // location : Setting -> Applications -> AppName - > Permissions
    private void openAppSettings() {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK opens the settings screen in its own task.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
    }


}
