// Stand-in for the Umeng analytics SDK, which no registry serves: it sends nothing and only
// writes each call to the log.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	public static void onResume(Context context) {
		Log.i("MobclickAgent", "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.i("MobclickAgent", "onPause " + context.getClass().getSimpleName());
	}

	/**
	 * The context goes unused here, unlike Umeng's own onEvent.
	 */
	public static void onEvent(Context context, String event) {
		Log.i("MobclickAgent", "onEvent " + event);
	}
}
