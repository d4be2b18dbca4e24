package com.sylaria.addons.sylaria.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.sylaria.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The device's position from LocationManager (GPS, else network), for the asset forms.
 */
public class GPSTracker {
    /** How long getLocation waits for a first fix, off the main thread only. */
    private static final long FIX_TIMEOUT_MS = 5000;
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Context mContext;
    private final LocationManager mLocationManager;

    public GPSTracker(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Whether the GPS or the network location provider is enabled.
     */
    public boolean canGetLocation() {
        for (String provider : PROVIDERS) {
            if (isEnabled(provider))
                return true;
        }
        return false;
    }

    private boolean isEnabled(String provider) {
        try {
            return mLocationManager != null && mLocationManager.isProviderEnabled(provider);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The last known location of the first enabled provider that has one (GPS first). With none
     * known, a call off the main thread asks the enabled providers for a fix and waits a few
     * seconds for it. Never null: without any fix it is a Location of the GPS provider at 0, 0
     * (the screens' own fallback).
     */
    public Location getLocation() {
        Location best = null;
        for (String provider : PROVIDERS) {
            if (!isEnabled(provider))
                continue;
            try {
                Location last = mLocationManager.getLastKnownLocation(provider);
                if (best == null && last != null)
                    best = last;
            } catch (SecurityException e) {
                // no location permission: this provider gives nothing
            }
        }
        if (best == null && Looper.myLooper() != Looper.getMainLooper()) {
            best = waitForFix();
        }
        return best != null ? best : new Location(LocationManager.GPS_PROVIDER);
    }

    private Location waitForFix() {
        final Location[] fix = new Location[1];
        final CountDownLatch latch = new CountDownLatch(1);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                fix[0] = location;
                latch.countDown();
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
        };
        try {
            for (String provider : PROVIDERS) {
                if (isEnabled(provider)) {
                    mLocationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
                }
            }
            latch.await(FIX_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (SecurityException e) {
            // no location permission
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            mLocationManager.removeUpdates(listener);
        }
        return fix[0];
    }

    /**
     * Asks the user to turn location on, offering the location settings.
     */
    public void showSettingsAlert() {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.details_title_gps_settings)
                .setMessage(R.string.details_message_gps_settings)
                .setPositiveButton(R.string.details_action_settings,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mContext.startActivity(
                                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
