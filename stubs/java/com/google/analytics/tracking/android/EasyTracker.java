// Stand-in for the Google Analytics SDK's EasyTracker: no analytics server can be reached here,
// so each hit and each activity start and stop is written to the log instead.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker
{
	private static final String TAG = "EasyTracker";
	private static EasyTracker sInstance;

	private EasyTracker()
	{
	}

	public static synchronized EasyTracker getInstance(Context context)
	{
		if (sInstance == null)
		{
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public void activityStart(Activity activity)
	{
		Log.i(TAG, "activityStart: " + activity.getClass().getName());
	}

	public void activityStop(Activity activity)
	{
		Log.i(TAG, "activityStop: " + activity.getClass().getName());
	}

	public void send(Map<String, String> params)
	{
		Log.i(TAG, "send: " + params);
	}
}
