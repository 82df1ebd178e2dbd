// Stand-in for the Umeng feedback SDK, which no registry serves: it opens no feedback screen and
// only writes the call to the log.
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class FeedbackAgent {
	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public void startFeedbackActivity() {
		Log.i("FeedbackAgent", "startFeedbackActivity from " + context.getClass().getSimpleName());
	}
}
