/*
 * Shows a screen with a Chinese "About" title and two texts. One describes the app's list and map
 * features and the other gives a contact email. The layout's height is set from the screen size
 * and orientation.
 */
package com.lorrenia.joy;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Help extends Activity{
	LinearLayout helpLayout;
	TextView helpText,aboutText;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setTitle("关于");
		setContentView(R.layout.help);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int layWidth = dm.widthPixels;
		int layHeight;
		// Portrait uses 75% of the screen height, landscape 65%. For example, a 1000-pixel-high
		// portrait screen gives a 750-pixel layout.
		if(this.getResources().getConfiguration().orientation 
				== Configuration.ORIENTATION_PORTRAIT){
			layHeight = (int)(0.75*dm.heightPixels);
		}
		else{
			layHeight = (int)(0.65*dm.heightPixels);
		}
		helpLayout = (LinearLayout)this.findViewById(R.id.helpLayout);
		// These params replace the layout's own size, making it full screen width.
		helpLayout.setLayoutParams(new LinearLayout.LayoutParams(layWidth,layHeight));
		helpText = (TextView)this.findViewById(R.id.helpText);
		// The app name comes from EarthquakeWatcher.appName and appears twice in the description.
		String helpValue = "        "+EarthquakeWatcher.appName+"(CENC Mobile)"+
			"是为方便公众及时获取国家台网的最新地震监测信息而开发的免费应用软件，" +
			"该软件还可同步加载美国USGS的全球地震监测信息。" +
			"\n        软件提供了列表和地图两种显示方式。在列表显示时可以根据发震时刻" +
			"和震级大小进行排序，还可以设置显示的最大条目数量和最低震级值，" +
			"点击列表条目还可查看该地震的发震时刻、震级大小、震源深度，" +
			"震中经纬度及距您当前位置的距离等详细信息。" +
			"\n        在地图显示时通过放大、缩小、移动及切换地图图层等操作可以很方便的查看所有" +
			"地震震中位置的地理信息和卫星影像。" +
			"\n        通过"+EarthquakeWatcher.appName+"您可以及时查看我们地球上所发生的地震信息，" +
			"希望这款软件对您有帮助，谢谢！";
		helpText.setText(helpValue);
		
		aboutText = (TextView)this.findViewById(R.id.aboutText);
		String emailText = this.getResources().getString(R.string.contactEmail);
		String aboutValue = EarthquakeWatcher.appName+"\n"+"联系邮箱:\n"+emailText;
		aboutText.setText(aboutValue);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig); 
	}
}
