/*
 * Sets up process-wide state in onCreate, before any screen starts. It keeps a static reference to
 * itself, hands it to IDorDataHelper as its context, initialises Parse from string resources and
 * then asks ParsePushHelper to subscribe.
 */
package com.elviTia.elviTia;

import android.app.Application;
import android.util.Log;

import com.elviTia.elviTia.settings.IDorDataHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.parse.Parse;

/**
 * The application: gives IDorDataHelper its context and initialises Parse (push registration)
 * before any screen starts, and sends the analytics reports of the screens.
 */
public class IDorApp extends Application {
    private static IDorApp sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored so the static sendReport has a context for the tracker.
        sInstance = this;
        IDorDataHelper.getInstance().mContext = this;
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url)).build());
        // Runs after Parse.initialize, so the subscription uses the configured client.
        ParsePushHelper.getInstance().subscribeIfNeeded();
    }

    public static void sendReport(String tag, String category, String action, String label) {
        Log.d(tag, category + ": " + action + ": " + label);
        // The event is sent with no value, only category, action and label.
        EasyTracker.getInstance(sInstance).send(MapBuilder.createEvent(category, action, label, null).build());
    }
}
