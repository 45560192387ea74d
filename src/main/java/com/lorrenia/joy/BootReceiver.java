/*
 * Starts BackgroundService once the device finishes booting, but only when the notice_switch
 * preference is on; a broadcast with any other action is ignored.
 */
package com.lorrenia.joy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * This broadcast receiver-BootReceiver is to start the background service when
 * the phone boots up
 * 
 */
public class BootReceiver extends BroadcastReceiver{
	
	/* action associated with the broadcast Intent */
	static final String ACTION="android.intent.action.BOOT_COMPLETED";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		 
		if (intent.getAction().equals(ACTION)) {
			// The preference defaults to false, so a device that has never saved notice_switch
			// does not start the service after boot.
			Boolean noticeSwitch = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notice_switch", false);
			Log.v("NoticeSwitch_BootReceiver", String.valueOf(noticeSwitch));
			if (noticeSwitch.equals(true)) {
				Log.v("BootReceiver", "Begin to start the background service!");
				Intent startupIntent = new Intent(context, BackgroundService.class);
				// The intent is handed to startService and nothing here waits for the service or
				// checks the result.
				context.startService(startupIntent);
			} else {
				Log.v("BootReceiver", "The notice switch is off, not to start the background service!");
			}
		}
	}

}
