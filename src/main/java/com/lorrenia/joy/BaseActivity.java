/*
 * Base screen with a custom navigation bar: it drops the window title, inflates the shared base
 * layout and exposes its root and bar widgets to subclasses. The left button is labelled and
 * closes the current activity.
 */
package com.lorrenia.joy;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BaseActivity extends Activity{
	private static final String LOG_TAG = "BaseActivity";
	protected LinearLayout baseRoot;
	protected Button navbarLeftBtn;
	protected TextView navbarTitleText;
	protected Button navbarRightBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.base_layout);
		
		// Subclasses add their own content to this root after super.onCreate returns.
		baseRoot = (LinearLayout)findViewById(R.id.base_root);
		
		navbarLeftBtn = (Button)findViewById(R.id.base_navbar_left_button);
		navbarTitleText = (TextView)findViewById(R.id.base_navbar_title_text);
		navbarRightBtn = (Button)findViewById(R.id.base_navbar_right_button);
		
		navbarLeftBtn.setText("返回");
		navbarLeftBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// NOTE: Finish current activity
				
				finish();
			}
		});
	}
	
}
