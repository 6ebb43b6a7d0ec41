/*
 * Subscribes this installation to push notifications through the Parse SDK, but only when settings
 * mark the system as notification based and a server device id is set. Before subscribing, it
 * stores the SIP username, the controller device id and an active flag on the current installation
 * and saves them in the background. Callers reach it through a lazily created singleton.
 */
package com.elviTia.elviTia;

import android.text.TextUtils;
import android.util.Log;

import com.elviTia.elviTia.settings.IDorDataHelper;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;

public class ParsePushHelper {
    private static ParsePushHelper mInstance;

    //Singleton
    private ParsePushHelper(){
    }
    public static ParsePushHelper getInstance() {
        if (mInstance == null) {
            mInstance = new ParsePushHelper();
        }
        return mInstance;
    }

    public void subscribeIfNeeded(){
        if (!subscribingIsAllowed()) return;
        initInstalationData();

        // The outcome is only logged. A failure is not retried and does not undo the installation
        // data saved just before.
        ParsePush.subscribeInBackground("", new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.d("com.parse.push", "successfully subscribed to the broadcast channel.");
                } else {
                    Log.e("com.parse.push", "failed to subscribe for push", e);
                }
            }
        });
    }

    private void initInstalationData() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("userId", IDorDataHelper.getInstance().getSipCfgValueForKey("sip_username"));
        installation.put("controllerUdid", IDorDataHelper.getInstance().getSipCfgValueForKey("SIPServerDeviceId"));
        installation.put("isActive", true);
        installation.saveInBackground();
    }

    private boolean subscribingIsAllowed() {
        boolean isNotificationBased = IDorDataHelper.getInstance().getBooleanSipCfgValueForKey("SIPNotificationBasedSystem");
        String sipServerDeviceId = IDorDataHelper.getInstance().getSipCfgValueForKey("SIPServerDeviceId");
        // Example: a notification-based setting of true with an empty or null device id still
        // returns false.
        return isNotificationBased && !TextUtils.isEmpty(sipServerDeviceId);
    }
}
