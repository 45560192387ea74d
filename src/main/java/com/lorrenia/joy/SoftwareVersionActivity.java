/*
 * Shows the installed version and offers two actions. Both read the private "preferenceFile"
 * preferences. The update button turns the stored "Software_Version" and "SERVER_VERSION" strings
 * into comparable ints with calculateVersion. If the server value is higher it offers a download
 * through alertNewVersion; otherwise it shows an up-to-date notice. The link button opens the site
 * in a browser through an ACTION_VIEW intent.
 */
package com.lorrenia.joy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SoftwareVersionActivity extends Activity
{
	private final static String LOG_TAG = "SoftwareVersionActivity";
	
	TextView versionValue;
	Button updateCheckBtn;
	Button linkBtn;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.software_version_activity);
        
        initView();
	}
	
	private void initView()
	{
		versionValue = (TextView)findViewById(R.id.software_version_value);
		
		SharedPreferences settings = getSharedPreferences("preferenceFile", MODE_PRIVATE);
		String version = settings.getString("Software_Version", "1_6_0");
		// Versions are stored with underscores, so "1_6_0" is shown as "1.6.0".
		version = version.replace('_', '.');
		
		versionValue.setText("版本" + version + " Beta");
		
		updateCheckBtn = (Button)findViewById(R.id.software_update_check_btn);
		linkBtn = (Button)findViewById(R.id.software_link_btn);
		
		updateCheckBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				Log.v(LOG_TAG, "Update");
				
				SharedPreferences settings = getSharedPreferences("preferenceFile", MODE_PRIVATE);
				String currentVersion = settings.getString("Software_Version", "1_6_0");
				// Both keys default to "1_6_0", so when neither is stored the versions compare
				// equal and no update is offered.
				String serverVersion = settings.getString("SERVER_VERSION", "1_6_0");
				
				int currentVer = calculateVersion(currentVersion);
				int serverVer = calculateVersion(serverVersion);
				
				
				// The check is strictly greater-than, so an equal or lower server version shows
				// the up-to-date dialog.
				if(serverVer > currentVer)
					alertNewVersion(serverVersion);
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(SoftwareVersionActivity.this)
					.setTitle("版本更新通知")
					.setMessage("当前已经是最新的版本")
					.setPositiveButton("确定", new DialogInterface.OnClickListener()
					{
						
						// No action is needed here; pressing an AlertDialog button dismisses the
						// dialog by itself.
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							
						}
					});
					
					builder.create().show();
				}
			}});
		
		linkBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				Log.v(LOG_TAG, "Link");
				
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				intent.setData(Uri.parse("http://www.ceic.ac.cn"));
				startActivity(intent);
			}});
	}
	
	/**
	 * Packs "major_minor_patch" into major*10000 + minor*100 + patch. For example, "1_6_0" gives
	 * 10600 and "1_10_2" gives 11002, so versions compare as plain ints. Minor and patch must stay
	 * below 100, because "1_0_100" and "1_1_0" both give 10100. Fewer than three parts throws
	 * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
	 */
	static int calculateVersion(String version)
	{
		String[] versionString = version.split("_");
		
		int versionNumber = Integer.parseInt(versionString[0]) * 10000 + Integer.parseInt(versionString[1]) * 100 + Integer.parseInt(versionString[2]);
		return versionNumber;
	}
	
	private void alertNewVersion(String _version)
	{
		String title = "版本更新通知";
		String message = "发现新版本，是否下载更新";
		// A final copy is needed so the anonymous listener can capture the version.
		final String version = _version;
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton("更新", new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String ceicURL = "http://www.ceic.ac.cn/contents/download/CEIC_Mobile";
				// The underscore form goes into the file name unchanged. For "1_7_0" the URL ends
				// in "CEIC_Mobile1_7_0.apk".
				ceicURL += version;
				ceicURL += ".apk";
				
				Log.v("CIECURL", ceicURL);
				
				Uri ceicUri = Uri.parse(ceicURL);
				Intent ceicIntent = new Intent(Intent.ACTION_VIEW, ceicUri);
				//call the browser
				startActivity(ceicIntent);
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		
		alert.create().show();
		
		Log.v("EarthquakeWatcher", "AlertNewNotice");
	}
}
