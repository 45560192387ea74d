package com.lorrenia.joy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * this class is to receive the Alarm for every fixed interval time, and then
 * start the background data update service
 * 
 */
public class EarthquakeAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Starts the service on every alarm, whatever the intent's action, and without checking
		// the notice switch.
		Log.v("AlarmReceiver","Receive an alarm to start the service");
		Intent startIntent = new Intent(context, BackgroundService.class);
		context.startService(startIntent);
	}

}
