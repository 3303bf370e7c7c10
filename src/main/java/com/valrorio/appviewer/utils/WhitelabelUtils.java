/*
 * Feature switches for push, plus network checks that warn the user with a Snackbar on the
 * activity's content view. registerConnectivityChecker keeps one ConnectivityChecker per activity
 * class name in a static map and registers it for CONNECTIVITY_ACTION broadcasts. Each broadcast
 * runs checkConnectivity, which updates one shared Snackbar, and then passes the result to the
 * listener. unregisterConnectivityChecker undoes a registration by removing the map entry,
 * detaching the listener and unregistering the receiver.
 */
package com.valrorio.appviewer.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import java.util.HashMap;
import java.util.Map;

public class WhitelabelUtils {
    private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("WhitelabelUtils");
    /**
     * One Snackbar shared by all activities; checkConnectivity dismisses it on reconnect and
     * replaces the reference whenever it shows a new warning.
     */
    static Snackbar connectivitySnackbar;
    /**
     * Keyed by the activity's simple class name, so two instances of the same activity class share
     * one slot and the newer registration replaces the older.
     */
    static Map<String, ConnectivityChecker> connectivityCheckers = new HashMap<>();

    public static interface ConnectivityListener {
        public abstract void connectionChange(boolean connectionAvailable);
    }

    /**
     * Fixed at false; UrbanAirship.init checks isUAEnabled and skips all of its setup while it
     * returns false.
     */
    public static boolean isPushEnabled() {
        return false;
    }

    public static boolean isUAEnabled() {
        return false;
    }

    /**
     * Needs WhitelabelPrefsManager.init to have run first, since shared() throws otherwise.
     */
    public static boolean areUserNotificationsEnabled() {
        return WhitelabelPrefsManager.shared().getAllowNotifications();
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Strict check: returns true only when the active network is fully connected, and false
        // when it is still connecting or absent.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean checkConnectivity(Context context, final Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // The Snackbar logic uses isConnectedOrConnecting, but the return value uses isConnected.
        // Example: a network that is still connecting shows no warning, yet the method returns
        // false.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        if (isConnected) {
            if (connectivitySnackbar != null) {
                connectivitySnackbar.dismiss();
                connectivitySnackbar = null;
            }

            // A poor link shows a long Snackbar here, while having no network shows an indefinite
            // one that stays until a reconnect dismisses it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                if (activeNetwork.getDetailedState() == NetworkInfo.DetailedState.VERIFYING_POOR_LINK) {
                    connectivitySnackbar = Snackbar.make(activity.findViewById(android.R.id.content), "You have a poor connection", Snackbar.LENGTH_LONG)
                            .setAction("SETTINGS", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                                }
                            });
                    connectivitySnackbar.show();
                }
            }
        } else {
            connectivitySnackbar = Snackbar.make(activity.findViewById(android.R.id.content), "You don't have connection", Snackbar.LENGTH_INDEFINITE)
                    .setAction("SETTINGS", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                        }
                    });
            connectivitySnackbar.show();
        }

        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static void registerConnectivityChecker(final Activity activity, ConnectivityListener listener) {
        // Registering the same activity class again first unregisters the previous receiver, so it
        // is not left attached.
        if (connectivityCheckers.get(activity.getClass().getSimpleName()) != null) {
            unregisterConnectivityChecker(activity);
        }
        ConnectivityChecker connectivityChecker = new ConnectivityChecker(activity, listener);
        connectivityCheckers.put(activity.getClass().getSimpleName(), connectivityChecker);
        // Registration errors are swallowed, but the map entry remains, so a later unregister
        // still finds and removes it.
        try {
            activity.registerReceiver(connectivityChecker, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Throwable e) {
            // no-op
        }
    }

    public static void unregisterConnectivityChecker(final Activity activity) {
        try {
            ConnectivityChecker connectivityChecker = connectivityCheckers.remove(activity.getClass().getSimpleName());
            if (connectivityChecker != null) {
                // Listener is cleared before unregistering so a broadcast already in flight does
                // not reach it; the receiver is unregistered from the activity that registered it.
                connectivityChecker.listener = null;
                connectivityChecker.activity.unregisterReceiver(connectivityChecker);
            }
        } catch (Throwable e) {
            // no-op
        }
    }

    private static class ConnectivityChecker extends BroadcastReceiver {
        Activity activity;
        ConnectivityListener listener;

        ConnectivityChecker(Activity activity, ConnectivityListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent  intent) {
            // Re-checks the network through checkConnectivity instead of reading the intent's
            // extras, so each broadcast also refreshes the Snackbar.
            if (intent != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean isConnected = WhitelabelUtils.checkConnectivity(context, activity);
                // unregisterConnectivityChecker sets listener to null, so a broadcast arriving
                // after that reaches no listener.
                if (listener != null) { listener.connectionChange(isConnected); }
            }
        }
    }
}
