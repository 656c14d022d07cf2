/*
 * Tests the adverse-effect report screen. Its product and age-group spinners are filled from the
 * server. A complete report is posted and the app returns to AM_PM, while an incomplete one is
 * refused with nothing sent. When it opens offline, the screen shows an error and closes. openPV
 * starts the server and logs in as user 1001 before launching, because the lists are loaded as the
 * screen opens.
 */
package com.dornetia.repdoctorvisits2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import com.dornetia.repdoctorvisits2.Activity.AM_PMActivity;
import com.dornetia.repdoctorvisits2.Activity.PVActivity;

import org.junit.Test;

import java.util.Map;

public class PVTest extends AppTest {

    private PVActivity openPV() {
        startServer();
        loggedInAs("1001");
        return launch(PVActivity.class);
    }

    private static void fill(PVActivity pv, int id, String text) {
        ((EditText) pv.findViewById(id)).setText(text);
    }

    @Test
    public void reportWithTheChosenProductAndAgeGroupReachesTheServer() {
        PVActivity pv = openPV();
        Spinner products = pv.findViewById(R.id.spnr_prodName);
        Spinner ages = pv.findViewById(R.id.spnr_ageGroup);
        // Five products and three age groups come from the server data.
        assertEquals(5, products.getAdapter().getCount());
        assertEquals("Dermacure Cream", products.getAdapter().getItem(2));
        assertEquals(3, ages.getAdapter().getCount());
        assertEquals("Elderly", ages.getAdapter().getItem(2));

        // Positions become the codes checked below: product position 2 is sent as P03, age-group
        // position 2 as "3" and gender position 1 as "F".
        products.setSelection(2);
        ages.setSelection(2);
        ((Spinner) pv.findViewById(R.id.spnr_gender)).setSelection(1);
        fill(pv, R.id.txtAdverseEffect, "Rash");
        fill(pv, R.id.txtDoctorName, "Dr Omar Tarek");
        click(pv, R.id.pvBtnSend);

        assertEquals("Sent Successfully", toast());
        assertEquals(AM_PMActivity.class.getName(), nextActivity(pv));
        // The patient name was never filled in, so it is sent as an empty string rather than left
        // out.
        assertEquals(Map.of("empCode", "1001", "productCode", "P03", "adverseEffect", "Rash", "patientName", "",
                "ageGroupCode", "3", "gender", "F", "doctorName", "Dr Omar Tarek"), server.pvReports.get(0));
    }

    @Test
    public void offlineTheScreenClosesWithoutCrashing() {
        loggedInAs("1001");
        // Both are set before launch, so the failing load happens while the screen starts up.
        offline();
        tasksOnAWorkerThread();
        PVActivity pv = launch(PVActivity.class);
        assertEquals("Error", toast());
        assertTrue(pv.isFinishing());
    }

    @Test
    public void missingAdverseEffectOrDoctorNameIsRefused() {
        PVActivity pv = openPV();
        fill(pv, R.id.txtDoctorName, "Dr Omar Tarek");
        click(pv, R.id.pvBtnSend);
        // Each required field has its own message; neither refusal posts a report or leaves the
        // screen.
        assertEquals("Please enter \"Adverse Effect\"", toast());
        fill(pv, R.id.txtAdverseEffect, "Rash");
        fill(pv, R.id.txtDoctorName, "");
        click(pv, R.id.pvBtnSend);
        assertEquals("Please enter \"Doctor Name\"", toast());
        assertTrue(server.pvReports.isEmpty());
        assertNull(nextActivity(pv));
    }
}
