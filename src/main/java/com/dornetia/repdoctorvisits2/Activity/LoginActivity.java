/*
 * Logs a user in by checking the typed user number and upper-cased password against values saved
 * in the "MyPrefsFile" preferences or, when those don't match, against a password fetched from the
 * server. onStart prefills the fields from the saved values when the saved SIM ID matches one of
 * the device's SIM IDs. The login button starts the Login task: its background step calls getPass
 * once per SIM ID until one reply is of type "Pass", and its result step either opens
 * AM_PMActivity or shows an error. getPass and Login share the Result, ResultType, ResultData,
 * ResultException, ServerPass and MUPSimID fields. The options menu shows the version, opens the
 * store page, edits the saved server address and emails app info.
 */
package com.dornetia.repdoctorvisits2.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.dornetia.repdoctorvisits2.Class.ConnectionDetector;
import com.dornetia.repdoctorvisits2.Class.Global_Variables;
import com.dornetia.repdoctorvisits2.Class.MsgEncoder;
import com.dornetia.repdoctorvisits2.Class.PermissionManager;
import com.dornetia.repdoctorvisits2.Class.RequiredPermission;
import com.dornetia.repdoctorvisits2.Class.Service;
import com.dornetia.repdoctorvisits2.R;

import java.util.Locale;

public class LoginActivity extends Activity {
    EditText etUserNo, etPass;
    CheckBox cbRemember;
    ImageButton btnLogin;
    AsyncTask<Void, Void, Void> mRegisterTask;
    String UserNo, Pass, MUPSimID;
    /**
     * Loaded in onStart, each with a "" default, so after onStart none is null; Login compares
     * them with the typed values.
     */
    String PrefUser, PrefPass, PrefSimID, PrefLoginException = null;
    String[] Result; // 0 = Type, 1 = Data, 2 = ServerException
    String ResultType = "";
    String ResultData = "";
    String ResultException = "";
    /**
     * Request codes passed to permission requests; onRequestPermissionsResult picks its follow-up
     * action by matching them.
     */
    final int SEND_EMAIL_CODE = 219;
    final int ON_START_CODE = 229;
    private PermissionManager permissionManager;
    public static String name = "Rep";
    /**
     * Upper-cased password from the last "Pass" reply; stays "" until such a reply arrives, which
     * onPostExecute treats as a network error.
     */
    String ServerPass = "";
    /**
     * Menu item ids, distinct and counted up from Menu.FIRST; onOptionsItemSelected switches on
     * them.
     */
    private static final int MENU_Version = Menu.FIRST + 1;
    private static final int MENU_Update = Menu.FIRST + 2;
    private static final int MENU_ServerIP = Menu.FIRST + 3;
    private static final int MENU_SendInfo = Menu.FIRST + 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        InitializeViews();
    }

    private void checkOldVersionApp() {
        if (Service.hasPackage("com.dornetia.RepDoctorVisits", getApplicationContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            //set title
            builder.setTitle("Warning");
            //set message
            builder.setMessage("Please uninstall the old version to continue");

            builder.setCancelable(false);
            builder.setNeutralButton("ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + "com.dornetia.RepDoctorVisits"));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    Toast.makeText(getBaseContext(), "Click on Uninstall", Toast.LENGTH_LONG).show();
                    finish();
                }
            });
            //show alert dialog
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    protected void onStart() {
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        PrefUser = prefs.getString("UserNo", "");
        PrefPass = prefs.getString("Password", "");
        PrefSimID = prefs.getString("SimID", "");
        PrefLoginException = prefs.getString("LoginException", "");
        // Fields are prefilled only when both a user and a password were saved.
        if (!PrefUser.equals("") && !PrefPass.equals("")) {
            // The saved SIM ID may match the primary ID or either SIM serial; a saved
            // LoginException of "True" skips the SIM check entirely.
            if (PrefSimID.equals(Global_Variables.SimID)
                    || PrefSimID.equals(Global_Variables.SIM1SN) || PrefSimID.equals(Global_Variables.SIM2SN) || PrefLoginException.equals("True")) {
                etUserNo.setText(PrefUser);
                etPass.setText(PrefPass);
                cbRemember.setChecked(true);
            } else
                Toast.makeText(getBaseContext(), "Sim Card Changed!!!", Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(getBaseContext(), "No User Name and Password saved", Toast.LENGTH_SHORT).show();
        // The device check runs here only if the phone permission is already held.
        if (RequiredPermission.hasPhonePermission(this)) {
            Service.checkDevice(this);
        }
        super.onStart();
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // A new PermissionManager is made on each callback; its onRequestPermissionsResult sets
        // isPermissionGranted, which is read right after.
        permissionManager = new PermissionManager(LoginActivity.this);
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults, false);
        if (permissionManager.isPermissionGranted) {
            // Only the first requested permission is looked at, and it must be READ_PHONE_STATE
            // for any follow-up to run.
            if (permissions[0].equals(Manifest.permission.READ_PHONE_STATE)) {
                switch (requestCode) {
                    case SEND_EMAIL_CODE: {
                        sendInfoEmail();
                    }
                    break;
                    case ON_START_CODE: {
                        Service.checkDevice(this);
                    }
                    break;
                }
            }
        }
    }

    private void InitializeViews() {
        etUserNo = (EditText) findViewById(R.id.etUserNo);
        etPass = (EditText) findViewById(R.id.etPass);
        btnLogin = (ImageButton) findViewById(R.id.btnLogin);
        cbRemember = (CheckBox) findViewById(R.id.cbRemember);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                UserNo = etUserNo.getText().toString();
                // Upper-casing with Locale.US makes the check against ServerPass, which is
                // upper-cased the same way, case-insensitive and free of locale-specific letter
                // mappings; "abc1" becomes "ABC1".
                Pass = etPass.getText().toString().toUpperCase(Locale.US);
                // Empty fields never start the task, so getPass is never called with an empty user
                // code.
                if (!UserNo.equals("") && !Pass.equals(""))
                    new Login().execute();
                else
                    Toast.makeText(getBaseContext(), "Please enter user name and password!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns true only when a nonempty decompressed reply splits into at least three parts, and
     * then fills Result and the three Result fields from it. On a false return those fields may
     * keep values from an earlier call, which Login still reads.
     */
    private boolean getPass(String UserCode, String simID, String networkOP) {
        ConnectionDetector detect;
        String compressResult = "";
        String Operation = "RepVisitLogin";
        detect = new ConnectionDetector(getApplicationContext());
        // With no connection compressResult stays "" and the method returns false without
        // contacting the server.
        if (detect.hasActiveInternetConnection()) {
            try {
                compressResult = Service.ServerAccess(Operation, "UserCode", UserCode, "DeviceID",
                        Global_Variables.DeviceID, "SimID", simID, "NetworkOP", networkOP, "PhoneApps",
                        Global_Variables.AppString, "Version", Global_Variables.Version,
                        "GCM_ID", Global_Variables.RegID, "GMail", Global_Variables.GMail, "PhoneName",
                        Global_Variables.PhoneName, "FingerPrint", Global_Variables.FingerPrint);
                compressResult = Service.decompress(compressResult);
            } catch (Exception ee) {
                compressResult = "";
            }
        }
        if (!compressResult.equals("")) {
            try {
                // Splits on the literal "split#"; "Passsplit#abcsplit#False" gives ["Pass", "abc",
                // "False"].
                Result = compressResult.split("split#");
                ResultType = Result[0];
                ResultData = Result[1];
                ResultException = Result[2];
                return true;
            } catch (Exception e) {
                return false;
            }
        } else
            return false;
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, doInBackground on a worker thread;
     * passReceived carries the server outcome between them.
     */
    private class Login extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progress = null;
        boolean passReceived = false;

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(LoginActivity.this, null, "Please wait ...");
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The server is skipped only when the typed user and password equal the saved ones,
            // the saved SIM equals the primary SimID and LoginException is not "True". A saved SIM
            // equal to SIM1SN or SIM2SN still triggers a server call here, though onPostExecute
            // accepts it locally.
            if (!PrefUser.equals(UserNo) || !PrefPass.equals(Pass)
                    || !PrefSimID.equals(Global_Variables.SimID) ||
                    PrefLoginException.equals("True")) {
                passReceived = getPass(UserNo, Global_Variables.SimID, Global_Variables.NetworkOP);
                // The assignment inside the condition leaves passReceived true only if a reply
                // arrived and its type is "Pass"; otherwise the next SIM is tried. The order is
                // SimID, then SIM1SN, then SIM2SN, and MUPSimID records the one that succeeded.
                if (passReceived = passReceived && ResultType.equals("Pass")) {
                    ServerPass = ResultData.toUpperCase(Locale.US);
                    MUPSimID = Global_Variables.SimID;
                } else {
                    passReceived = getPass(UserNo, Global_Variables.SIM1SN, Global_Variables.SIM1OP);
                    if (passReceived = passReceived && ResultType.equals("Pass")) {
                        ServerPass = ResultData.toUpperCase(Locale.US);
                        MUPSimID = Global_Variables.SIM1SN;
                    } else {
                        passReceived = getPass(UserNo, Global_Variables.SIM2SN, Global_Variables.SIM2OP);
                        if (passReceived = passReceived && ResultType.equals("Pass")) {
                            ServerPass = ResultData.toUpperCase(Locale.US);
                            MUPSimID = Global_Variables.SIM2SN;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Local path: saved credentials equal the typed ones, the saved SIM matches any device
            // SIM ID and no exception flag is set, so no server result is needed.
            if (PrefUser.equals(UserNo) && PrefPass.equals(Pass)
                    && (PrefSimID.equals(Global_Variables.SimID) ||
                    PrefSimID.equals(Global_Variables.SIM1SN) ||
                    PrefSimID.equals(Global_Variables.SIM2SN)) &&
                    !PrefLoginException.equals("True")) {
                Global_Variables.UserNo = UserNo;
                Toast.makeText(getBaseContext(), "Login Successfully", Toast.LENGTH_SHORT).show();
                Intent next_activity = new Intent(getApplicationContext(), AM_PMActivity.class);
                next_activity.putExtra("UserNo", UserNo);
                startActivity(next_activity);
                finish();
            } else {
                // Server path: only a "Pass" reply whose password matches the typed one logs in.
                if (passReceived && ResultType.equals("Pass")) {
                    if (!ServerPass.equals("")) {
                        if (Pass.equals(ServerPass)) {
                            if (cbRemember.isChecked()) {
                                // On Android 10 and later the stored exception flag is always
                                // saved as "False".
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    ResultException = "False";
                                }
                                SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
                                // commit writes synchronously, so the saved values are in place
                                // before the next activity starts.
                                editor.putString("UserNo", UserNo).putString("Password", Pass).putString("SimID", MUPSimID).putString("LoginException", ResultException).commit();
                                // Sync is reset to "0" only when remember is checked and the
                                // exception flag is not "True".
                                if (!ResultException.equals("True")) {
                                    editor = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
                                    editor.putString("Sync", "0").commit();
                                }
                            }
                            // Saves the current Service.WIP so the address used for this login
                            // persists.
                            UpdateWorkingIP(Service.WIP);
                            Global_Variables.UserNo = UserNo;
                            Toast.makeText(getBaseContext(), "Login Successfully", Toast.LENGTH_SHORT).show();
                            Intent next_activity = new Intent(getApplicationContext(), AM_PMActivity.class);
                            next_activity.putExtra("UserNo", UserNo);
                            startActivity(next_activity);
                            super.onPostExecute(result);
                            finish();
                        } else
                            Toast.makeText(getBaseContext(), "Wrong Password", Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(getBaseContext(), "Network Error: \nPlease Connect To The Internet", Toast.LENGTH_LONG).show();
                } else {
                    // Without a usable "Pass" reply, a type of "Pass" or "" means no usable answer
                    // came back. Any other type is a server message shown as type:data, such as
                    // "Error:User not found". ResultType can be left over from an earlier attempt.
                    if (ResultType.equals("Pass") || ResultType.equals("")) {
                        Toast.makeText(getBaseContext(), "Network Error: \nPlease Connect To The Internet", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getBaseContext(), ResultType + ":" + ResultData, Toast.LENGTH_LONG).show();
                    }
                }
            }
            // The dialog is dismissed on every branch, including after finish.
            progress.dismiss();
            super.onPostExecute(result);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // create items
        menu.add(0, MENU_Version, Menu.NONE, "Version");
        menu.add(0, MENU_Update, Menu.NONE, "Update App");
        menu.add(0, MENU_ServerIP, Menu.NONE, "Change Server IP");
        menu.add(0, MENU_SendInfo, Menu.NONE, "Send App Errors");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_Version:
                PackageInfo pInfo = null;
                try {
                    // Reads this installed package's version name for the toast.
                    pInfo = getPackageManager().getPackageInfo(getPackageName(),
                            0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                String version = pInfo.versionName;
                Toast.makeText(getBaseContext(), version, Toast.LENGTH_LONG).show();
                break;
            case MENU_Update:
                // Opens the store listing of this package through the market scheme.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.getPackageName()));
                startActivity(intent);
                break;
            case MENU_ServerIP:
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Server IP :");
                alert.setMessage("Enter New IP ... https://www.company.example");
                final EditText input = new EditText(this);
                input.setText(GetWorkingIP().equals("") ? "" : GetWorkingIP().substring(7, GetWorkingIP().indexOf("/S")));
                alert.setView(input);
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        Editable value = input.getText();
                        // Updates both the in-memory Service.WIP used by later calls and the saved
                        // WIP preference.
                        Service.WIP = value.toString() + "/Service.asmx";
                        UpdateWorkingIP(value.toString() + "/Service.asmx");
                        try {
                            // The substring throws if the address is shorter than seven characters
                            // or lacks "/S"; the toast is then skipped.
                            Toast.makeText(getApplicationContext(), Service.WIP.substring(7, Service.WIP.indexOf("/S")), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        // Canceled.
                        try {
                            Toast.makeText(getApplicationContext(), Service.WIP.substring(7, Service.WIP.indexOf("/S")), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                alert.show();
                break;
            case MENU_SendInfo:
                // When the permission is not yet held, the email is sent from
                // onRequestPermissionsResult once SEND_EMAIL_CODE comes back granted.
                if (RequiredPermission.hasPhonePermission(this, SEND_EMAIL_CODE)) {
                    sendInfoEmail();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    void sendInfoEmail() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"first.dev@company.example;second.dev@company.example"});
        emailIntent.setData(Uri.parse("mailto:first.dev@company.example;second.dev@company.example")).setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "RepDoctorVisit Error : ");
        // The body is built from app info plus the currently typed user and password, then encoded
        // by MsgEncoder.EncodeDotNet.
        emailIntent.putExtra(Intent.EXTRA_TEXT, MsgEncoder.EncodeDotNet(MsgEncoder.createApplicationInfoMsg(this, etUserNo.getText().toString(), etPass.getText().toString())));
        try {
            // A chooser lets the user pick a mail app; with none installed a toast is shown
            // instead.
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(LoginActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns "" when no address has been saved yet.
     */
    private String GetWorkingIP() {
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        return prefs.getString("WIP", "");
    }

    /**
     * Stores the full service address, including "/Service.asmx", synchronously.
     */
    private void UpdateWorkingIP(String WIP) {
        SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
        editor.putString("WIP", WIP).commit();
    }
}
