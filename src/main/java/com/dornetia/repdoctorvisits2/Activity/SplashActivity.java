/*
 * Shows a pulsing logo, then after four seconds decides whether to move on to LoginActivity.
 * checkData compares the installed versionName with the one saved in the MyPrefsFile preferences.
 * On a first launch or a version change it shows a notes dialog whose OK button records the
 * version, clears FirstOpen and schedules a notification. Each route to login (from checkData,
 * from the dialog and from onRequestPermissionsResult) first requires the phone permission or a
 * granted result, then calls Service.setInfo and finishes this activity.
 */
package com.dornetia.repdoctorvisits2.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.dornetia.repdoctorvisits2.Class.PermissionManager;
import com.dornetia.repdoctorvisits2.Class.RequiredPermission;
import com.dornetia.repdoctorvisits2.Class.Service;
import com.dornetia.repdoctorvisits2.Database.VisitDB;
import com.dornetia.repdoctorvisits2.Help.NotificationHelper;
import com.dornetia.repdoctorvisits2.R;

import java.util.Calendar;

public class SplashActivity extends Activity{

    /**
     * Delay in milliseconds before checkData runs. The one-second fade reverses each time, so one
     * bright-dim cycle takes 2 s and the logo goes through two full cycles in this time.
     */
    private final int SPLASH_DISPLAY_LENGTH = 4000;
    /**
     * Cached by checkData and read again by the dialog's OK handler, so both decide on the same
     * stored values.
     */
    boolean PrefFirstOpen;
    String PrefVersion;
    PermissionManager permissionManager;
    /**
     * Installed versionName; it stays empty when the package lookup fails.
     */
    String Version = "";
    /**
     * Created while the activity is constructed on the main thread, so the delayed checkData call
     * runs on that thread's looper.
     */
    private final Handler handler = new Handler();

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.splash);

        Initialize_Views();

        // checkData runs once, SPLASH_DISPLAY_LENGTH (4000 ms) after creation, on the main thread
        // that built this Handler, unless the splash is destroyed first.
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                checkData();
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    @Override
    protected void onDestroy()
    {
        // Drops the pending checkData so it cannot start LoginActivity or show a dialog after the
        // splash has been closed early.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    private void checkData()
    {
        try {
            Version =getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Version = "";
            e.printStackTrace();
        }
        // FirstOpen defaults to true and Version to empty, so a fresh install with neither key
        // stored always takes the dialog path.
        SharedPreferences shared = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        PrefFirstOpen = shared.getBoolean("FirstOpen", true);
        PrefVersion = shared.getString("Version", "");

        // Show the version notes only on first launch or after an update
        if (PrefVersion.equals(Version) && !PrefFirstOpen) {
        // Without the permission nothing further happens here and the splash stays open; the only
        // other route to login in this class is onRequestPermissionsResult.
        if (RequiredPermission.hasPhonePermission(this)) {
            Service.setInfo(this, true);

            startLoginActivity();
        }
        } else {
            showMsg();
        }


    }

    private void startLoginActivity(){
        startActivity(new Intent(SplashActivity.this, LoginActivity.class));
        // finish removes the splash from the back stack, so Back from the login screen does not
        // return here.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {

        // A new PermissionManager is built for each callback, and only its isPermissionGranted
        // flag decides whether to continue to login.
        permissionManager =new PermissionManager(this);
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults, true);
        if (permissionManager.isPermissionGranted) {
            Service.setInfo(this, true);

            startLoginActivity();
        }

    }

    private void showMsg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Version Notes:");
        builder.setMessage(" - Auto activation and Offline access for android 10 and newer \n\n\n");

        // Not cancelable, so Back cannot dismiss the dialog; the OK button is the only way on, and
        // it runs the version bookkeeping.
        builder.setCancelable(false);
        builder.setNeutralButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Repeats checkData's test, which holds whenever the dialog is shown, so the
                // stored state is updated once per new version or first launch.
                if (!PrefVersion.equals(Version) || PrefFirstOpen) {
                    try {
                        // The alarm is scheduled before the preferences are written. If it throws,
                        // the catch skips the write too, FirstOpen stays true and the notes show
                        // again on the next launch.
                        setNotificationTime(NotificationHelper.getFirstDayOfNextMonth());

                        SharedPreferences shared = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                        shared.edit().putString("Version", Version).putBoolean("FirstOpen", false).apply();

                    } catch (Exception ex) {
                    }
                }
                // Checked after the bookkeeping, so a missing phone permission leaves the user on
                // the splash with the version already recorded.
                if (RequiredPermission.hasPhonePermission(SplashActivity.this)) {
                    Service.setInfo(SplashActivity.this, true);

                    startLoginActivity();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void setNotificationTime(Calendar time){
        NotificationHelper AlarmReceiver = new NotificationHelper(this);
        AlarmReceiver.startAlarm(time);
    }

    private void Initialize_Views()
    {
        final ImageView ivLogo = (ImageView) findViewById(R.id.ivLogo);

        // Alpha runs from 0.1 to 1 over one second, then back again, forever, so the logo pulses
        // without ever vanishing fully.
        Animation Fade = new AlphaAnimation(0.1f, 1.0f);
        Fade.setDuration(1000);
        Fade.setRepeatCount(Animation.INFINITE);
        Fade.setRepeatMode(Animation.REVERSE);
        Fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Forces the logo visible when the fade starts, whatever visibility the layout
                // gave it.
                ivLogo.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        ivLogo.startAnimation(Fade);
    }


    private void ClearData()
    {
        // Upgrades the visit database, then removes login, sync, SIM and location keys. commit
        // writes synchronously, so the removals are on disk when the method returns.
        VisitDB visitSource = new VisitDB(getBaseContext());
        visitSource.Upgrade();

        SharedPreferences shared = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        shared.edit().remove("UserNo").remove("Password").remove("Sync").remove("SyncMonth").remove("SyncYear").
                remove("SimID").remove("LoginException").remove("WIP").commit();
        SharedPreferences shared2 = getSharedPreferences("LocationFile", MODE_PRIVATE);
        shared2.edit().remove("gps").remove("network").commit();
    }
}
