/*
 * Converts dp to pixels using the system display density, and reports whether Bluetooth and any
 * location provider are switched on. Only dpToPix needs the shared instance from get().
 */
package com.valrorio.meridian.internal.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.location.LocationManager;

/**
 * Device helpers: screen density and the state of the radios that positioning uses.
 */
public class Dev {

    private static final Dev shared = new Dev();

    public static Dev get() {
        return shared;
    }

    public int dpToPix(float dp) {
        // Uses the system resources, not a Context's. At density 2.625, 16dp rounds to 42px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The default adapter is null on a device without Bluetooth, which reads as off.
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either GPS or network positioning counts as enabled.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
