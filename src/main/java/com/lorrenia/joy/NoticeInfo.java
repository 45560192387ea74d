/*
 * Holds one notice and decides whether it applies to this app. hasNewVersion turns the version
 * string into a number through SoftwareVersionActivity.calculateVersion and compares it with
 * EarthquakeWatcher.getVersion(). hasNewNotice checks the target client and the expiry time.
 * Neither method changes any field. The id is set only through setId, not by the constructor.
 */
package com.lorrenia.joy;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NoticeInfo {
	
	private String id;
	private String version; // 版本号
	private String noticeTime; // 发布时间
	private String client; // 有值时需为 android
	private String title; // 标题
	private String context; // 正文
	private String noticeTimeout;  // 过期时间（过期时则不显示）
	
	public NoticeInfo(){}
	
	public NoticeInfo(String _version,String _noticeTime,String _client,String _title,String _context,
						String _noticeTimeout){
		this.version = _version;
		this.noticeTime = _noticeTime;
		this.client = _client;
		this.title = _title;
		this.context = _context;
		this.noticeTimeout = _noticeTimeout;
	}
	
	public void setId(String _id){
		this.id = _id;
	}
	
	public void setVersion(String _version){
		this.version = _version;
	}
	
	public void setNoticeTime(String _noticeTime){
		this.noticeTime = _noticeTime;
	}
	
	public void setClient(String _client){
		this.client = _client;
	}
	
	public void setTitle(String _title){
		this.title = _title;
	}
	
	public void setContext(String _context){
		this.context = _context;
	}
	
	public void setNoticeTimeout(String _noticeTimeout){
		this.noticeTimeout = _noticeTimeout;
	}
	
	public String getId(){
		return this.id;
	}
	
	public String getVersion(){
		return this.version;
	}
	
	public String getNoticeTime(){
		return this.noticeTime;
	}
	
	public String getClient(){
		return this.client;
	}
	
	public String getTitle(){
		return this.title;
	}
	
	public String getContext(){
		return this.context;
	}
	
	public String getNoticeTimeout(){
		return this.noticeTimeout;
	}

	public boolean hasNewVersion(){
		boolean hasNewVersion = false;
		// Expects "major_minor_patch", e.g. "1_2_3" gives 1*10000+2*100+3 = 10203.
		String[] versionString = this.version.split("_");
		// The split parts are only logged; the comparison below passes the whole string to
		// calculateVersion.
		Log.v("versionsize", String.valueOf(versionString.length));
		int versionNumber;
		try{
			// Fewer than three parts or a non-numeric part is caught below and reports no new
			// version. Each part up to 99 keeps its place, e.g. "1_10_0" gives 11000.
			versionNumber = SoftwareVersionActivity.calculateVersion(this.version);
			int currentVersion = EarthquakeWatcher.getVersion();
			// The check is strictly greater, so a notice for the running version, e.g. 10203
			// against 10203, is not new.
			if(versionNumber>currentVersion){
				hasNewVersion = true;
			}else{
				hasNewVersion = false;
			}
		}catch(Exception e){
			// Any failure leaves the result false.
			e.printStackTrace();
		}
		return hasNewVersion;
	}
	
	public boolean hasNewNotice(){
		boolean hasNewNotice = false;
		// A null client means every client; any value other than android, ignoring case, leaves
		// the result false.
		if(this.client==null||(this.client!=null&&this.client.equalsIgnoreCase("android"))){
			if(this.noticeTimeout!=null){
				// The timeout is parsed in the device's default time zone, with seconds as the
				// finest part.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date currentDate = new Date(System.currentTimeMillis());
				try {
					Date noticeTimeoutDate = sdf.parse(this.noticeTimeout);
					// The notice shows until the current moment is past the timeout; compareTo
					// gives 0 on an exact match, which still shows.
					if(currentDate.compareTo(noticeTimeoutDate)>0){
						hasNewNotice = false;
					}else{
						hasNewNotice = true;
					}
				} catch (ParseException e) {
					e.printStackTrace();
					// an unparsable timeout still shows the notice
					hasNewNotice = true;
				}
			}else{
				// Without a timeout the notice never expires.
				hasNewNotice = true;
			}
		}
		return hasNewNotice;
	}
}
