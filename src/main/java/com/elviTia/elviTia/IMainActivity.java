package com.elviTia.elviTia;

/**
 * What SipOnUiThreadHelper, the page fragments and the password dialog ask of the activity that
 * hosts them (MainActivity or IDorMainActivity).
 */
public interface IMainActivity {
    void onServiceConnected();

    void onSipMessageReceived(String type, String message);

    void onCallEstablished();

    SipOnUiThreadHelper getSipOnUiThreadHelper();

    void showSettingsScreen();

    void showControlsScreen();

    void showActionBar();

    void hideActionBar();

    void onFullscreen(boolean isFullscreen);

    void setBlackScreenView();
}
