/*
 * Turns an XML notice feed with a version-notice root into a list of NoticeInfo objects. Each
 * parse call attaches listeners to an android.sax element tree and then runs Xml.parse, which
 * calls them in document order. Client entries set a shared version field, and each notice opened
 * after that gets this version while its child elements fill in the other fields.
 */
package com.lorrenia.joy;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class AndroidSaxNoticeHandler {
	private String kRootElementName = "version-notice";
	private ArrayList<NoticeInfo> noticeInfoList;
	private NoticeInfo currentNotice;
	/**
	 * Set when a client name is exactly "android" (case-sensitive); cleared again by the next
	 * client version element.
	 */
	private boolean isAndroid = false;
	/**
	 * Stays null if no android client has appeared yet; neither this field nor isAndroid is reset
	 * at the start of parse.
	 */
	private String version = null;

	public ArrayList<NoticeInfo> parse(InputStream inStream) {
		Log.v("SAXParseNotice", "Start");
		// A new list is made on each call, so a list returned earlier is not changed by a later
		// parse.
		noticeInfoList = new ArrayList<NoticeInfo>();
		RootElement root = new RootElement(kRootElementName);
		Element clients = root.getChild("clients");
		Element notices = root.getChild("notices");
		clients.getChild("client").getChild("name")
				.setEndTextElementListener(new EndTextElementListener() {
					public void end(String body) {
						Log.v("name_SaxNotice", body);
						if (body.equals("android"))
							isAndroid = true;
					}
				});
		// Only the version that follows the android client's name is kept
		clients.getChild("client").getChild("version")
				.setEndTextElementListener(new EndTextElementListener() {
					public void end(String body) {
						Log.v("version_SaxNotice", body);
						if (isAndroid) {
							version = body;
							isAndroid = false;
						}

					}
				});

		notices.getChild("notice").setStartElementListener(
				new StartElementListener() {
					public void start(Attributes attributes) {
						// The version is read when the notice opens, so a clients section placed
						// after the notices section leaves those notices with null.
						currentNotice = new NoticeInfo();
						currentNotice.setVersion(version);
						Log.v("Version_SaxNotice", String.valueOf(version));
					}
				});
		notices.getChild("notice").setEndElementListener(
				new EndElementListener() {
					public void end() {
						// The notice is added at its closing tag, once all of its child elements
						// have filled it in.
						noticeInfoList.add(currentNotice);
					}
				});

		notices.getChild("notice").getChild("id")
				.setEndTextElementListener(new EndTextElementListener() {
					public void end(String body) {
						currentNotice.setId(body);
						Log.v("id_SaxNotice", body);
					}
				});

		notices.getChild("notice").getChild("time")
				.setEndTextElementListener(new EndTextElementListener() {
					public void end(String body) {
						currentNotice.setNoticeTime(body);
						Log.v("time_SaxNotice", body);
					}
				});
		notices.getChild("notice").getChild("mobile-client")
				.setEndTextElementListener(new EndTextElementListener() {
					public void end(String body) {
						currentNotice.setClient(body);
						Log.v("mobileclient_SaxNotice", body);
					}
				});

		notices.getChild("notice").getChild("title")
				.setEndTextElementListener(new EndTextElementListener() {
					public void end(String body) {
						currentNotice.setTitle(body);
						Log.v("title_SaxNotice", body);
					}
				});

		notices.getChild("notice").getChild("context")
				.setEndTextElementListener(new EndTextElementListener() {
					public void end(String body) {
						currentNotice.setContext(body);
						Log.v("context_SaxNotice", body);
					}
				});

		notices.getChild("notice").getChild("timeout")
				.setEndTextElementListener(new EndTextElementListener() {
					public void end(String body) {
						currentNotice.setNoticeTimeout(body);
						Log.v("timeout_SaxNotice", body);
					}
				});
		// Parse errors are caught here, so the caller gets the notices finished before the
		// failure, possibly an empty list.
		try {
			Xml.parse(inStream, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.v("AndroidSAXNotice", "End");
		return noticeInfoList;
	}
}
