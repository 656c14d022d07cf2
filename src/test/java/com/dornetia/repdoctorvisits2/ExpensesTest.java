/*
 * Tests ExpensesActivity against the ServiceStub. It covers listing last month's visits as expense
 * rows, the help and signature dialogs, sending a request and the states a request can be in. It
 * also covers a failed send, the phone having no network, and a rep with no expenses.
 */
package com.dornetia.repdoctorvisits2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dornetia.repdoctorvisits2.Activity.AM_PMActivity;
import com.dornetia.repdoctorvisits2.Activity.ExpensesActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import server.ServiceStub;

public class ExpensesTest extends AppTest {
    /**
     * Computed once when the class loads, so dte and the visit rows agree on the month.
     */
    private static final LocalDate LAST_MONTH = LocalDate.now().minusMonths(1);

    @Before
    public void forgetHelpPopup() {
        // The screen keeps its help popup in a static field; clearing it before each test makes
        // the popup appear again.
        ReflectionHelpers.setStaticField(ExpensesActivity.class, "helpDialog", null);
    }

    private static String dte(int day) {
        // A day of last month as month/day/year with a two-digit month and day, the format the
        // visit rows use.
        return LAST_MONTH.withDayOfMonth(day).format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
    }

    /** Rep 1001, logged in, with visits in Heliopolis and Maadi last month. */
    private void repWithLastMonthVisits() {
        // Two visit rows for rep 1001 are appended to the data's last section, on days 10 and 20
        // of last month.
        startServer(d -> d + "\n1001, 2003, Heliopolis, 2, P03, 0, 0, 0, 30.044, 31.235, " + dte(10) + ", 10, 0, 1, 0, ok"
                + "\n1001, 2005, Maadi, 1, P01, 0, 0, 0, 29.960, 31.256, " + dte(20) + ", 11, 0, 0, 0, ok\n");
        loggedInAs("1001");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void lastMonthsExpensesAreListedAndTheRequestIsSentOnce() {
        repWithLastMonthVisits();
        ExpensesActivity expenses = launch(ExpensesActivity.class);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        ((CheckBox) help.findViewById(R.id.cbDisplay)).setChecked(true);
        // The box is ticked before cancelling, and the relaunch at the end of this test expects no
        // new dialog.
        help.findViewById(R.id.btnCancel).performClick();
        assertFalse(help.isShowing());

        assertEquals("Ahmed Samir", text(expenses.getWindow().getDecorView(), R.id.txtName));
        assertEquals("Nasr City - Cairo", text(expenses.getWindow().getDecorView(), R.id.txtResidence));
        RecyclerView list = expenses.findViewById(R.id.recyclerView);
        // The list must be measured and laid out, or no view holders exist and
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        // Rows are numbered with a leading dot; the second row is the day-20 visit to Maadi.
        assertEquals(".2", text(second, R.id.rowId));
        assertEquals(dte(20), text(second, R.id.dateTxt));
        assertEquals("Maadi - Cairo", text(second, R.id.destTxt));
        assertEquals("20 km", text(second, R.id.distanceTxt));

        click(expenses, R.id.btnInfo);
        Dialog signatures = ShadowDialog.getLatestDialog();
        assertTrue(signatures.isShowing());
        signatures.findViewById(R.id.btnClose).performClick();
        assertFalse(signatures.isShowing());

        click(expenses, R.id.btnSend);
        assertEquals("Sent Successfully", toast());
        // The ServiceStub records rep 1001's request as pending.
        assertEquals("PendingRequest", server.requestOf("1001").status());
        assertEquals(AM_PMActivity.class.getName(), nextActivity(expenses));

        // Relaunching with a pending request shows a disabled button and opens no new dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        Button send = launch(ExpensesActivity.class).findViewById(R.id.btnSend);
        assertEquals("Pending Request ...", send.getText().toString());
        assertFalse(send.isEnabled());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void approvedRequestLocksSendingAndShowsEachSignature() {
        repWithLastMonthVisits();
        // Signature states 1, 1, -1 and 0 show as signed, signed, no signature and unsigned in
        // superSignImg, managerSignImg, areaManagerSignImg and purchaseSignImg.
        server.requests.put("1001", new ServiceStub.Request("SignedRequest", 1, 1, -1, 0));
        ExpensesActivity expenses = launch(ExpensesActivity.class);
        Button send = expenses.findViewById(R.id.btnSend);
        assertEquals("Request Approved", send.getText().toString());
        assertFalse(send.isEnabled());
        click(expenses, R.id.btnInfo);
        Dialog signatures = ShadowDialog.getLatestDialog();
        int[] expected = {R.drawable.ic_signed, R.drawable.ic_signed, R.drawable.ic_no_signature, R.drawable.ic_unsigned};
        int[] views = {R.id.superSignImg, R.id.managerSignImg, R.id.areaManagerSignImg, R.id.purchaseSignImg};
        for (int i = 0; i < views.length; i++)
            assertEquals(expected[i], shadowOf(((ImageView) signatures.findViewById(views[i])).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void failedSendStaysForAnotherTry() {
        repWithLastMonthVisits();
        ExpensesActivity expenses = launch(ExpensesActivity.class);
        // Stopped after the screen has loaded, so only the send fails; the button stays enabled
        // and no screen is started.
        server.stop();
        click(expenses, R.id.btnSend);
        assertEquals("Sending failed, please try again", toast());
        assertNull(nextActivity(expenses));
        assertTrue(expenses.findViewById(R.id.btnSend).isEnabled());
    }

    @Test
    public void offlineTheScreenClosesAndTheInfoButtonDoesNothing() {
        loggedInAs("1001");
        offline();
        // Tasks now run on a worker thread, as on a phone, so anything they throw fails the test.
        tasksOnAWorkerThread();
        ExpensesActivity expenses = launch(ExpensesActivity.class);
        assertEquals("Error", toast());
        assertTrue(expenses.isFinishing());
        int dialogs = ShadowDialog.getShownDialogs().size();
        // After the failed load the info button opens no dialog.
        click(expenses, R.id.btnInfo);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void noExpensesShowsNotFoundAndDisablesSending() {
        startServer();
        // Rep 1002 has no expense rows in the unedited data.
        loggedInAs("1002");
        ExpensesActivity expenses = launch(ExpensesActivity.class);
        assertEquals("Mona Adel", text(expenses.getWindow().getDecorView(), R.id.txtName));
        assertEquals(View.VISIBLE, expenses.findViewById(R.id.notFoundTxt).getVisibility());
        assertFalse(expenses.findViewById(R.id.btnSend).isEnabled());
    }
}
