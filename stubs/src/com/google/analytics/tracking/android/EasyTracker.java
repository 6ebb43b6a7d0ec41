/*
 * Stand-in for Google Analytics v3's EasyTracker, an analytics service that can't be had here.
 * It has only the members the app calls and logs each hit under the tag "EasyTracker" instead of
 * sending it.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {
    private static final String TAG = "EasyTracker";
    private static EasyTracker sInstance;

    public static EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public void activityStart(Activity activity) {
        Log.i(TAG, "activityStart " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.i(TAG, "activityStop " + activity.getClass().getSimpleName());
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, "send " + hit);
    }
}
