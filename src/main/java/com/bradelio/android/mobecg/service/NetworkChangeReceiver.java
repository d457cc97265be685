/*
 * Starts TransferFilesService each time a connectivity broadcast arrives while isOnline reports
 * true; the launcher registers it at run time on the application context.
 */
package com.bradelio.android.mobecg.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradelio.android.mobecg.utils.PreferencesUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public synchronized void onReceive(final Context context, final Intent intent) {
        if (PreferencesUtils.isOnline(context)){
            Intent serviceIntent = new Intent(context, TransferFilesService.class);
            context.startService(serviceIntent);
        }
    }

    public void onDestroy()
    {

    }
}
