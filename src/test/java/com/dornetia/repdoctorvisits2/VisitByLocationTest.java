/*
 * Walks the location-based visit flow. Home's Uncovered Doctors button starts LocationService, and
 * a GPS fix leads to a list of nearby doctors still due. Tapping a doctor opens the product
 * screen, whose Save writes a Visit row and updates the doctor's count and coverage date. Tests
 * fill the Doctor, Manager and AllProd tables directly and then vary shift type, distance, sync
 * state, permissions, installed apps and the time since the last visit. fixAt runs the service for
 * one fix, visit chains button, fix and the screen that follows, and tap opens a list row the same
 * way.
 */
package com.dornetia.repdoctorvisits2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dornetia.repdoctorvisits2.Activity.AM_PMActivity;
import com.dornetia.repdoctorvisits2.Activity.Doctor_UnCoveredByLocationActivity;
import com.dornetia.repdoctorvisits2.Activity.HomeActivity;
import com.dornetia.repdoctorvisits2.Activity.Manager_SelectManagerActivity;
import com.dornetia.repdoctorvisits2.Activity.ProductActivity;
import com.dornetia.repdoctorvisits2.Class.DataTable;
import com.dornetia.repdoctorvisits2.Database.VisitDB;
import com.dornetia.repdoctorvisits2.Service.LocationService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class VisitByLocationTest extends AppTest {
    /**
     * Most fixes land here, and doctors are placed at small offsets from it: 0.001 degree of
     * latitude is about 111 m.
     */
    private static final double LAT = 30.0444, LNG = 31.2357;
    /**
     * Day/month/year without zero padding, the form coverage dates are stored in, so the value can
     * be both inserted and compared.
     */
    private static final String TODAY = DateFormat.format("d/M/yyyy", new Date()).toString();

    @Before
    public void locationAndProducts() {
        // Location permission and an enabled GPS provider let the service receive the fixes the
        // tests simulate.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        loggedInAs("1001");
        insert("AllProd", VisitDB.allProdHeader, "P01,Cardiomax 10mg,1", "P02,Pedicalm Syrup,1", "P03,Dermacure Cream,2");
    }

    /**
     * Millisecond time for today at the given hour and minute, with seconds and milliseconds
     * cleared, so stored hour and minute fields and the wait computations come out exact.
     */
    private static long todayAt(int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }

    private HomeActivity home(String type) {
        return launch(HomeActivity.class, new Intent(app, HomeActivity.class).putExtra("V_TYPE", type));
    }

    /** LocationService reports one fix, as HomeActivity's startService would have it do. */
    private void fixAt(double lat, double lng, long time) {
        // startCommand delivers a start to the newly created service; it is destroyed after the
        // fix, so each call works with its own instance.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(time);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // idle delivers the simulated fix on the main looper before the service is destroyed.
        idle();
        service.destroy();
    }

    /** Uncovered Doctors on Home, then a fix: the screen the fix leads to. */
    private Activity visit(Activity home, double lat, double lng, long time) throws Exception {
        // follow returns whichever screen the fix led to: the doctor list, the manager screen or
        // AM_PM, depending on Home's checks.
        click(home, R.id.btnUncoveredLoc);
        fixAt(lat, lng, time);
        return follow(home);
    }

    private static List<String> rows(Activity list) {
        return items(list.findViewById(R.id.lvDoctor));
    }

    private static List<String> items(AdapterView<?> view) {
        List<String> items = new ArrayList<>();
        // A list or spinner with no adapter yields an empty list instead of failing.
        for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) items.add((String) view.getAdapter().getItem(i));
        return items;
    }

    private static Activity tap(Activity list, int row) throws Exception {
        ListView view = list.findViewById(R.id.lvDoctor);
        // The row view comes from the adapter so the listener gets a real view; idle then runs
        // what the click posted before follow reads the next screen.
        view.performItemClick(view.getAdapter().getView(row, null, view), row, row);
        idle();
        return follow(list);
    }

    private List<String> table(String name, String code) {
        DataTable rows = new DataTable(new VisitDB(app).getTable(name));
        // Returns null for an empty table; with code null it returns the first row, otherwise the
        // row whose code column matches.
        return rows.GetRowCount() == 0 ? null : Arrays.asList(code == null ? rows.GetRow(0) : rows.GetRow("code", code));
    }

    @Test
    public void pmVisitIsSavedWithTheFixAndCountedOnHome() throws Exception {
        // Doctor fields as these tests use them: index 7 is the visit count, 8 and 9 the latitude
        // and longitude, and 10 the coverage date.
        insert("Doctor", VisitDB.DoctorHeader, "2001,Dr Hany Fawzy,10,Cardiology,1,A+,Nasr City,1,30.0444,31.2357,1/1/2013,1/1/2013,0");
        synced();
        Activity amPm = launch(AM_PMActivity.class);
        click(amPm, R.id.btnPM);
        Activity home = follow(amPm);
        long time = todayAt(10, 30);
        // The fix is 0.001 degree north, about 111 m away, and its latitude ends up in the visit
        // row as 30.0454.
        Activity list = visit(home, LAT + 0.001, LNG, time);
        // The number in brackets is the doctor's current visit count, 1.
        assertEquals(List.of("Dr Hany Fawzy\t(Cardiology)\t A+\t[1]"), rows(list));

        ProductActivity product = (ProductActivity) tap(list, 0);
        ((Spinner) product.findViewById(R.id.spProd1)).setSelection(2);
        ((Spinner) product.findViewById(R.id.spProd2)).setSelection(1);
        ((EditText) product.findViewById(R.id.etFeedback)).setText("Interested");
        click(product, R.id.btnSave);
        assertEquals("Visit Saved", toast());
        String day = new SimpleDateFormat("MM/dd/yyyy").format(new Date(time));
        // The row holds the doctor, the user, the area, the products, the fix's position, its date
        // as MM/dd/yyyy, its hour and minute, then manager kind and code (0 and 0 without a
        // manager) and the feedback.
        assertEquals(List.of("1", "2001", "1001", "Nasr City", "1", "P02", "P01", "0", "0", "30.0454", "31.2357", day, "10", "30", "0", "0", "Interested"),
                table("Visit", null));
        List<String> doctor = table("Doctor", "2001");
        // The count went from 1 to 2 and the coverage date became today, which removes him from
        // today's list.
        assertEquals("2", doctor.get(7));
        assertEquals(TODAY, doctor.get(10));
        // lastVisitTime records the fix's time rather than the clock's, so later waits are
        // measured between fixes.
        assertEquals(time, prefs("VISIT").getLong("lastVisitTime", 0));

        home = follow(product);
        assertEquals(View.VISIBLE, home.findViewById(R.id.cvSyncVisits).getVisibility());
        // The saved visit is waiting for upload, so Home shows the Send Visits card with a count
        // of 1.
        assertEquals("1", ((TextView) home.findViewById(R.id.btnSyncVisits)).getText().toString());
        // Covered today, he leaves the list; the area has no one else.
        visit(home, LAT, LNG, todayAt(10, 45));
        assertEquals("Area has no Doctors", toast());
    }

    @Test
    public void pmListsNearDoctorsStillDueAndAmNearKindOneWithinTheRange() throws Exception {
        // PM rules shown by these rows: class A+ at count 2 is still due while class A at 2 is
        // done, class B at 0 is due, class C is never listed, a doctor covered today is left out,
        // and 0.01 degree north (about 1.1 km) is out of range. 2003 sits 0.0003 degree east,
        // about 29 m at this latitude.
        insert("Doctor", VisitDB.DoctorHeader,
                "2001,Dr Due A+,10,Cardiology,1,A+,Nasr City,2,30.0454,31.2357,1/1/2013,1/1/2013,0",
                "2002,Dr Done A,11,Pediatrics,1,A,Nasr City,2,30.0444,31.2357,1/1/2013,1/1/2013,0",
                "2003,Dr Due B,12,Dermatology,1,B,Nasr City,0,30.0444,31.2360,1/1/2013,1/1/2013,0",
                "2004,Dr Class C,12,Dermatology,1,C,Nasr City,0,30.0444,31.2357,1/1/2013,1/1/2013,0",
                "2005,Dr Far B,13,Internal,1,B,Maadi,0,30.0544,31.2357,1/1/2013,1/1/2013,0",
                "2006,Dr Covered,10,Cardiology,1,A+,Nasr City,0,30.0444,31.2357," + TODAY + ",1/1/2013,0",
                "2007,Dr Morning,11,Pediatrics,2,A,Dokki,5,30.0474,31.2357,1/1/2013,1/1/2013,1",
                "2008,Dr Far AM,11,Pediatrics,2,B,Dokki,0,30.0344,31.2357,1/1/2013,1/1/2013,1");
        synced();
        Activity list = visit(home("PM"), LAT, LNG, todayAt(11, 0));
        // Only doctors with a count above zero show it in brackets.
        assertEquals(List.of("Dr Due A+\t(Cardiology)\t A+\t[2]", "Dr Due B\t(Dermatology)\t B"), rows(list));
        ListView view = list.findViewById(R.id.lvDoctor);
        // A long press on the first row reports its distance: 0.001 degree of latitude is about
        // 111.2 m, shown as 111 with decimals followed by M.
        view.getOnItemLongClickListener().onItemLongClick(view, null, 0, 0);
        assertTrue(toast(), toast().matches("111\\.\\d+M"));

        // Only 2007 is listed for AM, though several PM doctors stand closer; 2008, 0.01 degree
        // south, is out of range.
        list = visit(home("AM"), LAT, LNG, todayAt(11, 0));
        assertEquals(List.of("Dr Morning\t(Pediatrics)\t A\t[5]"), rows(list));
        // Dr Morning is about 333 m away: outside a 100 m range.
        prefs("distance").edit().putInt("range", 100).commit();
        // A new Home is opened so the lowered range is read.
        Activity home = home("AM");
        visit(home, LAT, LNG, todayAt(11, 0));
        assertEquals("Area has no Doctors", toast());
    }

    @Test
    public void aVisitNeedsLocationPermissionThisMonthsSyncAndNoMockLocationApp() throws Exception {
        HomeActivity home = home("PM");
        click(home, R.id.btnUncoveredLoc);
        // Never synced: only a toast is shown, and the service is not started.
        assertEquals("  Please Synchronize  ", toast());
        assertNull(shadowOf(app).getNextStartedService());

        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // A sync from last month is not enough: the dialog asks for a new one, and its positive
        // button goes on to the location check.
        prefs("MyPrefsFile").edit().putString("Sync", "1").putString("SyncMonth", new SimpleDateFormat("MM").format(lastMonth.getTime()))
                .putString("SyncYear", new SimpleDateFormat("yyyy").format(lastMonth.getTime())).commit();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(home, R.id.btnUncoveredLoc);
        assertEquals("Sync Required", shadowOf(latestDialog()).getTitle().toString());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // With location denied, that button asks for the permission instead of starting the
        // service.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION), List.of(shadowOf(home).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result is delivered with request code 5 and grant result 0, which is
        // PERMISSION_GRANTED, and the service then starts.
        home.onRequestPermissionsResult(5, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Without automatic time the first visit of the day goes on after Continue too.
        Settings.System.putInt(app.getContentResolver(), "auto_time", 0);
        // lastVisitTime was never set in this test, so the fix at 9:00 counts as the first visit
        // of the day.
        fixAt(LAT, LNG, todayAt(9, 0));
        Settings.System.putInt(app.getContentResolver(), "auto_time", 1);
        assertEquals(Doctor_UnCoveredByLocationActivity.class.getName(), nextActivity(home));

        // An installed package that requests ACCESS_MOCK_LOCATION is enough to block the visit;
        // its label ends the warning message.
        PackageInfo fake = new PackageInfo();
        fake.packageName = "com.fake.gps";
        fake.requestedPermissions = new String[]{"android.permission.INTERNET", "android.permission.ACCESS_MOCK_LOCATION"};
        fake.applicationInfo = new ApplicationInfo();
        fake.applicationInfo.packageName = fake.packageName;
        fake.applicationInfo.nonLocalizedLabel = "Fake GPS";
        shadowOf(app.getPackageManager()).installPackage(fake);
        synced();
        home = home("PM");
        click(home, R.id.btnUncoveredLoc);
        assertEquals("Warning", shadowOf(latestDialog()).getTitle().toString());
        assertTrue(shadowOf(latestDialog()).getMessage().toString().endsWith("Fake GPS"));
        // Neutral opens that package's app details, and Home finishes without starting the
        // service.
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        assertNull(shadowOf(app).getNextStartedService());
        Intent uninstall = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uninstall.getAction());
        assertEquals("package:com.fake.gps", uninstall.getDataString());
        assertTrue(home.isFinishing());
    }

    @Test
    public void withoutAutomaticTimeAVisitWaitsLongEnoughAfterTheLast() throws Exception {
        insert("Doctor", VisitDB.DoctorHeader,
                "2001,Dr Hany Fawzy,10,Cardiology,1,A+,Nasr City,0,30.0444,31.2357,1/1/2013,1/1/2013,0",
                "2003,Dr Omar Tarek,12,Dermatology,2,B,Heliopolis,0,30.0444,31.2357,1/1/2013,1/1/2013,1");
        synced();
        Settings.System.putInt(app.getContentResolver(), "auto_time", 0);
        long fix = todayAt(10, 30), midnight = todayAt(0, 0);
        // type, last visit, fix, the wait asked for (null: the visit goes on)
        Object[][] cases = {{"PM", fix - 60_000, fix, 9}, {"PM", fix - 9 * 60_000, fix, 1}, {"PM", fix - 10 * 60_000, fix, null},
                {"AM", fix - 60_000, fix, 2}, {"AM", fix - 2 * 60_000, fix, 1}, {"AM", fix - 3 * 60_000, fix, null},
                {"PM", midnight - 60_000, midnight + 30_000, null}};
        // Worked cases: PM needs 10 minutes between visits, so a visit 1 minute earlier asks for 9
        // more and one 10 minutes earlier passes; AM needs 3, so 1 minute asks for 2. The last
        // case is only 90 seconds after the previous visit, but that visit was yesterday at 23:59,
        // so the first visit of the day goes on.
        for (Object[] c : cases) {
            // lastVisitTime is reset for every case, so no case depends on the previous one.
            prefs("VISIT").edit().putLong("lastVisitTime", (Long) c[1]).commit();
            Activity next = visit(home((String) c[0]), LAT, LNG, (Long) c[2]);
            if (c[3] == null) {
                // A passing case opens the uncovered list; a refused one shows the wait and
                // returns to AM_PM.
                assertEquals(Doctor_UnCoveredByLocationActivity.class, next.getClass());
            } else {
                assertEquals("Please wait about " + c[3] + " minute(s)", toast());
                assertEquals(AM_PMActivity.class, next.getClass());
            }
        }
    }

    @Test
    public void aVisitWithAManagerCarriesHisCodeAndKind() throws Exception {
        insert("Doctor", VisitDB.DoctorHeader, "2001,Dr Hany Fawzy,10,Cardiology,1,A+,Nasr City,0,30.0444,31.2357,1/1/2013,1/1/2013,0");
        // The third manager field is the kind that the name spinner filters on: kind 1 has two
        // managers here, kind 2 one and kind 3 none.
        insert("Manager", VisitDB.ManagerHeader, "M1,Tamer Said,1,Supervisor", "M2,Heba Mostafa,2,Office Manager",
                "M3,Yasser Fathy,3,Product Manager", "M4,Rania Kamal,1,Supervisor");
        synced();
        HomeActivity home = home("PM");
        // With the manager option chosen, the fix leads to the manager screen before the doctor
        // list.
        click(home, R.id.rbManager);
        Activity managers = visit(home, LAT, LNG, todayAt(12, 0));
        assertEquals(Manager_SelectManagerActivity.class, managers.getClass());
        Spinner kind = managers.findViewById(R.id.spManagerKind), name = managers.findViewById(R.id.spManagerName);
        // The kind spinner starts at position 0, which lists kind 1; position 1 lists kind 2, so
        // each position is the kind minus one.
        assertEquals(List.of("Tamer Said", "Rania Kamal"), items(name));
        choose(kind, 1);
        assertEquals(List.of("Heba Mostafa"), items(name));
        click(managers, R.id.btnNext);
        Activity list = follow(managers);
        assertEquals(List.of("Dr Hany Fawzy\t(Cardiology)\t A+"), rows(list));
        Activity product = tap(list, 0);
        click(product, R.id.btnSave);
        List<String> visit = table("Visit", null);
        // Fields 14 and 15 of the visit row hold the chosen manager's kind and code.
        assertEquals(List.of("2", "M2"), visit.subList(14, 16));
    }

    @Test
    public void aKindWithoutManagersCarriesNoManager() throws Exception {
        insert("Doctor", VisitDB.DoctorHeader, "2001,Dr Hany Fawzy,10,Cardiology,1,A+,Nasr City,0,30.0444,31.2357,1/1/2013,1/1/2013,0");
        insert("Manager", VisitDB.ManagerHeader, "M1,Tamer Said,1,Supervisor");
        synced();
        HomeActivity home = home("PM");
        click(home, R.id.rbManager);
        Activity managers = visit(home, LAT, LNG, todayAt(12, 0));
        Spinner kind = managers.findViewById(R.id.spManagerKind), name = managers.findViewById(R.id.spManagerName);
        assertEquals(List.of("Tamer Said"), items(name));
        choose(kind, 2);
        // Kind 3 has no managers, so the name list comes back empty.
        assertEquals(List.of(), items(name));
        click(managers, R.id.btnNext);
        click(tap(follow(managers), 0), R.id.btnSave);
        // With no manager to choose, the code is saved as "0" while the kind is still saved as
        // "3".
        assertEquals(List.of("3", "0"), table("Visit", null).subList(14, 16));
    }

    @Test
    public void aRecreatedOrPausedHomeSurvivesTheLocationService() {
        synced();
        Intent intent = new Intent(app, HomeActivity.class).putExtra("V_TYPE", "PM");
        ActivityController<HomeActivity> rotated = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        click(rotated.get(), R.id.btnUncoveredLoc);
        // recreate rebuilds Home, as a rotation would, after the click has started the service;
        // back from the new instance still goes to AM_PM.
        rotated.recreate();
        rotated.get().onBackPressed();
        assertEquals(AM_PMActivity.class.getName(), nextActivity(rotated.get()));
        rotated.pause().stop().destroy();

        // A fix that arrives while Home is paused starts no visit.
        HomeActivity paused = Robolectric.buildActivity(HomeActivity.class, intent).setup().pause().get();
        fixAt(LAT, LNG, todayAt(10, 0));
        assertNull(nextActivity(paused));
    }

    /** As on a phone, the spinner reports the choice once laid out again (Robolectric's own reports it at once). */
    private static void choose(Spinner spinner, int position) {
        // Read by Robolectric's spinner shadow; it is cleared in finally so later spinners in the
        // run report selections at once again.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            spinner.setSelection(position);
            // idle runs the layout pass after which the selection is reported and the name list
            // refilled.
            idle();
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }
}
