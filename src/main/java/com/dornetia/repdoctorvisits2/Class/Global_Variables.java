/*
 * Holds process-wide state in static fields: device and SIM details that default to "N/A", and the
 * current location as Lat/Lng strings. getProvider picks the best enabled provider, registers
 * MyLocationListener and works out whether GPS or network location is usable. MyLocationListener
 * then refreshes Lat and Lng only while canGetLocation holds. WIFILocation separately registers
 * network-provider updates whose listener writes Lat and Lng directly, so whichever listener fires
 * last sets the stored position.
 */
package com.dornetia.repdoctorvisits2.Class;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import java.util.Date;

public class Global_Variables extends Application
{
    public static String Version = "N/A";
    public static String RegID = "N/A";
    public static String UserNo;
    public static String GMail = "N/A";
    public static String DeviceID = "N/A";
    public static String FingerPrint = "N/A";
    /**
     * Empty strings mean no position is known; getProvider and MyLocationListener always reset
     * both together.
     */
    public static String Lat = "";
    public static String Lng = "";
    public static int CoverageRange = 500;
    public static String NetworkOP = "N/A";
    public static String SIM1OP = "N/A";
    public static String SIM1SN = "N/A";
    public static String isDualSim= "N/A";
    public static String SIM2OP = "N/A";
    public static String SIM2SN = "N/A";

    public static String SimID = "N/A";
    public static String PhoneName = "N/A";
    public static  String AppString = "N/A";
    public static String imeiSIM1 = "N/A";
    public static String isSIM1Ready = "N/A";
    public static String imeiSIM2 = "N/A";
    public static String isSIM2Ready = "N/A";
    public static boolean isExps_On = false;
    private static final String[] permissions = new String[]{ACCESS_FINE_LOCATION,ACCESS_FINE_LOCATION};
    /**
     * Last known fix from the chosen provider; it is null when none is cached or when getProvider
     * finds no location source.
     */
    public static Location loc;
    public static LocationManager locationManager;
    public static String provider;
    public static long age = 99999999;

    public static boolean canGetLocation = false;

    // flag for GPS status
    public static boolean isGPSEnabled = false;

    // flag for network status
    public static boolean isNetworkEnabled = false;

    // One listener each, so calling getProvider or WIFILocation again replaces its request.
    private static final LocationListener listener = new Global_Variables.MyLocationListener();
    private static final LocationListener listenerWIFI = new Global_Variables.MyLocationListenerWIFI();

    /**
     * Location permission must already be granted, because unlike WIFILocation this method does
     * not check it before requesting updates. requestLocationUpdates also needs the calling thread
     * to have a Looper.
     */
    public static void getProvider( Context con)
    {
        locationManager = (LocationManager) con.getSystemService(LOCATION_SERVICE);
        Criteria crta = new Criteria();
        crta.setAccuracy(Criteria.ACCURACY_FINE);
        crta.setAltitudeRequired(false);
        crta.setBearingRequired(false);
        crta.setCostAllowed(true);
        crta.setPowerRequirement(Criteria.POWER_LOW);
        // Passing true limits the choice to enabled providers; with none enabled, provider is null
        // and no listener is registered.
        provider = locationManager.getBestProvider(crta, true);

        if(provider!=null)
        {
            // Asks for updates at most every 1000 ms and after at least 1 m of movement. loc is
            // seeded at once with the cached fix, so locationAge has a value before the first
            // update.
            locationManager.requestLocationUpdates(provider,1000,1, listener);
            loc = locationManager.getLastKnownLocation(provider);
        }

        ConnectionDetector cd = new ConnectionDetector(con);
        LocationManager LMGPS = (LocationManager) MyApplication.getAppContext().
                getSystemService(LOCATION_SERVICE);

        // Network location counts only when its provider is enabled and ConnectionDetector also
        // finds a connected network.
        isNetworkEnabled = LMGPS.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                && cd.isConnectingToInternet();

        isGPSEnabled = LMGPS.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // With neither source usable, the stored position is cleared so no stale coordinates
        // remain, and canGetLocation then stops MyLocationListener from writing new ones.
        if (!isGPSEnabled && !isNetworkEnabled)
        {
            // neither GPS nor network location is available
            canGetLocation = false;
            Lat = "";
            Lng = "";
            Global_Variables.loc = null;
        }
        else
        {
            canGetLocation = true;
        }
    }

    // Age of the last known location in seconds
    public static long locationAge()
    {
        long age = 0;
        try
        {
            long loct = loc.getTime();
            // Adds 17000 ms before converting to seconds: a fix taken 60000 ms ago gives
            // (60000+17000)/1000 = 77. With loc null the exception path returns 9999999.
            age = new Date().getTime()+17000 - loct;
            age = age/(1000);
        }
        catch (Exception ex)
        {
            age = 9999999;
        }
        return age;
    }

    public static void turnGPSOn(ContentResolver cr, Context con)
    {
        // turnGPSOn and turnGPSOFF send the same broadcast and differ only in their guard, so each
        // sends it only when the gps entry is absent or present, respectively.
        String provider = Settings.Secure.getString(cr, "location_providers_allowed");
        if(!provider.contains("gps")){ //if gps is disabled
            final Intent poke = new Intent();
            poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
            poke.setData(Uri.parse("3"));
            con.sendBroadcast(poke);
        }
    }

    public static void turnGPSOFF( ContentResolver cr,Context con)
    {
        String provider = Settings.Secure.getString(cr, Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if(provider.contains("gps")){ //if gps is enabled
            final Intent poke = new Intent();
            poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
            poke.setData(Uri.parse("3"));
            con.sendBroadcast(poke);
        }
    }

    protected static LocationManager locationManagerWIFI;

    public static void WIFILocation(Context con)
    {
        locationManagerWIFI = (LocationManager) con.getSystemService(LOCATION_SERVICE);
        // Returns without registering when neither fine nor coarse location permission is granted;
        // no updates then arrive and Lat/Lng keep their last values.
        if (ActivityCompat.checkSelfPermission(MyApplication.getAppContext(), ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission( MyApplication.getAppContext(), ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
            return;
        }
        // A minimum time and distance of 0 ask for every update the network provider produces.
        locationManagerWIFI.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0, listenerWIFI);
    }
    public static class MyLocationListenerWIFI implements LocationListener
    {

        @Override
        public void onLocationChanged(Location location)
        {
            // Writes the fix it is given with no canGetLocation check, unlike MyLocationListener.
            Global_Variables.Lat = "" + location.getLatitude();
            Global_Variables.Lng = "" + location.getLongitude();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
        @Override
        public void onProviderEnabled(String provider) {
        }
        @Override
        public void onProviderDisabled(String provider) {

        }


    }

    public static class MyLocationListener implements LocationListener
    {
        @Override

        public void onLocationChanged(Location locFromGps)
        {
            if (ActivityCompat.checkSelfPermission(MyApplication.getAppContext(), ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission( MyApplication.getAppContext(), ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
            {
                return;
            }
            // Ignores locFromGps and rereads the provider's cached fix, which also refreshes loc
            // for locationAge.
            loc = locationManager.getLastKnownLocation(provider);
            // Clears Lat/Lng whenever canGetLocation is false, even if a fix exists.
            if (loc != null && canGetLocation)
            {
                Lat = "" + loc.getLatitude();
                Lng = "" + loc.getLongitude();
            }
            else
            {
                Lat = "";
                Lng = "";
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {
        }
    }
}
