/*
 * Checks the AM_PMActivity home screen against doctors stored the way a sync stores them. It
 * covers the coverage percentage, the expenses card that a preference switches on, two menu items,
 * and the coverage list with its per-doctor dialog. The eighth cell of each doctor row is that
 * doctor's visit count.
 */
package com.dornetia.repdoctorvisits2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dornetia.repdoctorvisits2.Activity.AM_PMActivity;
import com.dornetia.repdoctorvisits2.Activity.Doctor_PMCoverageActivity;
import com.dornetia.repdoctorvisits2.Activity.LoginActivity;
import com.dornetia.repdoctorvisits2.Database.VisitDB;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AmPmTest extends AppTest {

    @Test
    public void cardsShowCoverageAndExpensesAndTheMenuClearsEverything() {
        // PM doctors of classes A+, A and B need 3 + 2 + 1 visits; 2 are done. C and AM doctors do not count.
        insert("Doctor", VisitDB.DoctorHeader,
                "2001,Dr Hany Fawzy,10,Cardiology,1,A+,Nasr City,1,30.0444,31.2357,1/1/2013,1/1/2013,0",
                "2002,Dr Sara Nabil,11,Pediatrics,1,A,Nasr City,1,30.0450,31.2360,1/1/2013,1/1/2013,0",
                "2003,Dr Karim Zaki,13,Internal,1,B,Maadi,0,29.9602,31.2569,1/1/2013,1/1/2013,0",
                "2004,Dr Laila Hassan,10,Cardiology,2,C,Heliopolis,4,30.0447,31.2365,1/1/2013,1/1/2013,0",
                "2005,Dr Nour Ali,11,Pediatrics,2,A,Dokki,2,30.0438,31.2352,1/1/2013,1/1/2013,1");
        // Two visits done out of the 3 + 2 + 1 = 6 needed shows as 33.0%.
        AM_PMActivity amPm = launch(AM_PMActivity.class);
        assertEquals("33.0%", ((TextView) amPm.findViewById(R.id.txtCoverage)).getText().toString());
        assertEquals(View.GONE, amPm.findViewById(R.id.cvExpenses).getVisibility());
        prefs("expenses").edit().putBoolean("Expenses_sw", true).commit();
        // The screen is launched again to pick up the switch.
        amPm = launch(AM_PMActivity.class);
        assertEquals(View.VISIBLE, amPm.findViewById(R.id.cvExpenses).getVisibility());

        // The second menu item shows the app version as a toast.
        shadowOf(amPm).clickMenuItem(Menu.FIRST + 1);
        assertEquals("5.6.0", toast());

        // The rep is logged in, synced and has a stored visit, so the last menu item has state to
        // clear.
        loggedInAs("1001");
        synced();
        prefs("MyPrefsFile").edit().putString("UserNo", "1001").putString("Password", "PASS1001").commit();
        new VisitDB(app).InsertVisit("1001", "2001", "Nasr City", "1", "P01", "0", "0", "0", "30.0444", "31.2357",
                null, System.currentTimeMillis(), "0", "0", "");
        // The fourth menu item empties the Doctor and Visit tables, removes the login and sync
        // preferences, and opens LoginActivity.
        shadowOf(amPm).clickMenuItem(Menu.FIRST + 3);
        for (String table : new String[]{"Doctor", "Visit"})
            assertEquals(0, new VisitDB(app).getTable(table).getCount());
        for (String key : new String[]{"UserNo", "Password", "Sync", "SyncMonth", "WIP"})
            assertNull(key, prefs("MyPrefsFile").getString(key, null));
        assertEquals(LoginActivity.class.getName(), nextActivity(amPm));
    }

    @Test
    public void coverageNeedsASyncThenListsWhoIsStillToCoverFirstTheUnvisited() throws Exception {
        // Ten doctors cover each case: unvisited, part-visited and fully visited doctors of
        // classes A++, A+, A and B, plus a class C doctor and an AM doctor that never appear.
        insert("Doctor", VisitDB.DoctorHeader,
                "2001,Dr Zaki,10,Cardiology,1,A+,Nasr City,0,0,0,1/1/2013,1/1/2013,0",
                "2002,Dr Basma,11,Pediatrics,1,A,Nasr City,1,0,0,1/1/2013,5/3/2024,0",
                "2003,Dr Adel,12,Dermatology,1,A,Nasr City,0,0,0,1/1/2013,1/1/2013,0",
                "2004,Dr Amr,10,Cardiology,1,A+,Nasr City,1,0,0,1/1/2013,1/1/2013,0",
                "2005,Dr Badr,13,Internal,1,B,Maadi,0,0,0,1/1/2013,1/1/2013,0",
                "2006,Dr Done,11,Pediatrics,1,A,Nasr City,2,0,0,1/1/2013,1/1/2013,0",
                "2007,Dr Class C,10,Cardiology,1,C,Nasr City,0,0,0,1/1/2013,1/1/2013,0",
                "2008,Dr Morning,11,Pediatrics,2,A,Dokki,0,0,0,1/1/2013,1/1/2013,1",
                "2009,Dr Yasser,10,Cardiology,1,A++,Nasr City,0,0,0,1/1/2013,1/1/2013,0",
                "2010,Dr Four Done,10,Cardiology,1,A++,Nasr City,4,0,0,1/1/2013,1/1/2013,0");
        AM_PMActivity amPm = launch(AM_PMActivity.class);
        // Without the sync preferences the button only shows a toast and starts nothing.
        click(amPm, R.id.btnCoverage);
        assertEquals("Please Sync. first", toast());
        assertNull(nextActivity(amPm));

        synced();
        click(amPm, R.id.btnCoverage);
        Activity coverage = follow(amPm);
        assertEquals(Doctor_PMCoverageActivity.class, coverage.getClass());
        ListView list = coverage.findViewById(R.id.lvDoctor);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((String) list.getAdapter().getItem(i));
        // Unvisited doctors come first, then the part-visited ones, each group in the order A++,
        // A+, A, B. Doctors with all their needed visits drop out, such as the A++ doctor with 4
        // visits and the A doctor with 2.
        assertEquals(List.of("Dr Yasser[Cardiology]", "Dr Zaki[Cardiology]", "Dr Adel[Dermatology]", "Dr Badr[Internal]", "Dr Amr[Cardiology]", "Dr Basma[Pediatrics]"), rows);

        // Position 5 is the last row, the class A doctor with one visit out of two, so the dialog
        // shows 1 visit still needed.
        list.performItemClick(null, 5, 5);
        idle();
        String info = shadowOf(latestDialog()).getMessage().toString();
        assertEquals(" Doctor  :Dr Basma\n Code    :2002\n Special : Pediatrics\n Class : A\n last Visit Date : 5/3/2024\n"
                + "______________________\n\n Is Covered : No\n visit Count : 1\n visit Needed : 1", info);
    }
}
