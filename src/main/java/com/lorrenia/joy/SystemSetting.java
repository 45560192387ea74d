/*
 * A preference screen inflated from R.xml.preferences. onStart looks up nine preferences by key
 * and registers this activity as their change listener; the version entry gets a click listener.
 * Each accepted change is broadcast with action "SystemSetting.ACTION_CHANGE" and a
 * "SystemSetting.TYPE" extra naming the setting, so receivers learn what changed but must read the
 * new value from the preferences. The back key asks for confirmation, then finishes and kills the
 * process. Tapping the version entry opens SoftwareVersionActivity.
 */
package com.lorrenia.joy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

public class SystemSetting extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
	//data source
	private ListPreference dataSourceListPref;
	
	//data display sum
	private ListPreference dataSumListPref;
	
	//data display magnitude
	private ListPreference dataMagnitudeListPref;
	
	//auto update switch
	private CheckBoxPreference autoSwitchCheckPref;
	//auto update frequency
	private ListPreference updateFrequencyListPref;
	
	//earthquake notice switch
	private CheckBoxPreference noticeSwitchCheckPref;
	//notice method 
	private ListPreference noticeMethodListPref;
	//notice frequency
	private ListPreference noticeFrequencyListPref;
	//notice notification
	private CheckBoxPreference noticeNotificationCheckPref;
	//notice ring
	private CheckBoxPreference noticeRingCheckPref;
	//notice vibrate
	private CheckBoxPreference noticeVibrateCheckPref;
	
	//mark magnitude
	private CheckBoxPreference markMagnitudeCheckPref;
	
	//help version
	private Preference helpVersionPref;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.v("SystemSetting", "onCreate");
    	
        super.onCreate(savedInstanceState);
        // The preferences must be inflated here, before onStart, or every findPreference call
        // there returns null.
        addPreferencesFromResource(R.xml.preferences);
    }
    
    /**
     * onStart runs each time the activity becomes visible, so the lookups and listener bindings
     * are repeated. Setting a listener replaces the previous one, so repeating is harmless.
     */
    public void onStart(){
    	Log.v("SystemSetting", "onStart");
    	
    	//find preferences by key 
    	dataSourceListPref = (ListPreference)findPreference("data_source");
    	// Each key must exist in the preferences XML with the matching type. A missing key leaves
    	// a null that makes the setter calls below throw, and a type mismatch fails the cast.
    	dataSumListPref = (ListPreference)findPreference("data_display_sum");
    	dataMagnitudeListPref = (ListPreference)findPreference("data_display_magnitude");
    	
    	autoSwitchCheckPref = (CheckBoxPreference)findPreference("auto_update_switch");
    	updateFrequencyListPref = (ListPreference)findPreference("auto_update_frequency");
    	
    	noticeSwitchCheckPref = (CheckBoxPreference)findPreference("notice_switch");
    	noticeRingCheckPref = (CheckBoxPreference)findPreference("notice_ring");
    	noticeVibrateCheckPref = (CheckBoxPreference)findPreference("notice_vibrate");
    	
    	markMagnitudeCheckPref = (CheckBoxPreference)findPreference("mark_magnitude");
    	
    	// The key comes from a string resource, and onPreferenceClick compares against the same
    	// resource, so the two stay in step.
    	helpVersionPref = findPreference(getString(R.string.help_version_key));
    	
    	//bind preferenceChangeListener 
    	dataSourceListPref.setOnPreferenceChangeListener(this);
    	dataSumListPref.setOnPreferenceChangeListener(this);
    	dataMagnitudeListPref.setOnPreferenceChangeListener(this);
    	autoSwitchCheckPref.setOnPreferenceChangeListener(this);
    	updateFrequencyListPref.setOnPreferenceChangeListener(this);
    	noticeSwitchCheckPref.setOnPreferenceChangeListener(this);
    	noticeRingCheckPref.setOnPreferenceChangeListener(this);
    	noticeVibrateCheckPref.setOnPreferenceChangeListener(this);
    	markMagnitudeCheckPref.setOnPreferenceChangeListener(this);
    	
    	// Only the version entry gets a click listener; it opens the version screen rather than
    	// editing a value.
    	helpVersionPref.setOnPreferenceClickListener(this);
    	
    	super.onStart();
    }

    public void onResume(){
    	Log.v("SystemSetting", "onResume");
    	// PreferenceActivity saves values in the default shared preferences, so this reads what
    	// the screen stored. The literal defaults apply only before the user saves a value, and
    	// the values are only logged.
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	String dataSource = settings.getString("data_source", "1");
    	String dataDisplaySum = settings.getString("data_display_sum", "20");
    	String dataDisplayMagnitude = settings.getString("data_display_magnitude", "2");
    	String updateFrequency = settings.getString("auto_update_frequency", "10");
    	Log.v("DataSource_SystemPreferences", dataSource);
    	Log.v("DataDisplaySum_SystemPreferences", dataDisplaySum);
    	Log.v("DataDisplayMagnitude_SystemPreferences", dataDisplayMagnitude);
    	Log.v("UpdateFrequency_SystemPreferences", updateFrequency);
    	
    	super.onResume();
    }

    public void onPause(){
    	Log.v("SystemSetting", "onPause");
    	super.onPause();
    }
    
    public void onStop(){
    	Log.v("SystemSetting", "onStop");
    	super.onStop();
    }
    
    public void onDestroy(){
    	Log.v("SystemSetting", "onDestroy");
    	super.onDestroy();
    }
    
    public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
    
    /**
     * The framework calls this before saving newValue: returning true lets the change persist, and
     * false discards it. All nine bound keys match a branch, so each accepted change is saved and
     * broadcast. A key with no branch keeps result false, so its change is neither saved nor
     * broadcast. For example, toggling notice_ring sends a broadcast whose TYPE is
     * SYSTEM_SETTING_TYPE_NOTICE_RING, and newValue itself is not put in the intent.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
    	Log.v("SystemSetting", "preference change");
    	Log.v("Key_SystemSetting", preference.getKey());
    	
    	boolean result = false;
    	Intent intent = new Intent();
    	// Receivers must register for this exact action string to hear about changes.
    	intent.setAction("SystemSetting.ACTION_CHANGE");
        //source, sum, magnitude
    	if(preference.getKey().equals("data_source"))
    	{
    		Log.v("SystemSetting", "change data source");
    		intent.putExtra("SystemSetting.TYPE", GlobalHeader.SYSTEM_SETTING_TYPE_DATA_SOURCE);
    		result = true;
    	}
    	else if(preference.getKey().equals("auto_update_switch"))
    	{
    		Log.v("SystemSetting", "change auto_update_switch");
    		intent.putExtra("SystemSetting.TYPE", GlobalHeader.SYSTEM_SETTING_TYPE_DATA_UPDATE_SWITCH);
    		result = true;
    	}
    	else if(preference.getKey().equals("auto_update_frequency"))
    	{
    		Log.v("SystemSetting", "change auto_update_frequency");
    		intent.putExtra("SystemSetting.TYPE", GlobalHeader.SYSTEM_SETTING_TYPE_DATA_UPDATE_FREQUENCY);
    		result = true;
    	}
    	else if(preference.getKey().equals("data_display_sum"))
    	{
    		Log.v("SystemSetting", "change display sum");
    		intent.putExtra("SystemSetting.TYPE", GlobalHeader.SYSTEM_SETTING_TYPE_DATA_SUM);
    		result = true;
    	}
    	else if(preference.getKey().equals("data_display_magnitude"))
    	{
    		Log.v("SystemSetting", "change display magnitude");
    		intent.putExtra("SystemSetting.TYPE", GlobalHeader.SYSTEM_SETTING_TYPE_DATA_MAGNITUDE);
    		result = true;
    	}
    	//notice switch, ring, vibrate
    	else if(preference.getKey().equals("notice_switch"))
    	{
    		Log.v("SystemSetting", "change notice switch");
    		intent.putExtra("SystemSetting.TYPE", GlobalHeader.SYSTEM_SETTING_TYPE_NOTICE_SWITCH);
    		result = true;
    	}
    	else if(preference.getKey().equals("notice_ring"))
    	{
    		Log.v("SystemSetting", "change notice ring");
    		intent.putExtra("SystemSetting.TYPE", GlobalHeader.SYSTEM_SETTING_TYPE_NOTICE_RING);
    		result = true;
    	}
    	else if(preference.getKey().equals("notice_vibrate"))
    	{
    		Log.v("SystemSetting", "change notice vibrate");
    		intent.putExtra("SystemSetting.TYPE", GlobalHeader.SYSTEM_SETTING_TYPE_NOTICE_VIBRATE);
    		result = true;
    	}
    	//mark magnitude
    	else if(preference.getKey().equals("mark_magnitude"))
    	{
    		result = true;
    		intent.putExtra("SystemSetting.TYPE", GlobalHeader.SYSTEM_SETTING_TYPE_MARK_MAGNITUDE);
    	}
    	
    	if(result)
    	{
    		// The broadcast goes out only for a recognised key, so it always carries a TYPE extra.
    		sendBroadcast(intent);
    		
    		Log.v("SystemSetting", "Send broadcast");
    	}
    	return result;
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  
    {
		// Returning true consumes the back key, so the screen does not close until the user
		// confirms in the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
	        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle("提示");
			alertBuilder.setMessage("要退出中国地震网吗？");
			alertBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
					// killProcess ends the whole app process, including any other activities or
					// services running in it, not just this screen.
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
			// A null listener means Cancel only dismisses the dialog and leaves the screen open.
			alertBuilder.setNegativeButton(R.string.cancel, null);
			alertBuilder.create().show();
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// The comparison ignores case, against the same resource string used to find the
		// preference in onStart.
		if (preference.getKey().equalsIgnoreCase(getString(R.string.help_version_key)))
		{
			Log.v("Preference", "Version clicked");
			Intent intent = new Intent(this, SoftwareVersionActivity.class);
			startActivity(intent);
		}
		// Returning false marks the click as not handled, so the preference still gets its default
		// click handling after the activity starts.
		return false;
	}
}
