/*
 * Receives the repeating alarm broadcast that the launcher schedules, logs each tick and starts
 * TransferFilesService when isOnline reports true, so transfers retry on that period.
 */
package com.bradelio.android.mobecg.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bradelio.android.mobecg.utils.PreferencesUtils;

public class RegularFolderCheckService extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.e("REGULAR" , "CHECK");
        if (PreferencesUtils.isOnline(context)){
            Intent serviceIntent = new Intent(context, TransferFilesService.class);
            context.startService(serviceIntent);
        }
    }
}
