package com.lorrenia.joy;

import android.location.Location;

public class UtilityTool {
	//for distance
	//equatorial radius in km
	private static double EARTH_RADIUS = 6378.137;
	
	private static double rad(double d)
	{
		return d * Math.PI / 180.0;
	}
	
    //latitude, longitude, latitude, longitude, km
    public static double GetDistance(
    		double lat1, double lng1, double lat2, double lng2)   
    {  
       double radLat1 = rad(lat1);  
       double radLat2 = rad(lat2);  
       double a = radLat1 - radLat2;  
       double b = rad(lng1) - rad(lng2);  
    
       double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +  
        Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));  
       //multiple the earth's radius
       s = s * EARTH_RADIUS;  
       //round to one decimal place
       s = Math.round(s * 10) / 10.0;  
       return s;  
    }
    
    //return drawable id by time and magnitude
    public static int getDrawableID(long _time, double magnitude)
    {
    	long currentTime = System.currentTimeMillis();
		//one day
    	long dayTime = 1000 * 60 * 60 * 24;
    	//7 days
    	long weekTime = dayTime * 7;
    	
    	int pinId = R.drawable.circles;
    	
    	//red
    	if(currentTime - _time <= dayTime)
    	{
    		if(magnitude >= 1 && magnitude < 2)
    		{
    			pinId = R.drawable.m1_red;
    		}
    		else if(magnitude >= 2 && magnitude < 3)
    		{
    			pinId = R.drawable.m2_red;
    		}
    		else if(magnitude >= 3 && magnitude < 4)
    		{
    			pinId = R.drawable.m3_red;
    		}
    		else if(magnitude >= 4 && magnitude < 5)
    		{
    			pinId = R.drawable.m4_red;
    		}
    		else if(magnitude >= 5 && magnitude < 6)
    		{
    			pinId = R.drawable.m5_red;
    		}
    		else if(magnitude >= 6 && magnitude < 7)
    		{
    			pinId = R.drawable.m6_red;
    		}
    		else if(magnitude >= 7 && magnitude < 8)
    		{
    			pinId = R.drawable.m7_red;
    		}
    		else if(magnitude >= 8 && magnitude < 9)
    		{
    			pinId = R.drawable.m8_red;
    		}
    		else if(magnitude >= 9 && magnitude < 10)
    		{
    			pinId = R.drawable.m9_red;
    		}
    		else if(magnitude >= 10)
    		{
    			pinId = R.drawable.m10_red;
    		}
    	}
    	else if(currentTime - _time <= weekTime)//orange
    	{
    		if(magnitude >= 1 && magnitude < 2)
    		{
    			pinId = R.drawable.m1_orange;
    		}
    		else if(magnitude >= 2 && magnitude < 3)
    		{
    			pinId = R.drawable.m2_orange;
    		}
    		else if(magnitude >= 3 && magnitude < 4)
    		{
    			pinId = R.drawable.m3_orange;
    		}
    		else if(magnitude >= 4 && magnitude < 5)
    		{
    			pinId = R.drawable.m4_orange;
    		}
    		else if(magnitude >= 5 && magnitude < 6)
    		{
    			pinId = R.drawable.m5_orange;
    		}
    		else if(magnitude >= 6 && magnitude < 7)
    		{
    			pinId = R.drawable.m6_orange;
    		}
    		else if(magnitude >= 7 && magnitude < 8)
    		{
    			pinId = R.drawable.m7_orange;
    		}
    		else if(magnitude >= 8 && magnitude < 9)
    		{
    			pinId = R.drawable.m8_orange;
    		}
    		else if(magnitude >= 9 && magnitude < 10)
    		{
    			pinId = R.drawable.m9_orange;
    		}
    		else if(magnitude >= 10)
    		{
    			pinId = R.drawable.m10_orange;
    		}
    	}
    	else//yellow
    	{
    		if(magnitude >= 1 && magnitude < 2)
    		{
    			pinId = R.drawable.m1_yellow;
    		}
    		else if(magnitude >= 2 && magnitude < 3)
    		{
    			pinId = R.drawable.m2_yellow;
    		}
    		else if(magnitude >= 3 && magnitude < 4)
    		{
    			pinId = R.drawable.m3_yellow;
    		}
    		else if(magnitude >= 4 && magnitude < 5)
    		{
    			pinId = R.drawable.m4_yellow;
    		}
    		else if(magnitude >= 5 && magnitude < 6)
    		{
    			pinId = R.drawable.m5_yellow;
    		}
    		else if(magnitude >= 6 && magnitude < 7)
    		{
    			pinId = R.drawable.m6_yellow;
    		}
    		else if(magnitude >= 7 && magnitude < 8)
    		{
    			pinId = R.drawable.m7_yellow;
    		}
    		else if(magnitude >= 8 && magnitude < 9)
    		{
    			pinId = R.drawable.m8_yellow;
    		}
    		else if(magnitude >= 9 && magnitude < 10)
    		{
    			pinId = R.drawable.m9_yellow;
    		}
    		else if(magnitude >= 10)
    		{
    			pinId = R.drawable.m10_yellow;
    		}
    	}
    
    	return pinId;
    }
    
    //==========================for location detecting
    private static final int CHECK_INTERVAL = 1000 * 30;
    
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		boolean isBetter = false;
		
	    if (currentBestLocation == null) {
	        // A new location is always better than no location
	    	isBetter = true;
	    }
	    else
	    {
	    	// Check whether the new location fix is newer or older
	    	long timeDelta = location.getTime() - currentBestLocation.getTime();
	    	boolean isSignificantlyNewer = timeDelta > CHECK_INTERVAL;
	    	boolean isSignificantlyOlder = timeDelta < -CHECK_INTERVAL;
	    	boolean isNewer = timeDelta > 0;

	    	// If it's been more than 30 seconds since the current location, use the new location
	    	// because the user has likely moved
	    	if (isSignificantlyNewer) {
	    		isBetter = true;
	    		// If the new location is more than 30 seconds older, it must be worse
	    	} else if (isSignificantlyOlder) {
	    		isBetter = false;
	    	}
	    	else
	    	{
	    		// Check whether the new location fix is more or less accurate
	    		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	    		boolean isLessAccurate = accuracyDelta > 0;
	    		boolean isMoreAccurate = accuracyDelta < 0;
	    		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

	    		// Check if the old and new location are from the same provider
	    		boolean isFromSameProvider = isSameProvider(location.getProvider(),
	    				currentBestLocation.getProvider());

	    		// Determine location quality using a combination of timeliness and accuracy
	    		if (isMoreAccurate) {
	    			isBetter = true;
	    		} else if (isNewer && !isLessAccurate) {
	    			isBetter = true;
	    		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
	    			isBetter = true;
	    		}
	    	}
	    }
	    
	    return isBetter;
	    
	}
	
	private static boolean isSameProvider(String provider1, String provider2)
	{
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}
}
