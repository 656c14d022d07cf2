/*
 * Exercises the login screen end to end against the local test server: setting the server address
 * from the menu, password checks, remembered credentials, the version and update menu entries,
 * mailing app errors, and the help screens. openLogin must run before logIn, because the login
 * request needs the address it sets. Tests that need no server skip startServer and launch Login
 * directly. Options-menu items are reached by ids counted from Menu.FIRST.
 */
package com.dornetia.repdoctorvisits2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dornetia.repdoctorvisits2.Activity.AM_PMActivity;
import com.dornetia.repdoctorvisits2.Activity.LoginActivity;
import com.dornetia.repdoctorvisits2.Class.Service;
import com.dornetia.repdoctorvisits2.Help.Doctor_HelpActivity;
import com.dornetia.repdoctorvisits2.Help.Help_DetailActivity;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class LoginTest extends AppTest {
    /**
     * Login's menu ids as the tests use them: FIRST+1 shows the version, +2 opens the store, +3
     * asks for the server address and +4 mails the app errors.
     */
    private static final int MENU_VERSION = Menu.FIRST + 1;
    private static final int MENU_SERVER_IP = Menu.FIRST + 3;

    private LoginActivity openLogin() {
        LoginActivity login = launch(LoginActivity.class);
        // A new install: the user points the app at the server from the menu.
        shadowOf(login).clickMenuItem(MENU_SERVER_IP);
        // The server-address dialog's content view is the address field itself, and it is empty on
        // a fresh install.
        EditText address = (EditText) shadowOf(latestDialog()).getView();
        assertEquals("", address.getText().toString());
        address.setText("http://127.0.0.1:" + PORT);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog sets Service.WIP, which the later login requests go to.
        assertEquals(SERVER, Service.WIP);
        return login;
    }

    /**
     * Fills the form and presses Login; remember decides whether the credentials are kept for the
     * next launch.
     */
    private void logIn(LoginActivity login, String user, String password, boolean remember) {
        ((EditText) login.findViewById(R.id.etUserNo)).setText(user);
        ((EditText) login.findViewById(R.id.etPass)).setText(password);
        ((CheckBox) login.findViewById(R.id.cbRemember)).setChecked(remember);
        click(login, R.id.btnLogin);
    }

    @Test
    public void rightPasswordOpensAmPmAndRememberedLoginSkipsTheServer() {
        startServer();
        LoginActivity login = openLogin();
        logIn(login, "1001", "pass1001", true);
        assertEquals("Login Successfully", toast());
        assertEquals(AM_PMActivity.class.getName(), nextActivity(login));
        // The password typed as pass1001 is stored upper-cased, and the server address is saved
        // beside it.
        assertEquals("PASS1001", prefs("MyPrefsFile").getString("Password", ""));
        assertEquals(SERVER, prefs("MyPrefsFile").getString("WIP", ""));

        // After this no server is running for the rest of the test, so the second login can only
        // succeed from the remembered credentials.
        server.stop();
        server = null;
        LoginActivity again = launch(LoginActivity.class);
        // The remembered user number is filled in on launch, so pressing Login alone is enough.
        assertEquals("1001", ((EditText) again.findViewById(R.id.etUserNo)).getText().toString());
        click(again, R.id.btnLogin);
        assertEquals(AM_PMActivity.class.getName(), nextActivity(again));
    }

    @Test
    public void wrongPasswordUnknownUserAndEmptyFieldsAreRefused() {
        startServer();
        LoginActivity login = openLogin();
        logIn(login, "1001", "nope", false);
        assertEquals("Wrong Password", toast());
        logIn(login, "9999", "x", false);
        assertEquals("Error:User not found", toast());
        // Empty fields get their own message, distinct from the two server answers above.
        logIn(login, "", "", false);
        assertEquals("Please enter user name and password!", toast());
        // None of the three refusals opened another screen.
        assertNull(nextActivity(login));

        // Offline, a retry does not take the password fetched earlier for another user.
        logIn(login, "1001", "nope", false);
        server.stop();
        server = null;
        // User 1002 with the password the server gave for 1001 must not pass offline; the network
        // error is shown instead and no user number is saved.
        logIn(login, "1002", "pass1001", false);
        assertEquals("Network Error: \nPlease Connect To The Internet", toast());
        assertNull(nextActivity(login));
        assertEquals("", prefs("MyPrefsFile").getString("UserNo", ""));
    }

    @Test
    public void menuShowsVersionAndOffersTheStoreUpdate() {
        LoginActivity login = launch(LoginActivity.class);
        shadowOf(login).clickMenuItem(MENU_VERSION);
        assertEquals("5.6.0", toast());
        // Menu.FIRST + 2 opens the store page for the app's own package.
        shadowOf(login).clickMenuItem(Menu.FIRST + 2);
        Intent update = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertTrue(update.getDataString().endsWith("id=com.dornetia.repdoctorvisits2"));
    }

    @Test
    public void sendAppErrorsMailsTheEncodedAppInfo() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etUserNo)).setText("1001");
        shadowOf(login).clickMenuItem(Menu.FIRST + 4);
        // The mail intent is wrapped in a chooser, so it is read back from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(login).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The body is sent compressed; Service.decompress turns it back into the "key = value"
        // lines checked next.
        String text = Service.decompress(mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(text, text.contains("UserNo = 1001\n"));
        assertTrue(text, text.contains("Version = 5.6.0\n"));
    }

    @Test
    public void helpListsFourTopicsEachOpeningItsText() {
        Doctor_HelpActivity help = launch(Doctor_HelpActivity.class);
        ListView topics = (ListView) help.findViewById(R.id.lvDoctor);
        assertEquals(4, topics.getAdapter().getCount());
        // Each topic is clicked in turn, and its detail screen is launched from the intent that
        // click started, as the system would do.
        for (int i = 0; i < 4; i++) {
            shadowOf(topics).performItemClick(i);
            Intent detail = shadowOf(help).getNextStartedActivity();
            Help_DetailActivity shown = launch(Help_DetailActivity.class, detail);
            assertEquals(topics.getAdapter().getItem(i), ((TextView) shown.findViewById(R.id.tvTitle)).getText().toString());
            assertTrue(((TextView) shown.findViewById(R.id.tvTxt1)).getText().length() > 0);
            // Back on a detail screen starts the help list, which the next line reads as its next
            // started activity.
            shown.onBackPressed();
            assertEquals(Doctor_HelpActivity.class.getName(), nextActivity(shown));
        }
    }
}
