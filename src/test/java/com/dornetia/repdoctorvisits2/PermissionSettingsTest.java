/*
 * Checks what Home does when the phone-call permission asked for by contact-us is denied. While
 * Android would still show a rationale, only a toast appears. Once it would not, a dialog leads to
 * the app's own settings page. The test calls onRequestPermissionsResult by hand with the request
 * code Home used, and toggles shouldShowRequestPermissionRationale on the package-manager shadow
 * between the two denials.
 */
package com.dornetia.repdoctorvisits2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import com.dornetia.repdoctorvisits2.Activity.HomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PermissionSettingsTest extends AppTest {
    private static final String[] CALL = {Manifest.permission.CALL_PHONE};

    @Test
    public void aPermissionDeniedForGoodLeadsToTheAppSettings() {
        HomeActivity home = launch(HomeActivity.class, new Intent(app, HomeActivity.class).putExtra("V_TYPE", "PM"));
        click(home, R.id.btnContactUs);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The request code is taken from the real request, so the results passed in by hand reach
        // Home's handler for it.
        int code = shadowOf(home).getLastRequestedPermission().requestCode;
        // Reading it here keeps the final checks limited to what the settings dialog starts.
        shadowOf(home).getNextStartedActivity(); // the permission screen
        // Denied while Android may still explain it: only a toast.
        Dialog contactUs = ShadowDialog.getLatestDialog();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CALL[0], true);
        home.onRequestPermissionsResult(code, CALL, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission(s) Denied", toast());
        // The latest dialog is still the contact-us one, so the first denial opened no dialog.
        assertSame(contactUs, ShadowDialog.getLatestDialog());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CALL[0], false);
        home.onRequestPermissionsResult(code, CALL, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The second denial shows the rationale text, with Exit as its negative button.
        assertEquals(app.getString(R.string.permissionRationaleMsg), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Exit", ((Button) dialog.findViewById(android.R.id.button2)).getText().toString());
        dialog.findViewById(android.R.id.button1).performClick();
        // idle runs the work the click posted, so the settings intent has been started before it
        // is read.
        idle();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // The positive button started exactly one activity.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

}
