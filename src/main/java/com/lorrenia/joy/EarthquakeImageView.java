/*
 * Shows one image whose URL arrives in the launching intent's "EarthquakeImage" extra, downloading
 * it only when the process has not already cached a bitmap for that link. onCreate either displays
 * the cached bitmap or starts a DownloadEarthquakeImage task, and the refresh menu item starts
 * another task. The task shows a progress dialog, fetches the stream through readDataFromInternet
 * on a background thread and decodes it. Back on the UI thread it displays the bitmap and appends
 * or replaces the cache entry, or raises an alert on failure, then dismisses the dialog.
 */
package com.lorrenia.joy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class EarthquakeImageView extends Activity{

	/**
	 * These two lists run in parallel: bitmap i belongs to link i. They are only appended
	 * together, in onPostExecute on the UI thread, which keeps the indexes aligned; a refresh
	 * replaces the link's bitmap.
	 */
	static ArrayList<String> earthquakeImageLinkList=new ArrayList<String>();   //Earthquake Image Link List
	/**
	 * Being static, both lists outlive each activity instance and are shared by every instance in
	 * the process, which is what lets a reopened screen skip the download.
	 */
	static ArrayList<Bitmap> earthquakeImageBitmapList=new ArrayList<Bitmap>();  //Earthquake Image Bitmap List
	
	ImageView earthquakeImageView;                     //Earthquake Image View
	/**
	 * Stays visible only when the link ends with the first historic-map footer; it is hidden in
	 * every other case, including a null link.
	 */
	ImageView historicMapFooterImageView; 
	
	LinearLayout earthquakeImageViewLayout;
	LinearLayout historicMapFooterImageViewLayout;
	
	/**
	 * Read once in onCreate and used both as the download URL and as the cache key; a missing
	 * extra leaves it null, so nothing is downloaded or shown.
	 */
	String earthquakeImageLink;                        //Earthquake Image Link
	
	/**
	 * Set in onPreExecute and dismissed and reset to null in onPostExecute.
	 */
	ProgressDialog progressShow=null;
	
	/**
	 * The refresh item's id, matched in onMenuItemSelected.
	 */
	private final int menuRefresh=Menu.FIRST;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to come first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.earthquakeimage);
        Log.v("EarthquakeImageView","OnCreate");
        
        Intent it=this.getIntent();
        earthquakeImageLink=it.getStringExtra("EarthquakeImage");
        
        Log.v("EarthquakeImageView",String.valueOf(earthquakeImageLink));
        
        earthquakeImageView=(ImageView) this.findViewById(R.id.earthquakeimage);
        historicMapFooterImageView=(ImageView) this.findViewById(R.id.historicmapfooter);
        earthquakeImageViewLayout=(LinearLayout) this.findViewById(R.id.earthquakeimagelayout);
        historicMapFooterImageViewLayout=(LinearLayout) this.findViewById(R.id.historicmapfooterlayout);
        
        //The historic map footer is only shown for the first historic seismicity map
        if((earthquakeImageLink!=null)&&(earthquakeImageLink.endsWith(EarthquakeInfo.HISTORICSEISMICTYFOOTERONE))){
        	
        }else{
        	// GONE rather than INVISIBLE, so the hidden footer takes no layout space.
        	historicMapFooterImageView.setVisibility(View.GONE);
        }
        
        //Use the cached bitmap if this link was already downloaded
        if(earthquakeImageLink!=null){
        	// A refresh replaces the bitmap cached for the link, so a later visit shows the newest.
        	int index=earthquakeImageLinkList.indexOf(earthquakeImageLink);
        	// -1 means no earlier download stored this link.
        	if(index==-1){
        		DownloadEarthquakeImage downloadEarthquakeImage=new DownloadEarthquakeImage();
        		downloadEarthquakeImage.execute();
        	}else{
        		Bitmap bitmap=earthquakeImageBitmapList.get(index);
        		earthquakeImageView.setImageBitmap(bitmap);
        	}
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0,menuRefresh,0,"刷新").setIcon(R.drawable.refresh);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch(item.getItemId()){
		// Refresh always downloads again, even when the link is cached; onPostExecute then
		// overwrites the cached bitmap.
		case menuRefresh:
			DownloadEarthquakeImage downloadEarthquakeImage=new DownloadEarthquakeImage();
    		downloadEarthquakeImage.execute();
        break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	//Download Earthquake Image
	private class DownloadEarthquakeImage extends AsyncTask<Void, Void, Void> {
        
        /**
         * Handed from doInBackground to onPostExecute; it stays null if the fetch or the decode
         * fails, which selects the failure branch.
         */
        Bitmap bitmap=null;
         
         @Override
         protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and cancelable, so the user can dismiss it with back while the
            // download continues.
            progressShow=ProgressDialog.show(EarthquakeImageView.this,"","下载数据,请稍后...",true, true);
         }
      @Override
         protected Void doInBackground(Void... voids) 
         { 
          // Runs off the UI thread, where network access is allowed; a null result means no 200
          // response or an exception.
          InputStream inStream=readDataFromInternet(earthquakeImageLink);
            if(inStream!=null){
                // decodeStream returns null for data it cannot decode, which is handled like a
                // failed download.
                bitmap=BitmapFactory.decodeStream(inStream);
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
              }
          return null;
        }
      @Override
         protected void onPostExecute(Void voids) {
            super.onPostExecute(voids);
            
            if(bitmap!=null){
               earthquakeImageView.setImageBitmap(bitmap);
               // Looked up again instead of reusing onCreate's index, because a refresh may follow
               // a first download. Example: the first download appends at position n in both
               // lists, and a later refresh finds index n and replaces only the bitmap.
               int index=earthquakeImageLinkList.indexOf(earthquakeImageLink);
               if(index==-1){
                  earthquakeImageBitmapList.add(bitmap);
                  earthquakeImageLinkList.add(earthquakeImageLink);
               }else{
                  earthquakeImageBitmapList.set(index,bitmap);
               }
               Log.v("EarthquakeImage","the image count is "+String.valueOf(earthquakeImageBitmapList.size()));
            }else{
            	Log.v("DownlaodEarthquakeImage","Failed to download earthquake image with the link of"+earthquakeImageLink);
            	//No alert for a screen that the user has left
            	if(!isFinishing()){
            		alertImageWrong();
            	}
            }
            
            // Reached on both the success and failure paths, so the dialog never outlives the
            // task's result.
            if (progressShow != null) {
         	  progressShow.dismiss();
         	  progressShow = null;
             }
         }
    }
    
    //Dialog Show -- Download Failed
    private void alertImageWrong(){
    	AlertDialog.Builder  alert=new AlertDialog.Builder(this).setTitle("图片读取失败").setMessage("请点击菜单里的刷新操作或者稍后重试");

		alert.setPositiveButton("确定",new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alert.create().show();
    }
    
    //Get the input stream from the internet according to file url link
    public InputStream readDataFromInternet(String urlStr){
		InputStream inStream=null;
		URL infoUrl=null;
		URLConnection conn=null;
		HttpURLConnection httpConnection = null;
		try {
			infoUrl= new URL(urlStr);
			conn = infoUrl.openConnection();
			httpConnection = (HttpURLConnection) conn;
			// getResponseCode sends the request and waits for the status line.
			if(httpConnection.getResponseCode()==HttpURLConnection.HTTP_OK){
				Log.v("EarthquakeImage_Http","Http Ok");
				inStream = httpConnection.getInputStream();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return inStream;
	}
	
	@Override
    protected void onStart() {
       super.onStart();
    }

    @Override
    protected void onRestart() {
       super.onRestart();

    }

    @Override
    protected void onResume() {
       super.onResume();

    }

    @Override
    protected void onPause() {
       super.onPause();

    }
    
    @Override
    protected void onStop() {
       super.onStop();

    }

    @Override
    protected void onDestroy() {
       super.onDestroy();

    }
    
    /**
     * Called only for changes the activity declares it handles. Otherwise the activity is
     * recreated, and onCreate reuses the static cache instead of downloading again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        
        super.onConfigurationChanged(newConfig);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
     	   
        }else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
     	   
        }
        
    }
}
