/*
 * Shows earthquake markers on a Google Maps view, each tied to a Bundle of details.
 * addOverlayWithBundle adds markers and their Bundles in pairs, keeping two parallel lists in step
 * so that the index i the map framework passes in finds the matching details. A tap opens a dialog
 * with place, magnitude and date. Its positive button starts EarthquakeDetailsView with that
 * Bundle. When EarthquakeWatcher.markMagnitude is set, draw paints each magnitude in a small white
 * box beside its point.
 */
package com.lorrenia.joy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;

public class MarkItemizedOverlay extends ItemizedOverlay<OverlayItem>
{

	/**
	 * Parallel to bundleList: entry i of each list describes the same marker, and only
	 * addOverlayWithBundle grows them.
	 */
	ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	ArrayList<Bundle> bundleList = new ArrayList<Bundle>();
	Context mContext;

	public MarkItemizedOverlay(Drawable defaultMarker)
	{
		super(boundCenterBottom(defaultMarker));
	}

	/**
	 * Use this constructor when taps are expected: onTap builds its dialog and starts the activity
	 * from mContext, which the one-argument constructor leaves null.
	 */
	public MarkItemizedOverlay(Drawable defualtMarker, Context context) {
		super(boundCenterBottom(defualtMarker));
		mContext = context;
	}

	@Override
	protected OverlayItem createItem(int i) {
		return (mOverlays.get(i));
	}

	@Override
	public int size() {
		return (mOverlays.size());
	}

	public void addOverlayWithBundle(OverlayItem overlay,Bundle earthquakeDetails){
		mOverlays.add(overlay);
		bundleList.add(earthquakeDetails);
		// populate makes ItemizedOverlay read size() and createItem() again; it runs after both
		// lists have grown, so their indexes agree.
		populate();
	}
	@Override
	protected boolean onTap(int i) {
		Bundle singleBundle = bundleList.get(i);
		String place = singleBundle.getString("place");
		Double magnitude = singleBundle.getDouble("magnitude");
		String date = singleBundle.getString("date");
		// Magnitude 6.5 gives "6.5级 ", a line break, then the date string; a missing key reads as
		// 0.0.
		String dialogText = magnitude.toString()+"级 "+"\n"+date;
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setTitle(place);
		dialog.setMessage(dialogText);
		dialog.setPositiveButton("查看", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setClass(mContext, EarthquakeDetailsView.class);
				intent.putExtra("android.intent.extra.earthquakedetails", singleBundle);
				mContext.startActivity(intent);
			}
		});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialoginterface, int i) {
				dialoginterface.cancel();
			}
		});
		dialog.show();
		// Returning true marks the tap as handled.
		return true;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView,
						boolean shadow) {
		super.draw(canvas, mapView, shadow);
		Projection projection = mapView.getProjection();
		for (int i = 0;i< bundleList.size();i++){
			Bundle singleBundle = bundleList.get(i);
			Double magnitude = singleBundle.getDouble("magnitude");
			Double latitude = singleBundle.getDouble("latitude");
			Double longitude = singleBundle.getDouble("longitude");
			// GeoPoint takes integer microdegrees, so the stored latitude and longitude must
			// already be in that unit; intValue only drops any fraction.
			GeoPoint gp1 = new GeoPoint(latitude.intValue(), longitude.intValue());
			boolean markMag = EarthquakeWatcher.markMagnitude;
			// The map calls draw once with shadow true and once with it false; the label is drawn
			// only on the second pass, after super.draw, so it appears once and above the marker.
			if (markMag&&shadow==false){
				Point p1 = new Point();
				projection.toPixels(gp1, p1);
				Paint paint = new Paint();
				paint.setARGB(250, 255, 255, 255);
				paint.setAntiAlias(true);
				// The box is 30 px wide and 23 px tall, running from 2 to 32 px right of the point
				// and from 15 px above it to 8 px below. The text starts 4 px in, with its
				// baseline 3 px below the point.
				canvas.drawRect(p1.x+2,p1.y-15,p1.x+32,p1.y+8, paint);
				paint.setColor(Color.RED);
				paint.setFakeBoldText(true);
				paint.setTextSize(20);
				canvas.drawText(magnitude.toString(), p1.x + 4, p1.y + 3, paint);
			}
		}
	}
}
