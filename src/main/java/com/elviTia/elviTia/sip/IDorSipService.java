package com.elviTia.elviTia.sip;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.elviTia.elviTia.settings.IDorSipConfig;

/**
 * The SIP client of the app: registers with the door controller and carries the calls.
 */
public class IDorSipService extends Service {
    private final IBinder mBinder = new SipBinder();
    private IDorSipConfig mSipConfig;

    public class SipBinder extends Binder {
        public IDorSipService getSipService() {
            return IDorSipService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSipConfig = new IDorSipConfig(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public boolean isConnected() {
        return false;
    }

    public boolean isCallActive() {
        return false;
    }

    public boolean isRinging() {
        return false;
    }

    public boolean isInCall() {
        return false;
    }

    public String getCaller() {
        return null;
    }

    public void reconnectSip() {
    }

    public void sipMustReconect() {
    }

    public void stopSip() {
    }

    public boolean makeCall(String number) {
        return false;
    }

    public boolean answerCall() {
        return false;
    }

    public void endCall() {
    }

    public void sendDtmf(String code, boolean local) {
    }

    public void startRinging() {
    }

    public void stopRinging() {
    }

    public void resetMissedCalls() {
    }

    public void setIsCmdInitiatedCall(boolean initiated) {
    }

    public void setIsKioskMode(boolean isKioskMode) {
    }

    public void setIsRingtoneMuted(boolean isMuted) {
    }

    public void setSipStrValue(String key, String value) {
        mSipConfig.setSipStrValue(key, value);
    }

    public void setSipBoolValue(String key, boolean value) {
        mSipConfig.setSipBoolStrValue(key, value);
    }
}
