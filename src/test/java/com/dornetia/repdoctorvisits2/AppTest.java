/*
 * Base class for the app's Robolectric tests. Before each test it gives the phone a ready SIM and
 * READ_PHONE_STATE and makes AsyncTasks run inline on the calling thread; after each test it stops
 * any ServiceStub and clears the static login state. The helpers set up app state (login, sync
 * preferences, database rows, loss of network), start screens, drain the main looper, and read
 * back toasts, dialogs and started activities.
 */
package com.dornetia.repdoctorvisits2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.dornetia.repdoctorvisits2.Class.Global_Variables;
import com.dornetia.repdoctorvisits2.Class.Service;
import com.dornetia.repdoctorvisits2.Database.VisitDB;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.UnaryOperator;

import server.ServiceStub;

/**
 * Common ground of the app's tests: Robolectric's phone with a ready SIM and the phone permission,
 * AsyncTasks run in place, and the service stand-in on the port the JVM's HTTP proxy names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Taken from the http.proxyPort system property, or 18089 when it is unset, so the ServiceStub
     * listens where the JVM's HTTP proxy points.
     */
    protected static final int PORT = Integer.getInteger("http.proxyPort", 18089);
    protected static final String SERVER = "http://127.0.0.1:" + PORT + "/Service.asmx";
    protected Application app;
    protected ServiceStub server;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        // Each AsyncTask runs to completion inside execute, so a test sees its results right after
        // the call that started it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The app's TelephonyManager reads need this permission and throw without it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimSerialNumber("8920100000000001");
    }

    @After
    public void tearDownApp() {
        // server is null in tests that never started one.
        if (server != null) server.stop();
        // These statics outlive a test, so they are cleared to start the next test logged out.
        Service.WIP = "";
        Global_Variables.UserNo = null;
    }

    protected void startServer() {
        server = new ServiceStub(PORT, Path.of("stubs/server/data.txt"));
        server.start();
    }

    /** Starts the stand-in on a temporary copy of data.txt changed by edit ([visits] is its last section). */
    protected void startServer(UnaryOperator<String> edit) {
        try {
            Path copy = Files.createTempFile("data", ".txt");
            // The copy is removed when the JVM exits, not when the test ends.
            copy.toFile().deleteOnExit();
            // edit receives the whole file as one string, so appending lines to it adds rows to
            // the last section.
            Files.writeString(copy, edit.apply(Files.readString(Path.of("stubs/server/data.txt"))));
            server = new ServiceStub(PORT, copy);
        } catch (IOException e) {
            // Wrapped so the helper can be called without a throws clause.
            throw new UncheckedIOException(e);
        }
        server.start();
    }

    /** From here on AsyncTasks run on a worker thread, as on a phone; what throws there fails the test. */
    protected static void tasksOnAWorkerThread() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // A one-element array lets the handler lambda hand back the throwable, since a
            // captured local must be effectively final.
            Throwable[] thrown = new Throwable[1];
            Thread worker = new Thread(task);
            worker.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
            worker.start();
            try {
                // join keeps execute synchronous and guarantees the handler's write is visible
                // before thrown[0] is read.
                worker.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // An exception on another thread does not fail JUnit by itself, so it is rethrown here
            // on the test thread.
            if (thrown[0] != null) throw new AssertionError("an AsyncTask failed on its worker thread", thrown[0]);
        });
    }

    /** The phone loses its networks. */
    protected void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
    }

    /** The rep is logged in and the app knows the server, as after a login. */
    protected void loggedInAs(String rep) {
        Global_Variables.UserNo = rep;
        Service.WIP = SERVER;
        prefs("MyPrefsFile").edit().putString("WIP", SERVER).commit();
    }

    /** The prefs a successful sync this month leaves. */
    protected void synced() {
        Date now = new Date();
        prefs("MyPrefsFile").edit().putString("Sync", "1").putString("SyncMonth", new SimpleDateFormat("MM").format(now))
                .putString("SyncYear", new SimpleDateFormat("yyyy").format(now)).commit();
    }

    /** Stores rows as a sync does; each row gives the header's cells, comma-separated. */
    protected void insert(String table, String[] header, String... rows) {
        for (String row : rows) {
            // A plain split: cells cannot contain commas, extra cells are ignored, and a row with
            // fewer cells than the header throws ArrayIndexOutOfBoundsException.
            String[] cells = row.split(",");
            ContentValues values = new ContentValues();
            for (int i = 0; i < header.length; i++) values.put(header[i], cells[i].trim());
            new VisitDB(app).InsertRow(table, values);
        }
    }

    protected SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, 0);
    }

    protected static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        // setup drives the activity through create, start and resume until it is visible; idle
        // then runs whatever those steps posted to the main looper.
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        idle();
        return started;
    }

    protected <T extends Activity> T launch(Class<T> activity) {
        return launch(activity, new Intent(app, activity));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static void clickDialog(int button) {
        latestDialog().getButton(button).performClick();
        idle();
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Opens, with its intent, the screen the given one started. A finished screen's receivers go
     * with it, as on Android (Robolectric keeps them).
     */
    protected static Activity follow(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity removes the intent it returns, so a later call, or nextActivity
        // afterwards, sees the next intent or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        Application app = from.getApplication();
        // Only receivers registered by the finishing screen itself or by its base context are
        // unregistered.
        if (from.isFinishing())
            for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers())
                if (receiver.context == from || receiver.context == from.getBaseContext())
                    app.unregisterReceiver(receiver.broadcastReceiver);
        // The new screen is launched with the same intent, so its extras arrive as sent.
        return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** The class name of the next activity the given one started, or null. */
    protected static String nextActivity(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Also null for an intent with no component, such as an implicit one.
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }
}
