/*
 * Drives Home and Login through Robolectric to check two device-level behaviours: the contact-us
 * button phoning support, and the warnings shown when automatic time is off or no SIM is present.
 * Each scenario opens the screen, answers its dialog and then reads the next started activity from
 * the shadow. The contact-us flow runs twice, so the second pass shows the call going out directly
 * once the permission is already held.
 */
package com.dornetia.repdoctorvisits2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.dornetia.repdoctorvisits2.Activity.HomeActivity;
import com.dornetia.repdoctorvisits2.Activity.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class HomeDeviceTest extends AppTest {
    private static final String[] CALL = {Manifest.permission.CALL_PHONE};

    /**
     * Home is launched with V_TYPE "PM", the same extra the other Home tests pass.
     */
    private HomeActivity home() {
        return launch(HomeActivity.class, new Intent(app, HomeActivity.class).putExtra("V_TYPE", "PM"));
    }

    private static void contactUsOk(Activity home) {
        click(home, R.id.btnContactUs);
        assertEquals(" Calling I.T. : Sam Carter ", shadowOf(latestDialog()).getMessage().toString());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Takes the next started activity off the shadow, so it must run once per expected call; any
     * earlier unread intent would be taken instead.
     */
    private static void assertCalledSupport(Activity home) {
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01000000000", call.getDataString());
    }

    @Test
    public void contactUsCallsSupportAskingForTheCallPermissionFirst() {
        HomeActivity home = home();
        contactUsOk(home);
        assertNotEquals(Intent.ACTION_CALL, shadowOf(home).getNextStartedActivity().getAction()); // the permission screen
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(CALL[0], asked.requestedPermissions[0]);
        // The grant is recorded on the application shadow first, so the permission is really held
        // when the result is delivered, as on a device.
        shadowOf(app).grantPermissions(CALL);
        home.onRequestPermissionsResult(asked.requestCode, CALL, new int[]{PackageManager.PERMISSION_GRANTED});
        assertCalledSupport(home);

        // With the permission now held, the second contact-us goes straight to the call with no
        // permission screen in between.
        contactUsOk(home);
        assertCalledSupport(home);
    }

    @Test
    public void withoutAutomaticTimeLoginAndHomeSendTheUserToDateSettingsAndWithoutSimTellHim() {
        // "auto_time" set to 0 turns automatic network time off in the system settings Robolectric
        // keeps.
        Settings.System.putInt(app.getContentResolver(), "auto_time", 0);
        assertDateNotice(launch(LoginActivity.class));
        assertDateNotice(home());

        Settings.System.putInt(app.getContentResolver(), "auto_time", 1);
        // Automatic time is switched back on first, so the missing SIM is the only thing left to
        // raise the dialog checked next.
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        home();
        assertEquals("خطأ:", shadowOf(latestDialog()).getTitle().toString());
    }

    /**
     * Login and Home show the same notice, and its negative button is the one that opens the date
     * settings.
     */
    private static void assertDateNotice(Activity screen) {
        assertEquals("Notice :", shadowOf(latestDialog()).getTitle().toString());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }
}
