/*
 * On each resume, this launcher makes sure stored settings match the current version string,
 * rebuilding them from defaults if they do not, and otherwise resets the busy flag. It schedules a
 * repeating wake-up broadcast to RegularFolderCheckService at the stored sync period. Once per
 * application object it registers the connectivity and battery receivers and starts the folder
 * watch. It then turns Bluetooth on, asks for external storage write permission, and starts
 * TransferFilesService when isOnline reports true. Finally it opens MainActivity and finishes.
 * Settings are saved before the alarm reads the sync period from them.
 */
package com.bradelio.android.mobecg.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.bradelio.android.mobecg.R;
import com.bradelio.android.mobecg.models.Settings;
import com.bradelio.android.mobecg.service.FileSync;
import com.bradelio.android.mobecg.service.NetworkChangeReceiver;
import com.bradelio.android.mobecg.service.RegularFolderCheckService;
import com.bradelio.android.mobecg.service.TransferFilesService;
import com.bradelio.android.mobecg.service.UsbConnectListener;
import com.bradelio.android.mobecg.utils.PreferencesUtils;

import java.io.File;

public class ActivityLauncher extends Activity {

    /**
     * One request code serves both permission requests; onRequestPermissionsResult matches on it
     * and passes any other code to the superclass.
     */
    private static final int REQUEST_RUNTIME_PERMISSION = 1;

    // The application that the triggers and the folder watch were started for, once per run of
    // the app; the reference to the watch keeps it from being collected, which would stop it.
    private static Context sStartedFor;
    private static FileSync sFileSync;

    @Override
    protected void onResume() {
        super.onResume();
        MultiDex.install(this);

        Settings currentSettings = PreferencesUtils.getProfileSettings(getBaseContext());
        // Settings are rebuilt when none are stored or the stored version does not contain the
        // version resource. The check is containment, not equality, so a stored "1.21" still
        // passes for a resource of "1.2". Username and password start empty.
        if (currentSettings == null || !currentSettings.getVersion().contains(this.getString(R.string.version))) {
            currentSettings = new Settings(this.getString(R.string.delete_def_value),
                    this.getString(R.string.version),
                    this.getString(R.string.def_file_size_limit),
                    this.getString(R.string.mobile_def_value),
                    this.getString(R.string.socket_address),
                    this.getString(R.string.socket_port),
                    this.getString(R.string.def_delete_threshold),
                    "",
                    "",
                    this.getString(R.string.def_sync_per_limit),
                    this.getString(R.string.is_not_busy),
                    this.getString(R.string.def_file_split_period),
                    this.getString(R.string.save_default_value));
            PreferencesUtils.setProfileSettings(getBaseContext(), currentSettings);
        }
        else {
            // Kept settings are saved back with the busy flag set to the not-busy value, so every
            // resume stores that value.
            currentSettings.setmIsBusy(getString(R.string.is_not_busy));
            PreferencesUtils.setProfileSettings(getBaseContext(), currentSettings);
        }

        AlarmManager alarmManager = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
        Intent regularIntent = new Intent(getBaseContext(), RegularFolderCheckService.class);
        // Request code 0 and no flags give a matching PendingIntent on each resume. setRepeating
        // cancels any alarm already set for a matching PendingIntent, so resumes replace the alarm
        // instead of stacking alarms.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0, regularIntent, 0);
        // The sync period is stored as whole seconds in a string, so "60" gives 60000 ms. A
        // non-numeric value makes Integer.valueOf throw here.
        long millis = Integer.valueOf(currentSettings.getmSyncPeriod()) * 1000;
        // The first trigger is now, so one broadcast fires at once and then one every period.
        // RTC_WAKEUP wakes the device for each.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), millis, pendingIntent);

        // Connectivity changes and the battery status reach only receivers registered at run time.
        if (sStartedFor != getApplicationContext()) {
            sStartedFor = getApplicationContext();
            sStartedFor.registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            sStartedFor.registerReceiver(new UsbConnectListener(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // The folder resource is appended to the storage root as is, so it must start with a
            // path separator to name a subfolder.
            sFileSync = new FileSync(Environment.getExternalStorageDirectory().toString() + getString(R.string.default_source_folder));
            sFileSync.startWatching();
        }

        try{
			// Any exception raised while switching Bluetooth is caught and logged, so the launch
			// still goes on.
			setBluetooth(true);
			Log.e("BLUETOOTH" , "INITIALIZED");
		}
		catch(Exception e){
            Log.e("BLUETOOTH" , "ERROR INITIALIZING " + e.getMessage());
		}

        try{
            // The permission request is asynchronous; this method carries on to MainActivity
            // without waiting for the user's answer.
            if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions
                        (this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_RUNTIME_PERMISSION);
                Log.e("WRITE_EXTERNAL_STORAGE" , "INITIALIZED");
            }
            else{
                Log.e("WRITE_EXTERNAL_STORAGE" , "ALREADY GRANTED");
            }
        }
        catch(Exception e){
            Log.e("WRITE_EXTERNAL_STORAGE" , "ERROR INITIALIZING");
        }

        // When offline, the transfer service is not started here; the connectivity receiver or the
        // alarm starts it later.
        if (PreferencesUtils.isOnline(this)){
            Intent serviceIntent = new Intent(this, TransferFilesService.class);
            startService(serviceIntent);
        }

        checkPermission();

        // finish after starting MainActivity takes the launcher off the back stack, so Back does
        // not return to it.
        Intent newActivityIntent = new Intent(this, MainActivity.class);
        startActivity(newActivityIntent);

        finish();
	}
	
	/**
	 * Returns what enable or disable returns, which only says whether the state change began. It
	 * returns true when the adapter is already in the requested state.
	 */
	public static boolean setBluetooth(boolean enable) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = bluetoothAdapter.isEnabled();
        if (enable && !isEnabled) {
            return bluetoothAdapter.enable(); 
        }
        else if(!enable && isEnabled) {
            return bluetoothAdapter.disable();
        }
        // No need to change bluetooth state
        return true;
    }

    void checkPermission(){
        // Request the permission only when no rationale needs to be shown
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_RUNTIME_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RUNTIME_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                boolean allowed = (grantResults.length == 1
                        && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED);

                if (allowed) {
                    File root = Environment.getExternalStorageDirectory();

                    // listFiles returns null when the folder cannot be read, which is logged as
                    // "no files found".
                    File[] contents = root.listFiles();
                    Log.i(root.getAbsolutePath(), (contents != null ? contents.length : "no") + " files found");

                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
