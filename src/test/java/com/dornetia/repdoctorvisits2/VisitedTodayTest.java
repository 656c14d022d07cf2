/*
 * Drives the visited-today screen with Robolectric against the SOAP stub server. The first test
 * seeds a visit dated today, opens the list from the AM/PM screen, deletes the visit by long
 * press, and checks both the server's stored visits and the local Doctor row. The second deletes
 * with the connection gone and expects a refusal. The third expects an empty day to send the rep
 * back. Each test starts the server and logs in as rep 1001 before launching any activity, and the
 * visit date uses the MM/dd/yyyy form that the stub's GetVisited1 compares with today.
 */
package com.dornetia.repdoctorvisits2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.ListView;

import com.dornetia.repdoctorvisits2.Activity.AM_PMActivity;
import com.dornetia.repdoctorvisits2.Activity.Doctor_VisitedDoctorsActivity;
import com.dornetia.repdoctorvisits2.Database.VisitDB;

import org.junit.Test;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class VisitedTodayTest extends AppTest {
    /**
     * Taken once when the class loads, so a run that crosses midnight can give dates that the
     * stub's own LocalDate.now() no longer matches.
     */
    private static final LocalDate TODAY = LocalDate.now();

    @Test
    public void todaysVisitIsListedAndLongPressDeletesItOnServerAndLocally() {
        String dte = TODAY.format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        // The appended data line's cells follow ServiceStub.VISIT_FIELDS: rep 1001, doctor 2001,
        // date dte, hour 9, minute 5.
        startServer(d -> d + "\n1001, 2001, Nasr City, 1, P01, 0, 0, 0, 30.0444, 31.2357, " + dte + ", 9, 5, 0, 0, ok\n");
        loggedInAs("1001");
        // The local doctor as a sync after that visit leaves it: counted and covered today.
        ContentValues doctor = new ContentValues();
        doctor.put("code", "2001");
        doctor.put("vCount", 1);
        // Day, month and year without zero padding, the same form the stub's RepSync50 writes for
        // a doctor visited today.
        doctor.put("CoverageDate", TODAY.getDayOfMonth() + "/" + TODAY.getMonthValue() + "/" + TODAY.getYear());
        new VisitDB(app).InsertDoctor(doctor);

        AM_PMActivity amPm = launch(AM_PMActivity.class);
        click(amPm, R.id.btnVisited);
        assertEquals(Doctor_VisitedDoctorsActivity.class.getName(), nextActivity(amPm));
        assertTrue(amPm.isFinishing());

        Doctor_VisitedDoctorsActivity visited = launch(Doctor_VisitedDoctorsActivity.class);
        ListView list = visited.findViewById(R.id.lvDoctor);
        assertEquals(1, list.getAdapter().getCount());
        // Hour and minute are shown unpadded, so 9 and 5 read 9:5.
        assertEquals("Dr Hany Fawzy  9:5", list.getAdapter().getItem(0));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals("Delete Visit ? \nDr Hany Fawzy", shadowOf(latestDialog()).getMessage().toString());
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Deleted", toast());
        assertEquals(AM_PMActivity.class.getName(), nextActivity(visited));
        assertTrue(server.visits.stream().noneMatch(v -> v.get("DTE").equals(dte)));
        try (Cursor row = new VisitDB(app).getTable("Doctor")) {
            row.moveToFirst();
            assertEquals(0, row.getInt(row.getColumnIndex("vCount")));
            // This is the value the stub's RepSync50 gives a doctor with no visit today.
            assertEquals("1/1/2013", row.getString(row.getColumnIndex("CoverageDate")));
        }
    }

    @Test
    public void offlineADeleteIsRefusedAndTheListClosesWithoutCrashing() {
        String dte = TODAY.format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        startServer(d -> d + "\n1001, 2001, Nasr City, 1, P01, 0, 0, 0, 30.0444, 31.2357, " + dte + ", 9, 5, 0, 0, ok\n");
        loggedInAs("1001");
        tasksOnAWorkerThread();
        Doctor_VisitedDoctorsActivity visited = launch(Doctor_VisitedDoctorsActivity.class);
        ListView list = visited.findViewById(R.id.lvDoctor);
        // Cut only after the list has loaded, so the row is there to long-press while the delete
        // is expected to fail.
        offline();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Error!", toast());
        assertTrue(server.visits.stream().anyMatch(v -> v.get("DTE").equals(dte)));

        visited = launch(Doctor_VisitedDoctorsActivity.class);
        assertEquals("no Connection", toast());
        assertTrue(visited.isFinishing());
    }

    @Test
    public void noVisitsTodayReturnsToAmPm() {
        // No visit line is appended here, unlike the two tests above.
        startServer();
        loggedInAs("1001");
        Doctor_VisitedDoctorsActivity visited = launch(Doctor_VisitedDoctorsActivity.class);
        assertEquals("No Visits Today", toast());
        assertTrue(visited.isFinishing());
        assertEquals(AM_PMActivity.class.getName(), nextActivity(visited));
    }
}
