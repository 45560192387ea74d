/*
 * Holds one earthquake record (time, position, place, magnitude, elevation, detail link, distance,
 * source and id) and builds USGS image URLs from it. Each link method joins a header constant, the
 * id and a footer constant. It returns null unless the record comes from the USGS source, has
 * magnitude 5.0 or more, and occurred no more than 604800000 ms before now. Display text comes
 * from getDateString and toString, and the nested comparators sort lists by magnitude or by time.
 */
package com.lorrenia.joy;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class EarthquakeInfo {
	
	/**
	 * Stays 0 unless set by the nine-argument constructor or setSourceFrom; every link builder
	 * compares it with GlobalHeader.USGSEARTHQUAKE.
	 */
	private int sourceFrom;         //earthquake data source from
	/**
	 * Placed between header and footer in every generated link.
	 */
	private String id;              //earthquake id
	/**
	 * Null until assigned. getDateString, toString, all link builders and both time comparators
	 * dereference it, so it must be set before they run.
	 */
	public Date date=null;          //date
	public Location location=null;  //location
	public String place;            //place description
	public String link;             //detail link
	public double magnitude;             //magnitude
	public double elev;             //elevation of the earthquake
	/**
	 * No constructor sets it; it stays 0.0 until setDistance is called.
	 */
	public double distance;         //distance to current place

	/**
	 * Example: with a hypothetical id "us1234", getShakemapLink returns this header + "us1234" +
	 * SHAKEMAPFOOTER.
	 */
	public static final String USGSSHAKEMAPHEADER="http://earthquake.usgs.gov/earthquakes/shakemap/global/shake/";
    public static final String USGSHISTORICSEISMICTYHEADER="http://neic.usgs.gov/neis/bulletin/neic_";
    public static final String SHAKEMAPFOOTER="/download/intensity.jpg";
    /**
     * EarthquakeImageView also checks links for this suffix to decide whether to show its footer
     * image.
     */
    public static final String HISTORICSEISMICTYFOOTERONE="_s.jpg";
    public static final String HISTORICSEISMICTYFOOTERTWO="_y.jpg";
    public static final String HISTORICSEISMICTYFOOTERTHREE="_7.jpg";
    public static final String HISTORICSEISMICTYFOOTERFOUR="_w.jpg";
    public static final String HISTORICSEISMICTYFOOTERFIVE="_m.jpg";
    public static final String USGS_HISTORIC_SEISMIC_FOOTERSIX="_ed.gif";
    public static final String USGS_HISTORIC_SEISMIC_FOOTERSEVEN="_tt.gif";
    public static final String USGSPOPULATIONEXPOSUREHEADER="http://earthquake.usgs.gov/earthquakes/pager/events/us/";
    public static final String POPULATIONEXPOSUREFOOTER="/exposure.png";
    
    //Constructor with possible attributes
    public EarthquakeInfo (Date _date, String _place, Location _location, double _magnitude, double _elev) {
        date=_date;
        location=_location;
        place=_place;
        magnitude=_magnitude;
        elev=_elev;
    }

    //Constructor with possible attributes
    public EarthquakeInfo (int _sourceFrom, String _id, long _dateTime, double _latitude, double _longitude, String _place, double _magnitude, double _elev, String _link) {
        sourceFrom=_sourceFrom;
        id=_id;
        date = new Date(_dateTime);
        setLocation(_latitude,_longitude);
        place = _place;
        magnitude = _magnitude;
        elev = _elev;
        link = _link;
    }

    //Constructor with no attributes
    public EarthquakeInfo () {
    }

    //Setters
    public void setSourceFrom(int _sourceFrom){
        this.sourceFrom=_sourceFrom;
    }
    public void setId(String _id){
        this.id=_id;
    }
    public void setDate(Date _date){
        this.date=_date;
    }
    public void setLocation(Location _location){
        this.location=_location;
    }
    public void setLocation(double _latitude, double _longitude){
        // The provider string is only a label; only latitude and longitude are set, and other
        // Location fields keep their defaults.
        Location _location = new Location("dummyGPS");
        _location.setLatitude(_latitude);
        _location.setLongitude(_longitude);
        this.location=_location;
    }
    public void setPlace(String _place){
        this.place=_place;
    }
    public void setLink(String _link){
        this.link=_link;
    }
    public void setMagnitude(double _magnitude){
        this.magnitude=_magnitude;
    }
    public void setElev(double _elev){
        this.elev=_elev;
    }
    public void setDistance(double _distance){
        this.distance=_distance;
    }

    //Getters
    public int getSourceFrom(){
        return this.sourceFrom;
    }
    public String getId(){
        return this.id;
    }
    public Date getDate(){
        return this.date;
    }
    public Location getLocation(){
        return this.location;
    }
    public String getPlace(){
        return this.place;
    }
    public String getLink(){
        return this.link;
    }
    public double getMagnitude(){
        return this.magnitude;
    }
    public double getElev(){
        return this.elev;
    }
    public double getDistance(){
        return this.distance;
    }
    public String getDateString(){
    	// A new formatter per call, in the default time zone, since SimpleDateFormat instances are
    	// not safe to share across threads.
    	SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	String dateString=sdf.format(date);
        return dateString;
    }
    
    //USGS Shakemap, the past earthquake will have no Shakemap
    public String getShakemapLink(){
    	long currentTime=System.currentTimeMillis();
    	long earthquakeTime=date.getTime();
    	// 604800000 ms = 7 × 24 × 60 × 60 × 1000, one week.
    	long invalidTime=604800000;
    	
    	String shakemapLink=EarthquakeInfo.USGSSHAKEMAPHEADER;
    	// Example: magnitude 4.9 gives null, and 5.0 three days old gives a link. An event time
    	// later than now makes the difference negative, so it also passes.
    	if((sourceFrom==GlobalHeader.USGSEARTHQUAKE)&&(magnitude>=5.0)&&(currentTime-earthquakeTime<=invalidTime)){   //Only magnitude 5.0 or above within the past week will have a shakemap link
   		   shakemapLink+=getId();
   		   shakemapLink+=EarthquakeInfo.SHAKEMAPFOOTER;
    	}else{
    		// Null tells callers there is no image to offer.
    		shakemapLink=null;
    	}
    	return shakemapLink;
    }
    
    //USGS Historic Seismic Information
    public String getHistoricmapOneLink(){
        	// Same source, magnitude and one-week rule as getShakemapLink; only the header and
        	// footer differ.
        	long currentTime=System.currentTimeMillis();
        	long earthquakeTime=date.getTime();
        	long invalidTime=604800000;
        	
        	String historicmap=EarthquakeInfo.USGSHISTORICSEISMICTYHEADER;
        	if((sourceFrom==GlobalHeader.USGSEARTHQUAKE)&&(magnitude>=5.0)&&(currentTime-earthquakeTime<=invalidTime)){   //Only magnitude 5.0 or above within the past week will have a link
       		   historicmap+=getId();
       		   historicmap+=EarthquakeInfo.HISTORICSEISMICTYFOOTERONE;
        	}else{
        		historicmap=null;
        	}
        	return historicmap;
    }
    
    //USGS Historic Seismic Information
    public String getHistoricmapTwoLink(){
        	// Same rule as getHistoricmapOneLink, with the second footer.
        	long currentTime=System.currentTimeMillis();
        	long earthquakeTime=date.getTime();
        	long invalidTime=604800000;
        	
        	String historicmap=EarthquakeInfo.USGSHISTORICSEISMICTYHEADER;
        	if((sourceFrom==GlobalHeader.USGSEARTHQUAKE)&&(magnitude>=5.0)&&(currentTime-earthquakeTime<=invalidTime)){   //Only magnitude 5.0 or above within the past week will have a link
       		   historicmap+=getId();
       		   historicmap+=EarthquakeInfo.HISTORICSEISMICTYFOOTERTWO;
        	}else{
        		historicmap=null;
        	}
        	return historicmap;
    }
  
    //USGS Historic Seismic Information
    public String getHistoricmapThreeLink(){
        	// Same rule, with the third footer.
        	long currentTime=System.currentTimeMillis();
        	long earthquakeTime=date.getTime();
        	long invalidTime=604800000;
        	
        	String historicmap=EarthquakeInfo.USGSHISTORICSEISMICTYHEADER;
        	if((sourceFrom==GlobalHeader.USGSEARTHQUAKE)&&(magnitude>=5.0)&&(currentTime-earthquakeTime<=invalidTime)){   //Only magnitude 5.0 or above within the past week will have a link
       		   historicmap+=getId();
       		   historicmap+=EarthquakeInfo.HISTORICSEISMICTYFOOTERTHREE;
        	}else{
        		historicmap=null;
        	}
        	return historicmap;
    }

    //USGS Historic Seismic Information
    public String getHistoricmapFourLink(){
        	// Same rule, with the fourth footer.
        	long currentTime=System.currentTimeMillis();
        	long earthquakeTime=date.getTime();
        	long invalidTime=604800000;
        	
        	String historicmap=EarthquakeInfo.USGSHISTORICSEISMICTYHEADER;
        	if((sourceFrom==GlobalHeader.USGSEARTHQUAKE)&&(magnitude>=5.0)&&(currentTime-earthquakeTime<=invalidTime)){   //Only magnitude 5.0 or above within the past week will have a link
       		   historicmap+=getId();
       		   historicmap+=EarthquakeInfo.HISTORICSEISMICTYFOOTERFOUR;
        	}else{
        		historicmap=null;
        	}
        	return historicmap;
    }
    
    //USGS Historic Seismic Information
    public String getHistoricmapFiveLink(){
        	// Same rule, with the fifth footer.
        	long currentTime=System.currentTimeMillis();
        	long earthquakeTime=date.getTime();
        	long invalidTime=604800000;
        	
        	String historicmap=EarthquakeInfo.USGSHISTORICSEISMICTYHEADER;
        	if((sourceFrom==GlobalHeader.USGSEARTHQUAKE)&&(magnitude>=5.0)&&(currentTime-earthquakeTime<=invalidTime)){   //Only magnitude 5.0 or above within the past week will have a link
       		   historicmap+=getId();
       		   historicmap+=EarthquakeInfo.HISTORICSEISMICTYFOOTERFIVE;
        	}else{
        		historicmap=null;
        	}
        	return historicmap;
    }
    
    //USGS Population Exposure Information
    public String getPopulationExposuremapLink(){
        	// Same rule, but with the population-exposure header and footer.
        	long currentTime=System.currentTimeMillis();
        	long earthquakeTime=date.getTime();
        	long invalidTime=604800000;
        	
        	String populationExposuremap=EarthquakeInfo.USGSPOPULATIONEXPOSUREHEADER;
        	if((sourceFrom==GlobalHeader.USGSEARTHQUAKE)&&(magnitude>=5.0)&&(currentTime-earthquakeTime<=invalidTime)){   //Only magnitude 5.0 or above within the past week will have a link
       		   populationExposuremap+=getId();
       		   populationExposuremap+=EarthquakeInfo.POPULATIONEXPOSUREFOOTER;
        	}else{
        		populationExposuremap=null;
        	}
        	return populationExposuremap;
    }
    
    //USGS density image
    public String getDensityImageLink(){
        	long currentTime=System.currentTimeMillis();
        	long earthquakeTime=date.getTime();
        	long invalidTime=604800000;
        	
        	// Uses the historic seismicity header with a GIF footer, under the same rule.
        	String densityImageLink=EarthquakeInfo.USGSHISTORICSEISMICTYHEADER;
        	if((sourceFrom==GlobalHeader.USGSEARTHQUAKE)&&(magnitude>=5.0)&&(currentTime-earthquakeTime<=invalidTime)){   //Only magnitude 5.0 or above within the past week will have a link
       		   densityImageLink+=getId();
       		   densityImageLink+=EarthquakeInfo.USGS_HISTORIC_SEISMIC_FOOTERSIX;
        	}else{
        		densityImageLink=null;
        	}
        	return densityImageLink;
    }
    
    //USGS P-wave image
    public String getPWaveImageLink(){
        	long currentTime=System.currentTimeMillis();
        	long earthquakeTime=date.getTime();
        	long invalidTime=604800000;
        	
        	// Same header and rule as getDensityImageLink, with the other GIF footer.
        	String pWaveImageLink=EarthquakeInfo.USGSHISTORICSEISMICTYHEADER;
        	if((sourceFrom==GlobalHeader.USGSEARTHQUAKE)&&(magnitude>=5.0)&&(currentTime-earthquakeTime<=invalidTime)){   //Only magnitude 5.0 or above within the past week will have a link
       		   pWaveImageLink+=getId();
       		   pWaveImageLink+=EarthquakeInfo.USGS_HISTORIC_SEISMIC_FOOTERSEVEN;
        	}else{
        		pWaveImageLink=null;
        	}
        	return pWaveImageLink;
    }
    
     
    //Convert to string 
    @Override
    public String toString(){
    	SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
        // Builds two lines: place and magnitude with Chinese Richter-scale wording, then the date.
        // The quoted space gives the same text as getDateString's pattern.
        return " "+place+"  "+"里氏"+magnitude+"级"+" \n "+sdf.format(date);
    }

    //Magnitude Comparator each implement Comparator class comparision
	static class MagnitudeComparator implements Comparator<EarthquakeInfo> {
	
		@Override
		public int compare(EarthquakeInfo object1, EarthquakeInfo object2) {	
			// Larger magnitude first. Example: 6.1 against 5.2 gives -1, so 6.1 sorts ahead.
			return (object1.magnitude>object2.magnitude?-1:(object1.magnitude==object2.magnitude?0:1));
		}
	}
	
	static class MagnitudeAscendingComparator implements Comparator<EarthquakeInfo> {
		
		@Override
		public int compare(EarthquakeInfo object1, EarthquakeInfo object2) {
			// The same comparison negated, so smaller magnitudes sort first.
			return (object1.magnitude>object2.magnitude?-1:(object1.magnitude==object2.magnitude?0:1))*-1;
		}
	}
    
    //Time Descending Comparator each implement Comparator class comparision
	static class TimeComparator implements Comparator<EarthquakeInfo> {
	
		@Override
		public int compare(EarthquakeInfo object1, EarthquakeInfo object2) {
			// Negating Date order puts the newest event first.
			return -object1.date.compareTo(object2.date);
		} 
	}
    
    //Time Ascending Comparator each implement Comparator class comparision
    static class TimeDescendingComparator implements Comparator<EarthquakeInfo> {
	
		@Override
		public int compare(EarthquakeInfo object1, EarthquakeInfo object2) {
			// Plain Date order, so the earliest event sorts first.
			return object1.date.compareTo(object2.date);
		}
	}

}
