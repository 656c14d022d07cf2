/*
 * Runs the home screen from which a rep starts a location-checked visit, uploads stored visits and
 * downloads master data. A visit starts when the uncovered-location button passes the sync checks:
 * startLocationService shows a progress dialog and starts LocationService. The "location_update"
 * broadcast then reaches the receiver registered in onResume, which stops the service, keeps the
 * fix in static fields and opens the doctor or manager screen, or goes back to AM_PMActivity when
 * the visit-time gap is too short. DataSyncTask first uploads through CheckAndSendVisit and then
 * rebuilds local tables in SyncFunction. Sync status, sync month and year, coverage range,
 * expenses switch and working IP are kept in SharedPreferences and read back by the getters at the
 * end of the class.
 */
package com.dornetia.repdoctorvisits2.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.dornetia.repdoctorvisits2.Class.ConnectionDetector;
import com.dornetia.repdoctorvisits2.Class.DataTable;
import com.dornetia.repdoctorvisits2.Class.Global_Variables;
import com.dornetia.repdoctorvisits2.Class.MockLocationDetector;
import com.dornetia.repdoctorvisits2.Class.PermissionManager;
import com.dornetia.repdoctorvisits2.Class.RequiredPermission;
import com.dornetia.repdoctorvisits2.Class.Service;
import com.dornetia.repdoctorvisits2.Database.VisitDB;
import com.dornetia.repdoctorvisits2.Help.NotificationHelper;
import com.dornetia.repdoctorvisits2.R;
import com.dornetia.repdoctorvisits2.Service.LocationService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

/**
 * Handles its own button clicks through onClick. Its two AsyncTask inner classes run server work
 * off the main thread and report back through dialogs and toasts.
 */
public class HomeActivity extends Activity implements View.OnClickListener {

    /**
     * Same object as this, kept so that anonymous listeners and the inner task classes have a
     * Context for their AlertDialog builders.
     */
    final Context context = this;
    /**
     * Number dialed by dialContactPhone, both from the contact dialog and from the CALL_PHONE
     * branch of onRequestPermissionsResult.
     */
    private final String contactNumber = "01000000000";
    /**
     * Pending visit count, refreshed by checkVisits; if the database read throws, the previous
     * value stays.
     */
    int visitCount;
    RadioGroup rgkind;
    RadioButton rbSingle, rbManager;
    Button btnContactUs, btnUncoverdLoc, btnSyncData, btnSyncVisits;
    /**
     * Read from the launching intent; the receiver compares it with "PM" and "AM" to choose a 9 or
     * 2 minute gap, and forwards it to the next screen.
     */
    String V_TYPE;
    /**
     * "0" for a single visit and "1" for a manager visit, set by the radio buttons; it decides
     * which screen the receiver opens.
     */
    String V_MANAGER;
    /**
     * Reset to 0 at the start of each CheckAndSendVisit and raised once per accepted visit;
     * VisitSyncTask shows it in its toast.
     */
    int sentCount;
    /**
     * Built from the fix's time in the receiver and used by CheckVisitTime as the current visit's
     * moment.
     */
    Date V_Date;
    /**
     * Dialog shown by startLocationService and closed by stopLocationService. The task classes
     * declare their own progress fields, which hide this one inside them.
     */
    private android.app.ProgressDialog progress = null;
    /**
     * Column names given to the version section, so that checkVersion can look fields up by name.
     */
    String[] versionHeader = new String[]{"version", "description", "date"};
    /**
     * Filled by SyncFunction. It is read by checkVersion only after a successful sync.
     */
    DataTable versionTable;
    PermissionManager permissionManager;
    /**
     * Millisecond time of the last visit, read from the "VISIT" preferences (0 when absent) each
     * time a visit is started, so that CheckVisitTime can compare against it.
     */
    private Long lastVisitTime;
    private static final String PREF_LASTVISITDATE = "lastVisitDate";
    /**
     * Key in the "VISIT" preferences; this class only reads it and never writes it.
     */
    private static final String PREF_LASTVISITTIME = "lastVisitTime";
    /**
     * The simple class name of this screen, sent on as the V_FROM_INTENT extra.
     */
    String V_FROM_INTENT;
    /**
     * These static fields outlive any one instance of the screen. onStart clears the fix fields so
     * that a fix from an earlier visit is not reused.
     */
    static boolean isLocated;
    static String V_Lat = "";
    static String V_Lng = "";
    static String NMEA = "";
    static String[] NMEAArray;
    static long V_Time;
    static long starttime;
    static boolean V_AutoTime;

    /**
     * True from startLocationService until stopLocationService; onBackPressed checks it before
     * stopping the service.
     */
    static boolean isLocationServiceOn;
    /**
     * Holds the decompressed sync reply or "error"; DataSyncTask sets it to "error" before
     * SyncFunction runs and checks it in onPostExecute.
     */
    String ALL;
    /**
     * Built lazily in onResume so that the same receiver object can be unregistered in onPause.
     */
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is built once per instance, registered on every onResume and unregistered on
        // every onPause.
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // Ends the location service and closes the "Getting Location" dialog before
                    // any navigation.
                    stopLocationService();

                    // Extras "lat", "long" and "utcTime" are the keys this receiver expects in the
                    // location broadcast.
                    V_Lat = (String) intent.getExtras().get("lat");
                    V_Lng = (String) intent.getExtras().get("long");
                    V_Time = intent.getExtras().getLong("utcTime");
                    // Whether the device uses automatic date and time; it is forwarded with the
                    // visit.
                    V_AutoTime = Service.autoDateTimeStatus(context);
                    // CheckVisitTime compares this fix's time with the last visit.
                    V_Date = new Date(V_Time);
                    Intent VisitIntent = null;
                    // The radio choice picks the next screen: "0" opens the uncovered-doctor
                    // screen and anything else opens manager selection.
                    if (V_MANAGER.equals("0")) {
                        VisitIntent = new Intent(HomeActivity.this.getBaseContext(), Doctor_UnCoveredByLocationActivity.class);
                    } else {
                        VisitIntent = new Intent(HomeActivity.this.getBaseContext(), Manager_SelectManagerActivity.class);
                    }
                    // Automatic time skips the gap check. Otherwise a PM visit needs more than 9
                    // minutes since the last visit on the same day, and an AM visit more than 2.
                    // Example: last visit at 10:00, fix at 10:05, PM gives 5 elapsed minutes,
                    // which is not above 9, so remaining_min = 9+1-5 = 5. Any other V_TYPE with
                    // automatic time off always takes the wait branch.
                    if (Service.autoDateTimeStatus(context) || (V_TYPE.equals("PM") && CheckVisitTime(9)) || (V_TYPE.equals("AM") && CheckVisitTime(2))) {
                        VisitIntent.putExtra("V_TYPE", V_TYPE);
                        VisitIntent.putExtra("V_Lat", V_Lat);
                        VisitIntent.putExtra("V_Lng", V_Lng);
                        VisitIntent.putExtra("V_Time", V_Time);
                        VisitIntent.putExtra("V_AutoTime", V_AutoTime);
                        VisitIntent.putExtra("V_FROM_INTENT", V_FROM_INTENT);
                        // This path always sends manager code "0", an empty manager name and kind
                        // "0".
                        VisitIntent.putExtra("V_MANAGER_CODE", "0");
                        VisitIntent.putExtra("V_MANAGER_NAME", "");
                        VisitIntent.putExtra("V_KIND", "0");

                        startActivity(VisitIntent);
                        // The next screen replaces this one instead of stacking on top of it.
                        finish();
                    } else {
                        // remaining_min was set by the CheckVisitTime call in the condition above.
                        Toast.makeText(HomeActivity.this.getBaseContext(), "Please wait about " + remaining_min + " minute(s)", Toast.LENGTH_LONG).show();

                        // A refused visit sends the user back to AM_PMActivity, so the visit has
                        // to be started again later.
                        Intent PreviousIntent = new Intent(getApplicationContext(), AM_PMActivity.class);
                        startActivity(PreviousIntent);
                        finish();
                    }
                }
            };
        }

        // From API 33 an export flag can be passed; RECEIVER_NOT_EXPORTED limits the receiver to
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, new IntentFilter("location_update"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, new IntentFilter("location_update"));
        }
    }

    @Override
    protected void onPause() {
        // Registered again by onResume.
        unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        Initialize_Views();

        // The launching intent must carry extras; V_TYPE is read from them after the views are
        // bound.
        V_TYPE = getIntent().getExtras().getString("V_TYPE");


    }

    /**
     * Binds the views and listeners. V_MANAGER starts at "0" whatever the layout shows as checked,
     * until a radio button reports a change.
     */
    private void Initialize_Views() {

        V_FROM_INTENT = this.getClass().getSimpleName();
        V_MANAGER = "0";
        btnContactUs = (Button) findViewById(R.id.btnContactUs);
        btnUncoverdLoc = (Button) findViewById(R.id.btnUncoveredLoc);
        btnSyncData = (Button) findViewById(R.id.btnSyncData);
        btnSyncVisits = (Button) findViewById(R.id.btnSyncVisits);

        rgkind = (RadioGroup) findViewById(R.id.rgkind);
        rbSingle = (RadioButton) findViewById(R.id.rbSingle);
        rbManager = (RadioButton) findViewById(R.id.rbManager);

        btnUncoverdLoc.setOnClickListener(this);
        btnSyncData.setOnClickListener(this);
        btnSyncVisits.setOnClickListener(this);
        btnContactUs.setOnClickListener(this);
        // Only the newly checked button acts; the unchecked event that the group sends for the
        // other button is ignored.
        rbSingle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    V_MANAGER = "0";
                }
            }
        });
        rbManager.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    V_MANAGER = "1";
                }
            }
        });


        setCardViewTitleStyle();
    }

    /**
     * Sets the four card titles from HTML string resources. API 24 added the flags overload of
     * Html.fromHtml, and older versions use the one-argument form.
     */
    private void setCardViewTitleStyle() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((TextView) findViewById(R.id.uncovered_doctors_tv)).setText(Html.fromHtml(getString(R.string.uncovered_doctors_title), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            ((TextView) findViewById(R.id.contact_us_tv)).setText(Html.fromHtml(getString(R.string.contact_us_title), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            ((TextView) findViewById(R.id.data_tv)).setText(Html.fromHtml(getString(R.string.data_title), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            ((TextView) findViewById(R.id.visits_tv)).setText(Html.fromHtml(getString(R.string.visits_title), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        } else {
            ((TextView) findViewById(R.id.uncovered_doctors_tv)).setText(Html.fromHtml(getString(R.string.uncovered_doctors_title)), TextView.BufferType.SPANNABLE);
            ((TextView) findViewById(R.id.contact_us_tv)).setText(Html.fromHtml(getString(R.string.contact_us_title)), TextView.BufferType.SPANNABLE);
            ((TextView) findViewById(R.id.data_tv)).setText(Html.fromHtml(getString(R.string.data_title)), TextView.BufferType.SPANNABLE);
            ((TextView) findViewById(R.id.visits_tv)).setText(Html.fromHtml(getString(R.string.visits_title)), TextView.BufferType.SPANNABLE);
        }

    }

    /**
     * Runs each time the screen becomes visible. It refreshes the pending-visit card and clears
     * the previous fix from the static fields. The device check runs only when phone permission is
     * already held.
     */
    protected void onStart() {
        checkVisits();
        V_Lat = "";
        V_Lng = "";
        NMEA = "";
        NMEAArray = null;
        isLocated = false;
        V_Time = 0;
        if (RequiredPermission.hasPhonePermission(this))
            Service.checkDevice(this);
        super.onStart();
    }

    /**
     * Resumes the action that asked for a permission. A new PermissionManager handles each result
     * and sets isPermissionGranted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionManager = new PermissionManager(this);
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults, false);

        if (permissionManager.isPermissionGranted) {
            // Only the first permission in the request selects the action; both location
            // permissions restart the location service.
            switch (permissions[0]) {
                case Manifest.permission.ACCESS_FINE_LOCATION:
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    startLocationService();
                    break;

                case Manifest.permission.READ_PHONE_STATE:
                    Service.checkDevice(this);
                    break;

                case Manifest.permission.CALL_PHONE:
                    dialContactPhone(contactNumber);
                    break;
            }
        }
    }

    /**
     * Stops a running location service so that it does not outlive the screen, then returns to
     * AM_PMActivity.
     */
    @Override
    public void onBackPressed() {

        if (isLocationServiceOn)
            stopLocationService();

        Intent PreviousIntent = new Intent(this.getApplicationContext(), AM_PMActivity.class);
        startActivity(PreviousIntent);
        finish();
        super.onBackPressed();
    }

    /**
     * Shows the sync-visits card only when visits are stored, with the count as the button text.
     */
    private void checkVisits() {
        try {
            visitCount = new VisitDB(getBaseContext()).getVisitsCount();
        } catch (Exception e) {
        }
        CardView cv = (CardView) findViewById(R.id.cvSyncVisits);
        if (visitCount > 0) {
            cv.setVisibility(View.VISIBLE);
            cv.setEnabled(true);
            btnSyncVisits.setText(String.valueOf(visitCount));
        } else {
            cv.setEnabled(false);
            cv.setVisibility(View.GONE);
            btnSyncVisits.setText("");
        }
    }

    /**
     * Connectivity is checked on every click, but only the sync-visits case uses it; DataSyncTask
     * does its own check in the background.
     */
    public void onClick(View v) {
        int id = v.getId();
        ConnectionDetector cd = new ConnectionDetector(this.getApplicationContext());
        boolean con = cd.isConnectingToInternet();
        switch (id) {
            case R.id.btnUncoveredLoc:
                // A visit can start only when the last sync succeeded (Sync "1") and was made in
                // the current month and year; for example, a sync from last month leads to the
                // "Sync Required" dialog.
                if (GetSyncStatus()) {
                    final Date date = new Date();
                    SimpleDateFormat MonthFormat = new SimpleDateFormat("MM");
                    SimpleDateFormat YearFormat = new SimpleDateFormat("yyyy");
                    final String Month = MonthFormat.format(date);
                    final String Year = YearFormat.format(date);
                    if (GetSyncMonth(Month, Year)) {
                        SharedPreferences Vprefs = getSharedPreferences("VISIT", MODE_PRIVATE);
                        // lastVisitTime must be loaded before the service starts, because the
                        // receiver's CheckVisitTime reads it.
                        lastVisitTime = Vprefs.getLong(PREF_LASTVISITTIME, 0);
                        Vprefs.getString(PREF_LASTVISITDATE, "");
                        // Coverage range and expenses switch are loaded from preferences into
                        // globals, and VisitDB.DoctorDistance gets the same range.
                        Global_Variables.CoverageRange = GetCoverageRange();
                        Global_Variables.isExps_On = GetExpensesSwitch();
                        VisitDB.DoctorDistance = Global_Variables.CoverageRange;
                        startLocationService();
                    } else {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("Sync Required");
                        alert.setMessage(" You should Sync for " + Month + "/" + Year + "\n to update Coverage \n Continue to get location? ");
                        alert.setCancelable(false);
                        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        // Continue loads only lastVisitTime; CoverageRange and isExps_On keep
                        // whatever values they already had.
                        alert.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                lastVisitTime = getSharedPreferences("VISIT", MODE_PRIVATE).getLong(PREF_LASTVISITTIME, 0);
                                startLocationService();
                            }
                        });
                        alert.create().show();
                    }
                } else
                    Toast.makeText(getBaseContext(), "  Please Synchronize  ", Toast.LENGTH_SHORT).show();
                break;
            case R.id.btnSyncData:
                // No connectivity check here; the task checks in doInBackground and reports a
                // failure in its own dialog.
                DataSyncTask DS = new DataSyncTask();
                DS.execute();
                break;

            case R.id.btnSyncVisits:

                // A quick local check; VisitSyncTask then checks for an active connection again
                // off the main thread.
                if (con) {
                    VisitSyncTask VS = new VisitSyncTask();
                    VS.execute();
                } else {
                    Toast.makeText(getBaseContext(), " No Connection !", Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.btnContactUs:
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setMessage(" Calling I.T. : Sam Carter ");
                alert.setCancelable(false);
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Dials only when call permission is already held; otherwise the
                        // CALL_PHONE branch of onRequestPermissionsResult dials once permission is
                        // granted.
                        if (RequiredPermission.hasCallPermission(HomeActivity.this))
                            dialContactPhone(contactNumber);

                    }
                });
                alert.create().show();
                break;
        }
    }

    /**
     * Does nothing without location permission. When any mock-location app is found it refuses to
     * locate and points the user to that app's settings page. Otherwise it shows the progress
     * dialog, sets isLocationServiceOn and starts LocationService, whose broadcast the onResume
     * receiver handles.
     */
    private void startLocationService() {
        if (RequiredPermission.hasLocationPermission(HomeActivity.this)) {
            Hashtable<String, String> mockApps = MockLocationDetector.checkForAllowMockLocationsApps(getApplicationContext());
            if (mockApps.size() == 0) {
                progress = android.app.ProgressDialog.show(HomeActivity.this, null, "Getting Location ...");
                isLocationServiceOn = true;
                startService(new Intent(getApplicationContext(), LocationService.class));
            } else {
                // Only one entry is reported. Hashtable key order is not defined, so with several
                // apps the one named is arbitrary, and the next one appears on a later try.
                final String uninstallPackageName = mockApps.keys().nextElement();
                String mockAppAlphaLabel = mockApps.get(uninstallPackageName);
                // HTML so that the app label is indented and bold; it is parsed with the
                // API-appropriate fromHtml below.
                String message = "Please uninstall the following app to continue: <br/><br/>&emsp;<b>" + mockAppAlphaLabel + "</b>";
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Warning");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    alert.setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    alert.setMessage(Html.fromHtml(message));
                }
                alert.setCancelable(false);
                alert.setNeutralButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        // Opens the system details page for that package, the page that offers
                        // uninstall; the screen then finishes, so locating must be restarted.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + uninstallPackageName));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                        Toast.makeText(getBaseContext(), "Click on Uninstall", Toast.LENGTH_LONG).show();
                        HomeActivity.this.finish();
                    }
                });

                alert.create().show();
            }
        }
    }

    /**
     * Guarded by the same permission check as startLocationService, so without that permission the
     * flag and dialog stay as they are.
     */
    private void stopLocationService() {
        if (RequiredPermission.hasLocationPermission(HomeActivity.this)) {
            stopService(new Intent(getApplicationContext(), LocationService.class));
            isLocationServiceOn = false;
            // A screen recreated while the service runs has no dialog of its own.
            if (progress != null) progress.dismiss();
        }
    }

    /**
     * ACTION_CALL places the call directly and needs CALL_PHONE; the number is given as a tel URI.
     */
    private void dialContactPhone(String phoneNumber) {
        Intent sCall = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null));
        startActivity(sCall);
    }

    /**
     * Runs VisitDB.FixVisit for the logged-in rep before upload; skipped when UserNo is null.
     */
    private void FixVisits() {
        String RepCode = Global_Variables.UserNo;
        VisitDB DB;
        if (RepCode != null) {
            DB = new VisitDB(getBaseContext());
            DB.FixVisit(RepCode);
        }
    }

    /**
     * Runs on a task's background thread. It uploads each stored visit with device details and
     * deletes each visit the server accepts. It returns true only when phone permission is held
     * and the visit table is empty afterwards.
     */
    private boolean CheckAndSendVisit() {
        VisitDB DB = null;
        boolean isSent = false;
        DB = new VisitDB(getBaseContext());

        FixVisits();

        Cursor VisitsCursor = DB.getAllVisits();
        sentCount = 0;
        // Loads the stored working IP into Service.WIP before any request; after each accepted
        // visit the current value is saved back.
        Service.WIP = GetWorkingIP();
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = pInfo.versionName;

        if (RequiredPermission.hasPhonePermission(this)) {
            // Only the first three entries of the device details are sent.
            String[] DeviceDetails = Service.GetPhoneInfo(this);
            String[] AppsList = Service.getInstalledApp(getApplicationContext());
            StringBuilder Apps = new StringBuilder();
            for (String s : AppsList) Apps.append(s).append(",");
            // Example: apps {"a","b"} give "Ver = <versionName>,Apps =a,b," with a trailing comma.
            Apps.insert(0, "Ver = " + version + "," + "Apps =");

            VisitsCursor.moveToFirst();
            while (!VisitsCursor.isAfterLast()) {
                try {
                    // One request per stored visit: the row's columns plus the same device, app
                    // list, version and global identity fields each time.
                    String isSaved = Service.ServerAccess("InsertVisit50",
                            "Rep_Code", VisitsCursor.getString(VisitsCursor.getColumnIndex("repCode")),
                            "Doctor", VisitsCursor.getString(VisitsCursor.getColumnIndex("doctorCode")),
                            "Area", VisitsCursor.getString(VisitsCursor.getColumnIndex("area")),
                            "Line", VisitsCursor.getString(VisitsCursor.getColumnIndex("line")),
                            "Prod1", VisitsCursor.getString(VisitsCursor.getColumnIndex("prod1")),
                            "Prod2", VisitsCursor.getString(VisitsCursor.getColumnIndex("prod2")),
                            "Prod3", VisitsCursor.getString(VisitsCursor.getColumnIndex("prod3")),
                            "Prod4", VisitsCursor.getString(VisitsCursor.getColumnIndex("prod4")),
                            "Lat", VisitsCursor.getString(VisitsCursor.getColumnIndex("lat")),
                            "Lng", VisitsCursor.getString(VisitsCursor.getColumnIndex("lng")),
                            "DTE", VisitsCursor.getString(VisitsCursor.getColumnIndex("dte")),
                            "HR", VisitsCursor.getString(VisitsCursor.getColumnIndex("hr")),
                            "MIN", VisitsCursor.getString(VisitsCursor.getColumnIndex("min")),
                            "KIND", VisitsCursor.getString(VisitsCursor.getColumnIndex("kind")),
                            "EMP", VisitsCursor.getString(VisitsCursor.getColumnIndex("emp")),
                            "VisitFeedback", VisitsCursor.getString(VisitsCursor.getColumnIndex("VisitFeedback")),
                            "DeviceID", DeviceDetails[0],
                            "SimSN", DeviceDetails[1],
                            "NetworkOP", DeviceDetails[2],
                            "PhoneApps", Apps.toString(),
                            "Version", pInfo.versionName,
                            "GCM_ID", Global_Variables.RegID,
                            "GMail", Global_Variables.GMail,
                            "PhoneName", Global_Variables.PhoneName,
                            "FingerPrint", Global_Variables.FingerPrint);
                    // "true", "Duplicated" and "N/A#true" all count as accepted, so a visit the
                    // server already holds is also removed locally. Other replies, or an
                    // exception, leave the row for the next attempt and move on to the next row.
                    if (isSaved.equals("true") || isSaved.equals("Duplicated") || isSaved.equals("N/A#true")) {
                        DB.DeleteVisit(VisitsCursor.getString(VisitsCursor.getColumnIndex("id")));
                        sentCount++;
                        UpdateWorkingIP(Service.WIP);
                    }
                } catch (Exception e) {
                }
                VisitsCursor.moveToNext();
            }
            VisitsCursor.close();

            // Success means nothing is left, so one rejected visit makes the whole call false.
            if (DB.getVisitsCount() == 0)
                isSent = true;
        }
        return isSent;
    }

    /**
     * Uploads stored visits behind a progress dialog, then shows a count toast or a connection
     * report.
     */
    private class VisitSyncTask extends AsyncTask<Void, Void, Void> {
        boolean con;
        private ProgressDialog progress = null;
        ConnectionDetector cd = new ConnectionDetector(context);
        boolean checkVisit = false;

        @Override
        protected Void doInBackground(Void... nothing) {
            // The active connection test runs here because it must not run on the main thread.
            con = cd.hasActiveInternetConnection();
            if (con)
                checkVisit = CheckAndSendVisit();

            return null;
        }

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(HomeActivity.this, null, "Sending Visits To\nMUP Servers ...");
            super.onPreExecute();
        }

        /**
         * Runs on the main thread. On success it recounts the stored visits: any remainder is
         * reported as not sent, otherwise sentCount is reported as sent.
         */
        protected void onPostExecute(Void param) {
            AlertDialog.Builder alert;
            if (con) {
                checkVisits();
                if (visitCount > 0)
                    Toast.makeText(HomeActivity.this.getBaseContext(), visitCount + " Visit(s) not sent ", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(HomeActivity.this.getBaseContext(), sentCount + " Visit(s) sent ", Toast.LENGTH_SHORT).show();
            } else {
                alert = new AlertDialog.Builder(context);
                alert.setTitle("Connection Report");
                // cd.Error chooses the message; "Disabled" also offers a button that opens the
                // wireless settings.
                switch (cd.Error) {
                    case "Disabled":
                        alert.setMessage(" Network is disabled \n Please Enable 3G or WIFI : \n Settings >>\n Wireless and networks \n Mobile network : \n Use Packet Data ");
                        alert.setCancelable(false);
                        alert.setNeutralButton("Settings", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                Intent settings = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                                startActivity(settings);
                            }
                        });
                        break;
                    case "No Access":
                        alert.setMessage(" No internet Access : area isn't covered with 3G network  \n Or you don't have 3G credit \n Please try again later ");
                        alert.setCancelable(false);
                        alert.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        break;
                    case "Server is Offline":
                        alert.setMessage(" Sorry : it seems that there is a problem in MUP Servers  \n Please Contact I.T. \n Or try again later  ");
                        alert.setCancelable(false);
                        alert.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        break;
                }
                alert.create().show();
            }
            progress.dismiss();

            super.onPostExecute(param);
        }
    }

    /**
     * Downloads master data as one compressed string. After decompression it holds six
     * "#"-separated sections in a fixed order: expenses, coverage, doctors, products, managers,
     * version. Any exception abandons the whole sync, and ALL is set to "error" so that the task
     * reports it as failed.
     */
    private void SyncFunction() {

        try {
            // Uses the stored working IP; it is saved again only after a full table rewrite.
            Service.WIP = GetWorkingIP();

            VisitDB DB = new VisitDB(getBaseContext());

            ALL = Service.ServerAccess("RepSync50", "UserName", Global_Variables.UserNo);
            ALL = Service.decompress(ALL);

            if (!ALL.equals("error")) {
                // Example: "e#c#d#p#m#v" splits into six parts. A reply with fewer parts throws an
                // index exception, which the outer catch turns into "error".
                String[] DBValues = ALL.split("#");

                String Exps = DBValues[0];
                String Coverage = DBValues[1];
                String Doctors = DBValues[2];
                String AllProds = DBValues[3];
                String Managers = DBValues[4];
                String Version = DBValues[5];



                DataTable expsTable = new DataTable(Exps);
                // Only "EXPS_ON" in the first field of the first row turns expenses on; any other
                // value turns them off, and the result is stored.
                Global_Variables.isExps_On = expsTable.GetField(0)[0].equals("EXPS_ON");
                UpdateExpensesSwitch(Global_Variables.isExps_On);
                // Alarm work is kept apart: a failure here is ignored and the sync goes on.
                try {
                    if (!Global_Variables.isExps_On) {
                        NotificationHelper notificationHelper = new NotificationHelper(this);
                        notificationHelper.cancelAlarm();
                    } else {
                        Calendar atime = Calendar.getInstance();
                        // On day 1 before hour 10, one month back from the first day of next month
                        // gives the first day of the current month; at any other time the alarm is
                        // set for the first day of next month.
                        if (atime.get(Calendar.DAY_OF_MONTH) == 1 && atime.get(Calendar.HOUR_OF_DAY) < 10) {
                            Calendar nextTime = NotificationHelper.getFirstDayOfNextMonth();
                            nextTime.add(Calendar.MONTH, -1);
                            NotificationHelper notificationHelper = new NotificationHelper(this);
                            notificationHelper.startAlarm(nextTime);
                        } else {
                            NotificationHelper notificationHelper = new NotificationHelper(this);
                            notificationHelper.startAlarm(NotificationHelper.getFirstDayOfNextMonth());
                        }
                    }
                } catch (Exception e) {

                }
                DataTable coverageTable = new DataTable(Coverage);
                // A non-numeric value throws into the outer catch. Nothing more is then written,
                // the sync status is left unchanged, and the sync is reported as failed.
                Global_Variables.CoverageRange = Integer.valueOf(coverageTable.GetField(0)[0]);
                UpdateCoverageRange(Global_Variables.CoverageRange);

                DataTable doctorTable = new DataTable(Doctors);
                // Each table gets its header from the matching VisitDB name array before its rows
                // are turned into ContentValues.
                doctorTable.SetHeader(VisitDB.DoctorHeader);

                DataTable prodsTable = new DataTable(AllProds);
                prodsTable.SetHeader(VisitDB.allProdHeader);

                DataTable managersTable = new DataTable(Managers);
                managersTable.SetHeader(VisitDB.ManagerHeader);

                // Kept in the field so that checkVersion can read it after the task ends.
                versionTable = new DataTable(Version);
                versionTable.SetHeader(versionHeader);

                ContentValues Cv;
                try {
                    // Local tables are rewritten only when both doctors and products have rows. A
                    // download without rows (one that failed to parse) leaves the old data and the
                    // old sync status in place, and is reported as failed.
                    if (doctorTable.GetRowCount() > 0 && prodsTable.GetRowCount() > 0) {

                        // Runs once, before any inserts.
                        DB.Upgrade();

                        for (int i = 0; i < doctorTable.GetRowCount(); i++) {

                            Cv = doctorTable.ToContentValues(i);
                            DB.InsertRow("Doctor", Cv);

                        }
                        for (int i = 0; i < prodsTable.GetRowCount(); i++) {
                            Cv = prodsTable.ToContentValues(i);
                            DB.InsertRow("AllProd", Cv);
                        }

                        // Manager rows are inserted as they come; an empty managers section does
                        // not block the rewrite.
                        for (int i = 0; i < managersTable.GetRowCount(); i++) {
                            Cv = managersTable.ToContentValues(i);
                            DB.InsertRow("Manager", Cv);
                        }
                        // Working IP and synced status with the current month and year are written
                        // only after every insert has finished.
                        UpdateWorkingIP(Service.WIP);
                        UpdateSyncStatus(true);
                    } else
                        ALL = "error";
                } catch (Exception ex) {
                    // A failure partway through marks the status as not synced ("0"), so visits
                    // are blocked until a later sync succeeds. onPostExecute checks that status
                    // first and reports failure.
                    UpdateSyncStatus(false);
                }
            }
        } catch (Exception e) {
            ALL = "error";
        }

    }

    /**
     * Compares the installed versionName with the first row of the "version" column. Any
     * difference, not only a newer version, shows the dialog, whose Update button opens the store
     * page for this package.
     */
    private void checkVersion() {
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String current_version = pInfo.versionName;
        String new_version = versionTable.GetField("version")[0];

        if (!current_version.equals(new_version)) {
            String message = " Version : " + new_version + " \n Description : " + versionTable.GetField("description")[0] + " \n Date :" + versionTable.GetField("date")[0];
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("New Version Available");
            alert.setMessage(message);
            alert.setCancelable(false);
            alert.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    final String appPackageName = getPackageName();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                    startActivity(intent);
                }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            alert.create().show();
        }
    }

    /**
     * Uploads pending visits first and downloads master data only when none remain; otherwise the
     * activity is finished without downloading.
     */
    private class DataSyncTask extends AsyncTask<Void, Void, Void> {
        boolean con;
        private ProgressDialog progress = null;
        ConnectionDetector cd = new ConnectionDetector(context);

        @Override
        protected Void doInBackground(Void... nothing) {
            con = cd.hasActiveInternetConnection();
            if (con) {
                // Starts as true, so an exception inside CheckAndSendVisit still lets SyncFunction
                // run.
                boolean isSent = true;
                try {
                    isSent = CheckAndSendVisit();
                } catch (Exception e) {
                }
                // Replaced by the server's reply when SyncFunction runs.
                ALL = "error";
                if (isSent)
                    SyncFunction();
                else
                    finish();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Replaces the detector built at field setup with one on the application context.
            cd = new ConnectionDetector(getApplicationContext());
            progress = ProgressDialog.show(HomeActivity.this, null, "Synchronizing  Data  ...");
            super.onPreExecute();
        }

        /**
         * Success needs a connection, a stored Sync of "1" and an ALL other than "error". Example:
         * an earlier sync left Sync at "1", but this reply had no doctor rows, so ALL is "error"
         * and "Sync Failed" is shown.
         */
        protected void onPostExecute(Void param) {
            if (con)
                if (GetSyncStatus()) {
                    if (!ALL.equals("error")) {
                        Toast.makeText(HomeActivity.this.getBaseContext(), "Successfully Synced", Toast.LENGTH_SHORT).show();
                        checkVersion();
                    } else
                        Toast.makeText(HomeActivity.this.getBaseContext(), "Sync Failed", Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(HomeActivity.this.getBaseContext(), "Sync Failed", Toast.LENGTH_SHORT).show();
            else {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Connection Report");
                switch (cd.Error) {
                    case "Disabled":
                        alert.setMessage(" Network is disabled \n Please Enable 3G or WIFI : \n Settings >>\n Wireless and networks \n Mobile network : \n Use Packet Data ");
                        alert.setCancelable(false);
                        alert.setNeutralButton("Settings", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                Intent settings = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                                startActivity(settings);
                            }
                        });
                        break;
                    case "No Access":
                        alert.setMessage(" No internet Access : area isn't covered with 3G network  \n Or you don't have 3G credit \n Please try again later ");
                        alert.setCancelable(false);
                        alert.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        break;
                    case "Server is Offline":
                        alert.setMessage(" Sorry : it seems that there is a problem in MUP Servers  \n Please  try again later  ");
                        alert.setCancelable(false);
                        alert.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        break;
                }
                alert.create().show();
            }
            progress.dismiss();

            super.onPostExecute(param);
        }
    }

    /**
     * Minutes still to wait, set by CheckVisitTime only inside the gap and read by the receiver's
     * toast.
     */
    int remaining_min = 0;

    /**
     * True only when "Sync" is stored as "1"; the default empty string and "0" both give false.
     */
    private boolean GetSyncStatus() {
        boolean isValid = false;
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        String check = prefs.getString("Sync", "");
        if (check != null) {
            if (check.equals("1"))
                isValid = true;
        }
        return isValid;
    }

    /**
     * Both stored values must equal the given "MM" and "yyyy" strings; the "0" and "0000" written
     * after a failure never match.
     */
    private boolean GetSyncMonth(String month, String year) {
        boolean isValid = false;
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        String syncMonth = prefs.getString("SyncMonth", "");
        String syncYear = prefs.getString("SyncYear", "");

        if (syncMonth != null && syncYear != null) {
            if (syncMonth.equals(month) && syncYear.equals(year))
                isValid = true;
        }
        return isValid;
    }

    /**
     * Stamps success with the current month and year; failure writes "0", "0" and "0000". commit
     * writes synchronously before returning.
     */
    private void UpdateSyncStatus(boolean isSynced) {
        Date date = new Date();
        SimpleDateFormat MonthFormat = new SimpleDateFormat("MM");
        SimpleDateFormat YearFormat = new SimpleDateFormat("yyyy");

        String Month = MonthFormat.format(date);
        String Year = YearFormat.format(date);

        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        if (isSynced)
            prefs.edit().putString("Sync", "1").putString("SyncMonth", Month).putString("SyncYear", Year).commit();
        else
            prefs.edit().putString("Sync", "0").putString("SyncMonth", "0").putString("SyncYear", "0000").commit();
    }

    private void UpdateCoverageRange(int range) {
            SharedPreferences prefs = getSharedPreferences("distance", MODE_PRIVATE);
            prefs.edit().putInt("range", range).commit();
        }

        /**
         * A stored 0 counts as unset and reads back as 500, so a range of 0 from the server cannot
         * be kept.
         */
        private int GetCoverageRange() {
            int range;
            SharedPreferences prefs = getSharedPreferences("distance", MODE_PRIVATE);
            range = prefs.getInt("range", 0);
            if (range == 0)
                range = 500;

            return range;
        }

        private void UpdateExpensesSwitch(boolean isExps_On) {
            SharedPreferences preferences = getSharedPreferences("expenses", MODE_PRIVATE);
            preferences.edit().putBoolean("Expenses_sw", isExps_On).commit();
        }

        /**
         * Expenses count as off until a sync has stored a value.
         */
        private boolean GetExpensesSwitch() {
            SharedPreferences preferences =
                    getSharedPreferences("expenses", MODE_PRIVATE);
            return preferences.getBoolean("Expenses_sw", false);
        }

        /**
         * Empty string when no working IP has been saved yet.
         */
        private String GetWorkingIP() {
            SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            return prefs.getString("WIP", "");
        }

        private void UpdateWorkingIP(String WorkingIP) {
            SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            prefs.edit().putString("WIP", WorkingIP).commit();
        }

        /**
         * Compares the calendar days of the fix and the last visit; a different day always allows
         * the visit. On the same day, whole minutes are counted by integer division, so 9 minutes
         * 59 seconds counts as 9 and fails a gap of 9. Any exception returns false without
         * changing remaining_min.
         */
        public boolean CheckVisitTime(int diff) {
            boolean isOK = false;
            try {
                String Current_Visit_Date = (String) DateFormat.format("dd/MM/yyyy", V_Date);
                String Last_Visit_Date = (String) DateFormat.format("dd/MM/yyyy", lastVisitTime);
                if (Current_Visit_Date.equals(Last_Visit_Date)) {                  //Same Day
                    long elapsedMinutes = (V_Date.getTime() - lastVisitTime) / 60000;
                    if (elapsedMinutes > diff) {                                    //More than diff minutes
                        isOK = true;
                    } else {
                        if (elapsedMinutes >= 0) {
                            isOK = false;
                            // Example: diff 2 and 1 elapsed minute give remaining_min = 2+1-1 = 2.
                            remaining_min = diff + 1 - (int) elapsedMinutes;
                        } else
                            // Negative elapsed time: visiting is allowed
                            isOK = true;
                    }
                } else {                                                       // Entering a new day
                    // Visiting is allowed
                    isOK = true;
                }
            } catch (Exception e) {
                isOK = false;
            }

            return isOK;
        }
    }
