/*
 * Detects signs of simulated location by reading the "mock_location" secure setting, by checking a
 * Location's own mock flag, and by finding packages that request ACCESS_MOCK_LOCATION. There are
 * two package scans. checkForAllowMockLocationsApps walks every installed user app.
 * getListOfFakeLocationApps gathers packages from running processes, tasks and services, removes
 * duplicates, drops system packages, and keeps only those requesting the permission. All members
 * are static and share no state apart from the log tag.
 */
package com.dornetia.repdoctorvisits2.Class;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

public class MockLocationDetector {
    private static final String TAG = MockLocationDetector.class.getSimpleName();

    public static boolean isMockSettingsOn(Context context) {
        // Any stored value other than "0" counts as on, so "1" gives true.
        return !android.provider.Settings.Secure.getString(context.getContentResolver(), "mock_location").equals("0");
       }

    public static void disableMockLocationSettings(Context context) {
        // Writes 0 under the same key that isMockSettingsOn reads, so a later isMockSettingsOn
        // call returns false if the write succeeds.
        android.provider.Settings.Secure.putInt(context.getContentResolver(),"mock_location",0);
       }

    /**
     * Maps package name to app label for user apps that request ACCESS_MOCK_LOCATION, excluding
     * this app's own package. Because the table is keyed by package, a package that lists the
     * permission twice still gives one entry.
     */
    public static Hashtable<String, String> checkForAllowMockLocationsApps(Context context) {
        Hashtable<String, String> allowMockLocationApps = new Hashtable<>();

        PackageManager pm = context.getPackageManager();

        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo applicationInfo : packages) {
            if (isUserApp(applicationInfo)) {
                try {
                    // A second lookup is needed because ApplicationInfo has no permission list;
                    // GET_PERMISSIONS is what fills requestedPermissions.
                    PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName, PackageManager.GET_PERMISSIONS);

                    String[] declaredPermissions = packageInfo.requestedPermissions;
                    // requestedPermissions is null when the package requests no permissions at
                    // all.
                    if (declaredPermissions != null) {
                        String appName = (String) pm.getApplicationLabel(applicationInfo);
                        for (String permission : declaredPermissions) {
                            if (permission.equals("android.permission.ACCESS_MOCK_LOCATION") && !applicationInfo.packageName.equals(context.getPackageName())) {
                                allowMockLocationApps.put(applicationInfo.packageName, appName);
                            }
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A package removed between the listing and this lookup ends up here; it is
                    // skipped and the scan goes on.
                    Log.e(TAG, "Got exception " + e.getMessage());
                }
            }
        }
        return allowMockLocationApps;
    }

    private static boolean isUserApp(ApplicationInfo applicationInfo) {
        // Both flags must be clear, so a preinstalled app that has been updated
        // (FLAG_UPDATED_SYSTEM_APP set) does not count as a user app.
        int mask = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        return (applicationInfo.flags & mask) == 0;
    }
    public static boolean isLocationFromMockProvider(Location loc,Context context) {
    	 boolean isMock = false;
        // On API 18 and above with a non-null fix, the per-location flag decides. On older APIs or
        // with a null location, the global setting is used, with the same test as
        // isMockSettingsOn.
        if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2 && loc!=null)
        	isMock = loc.isFromMockProvider();
    	else isMock = !android.provider.Settings.Secure.getString(context.getContentResolver(), "mock_location").equals("0");
    	 return isMock;
       }

      public static List<String> getListOfFakeLocationApps(Context context) {
        List<String> runningApps = getRunningApps(context, false);
        // Walks backwards so that remove(i) never shifts entries that are still to be visited.
        for (int i = runningApps.size() -1; i >= 0; i--) {
            String packageName = runningApps.get(i);
            if (!hasAppPermission(context, packageName, "android.permission.ACCESS_MOCK_LOCATION"))
                runningApps.remove(i);
        }

        return runningApps;
    }

    /**
     * Returns a raw List whose elements are package-name Strings, taken from three sources.
     */
    private static List getRunningApps(Context context, boolean includeSystemApps) {
        ActivityManager activityManager = (ActivityManager) context	.getSystemService(Context.ACTIVITY_SERVICE);

        List<String> pkgList = new ArrayList<String>();

        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        // A single process can contribute several packages through its pkgList.
        for (ActivityManager.RunningAppProcessInfo pinfo : procInfos)
            Collections.addAll(pkgList, pinfo.pkgList);
        // The task query is isolated, so if it throws, the stack trace is printed and services are
        // still collected.
        try {
            List<ActivityManager.RunningTaskInfo> procInfo = activityManager.getRunningTasks(1000);
            for (ActivityManager.RunningTaskInfo runningTaskInfo : procInfo) {
                pkgList.add(runningTaskInfo.topActivity.getPackageName());
            }
        }catch (Exception e){e.printStackTrace();}


        List<ActivityManager.RunningServiceInfo> procInfos2 = activityManager.getRunningServices(1000);
        for (ActivityManager.RunningServiceInfo runningServiceInfo: procInfos2)
            pkgList.add(runningServiceInfo.service.getPackageName());

        // Passing through the HashSet merges duplicates across the three sources; the resulting
        // order is not defined.
        List<String> pkgList2 = new ArrayList<>(new HashSet(pkgList));
        if (!includeSystemApps) for (int i = pkgList2.size() - 1; i >= 0; i--) {
            String pkgName = pkgList2.get(i);
            if (isSystemPackage(context, pkgName)) pkgList2.remove(i);
        }
        return pkgList2;
    }

    private static boolean isSystemPackage(Context context, String pkgName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getPackageInfo(pkgName, 0).applicationInfo;
            // Only FLAG_SYSTEM is tested here, whereas isUserApp also tests
            // FLAG_UPDATED_SYSTEM_APP.
            return ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An unknown package counts as non-system and stays in the list; hasAppPermission
            // later returns false for it, so it is dropped there.
            return false;
        }
    }

    /**
     * Returns true on the first exact match. Returns false when the package is unknown or requests
     * no permissions.
     */
    private static boolean hasAppPermission(Context context, String packageName, String permission) {
        PackageManager packageManager = context.getPackageManager();
        try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
			if(packageInfo.requestedPermissions != null) {
			    for (String p : packageInfo.requestedPermissions) {
			        if (p.equals(permission)) {
			            return true;
		        }            
		    }
			}
			}catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
        return false;
    }
   }
