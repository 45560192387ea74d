/*
 * Hosts three tabs: the earthquake list, the map and settings, each started from its own activity
 * intent. A RadioGroup in the layout acts as the visible tab bar, and its checked button picks the
 * current tab by tag. The activity also reports pause and resume to MobclickAgent.
 */
package com.lorrenia.joy;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.mobclick.android.MobclickAgent;

public class MainTabActivity extends TabActivity{
	private TabHost tabHost;
	/**
	 * Tab tags; the radio listener and the initial selection both switch tabs by these strings.
	 */
	private static String TAB_FIRST="TAB_LIST";
	private static String TAB_SECOND="TAB_MAP";
	private static String TAB_THIRD="TAB_SETTING";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or requesting the window feature fails.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.maintabactivity);
		tabHost=getTabHost();
		tabHost.addTab(tabHost.newTabSpec(TAB_FIRST)
				.setIndicator(TAB_FIRST)
				.setContent(new Intent(this,EarthquakeWatcher.class)));
		tabHost.addTab(tabHost.newTabSpec(TAB_SECOND)
				.setIndicator(TAB_SECOND)
				.setContent(new Intent(this,EarthquakeMapView.class)));
		tabHost.addTab(tabHost.newTabSpec(TAB_THIRD)
				.setIndicator(TAB_THIRD)
				.setContent(new Intent(this,SystemSetting.class)));
		
		RadioGroup tabRadioGroup = (RadioGroup)findViewById(R.id.main_tab_radio);
		tabRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			// Button ids map one-to-one to tags; any other id leaves the current tab as it is.
			public void onCheckedChanged(RadioGroup group, int checkedId){
				if(checkedId==R.id.radio_button0)
					tabHost.setCurrentTabByTag(TAB_FIRST);
				else if(checkedId==R.id.radio_button1)
					tabHost.setCurrentTabByTag(TAB_SECOND);
				else if(checkedId==R.id.radio_button2)
					tabHost.setCurrentTabByTag(TAB_THIRD);
			}
		});
		// Shows the list tab first and checks the matching button, so the radio bar and the tab
		// agree on start.
		tabHost.setCurrentTabByTag(TAB_FIRST);
		tabRadioGroup.check(R.id.radio_button0);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// The MobclickAgent pause and resume calls are made as a pair in the matching lifecycle
		// callbacks.
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
