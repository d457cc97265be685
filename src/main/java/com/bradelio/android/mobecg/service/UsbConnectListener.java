/*
 * Listens for battery broadcasts and starts TransferFilesService when the device is charging or
 * full over USB and PreferencesUtils reports it online.
 */
package com.bradelio.android.mobecg.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

import com.bradelio.android.mobecg.utils.PreferencesUtils;

public class UsbConnectListener extends BroadcastReceiver {
    public UsbConnectListener() {
    }



    public void onDestroy(){

    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {

        // Missing extras default to -1, which matches no status or plug constant, so the transfer
        // is not started.
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;


        Log.e("USB CONNECTED","CHECK");
        if(isCharging && usbCharge)
        {
            try {
                if(PreferencesUtils.isOnline(context)) {
                    Log.e("USB CONNECTED","START TRANSFER");

                    //Works only in case the phone is charging through USB Port
                    Intent mIntent = new Intent(context, TransferFilesService.class);
                    // Any exception from the online check or the service start is caught and
                    // logged.
                    context.startService(mIntent);
                }
            }catch(Exception e1){
                Log.e("KAIRO",e1.getMessage());
            }
        }
    }


}
