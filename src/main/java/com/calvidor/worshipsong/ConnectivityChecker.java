/*
 * A broadcast receiver stores the last reported connectivity in a static volatile flag, so any
 * thread can read the newest value through isConnected.
 */
package com.calvidor.worshipsong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Keeps the last connectivity state Android reported. Connected until told otherwise.
 */
public class ConnectivityChecker extends BroadcastReceiver
{
    private static volatile boolean connected = true;

    public static boolean isConnected()
    {
        return connected;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A missing extra reads as false, so it counts as connected.
        connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
