/*
 * A process-wide singleton that sits between the main activity and IDorSipService. It binds to the
 * service, keeps the service object from the binder in sipService, and receives ElviTiaSipEvent
 * broadcasts for the activity. setActivity must be called before onCreate, which binds and
 * registers, and each onCreate must be paired with unregisterReceiver. While the service is
 * unbound, most methods do nothing, return false or null, or show a toast. Once the service is
 * bound, onServiceConnected pushes changed SIP preferences and the kiosk and ringtone flags into
 * it and asks it to reconnect, unless a call is ringing or active.
 */
package com.elviTia.elviTia;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.elviTia.elviTia.settings.IDorDataHelper;
import com.elviTia.elviTia.settings.IDorSipConfig;
import com.elviTia.elviTia.sip.IDorSipService;
import com.elviTia.elviTia.utils.GuiUtils;

import java.util.Arrays;

public class SipOnUiThreadHelper {
    private static SipOnUiThreadHelper mInstance;
    private Activity mActivity = null;
    private IMainActivity mMainActivity;
    /**
     * When true, clearNotification leaves notification 799 up. The activity sets it on pause and
     * clears it on resume.
     */
    private boolean isInBackgroundMode;
    /**
     * Null until the binding connects, and null again after unbind or disconnect; every use below
     * checks it.
     */
    private IDorSipService sipService;
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            IDorSipService.SipBinder binder = (IDorSipService.SipBinder) service;
            sipService = binder.getSipService();
            // The activity answers by calling onServiceConnected below, so settings are pushed as
            // soon as the service is reachable.
            mMainActivity.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            sipService = null;
        }
    };


    //Singleton
    private SipOnUiThreadHelper() {
    }

    public static SipOnUiThreadHelper getInstance() {
        if(mInstance == null){
            mInstance = new SipOnUiThreadHelper();
        }

        return mInstance;
    }

    public void setActivity(IMainActivity mainActivity){
        // Both fields hold the same object. The cast throws unless the IMainActivity is also an
        // Activity.
        mMainActivity = mainActivity;
        mActivity = (Activity) mainActivity;
    }

    public void registerReceiver(){
        Intent intent = new Intent(mActivity, IDorSipService.class);
        // The connection arrives asynchronously on the main thread, so sipService is still null
        // when this returns. BIND_AUTO_CREATE creates the service if it is not running.
        mActivity.bindService(intent, connection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        // Only broadcasts from senders holding the C2D_MESSAGE permission reach the receiver.
        mActivity.registerReceiver(mSipServiceMessageReceiver, new IntentFilter("ElviTiaSipEvent"),
                Manifest.permission.C2D_MESSAGE, null);
    }

    public void unregisterReceiver(){
        mActivity.unregisterReceiver(mSipServiceMessageReceiver);
        mActivity.unbindService(connection);
        // Unbinding gives no onServiceDisconnected, so the service is dropped here until the next
        // binding connects.
        sipService = null;
    }

    public void onCreate(){
        // Called from the activity's onResume. Because binding is asynchronous, the
        // onServiceConnected call at the end normally finds sipService null and returns, and the
        // real push comes from the connection callback.
        registerReceiver();
        setInBackgroundMode(false);
        resetMissedCalls();
        onServiceConnected();
    }

    public void onServiceConnected(){
        // Skipped while a call rings or is active, so reconfiguring and reconnecting cannot cut
        // into it.
        if(sipService == null || sipService.isCallActive() || sipService.isRinging()){
            return;
        }
        // Settings are copied only when flagged as changed. The flag is cleared first, so the copy
        // runs once per change.
        if(IDorDataHelper.getInstance().hasSipCfgChanged) {
            IDorDataHelper.getInstance().hasSipCfgChanged = false;
            SharedPreferences settings =  PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());
            for (String strSettingName : Arrays.asList(IDorSipConfig.sipStrSettingNames)) {
                // An unset string key is sent as null, and an unset boolean key is sent as false.
                String value = settings.getString(strSettingName, null);
                setSipStrValue(strSettingName, value);
            }

            for (String boolSettingName : Arrays.asList(IDorSipConfig.sipBoolSettingNames)) {
                boolean value = settings.getBoolean(boolSettingName, false);
                setSipBoolValue(boolSettingName, value);
            }
        }

        // Reconnect, kiosk and ringtone state are sent on every connection, whether or not
        // settings changed.
        sipMustReconect();
        setKioskMode();
        setIsRingtoneMuted();
    }

    public void resetMissedCalls(){
        NotificationManager notManager = (NotificationManager)mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        notManager.cancel(799);
        notManager.cancel(798);
        if(sipService != null) {
            sipService.resetMissedCalls();
        }
    }

    public void clearNotification(){
        NotificationManager notManager = (NotificationManager)mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 798 is always cancelled, and 799 only in the foreground. For example,
        // switchRingingStatus(false) while paused leaves 799 showing.
        notManager.cancel(798);
        if(!isInBackgroundMode){
            notManager.cancel(799);
        }
    }

    public void reconnectSip(){
        // Without a bound service the user gets a toast instead.
        if(sipService != null) {
            sipService.reconnectSip();
        }else{
            GuiUtils.showLongToast(mActivity, mActivity.getString(R.string.unable_to_contact_to_sip_service));
        }
    }

    public boolean isSipConnected(){
        return sipService != null && sipService.isConnected();
    }

    public boolean isSipCallActive(){
        if(sipService == null){
            return false;
        }else if(sipService.isRinging() || sipService.isInCall()){
            return true;
        }else {
            return false;
        }
    }

    public void setIsCmdInitiatedCall(boolean initiated) {
        if (sipService != null) {
            sipService.setIsCmdInitiatedCall(initiated);
        }
    }

    public boolean makeCall(String calledId){
        // Returns false with a toast when the service is unbound, when calledId is null, or when
        // the service refuses the call.
        if(sipService == null || calledId == null || !sipService.makeCall(calledId)){
            GuiUtils.showLongToast(mActivity, mActivity.getString(R.string.unable_to_establish_the_call));
            return false;
        }
        return true;
    }

    public void endCall(){
        // Ringing is stopped before the call ends. Nothing happens without an active call.
        if(sipService != null && sipService.isCallActive()){
            sipService.stopRinging();
            sipService.endCall();
        }
    }

    public boolean isSipInCall(){
        if(sipService == null){
            return false;
        }else if(sipService.isInCall()){
            return true;
        }else {
            return false;
        }
    }

    public void sendDtmf(String code, boolean local){
        if(sipService != null) {
            sipService.sendDtmf(code, local);
        }
    }

    public boolean isSipCallRinging(){
        if(sipService == null){
            return false;
        }else if(sipService.isRinging()){
            return true;
        }else {
            return false;
        }
    }

    public void setInBackgroundMode(boolean inBackgroundMode){
        this.isInBackgroundMode = inBackgroundMode;
    }

    public boolean hasActivity(){
        return mMainActivity != null;
    }

    public boolean isInBackgroundMode(){
        return isInBackgroundMode;
    }

    public void switchRingingStatus(boolean enabled){
        if(sipService == null){
            return;
        }
        // Acts only during an active call. Disabling ringing also clears notifications.
        if(sipService.isCallActive()){
            if(enabled){
                sipService.startRinging();
            }else{
                sipService.stopRinging();
                clearNotification();
            }
        }
    }

    public String getCallerId(){
        if(sipService == null){
            return null;
        }
        if(sipService.isCallActive()){
            return sipService.getCaller();
        }
        return null;
    }

    public void sipMustReconect(){
        // Skipped while ringing or in a call; otherwise the service is flagged and then
        // reconnected.
        if(sipService == null || sipService.isRinging() || sipService.isCallActive()){
            return;
        }
        sipService.sipMustReconect();
        sipService.reconnectSip();
    }

    public void setSipStrValue(String key, String value){
        if(sipService != null) {
            sipService.setSipStrValue(key, value);
        }
    }

    public void setKioskMode()
    {
        if(sipService != null) {
            sipService.setIsKioskMode(IDorDataHelper.getInstance().isKioskMode());
        }
    }

    public void setIsRingtoneMuted()
    {
        if(sipService != null) {
            sipService.setIsRingtoneMuted(IDorDataHelper.getInstance().isRingtoneMuted());
        }
    }

    public void setSipBoolValue(String key, boolean bValue){
        if(sipService != null) {
            sipService.setSipBoolValue(key, bValue);
        }
    }

    private BroadcastReceiver mSipServiceMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getStringExtra returns null for a missing extra, and both values are passed on
            // unchanged.
            String type = intent.getStringExtra("type");
            String msg = intent.getStringExtra("message");
            mMainActivity.onSipMessageReceived(type, msg);
        }
    };

    /**
     * Example: while a call rings, a press stops the ringtone and answers it, and a successful
     * answer makes the activity show Intercom. A press during an established call instead sends
     * the sip_open_door_dtmf code from settings, with local set to false.
     */
    public void onGreenButtonClicked(){
        resetMissedCalls();
        if (sipService != null && isSipCallActive()) {
            sipService.stopRinging();
            if (isSipInCall()) {
                String dtmfCode = IDorDataHelper.getInstance().getSipCfgValueForKey("sip_open_door_dtmf");
                sendDtmf(dtmfCode, false);
            }else if (sipService.answerCall()) {
                mMainActivity.onCallEstablished();
            }
        }
    }

    /**
     * Acts only for notification-based systems. It stops SIP only when the service is bound and
     * neither ringing nor in a call; otherwise nothing happens.
     */
    public void stopSipService() {
        boolean isNotificationBased = IDorDataHelper.getInstance().getBooleanSipCfgValueForKey("SIPNotificationBasedSystem");
        if(!isNotificationBased){
            return;
        }

        if(sipService == null){
            //sip is not running
        }else if(sipService.isRinging() || sipService.isCallActive()){
            //sip is in call or calls to us
        }else{
            //all fine, sip may be stopped;
            sipService.stopSip();
        }
    }
}
