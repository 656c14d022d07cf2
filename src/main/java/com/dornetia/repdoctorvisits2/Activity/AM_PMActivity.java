/*
 * Shows the main menu after login, with buttons for the AM or PM visit screen, the visited-doctors
 * list, the coverage list, help, a PV screen and expenses, and a card that shows a coverage
 * percentage read from the visit database. The Visited button and the Test Connection menu item
 * both run ConnectionTask, which checks internet access off the main thread. A successful check
 * moves on to the visited list only when visitedPressed is set. The coverage screen opens only
 * when the stored Sync flag is "1". Clear Data resets the database and saved login and location
 * keys, then returns to login. Most buttons finish this activity as they navigate, so it does not
 * stay on the back stack.
 */
package com.dornetia.repdoctorvisits2.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.dornetia.repdoctorvisits2.Class.ConnectionDetector;
import com.dornetia.repdoctorvisits2.Class.DataTable;
import com.dornetia.repdoctorvisits2.Database.VisitDB;
import com.dornetia.repdoctorvisits2.R;

public class AM_PMActivity extends Activity {
    final Context context = this;
    Button btnAM, btnPM, btnVisited, btnCoverage, btnHelp, btnPV, btnExpense;
    /**
     * Set by the Visited button and read by ConnectionTask to decide whether a successful check
     * should navigate; CovPer below keeps the last coverage percentage computed in
     * Initialize_Views.
     */
    boolean visitedPressed;
    double CovPer = 0;
    /**
     * Menu.FIRST is 1, so the three item ids are 2, 3 and 4; onOptionsItemSelected switches on
     * these same constants.
     */
    private static final int MENU_Version = Menu.FIRST + 1;
    private static final int MENU_Connect = Menu.FIRST + 2;
    private static final int MENU_Clear = Menu.FIRST + 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.am_pm);
        Initialize_Views();
    }

    /**
     * Wires every button and fills the coverage card; it must run after setContentView because
     * each findViewById looks up views in the am_pm layout.
     */
    private void Initialize_Views() {
        btnAM = (Button) findViewById(R.id.btnAM);
        btnAM.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                // HomeActivity receives the shift through the V_TYPE extra; the PM button below is
                // identical except for the value.
                intent.putExtra("V_TYPE", "AM");
                startActivity(intent);
                finish();
            }
        });

        btnPM = (Button) findViewById(R.id.btnPM);
        btnPM.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                intent.putExtra("V_TYPE", "PM");
                startActivity(intent);
                finish();
            }
        });

        btnVisited = (Button) findViewById(R.id.btnVisited);
        btnVisited.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                // Set before the task starts so that onPostExecute can tell this press apart from
                // a menu connection test; the task clears it again once it has handled it.
                visitedPressed = true;
                ConnectionTask conT = new ConnectionTask();
                conT.execute();
            }
        });
        btnCoverage = (Button) findViewById(R.id.btnCoverage);

        btnCoverage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // The stored Sync flag must be "1" before coverage can open; otherwise the user
                // stays here and sees a hint.
                if (GetSyncStatus() == true) {
                    Intent intent = new Intent(getApplicationContext(),
                            Doctor_PMCoverageActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(getBaseContext(), "Please Sync. first",
                            Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Only the first row of the cursor is read, and it is expected to have vDone and vTotal
        // columns.
        Cursor coverageCursor = new VisitDB(getBaseContext()).getCoveragePer();
        DataTable dt = new DataTable(coverageCursor);

        // to check if any data
        if (dt.GetRowCount() > 0) {
            // A value that Double.parseDouble cannot read lands in the catch, which leaves the
            // card's default image and text in place and CovPer at 0.
            try {
                double num = Double.parseDouble(dt.GetField("vDone")[0]);
                double den = Double.parseDouble(dt.GetField("vTotal")[0]);

                // Example: vDone 37 and vTotal 50 give 74.0 after rounding, and because CovPer is
                // a double the text reads "74.0%". A vTotal of 0 does not throw; floating division
                // gives Infinity or NaN, which Math.round turns into Long.MAX_VALUE or 0.
                CovPer = (num / den) * 100;
                CovPer = Math.round(CovPer);
                ImageView IV = (ImageView) this.findViewById(R.id.converage_iv);
                IV.setImageResource(R.drawable.coverage_percentage);
                IV.requestLayout();
                TextView txt = (TextView) this.findViewById(R.id.txtCoverage);
                txt.setText(String.format("%s%%", CovPer));
            } catch (Exception exc) {
                exc.printStackTrace();
                Log.i("MAH", exc.toString());
            }
        }

        btnHelp = (Button) findViewById(R.id.btnHelp);

        btnHelp.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(getApplicationContext(),
                        com.dornetia.repdoctorvisits2.Help.Doctor_HelpActivity.class);
                startActivity(intent);
                finish();
            }
        });

        btnPV = (Button) findViewById(R.id.btnPV);
        btnPV.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(getApplicationContext(),
                        PVActivity.class);
                // Unlike most buttons here, PV and Expenses keep this activity alive, so pressing
                // back returns to this menu.
                startActivity(intent);
            }
        });

        btnExpense = (Button) findViewById(R.id.btnExpense);
        btnExpense.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ExpensesActivity.class);
                startActivity(intent);

            }
        });

        // Expenses card is shown only when the expenses switch is on
        SharedPreferences preferences = getSharedPreferences("expenses", MODE_PRIVATE);
        CardView cvExpenses = (CardView) findViewById(R.id.cvExpenses);
        // A missing key defaults to false, so the card stays hidden until the switch has been
        // stored as true.
        boolean expense_switch = preferences.getBoolean("Expenses_sw", false);

        if (expense_switch == true) {
            cvExpenses.setVisibility(View.VISIBLE);
        } else
            cvExpenses.setVisibility(View.GONE);

        setCardViewTitleStyle();
    }

    /**
     * Html.fromHtml(String, int) exists only from API 24 (N), so older devices take the
     * single-argument form. Both branches set the same seven titles, so a new card title must be
     * added to both.
     */
    private void setCardViewTitleStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((TextView) findViewById(R.id.am_tv)).setText(Html.fromHtml(getString(R.string.am_title), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            ((TextView) findViewById(R.id.pm_tv)).setText(Html.fromHtml(getString(R.string.pm_title), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            ((TextView) findViewById(R.id.today_activity_tv)).setText(Html.fromHtml(getString(R.string.today_activity_title), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            ((TextView) findViewById(R.id.coverage_tv)).setText(Html.fromHtml(getString(R.string.coverage_title), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            ((TextView) findViewById(R.id.pv_tv)).setText(Html.fromHtml(getString(R.string.pv_title), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            ((TextView) findViewById(R.id.help_tv)).setText(Html.fromHtml(getString(R.string.help_title), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            ((TextView) findViewById(R.id.expenses1_tv)).setText(Html.fromHtml(getString(R.string.expenses_title), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        } else {
            ((TextView) findViewById(R.id.am_tv)).setText(Html.fromHtml(getString(R.string.am_title)), TextView.BufferType.SPANNABLE);
            ((TextView) findViewById(R.id.pm_tv)).setText(Html.fromHtml(getString(R.string.pm_title)), TextView.BufferType.SPANNABLE);
            ((TextView) findViewById(R.id.today_activity_tv)).setText(Html.fromHtml(getString(R.string.today_activity_title)), TextView.BufferType.SPANNABLE);
            ((TextView) findViewById(R.id.coverage_tv)).setText(Html.fromHtml(getString(R.string.coverage_title)), TextView.BufferType.SPANNABLE);
            ((TextView) findViewById(R.id.pv_tv)).setText(Html.fromHtml(getString(R.string.pv_title)), TextView.BufferType.SPANNABLE);
            ((TextView) findViewById(R.id.help_tv)).setText(Html.fromHtml(getString(R.string.help_title)), TextView.BufferType.SPANNABLE);
            ((TextView) findViewById(R.id.expenses1_tv)).setText(Html.fromHtml(getString(R.string.expenses_title)), TextView.BufferType.SPANNABLE);
        }
    }

    // ******************** Connection check *******************************//
    private class ConnectionTask extends AsyncTask<Void, Void, Void> {
        /**
         * The detector made here is replaced in doInBackground by one built from the application
         * context, and that later instance's Error string drives the failure dialog.
         */
        ConnectionDetector cd = new ConnectionDetector(context);
        boolean con;
        private ProgressDialog progress = null;

        @Override
        protected Void doInBackground(Void... params) {
            cd = new ConnectionDetector(getApplicationContext());
            // Runs on a worker thread because the reachability check may block; con is read back
            // in onPostExecute on the main thread.
            con = cd.hasActiveInternetConnection();
            return null;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown before the check starts and dismissed at the end of
            // onPostExecute on both the success and the failure path.
            progress = ProgressDialog.show(AM_PMActivity.this, null,
                    "Connecting  ...");
            super.onPreExecute();

        }


        @Override
        protected void onPostExecute(Void result) {

            if (con) {
                Intent intent = new Intent(getApplicationContext(),
                        Doctor_VisitedDoctorsActivity.class);

                // When the check comes from the Test Connection menu, visitedPressed is false, so
                // a success only shows the toast and the screen stays here.
                if (visitedPressed) {

                    startActivity(intent);
                    finish();
                    visitedPressed = false;
                }
                Toast.makeText(getBaseContext(), " Connected ",
                        Toast.LENGTH_SHORT).show();
            } else {
                visitedPressed = false;
                Toast.makeText(getBaseContext(), cd.Error, Toast.LENGTH_LONG)
                        .show();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Connection Report");

                // Each of the three known Error strings gets its own message and a non-cancelable
                // dialog with one button. Any other value matches no case, so the dialog shows
                // only its title and stays cancelable.
                switch (cd.Error) {
                    case "Disabled":
                        builder.setMessage(" Network is disabled \n Please Enable 3G or WIFI : \n Settings >>\n Wireless and networks \n Mobile network : \n Use Packet Data ");
                        builder.setCancelable(false);
                        builder.setNeutralButton("Settings",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                        // Opens the system wireless settings screen so the user
                                        // can turn on data or Wi-Fi.
                                        startActivity(new Intent(
                                                Settings.ACTION_WIRELESS_SETTINGS));
                                    }
                                });
                        break;
                    case "No Access":
                        builder.setMessage(" No internet Access : area isn't covered with 3G network  \n Or you don't have 3G credit \n Please try again later ");
                        builder.setCancelable(false);
                        builder.setNeutralButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                });
                        break;
                    case "Server is Offline":
                        builder.setMessage(" Sorry : it seems that there is a problem in MUP Servers  \n Please Contact I.T. \n Or try again later  ");
                        builder.setCancelable(false);
                        builder.setNeutralButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                });
                        break;
                }
                AlertDialog alert = builder.create();
                alert.show();
            }
            progress.dismiss();
            super.onPostExecute(result);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        return;
    }

    // ********************* Menu Clear Data ******************************

    private void ClearData() {
        // Calls VisitDB.Upgrade on the local database before removing saved login, sync and
        // location keys. Each editor uses commit, which writes synchronously, so LoginActivity
        // sees the cleared values.
        new VisitDB(getBaseContext()).Upgrade();
        SharedPreferences preferences = getSharedPreferences("MyPrefsFile",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("UserNo").remove("Password").remove("Sync")
                .remove("SyncMonth").remove("SyncYear").remove("SimID")
                .remove("LoginException").remove("WIP").commit();
        SharedPreferences gps = getSharedPreferences("LocationFile",
                MODE_PRIVATE);
        SharedPreferences.Editor GpsEditer = gps.edit();
        GpsEditer.remove("gps").remove("network").commit();
        Intent i = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(i);
        finish();
    }

    // ********************* Menu ****************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.add(Menu.NONE, MENU_Version, Menu.NONE, "Version");
        menu.add(Menu.NONE, MENU_Connect, Menu.NONE, "Test Connection");
        menu.add(Menu.NONE, MENU_Clear, Menu.NONE, "Clear Data");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        PackageInfo pInfo = null;
        switch (item.getItemId()) {
            case MENU_Version:
                try {
                    pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                String version = pInfo.versionName;
                Toast.makeText(getBaseContext(), version, Toast.LENGTH_LONG)
                        .show();
                break;
            case MENU_Connect:
                // Runs the same check as the Visited button, but visitedPressed stays false, so a
                // success does not navigate.
                ConnectionTask conT = new ConnectionTask();
                conT.execute();
                break;
            case MENU_Clear:
                ClearData();
                break;
            default:
                break;
        }
        // Every selection, handled or not, is still passed to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    // ==================================================
    private boolean GetSyncStatus() {
        // Restore preferences
        SharedPreferences settings = getSharedPreferences("MyPrefsFile",
                MODE_PRIVATE);
        // Defaults to the empty string, so a device that never synced reports false; any value
        // other than "1" counts as not synced.
        String sync = settings.getString("Sync", "");
        return sync != null && sync.equals("1");
    }
}
