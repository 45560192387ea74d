/*
 * Stand-in for Umeng analytics (com.mobclick.android), a service that is not rebuilt: the agent
 * is told of each pause and resume and does nothing with it.
 */
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {

	public static void onPause(Context context) {
	}

	public static void onResume(Context context) {
	}
}
