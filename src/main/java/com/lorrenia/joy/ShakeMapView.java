/*
 * Shows a shakemap image for the link passed in the "shakemap" intent extra, downloading each link
 * only once per process. onCreate looks the link up in two static parallel lists shared by every
 * instance of the activity. On a hit it shows the cached Bitmap at once. On a miss it starts
 * DownloadShakeMap, whose background step fetches the stream through readDataFromInternet and
 * decodes it; onPostExecute, back on the UI thread, shows the image and appends it to both lists.
 * The progress dialog field is shared by the task and onPause, and whichever runs first dismisses
 * it and sets it to null.
 */
package com.lorrenia.joy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class ShakeMapView extends Activity {
	String shakemapLink;
	ImageView shakemapImageView;
	
	ProgressDialog progressShow = null;
	
	DownloadShakeMap downloadShakemap;
	
	/**
	 * Parallel to shakemapLinkList: the Bitmap at index i belongs to the link at index i.
	 * onPostExecute keeps this by adding to both lists together. The lists are static, so they
	 * outlive the activity, and no code removes entries.
	 */
	static ArrayList<String> shakemapLinkList = new ArrayList<String>();
	static ArrayList<Bitmap> shakemapBitmapList = new ArrayList<Bitmap>();
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shakemap);
		
		Log.v("ShakeMapView", "OnCreate");
		
		shakemapLink = getIntent().getStringExtra("shakemap");
		Log.v("ShakeMapLink", String.valueOf(shakemapLink));
		
		shakemapImageView = (ImageView)findViewById(R.id.shakemap);
		
		// With no extra, the image view stays empty and no download starts.
		if(shakemapLink != null)
		{
			// indexOf compares with equals, so only an identical URL string reuses a cached
			// Bitmap.
			int index = shakemapLinkList.indexOf(shakemapLink);
			
			//not found
			if(index == -1)
			{
				downloadShakemap  = new DownloadShakeMap();
				downloadShakemap.execute();
			}
			else//found
			{
				Bitmap shakemapBitmap = shakemapBitmapList.get(index);
				shakemapImageView.setImageBitmap(shakemapBitmap);
			}
		}
	}
	
	public void onStart(){
		 
		Log.v("ShakeMapView", "onStart");
		
		super.onStart();
	}

	public void onRestart(){
	
		Log.v("ShakeMapView", "onRestart");
		
		super.onRestart();
	}

	public void onResume(){
		 
		Log.v("ShakeMapView", "onResume");
		
		super.onResume();
	}

	public void onPause(){
	
		Log.v("ShakeMapView", "onPause");
		
		//dismiss the progressbar window
		if(progressShow != null)
		{
			progressShow.dismiss();
			progressShow = null;
		}
		
		super.onPause();
	}
	
	public void onStop(){
		
		Log.v("ShakeMapView", "onStop");
		
		super.onStop();
	}
	
	public void onDestroy(){
		Log.v("ShakeMapView", "onDestroy");
		super.onDestroy();
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	private class DownloadShakeMap extends AsyncTask<Void, Void, Void>
	{
		Bitmap shakemapBitmap;
		
		@Override
		protected void onPreExecute()
        {
			// The dialog is indeterminate and cancelable, but cancelling it only hides the dialog;
			// the task keeps running.
			progressShow = ProgressDialog.show(ShakeMapView.this,"","下载数据,请稍后...",true,true);
        }
		@Override
		protected Void doInBackground(Void... params)
		{
			// readDataFromInternet returns null for a non-200 reply or any exception, so
			// shakemapBitmap can end up null and onPostExecute takes its failure branch.
			InputStream shakemapStream = readDataFromInternet(shakemapLink);
			// This field is written on the worker thread and read in onPostExecute; AsyncTask
			// makes the write visible to the UI thread.
			shakemapBitmap = BitmapFactory.decodeStream(shakemapStream);
			if(shakemapStream != null)
			{
				try
				{
					shakemapStream.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result)
		{
			// Only successful decodes are cached, so a link that failed is downloaded again the
			// next time it is opened.
			if(shakemapBitmap != null)
			{
				shakemapImageView.setImageBitmap(shakemapBitmap);
				
				shakemapLinkList.add(shakemapLink);
				shakemapBitmapList.add(shakemapBitmap);
				
				Log.v("ShakeMapWidthHeight", shakemapBitmap.getWidth() + "width and height" + shakemapBitmap.getHeight());
				Log.v("ShakeMapCount", String.valueOf(shakemapBitmapList.size()));
			}
			else
			{
				Log.v("DownlaodShakeMap", "Failed to download shakemap with the link of" + shakemapLink);
			}
			
			if(progressShow != null)
			{
				progressShow.dismiss();
				progressShow = null;
			}
		}
	}
	
	/**
	 * Returns the response body only on HTTP 200, and null otherwise. A malformed URL or a
	 * non-HTTP URL, where the cast fails, is caught and also yields null. The caller owns and
	 * closes the returned stream.
	 */
	public InputStream readDataFromInternet(String urlString)
	{
		InputStream inStream = null;
		try
		{
			URL infoUrl = new URL(urlString);
			URLConnection connection = infoUrl.openConnection();
			HttpURLConnection httpConnection = (HttpURLConnection)connection;
			int responseCode = httpConnection.getResponseCode();
			if(responseCode == HttpURLConnection.HTTP_OK)
			{				
				Log.v("ShakeMap_Http", "Http Ok");
				
				inStream = httpConnection.getInputStream();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return inStream;
	}
}
