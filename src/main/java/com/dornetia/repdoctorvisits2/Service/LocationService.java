/*
 * A started service that, once onStartCommand runs, registers itself for updates from each enabled
 * provider among GPS and network. It rebroadcasts every fix inside the app, cannot be bound, and
 * unregisters itself in onDestroy.
 */
package com.dornetia.repdoctorvisits2.Service;

import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Asks the GPS and network providers for fixes and sends each one to the app as the
 * "location_update" broadcast ("lat" and "long" as Strings, "utcTime" as the fix's time).
 */
public class LocationService extends android.app.Service implements LocationListener {
    private LocationManager locationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // A minimum time of 0 and a minimum distance of 0 ask for every fix the provider
            // delivers; a provider that is disabled now is skipped and not watched later.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
                if (locationManager.isProviderEnabled(provider))
                    locationManager.requestLocationUpdates(provider, 0, 0, this);
        } catch (SecurityException e) {
            // Without location permission the request throws, and the service stops itself.
            stopSelf();
        }
        // The system does not restart the service if its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        Intent intent = new Intent("location_update");
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        intent.putExtra("lat", String.valueOf(location.getLatitude()));
        intent.putExtra("long", String.valueOf(location.getLongitude()));
        // Fix time in milliseconds since the epoch, UTC, as a long.
        intent.putExtra("utcTime", location.getTime());
        sendBroadcast(intent);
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

    @Override
    public void onDestroy() {
        // locationManager is null if onStartCommand never ran.
        if (locationManager != null)
            locationManager.removeUpdates(this);
        super.onDestroy();
    }
}
