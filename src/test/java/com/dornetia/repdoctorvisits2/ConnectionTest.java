/*
 * Checks the connection test in the AM_PMActivity menu. With the ServiceStub answering, it toasts
 * success and stays on the screen. With the service address pointed at a port nobody listens on,
 * it toasts the offline message and shows the report dialog.
 */
package com.dornetia.repdoctorvisits2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import com.dornetia.repdoctorvisits2.Activity.AM_PMActivity;
import com.dornetia.repdoctorvisits2.Class.Service;

import org.junit.Test;

import java.io.IOException;
import java.net.ServerSocket;

public class ConnectionTest extends AppTest {
    /**
     * The third item of the screen's menu.
     */
    private static final int MENU_CONNECT = Menu.FIRST + 2;

    @Test
    public void testConnectionReportsConnectedThenTheOfflineServer() throws IOException {
        startServer();
        loggedInAs("1001");
        AM_PMActivity amPm = launch(AM_PMActivity.class);
        shadowOf(amPm).clickMenuItem(MENU_CONNECT);
        idle();
        assertEquals(" Connected ", toast());
        assertNull(nextActivity(amPm));

        // The network still works (the stand-in stays the proxy) but nothing answers at the service address.
        try (ServerSocket free = new ServerSocket(0)) {
            // Binding to port 0 picks a free port; the socket closes when the block ends, so
            // connections to that port are refused.
            Service.WIP = "http://127.0.0.1:" + free.getLocalPort() + "/Service.asmx";
        }
        shadowOf(amPm).clickMenuItem(MENU_CONNECT);
        idle();
        assertEquals("Server is Offline", toast());
        assertEquals("Connection Report", shadowOf(latestDialog()).getTitle().toString());
        assertEquals(" Sorry : it seems that there is a problem in MUP Servers  \n Please Contact I.T. \n Or try again later  ",
                shadowOf(latestDialog()).getMessage().toString());
    }
}
