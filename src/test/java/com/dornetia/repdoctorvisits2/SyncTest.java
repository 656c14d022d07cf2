/*
 * Tests Home's Sync Data and Send Visits buttons against the test server. A sync first uploads the
 * visits still stored locally, then downloads doctors, products, managers and settings into the
 * local database and preferences. Tests change the server data through the transform passed to
 * startServer to cover a newer version, broken rows and a duplicated visit. pendingVisit puts
 * visits in the local table, and rows counts a table through VisitDB.getTable.
 */
package com.dornetia.repdoctorvisits2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;

import com.dornetia.repdoctorvisits2.Activity.HomeActivity;
import com.dornetia.repdoctorvisits2.Database.VisitDB;

import org.junit.Test;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class SyncTest extends AppTest {
    private static final LocalDate TODAY = LocalDate.now();

    /**
     * Stores one local visit by user 1001 for the given doctor code at the current time; it stays
     * pending until a sync or Send Visits uploads it.
     */
    private void pendingVisit(String doctor) {
        Date now = new Date();
        new VisitDB(app).InsertVisit("1001", doctor, "Nasr City", "1", "P01", "P02", "0", "0",
                "30.0444", "31.2357", now, now.getTime(), "0", "0", "ok");
    }

    private HomeActivity home() {
        return launch(HomeActivity.class, new Intent(app, HomeActivity.class).putExtra("V_TYPE", "PM"));
    }

    private int rows(String table) {
        // try-with-resources closes the cursor once it has been counted.
        try (Cursor c = new VisitDB(app).getTable(table)) {
            return c.getCount();
        }
    }

    @Test
    public void syncDataSendsPendingVisitsThenStoresDoctorsProductsManagersAndSettings() {
        startServer();
        loggedInAs("1001");
        pendingVisit("2001");
        HomeActivity home = home();
        click(home, R.id.btnSyncData);

        assertEquals("Successfully Synced", toast());
        // The dialog shown during the sync is closed by the time success is reported.
        assertFalse(latestDialog().isShowing());
        assertEquals(0, new VisitDB(app).getVisitsCount());
        // The one pending visit reached the server, leaving two there and none stored locally.
        assertEquals(2, server.visits.size());
        assertEquals(6, rows("Doctor"));
        assertEquals(5, rows("AllProd"));
        assertEquals(4, rows("Manager"));
        // The visit reached the server before the download: the doctor comes back counted and covered today.
        try (Cursor c = new VisitDB(app).getTable("Doctor")) {
            c.moveToFirst();
            assertEquals("2001", c.getString(c.getColumnIndex("code")));
            assertEquals(1, c.getInt(c.getColumnIndex("vCount")));
            // The coverage date is stored as day/month/year without zero padding, unlike SyncMonth
            // below.
            assertEquals(TODAY.getDayOfMonth() + "/" + TODAY.getMonthValue() + "/" + TODAY.getYear(),
                    c.getString(c.getColumnIndex("CoverageDate")));
        }
        assertEquals("1", prefs("MyPrefsFile").getString("Sync", ""));
        // SyncMonth is two digits and SyncYear four; together with Sync they mark the current
        // month as synced.
        assertEquals(TODAY.format(DateTimeFormatter.ofPattern("MM")), prefs("MyPrefsFile").getString("SyncMonth", ""));
        assertEquals(String.valueOf(TODAY.getYear()), prefs("MyPrefsFile").getString("SyncYear", ""));
        // Range 500 and expenses on are the settings the server gives user 1001.
        assertEquals(500, prefs("distance").getInt("range", 0));
        assertEquals(true, prefs("expenses").getBoolean("Expenses_sw", false));
    }

    @Test
    public void anotherServerVersionOffersTheUpdateAndExpensesOffIsStored() {
        // The transform rewrites the server's version line, so the app sees a release other than
        // its own 5.6.0.
        startServer(d -> d.replace("5.6.0, Current release, 1/1/2024", "5.7.0, Faster sync, 1/6/2025"));
        loggedInAs("1002");
        HomeActivity home = home();
        click(home, R.id.btnSyncData);

        assertEquals("Successfully Synced", toast());
        AlertDialog update = latestDialog();
        assertEquals("New Version Available", shadowOf(update).getTitle().toString());
        // The message is built from the three comma-separated fields of that line.
        assertEquals(" Version : 5.7.0 \n Description : Faster sync \n Date :1/6/2025",
                shadowOf(update).getMessage().toString());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.dornetia.repdoctorvisits2",
                shadowOf(home).getNextStartedActivity().getDataString());
        // For user 1002 the server's settings differ: expenses off and range 300.
        assertEquals(false, prefs("expenses").getBoolean("Expenses_sw", true));
        assertEquals(300, prefs("distance").getInt("range", 0));
    }

    @Test
    public void aFailedSyncIsReportedAndKeepsTheStoredData() {
        loggedInAs("1001");
        synced();
        // A doctor row stored before the sync shows whether a failed sync left the stored data
        // untouched.
        insert("Doctor", VisitDB.DoctorHeader, "2001,Dr Hany Fawzy,10,Cardiology,1,A+,Nasr City,0,30.0444,31.2357,1/1/2013,1/1/2013,0");
        // A doctor row short of its last field, then a coverage range that is no number.
        String[] edits = {"1/1/2013, 1/1/2013, 1\n", "EXPS_ON, 500"};
        String[] broken = {"1/1/2013, 1/1/2013,\n", "EXPS_ON, abc"};
        for (int i = 0; i < edits.length; i++) {
            // Copied into locals because the lambda can capture only effectively final variables,
            // and i changes each round.
            String from = edits[i], to = broken[i];
            // replaceFirst alters only the first match in the server data; each round's server is
            // stopped at its end, so the next round starts a fresh one.
            startServer(d -> d.replaceFirst(from, to));
            click(home(), R.id.btnSyncData);
            assertEquals("Sync Failed", toast());
            assertEquals(1, rows("Doctor"));
            assertEquals("1", prefs("MyPrefsFile").getString("Sync", ""));
            server.stop();
        }
        // Without the phone permission a pending visit stays unsent, and the sync does not run.
        startServer();
        pendingVisit("2001");
        // Denied after startServer and pendingVisit, so the missing permission is the only
        // difference from a successful sync.
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_PHONE_STATE);
        click(home(), R.id.btnSyncData);
        assertEquals("Sync Failed", toast());
        assertEquals(1, new VisitDB(app).getVisitsCount());
    }

    @Test
    public void sendVisitsSendsTheCountedVisitsAndDropsTheDuplicatedOne() {
        String dte = TODAY.format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        // The appended line gives the server a visit for doctor 2005 dated today, which the
        // pending 2005 visit below duplicates.
        startServer(d -> d + "\n1001, 2005, Maadi, 1, P01, 0, 0, 0, 29.9602, 31.2569, " + dte + ", 9, 0, 0, 0, ok\n");
        loggedInAs("1001");
        pendingVisit("2001");
        pendingVisit("2005");
        HomeActivity home = home();
        View card = home.findViewById(R.id.cvSyncVisits);
        // Two pending visits make the Send Visits card visible, with their count as the button
        // text.
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("2", ((Button) home.findViewById(R.id.btnSyncVisits)).getText().toString());

        click(home, R.id.btnSyncVisits);
        assertEquals("2 Visit(s) sent ", toast());
        // Two are reported sent, yet the server's list grows by only one: the 2005 visit it
        // already held is not added again.
        assertEquals(3, server.visits.size());
        assertEquals(0, new VisitDB(app).getVisitsCount());
        // With nothing left pending, the card is hidden.
        assertEquals(View.GONE, card.getVisibility());
    }
}
