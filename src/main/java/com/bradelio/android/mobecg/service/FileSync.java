/*
 * Watches one directory for every FileObserver event kind. It logs each event, and adds separate
 * lines naming the entry for access and modify events; it takes no other action on events.
 */
package com.bradelio.android.mobecg.service;

import android.os.FileObserver;
import android.util.Log;

public class FileSync extends FileObserver {

	public String absolutePath;

	public FileSync (String path) {
		super(path, FileObserver.ALL_EVENTS);
		absolutePath = path;  
	}

	@Override
	public void onEvent(int event, String path) {
		Log.e("CHANGES" , "DETECTED!");
		// FileObserver passes a null path for events on the watched directory itself, so those are
		// only counted by the first log line.
		if (path == null) {
			return;
		}
		if ((FileObserver.ACCESS & event) != 0) {
			Log.e("CHANGED", "PATH: " + path + " has ACCESS event!");
		}
		if ((FileObserver.MODIFY & event) != 0) {
			Log.e("CHANGED", "PATH: " + path + " has MODIFY event!");
		}

	}

}
