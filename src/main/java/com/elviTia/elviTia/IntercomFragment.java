/*
 * Shows an intercom screen: a live MJPEG camera view with camera switching, single and
 * multi-camera modes, and a tablet full-screen mode, plus call, microphone, speaker and concierge
 * controls. Activation reads shared state from the IDorDataHelper singleton (current camera id,
 * isMultiCam, isTabletCamFullScreen), starts the camera, and wires the buttons and the swipe and
 * double-tap gestures. Call state comes from SipOnUiThreadHelper, both as queries while the
 * controls are drawn and as pushed events through onSipMessageReceived, updateStatus and
 * onServiceConnected. Most call UI updates are skipped in background mode, in phone landscape
 * layout and in tablet full screen, so those layouts show only the camera.
 */
package com.elviTia.elviTia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.elviTia.elviTia.settings.IDorDataHelper;
import com.elviTia.elviTia.settings.IDorDoorDetails;
import com.elviTia.elviTia.uiControls.MjpegView;
import com.elviTia.elviTia.utils.GuiUtils;

/*
Provides main GUI with video stream and call related controls
*/
public class IntercomFragment extends  BaseFragment implements IChildFragment
{
    /**
     * Used as the source tag when the concierge call is reported.
     */
    private static final String TAG = "IntercomFragment";

    /**
     * Set on activation and cleared on deactivation; the mute and speaker methods dereference it,
     * so they work only while the fragment is active.
     */
    private AudioManager mAudioManager;
    /**
     * A single detector serves both the normal and the full-screen camera views, so swipe and
     * double-tap act the same in either mode.
     */
    public GestureDetector mGestureDetector;
    private SipOnUiThreadHelper mSipOnUiThreadHelper;
    /**
     * True while a ringing door's own cameras have replaced the default camera list, so the
     * default list can be restored when the call ends.
     */
    private boolean isDoorCallWithCams;

    /**
     * Only inflates the layout and takes the SIP helper; all view setup waits for
     * onFragmentActivated, because the views must exist and restored state must be in place first.
     */
    @Override @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.intercom_fragment, null);
        mSipOnUiThreadHelper = SipOnUiThreadHelper.getInstance();

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mGestureDetector = new GestureDetector(getActivity(), new SwipeGestureListener());
        isDoorCallWithCams = false;

        // we need to trigger 'on activated' not when 'attached' only
        // but when everything restored also
        if(mIsRestoreInstance)
        {
            // The flag is cleared before activating, so a later activation from the hosting
            // container does not count as another restore.
            mIsRestoreInstance = false;
            onFragmentActivated();
        }
    }

    @Override
    public void onFragmentActivated()
    {
        if(!super.onFragmentActivatedBase())
            return;

        // The audio manager is fetched again on every activation because onFragmentDeactivated
        // drops it.
        mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        mSipOnUiThreadHelper = SipOnUiThreadHelper.getInstance();

        // Each activation starts in normal mode: not full screen and single camera, whatever the
        // previous session left in the shared singleton.
        IDorDataHelper.getInstance().isTabletCamFullScreen = false;
        IDorDataHelper.getInstance().isMultiCam = false;
        IDorDataHelper.getInstance().checkCurrentCamId();

        // In phone landscape layout only the camera is set up; the call buttons, status label and
        // speaker label are not touched.
        if(!GuiUtils.isPhoneLandscapeLayout(getActivity()))
        {
            Button moreButton = getView().findViewById(R.id.more_button);
            moreButton.setBackgroundResource(R.drawable.more_button_states);

            setCallUi();
            setStatusIcon();
            setSpeakersButton();
        }

        // The camera starts before the controls are wired, and startCurCam decides whether the
        // navigation buttons are shown.
        startCurCam();
        setupControls();
    }

    /**
     * Resizing runs on every resume, so the camera keeps its 4:3 width after rotation or a return
     * to the app.
     */
    @Override
    public void onResume() {
        super.onResume();
        setSizeOfCamOnResume();
    }

    /**
     * Looks up each control and attaches its listener only when the inflated layout contains it,
     * so one method serves every layout variant.
     */
    private void setupControls()

    {
        View oneCamView = getView().findViewById(R.id.oneCamView);
        if(oneCamView != null){
            oneCamView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // A swipe over the camera switches cameras: a ViewPager around it must not take it.
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    // Returning the detector's result matters: on ACTION_DOWN it is the onDown
                    // result, which is true, so the view keeps receiving the moves needed for
                    // fling and double tap.
                    return mGestureDetector.onTouchEvent(motionEvent);
                }
            });
        }

        // The full-screen view shares the gesture detector; setZOrderMediaOverlay puts its surface
        // above other surface views in the window so its frames are not covered.
        View fullScreenCamView = getView().findViewById(R.id.fullScreenCamView);
        if(fullScreenCamView != null)
        {
            fullScreenCamView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return mGestureDetector.onTouchEvent(motionEvent);
                }
            });
            ((SurfaceView) fullScreenCamView).setZOrderMediaOverlay(true);
        }

        // setup controls
        View microphoneButton = getView().findViewById(R.id.microphone_button);
        // Each click handler below only forwards to a public method, which also gives haptic
        // feedback.
        if (microphoneButton != null) {
            microphoneButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    toggleMicMute(v);
                }
            });
        }

        View moreButton = getView().findViewById(R.id.more_button);
        if (moreButton != null) {
            moreButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    toggleMultiCam(v);
                }
            });
        }

        View connectionStatus = getView().findViewById(R.id.sip_connection_status);
        if (connectionStatus != null) {
            connectionStatus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    onSipConnectClicked(v);
                }
            });
        }

        View speakers = getView().findViewById(R.id.speakers);
        if (speakers != null) {
            speakers.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    onSwitchSpeakersMode(v);
                }
            });
        }

        View leftButton = getView().findViewById(R.id.left_button);
        if (leftButton != null) {
            leftButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    onPrevCam(v);
                }
            });
        }

        View rightButton = getView().findViewById(R.id.right_button);
        if (rightButton != null) {
            rightButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    onNextCam(v);
                }
            });
        }

        View redButton = getView().findViewById(R.id.red_button);
        if (redButton != null) {
            redButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    onRedButtonClicked(v);
                }
            });
        }

        View greenButton = getView().findViewById(R.id.green_button);
        if (greenButton != null) {
            greenButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    onGreenButtonClicked(v);
                }
            });
        }

        View conciergeButton = getView().findViewById(R.id.concierge_button);
        if (conciergeButton != null) {
            conciergeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    onCallConciergeClicked(v);
                }
            });
        }
    }

    /**
     * Does nothing when the base class reports the fragment was not active; otherwise stops the
     * stream of the view matching the current mode.
     */
    @Override
    public void onFragmentDeactivated()
    {
        if(!super.onFragmentDeactivatedBase())
            return;

        // stop cam. playback, we do not need it in BG
        getCurrentCamView().stopPlayback();

        // From here until the next activation, toggleMicMute, toggleSpeakers and setSpeakersButton
        // must not be called.
        mAudioManager = null;
    }

    /**
     * One button toggles: with no active call it dials the concierge, otherwise it hangs up.
     */
    public void onCallConciergeClicked(View v){
        GuiUtils.provideHapticFeedback(v);
        // Without microphone permission the tap is ignored for both dialing and hanging up.
        if (!GuiUtils.isMicrophoneUsageAllowed(getActivity())) {
            return;
        }
        if(!mSipOnUiThreadHelper.isSipCallActive()){
            IDorApp.sendReport(TAG, "Gui", "Call Conciege", "Call Conciege");
            // The concierge call goes to the number stored under the "sip_main_door_msn" SIP
            // config key.
            String mainDoorMsn = IDorDataHelper.getInstance().getSipCfgValueForKey("sip_main_door_msn");
            mSipOnUiThreadHelper.makeCall(mainDoorMsn);
        } else{
            mSipOnUiThreadHelper.endCall();
        }
    }

    public void onGreenButtonClicked(View v){
        GuiUtils.provideHapticFeedback(v);
        if (!GuiUtils.isMicrophoneUsageAllowed(getActivity())) {
            return;
        }
        // Microphone permission is checked first, as for the concierge button.
        mSipOnUiThreadHelper.onGreenButtonClicked();
    }

    public void onRedButtonClicked(View v){
        GuiUtils.provideHapticFeedback(v);
        // The call controls are hidden first and the hang-up follows; hiding also stops the
        // ringing status and brings back the default cameras.
        hideCallUiControls(true);
        mSipOnUiThreadHelper.endCall();
    }

    /**
     * The id moves in the shared singleton, then the view is stopped and started again so the new
     * camera is shown.
     */
    public void onNextCam(View v){
        GuiUtils.provideHapticFeedback(v);
        IDorDataHelper.getInstance().increaseCamId();
        MjpegView camView = getCurrentCamView();
        camView.stopPlayback();
        camView.startWithDefaultCams();
    }

    /**
     * Mirror of onNextCam, moving the shared id the other way.
     */
    private void onPrevCam(View v){
        GuiUtils.provideHapticFeedback(v);
        IDorDataHelper.getInstance().decreaseCamId();
        MjpegView camView = getCurrentCamView();
        camView.stopPlayback();
        camView.startWithDefaultCams();
    }

    /**
     * The label is refreshed right after the toggle so it matches the new speakerphone state.
     */
    public void onSwitchSpeakersMode(View v){
        GuiUtils.provideHapticFeedback(v);
        toggleSpeakers();
        setSpeakersButton();
    }

    public void onSipConnectClicked(View v){
        GuiUtils.provideHapticFeedback(v);
        mSipOnUiThreadHelper.reconnectSip();
    }

    /**
     * Flips the system microphone mute, then redraws the mic button, which also makes it visible.
     */
    public void toggleMicMute(View v) {
        GuiUtils.provideHapticFeedback(v);
        mAudioManager.setMicrophoneMute(!mAudioManager.isMicrophoneMute());
        changeVolumeCtrls(View.VISIBLE);
    }

    public void toggleSpeakers() {
        // The current audio mode is kept; only the speakerphone route is flipped.
        mAudioManager.setMode(AudioManager.MODE_CURRENT);
        mAudioManager.setSpeakerphoneOn(!mAudioManager.isSpeakerphoneOn());
    }

    /**
     * Playback stops before the flag flips and starts after the controls change, so the view
     * restarts in the new mode.
     */
    public void toggleMultiCam(View v) {
        GuiUtils.provideHapticFeedback(v);

        MjpegView camView = getCurrentCamView();
        camView.stopPlayback();

        IDorDataHelper.getInstance().isMultiCam = !IDorDataHelper.getInstance().isMultiCam;
        setCamCtrlUi();

        camView.startWithDefaultCams();
    }

    /**
     * Sets the more button's icon and the navigation buttons to match the multi-camera flag.
     */
    private void setCamCtrlUi()
    {
        Button moreButton = getView().findViewById(R.id.more_button);
        if (IDorDataHelper.getInstance().isMultiCam)
        {
            moreButton.setBackgroundResource(R.drawable.one_cam_button_states);
            // A multi-camera page shows up to four cameras, so arrows appear only when there are
            // more: with 6 cameras the difference is 2 and they show; with 4 it is 0 and they stay
            // hidden.
            int moreThan4 = IDorDataHelper.getInstance().getNumOfCameras() - 4;
            int navCtrlVisibility = moreThan4 > 0? View.VISIBLE : View.INVISIBLE;
            getView().findViewById(R.id.left_button).setVisibility(navCtrlVisibility);
            getView().findViewById(R.id.right_button).setVisibility(navCtrlVisibility);
        }
        else
        {
            moreButton.setBackgroundResource(R.drawable.more_button_states);
            // In single-camera mode the arrows and the more button show only when there is more
            // than one camera to switch to.
            if (IDorDataHelper.getInstance().getNumOfCameras() > 1)
                hideCamNavCtrl(false);
        }
    }


    /**
     * Starts the camera the singleton marks as current, in the view matching the current mode.
     */
    private void startCurCam()
    {
        MjpegView camView = getCurrentCamView();

        String camUrl = IDorDataHelper.getInstance().getCurrentCamUrl();

        // Aspect ratio is kept only in phone landscape and tablet full screen; in every other
        // layout the navigation controls are hidden first.
        if (GuiUtils.isPhoneLandscapeLayout(getContext()) || IDorDataHelper.getInstance().isTabletCamFullScreen)
        {
            camView.setDisplayModeKeepAspectRatio();
        }
        else {
            hideCamNavCtrl(true);
        }

        // With no URL the error text is shown and the navigation controls stay hidden.
        if (camUrl == null || camUrl.length() == 0) {
            camView.showErrorMessage(getString(R.string.cam_wrong_url_or_no_cam_defined));
            return;
        }

        // Navigation comes back only after a successful start, with more than one camera, and
        // outside phone landscape and tablet full screen.
        camView.startWithDefaultCams();
        if (IDorDataHelper.getInstance().getNumOfCameras() > 1
                && !GuiUtils.isPhoneLandscapeLayout(getContext())
                && !IDorDataHelper.getInstance().isTabletCamFullScreen) {
            hideCamNavCtrl(false);
        }
    }

    /**
     * Shows or hides both arrows and the more button together; INVISIBLE keeps their space in the
     * layout.
     */
    private void hideCamNavCtrl(boolean hide)
    {
        int camCtrlVisibility = hide? View.INVISIBLE : View.VISIBLE;

        View rootView = getView();
        rootView.findViewById(R.id.left_button).setVisibility(camCtrlVisibility);
        rootView.findViewById(R.id.right_button).setVisibility(camCtrlVisibility);
        Button moreButton = rootView.findViewById(R.id.more_button);
        moreButton.setVisibility(camCtrlVisibility);

        // The more button's icon follows the multi-camera flag each time its visibility changes.
        if (IDorDataHelper.getInstance().isMultiCam) {
            moreButton.setBackgroundResource(R.drawable.one_cam_button_states);
        } else {
            moreButton.setBackgroundResource(R.drawable.more_button_states);
        }
    }


    /**
     * Shows the call controls when a call is active, otherwise runs the call-finished path.
     */
    private void setCallUi(){
        if(mSipOnUiThreadHelper.isSipCallActive()) {
            hideCallUiControls(false);
        } else{
            hideCallUiControls(true);
        }
    }

    private void setStatusIcon()
    {
        // Same guard as the other call UI methods: nothing is drawn in background mode, phone
        // landscape or tablet full screen.
        if (mSipOnUiThreadHelper.isInBackgroundMode()
                || GuiUtils.isPhoneLandscapeLayout(getContext())
                || IDorDataHelper.getInstance().isTabletCamFullScreen) {
            return;
        }

        Button statusIcon = getView().findViewById(R.id.sip_connection_status);
        // The status label reads green "online" or red "offline" from the helper's connection
        // state.
        if(mSipOnUiThreadHelper.isSipConnected()){
            statusIcon.setTextColor(Color.GREEN);
            statusIcon.setText(R.string.online);
        } else{
            statusIcon.setTextColor(Color.RED);
            statusIcon.setText(R.string.offline);
        }
    }

    /**
     * Red loudspeaker label when the speakerphone is on, green phone-speaker label otherwise.
     */
    public void setSpeakersButton(){
        Button speakerButton = getView().findViewById(R.id.speakers);
        if(mAudioManager.isSpeakerphoneOn()){
            speakerButton.setText(R.string.loudspeaker);
            speakerButton.setTextColor(Color.RED);
        } else{
            speakerButton.setText(R.string.phone_speaker);
            speakerButton.setTextColor(Color.GREEN);
        }
    }

    /**
     * Despite the name, false shows the call controls and true hides them once a call ends.
     */
    public void hideCallUiControls(boolean callFinished) {
        // This early return also skips the ringing reset and the camera restore below, so tablet
        // full screen is left before calling this in the incoming and accepted paths.
        if (mSipOnUiThreadHelper.isInBackgroundMode() || GuiUtils.isPhoneLandscapeLayout(getContext()) || IDorDataHelper.getInstance().isTabletCamFullScreen) {
            return;
        }

        int visibility = View.VISIBLE;

        // A finished call hides the door name, clears ringing and, when a door's cameras were on
        // screen, resets the door navigation values and restarts the default cameras.
        if (callFinished) {
            visibility = View.GONE;

            TextView callingDoorNameView = getView().findViewById(R.id.callingDoorName);
            callingDoorNameView.setVisibility(View.GONE);
            mSipOnUiThreadHelper.switchRingingStatus(false);
            if(isDoorCallWithCams){
                isDoorCallWithCams = false;
                IDorDataHelper.getInstance().setDoorCamsNavValues(false, 0);
                MjpegView camView = getCurrentCamView();
                camView.stopPlayback();
                camView.startWithDefaultCams();
            }
        }
        else{
            // Only a ringing call names the door; a missing door, missing name or empty name shows
            // the "unknown door" text.
            if (mSipOnUiThreadHelper.isSipCallRinging()) {
                IDorDoorDetails callingDoor = IDorDataHelper.getInstance().getCallingDoor(mSipOnUiThreadHelper.getCallerId());
                TextView callingDoorNameView = getView().findViewById(R.id.callingDoorName);
                callingDoorNameView.setVisibility(View.VISIBLE);
                if(callingDoor == null || callingDoor.getName() == null || callingDoor.getName().length() <= 0) {
                    callingDoorNameView.setText(R.string.unknown_door_calling);
                } else {
                    callingDoorNameView.setText(callingDoor.getName());
                }

                // A door with at least one camera replaces the stream with its own list; for 2
                // cams the navigation values are set to 2 and isDoorCallWithCams is set for the
                // later restore.
                if(callingDoor != null && callingDoor.getCams() != null && callingDoor.getCams().size() > 0){
                    IDorDataHelper.getInstance().setDoorCamsNavValues(true, callingDoor.getCams().size());
                    MjpegView camView = getCurrentCamView();
                    camView.stopPlayback();
                    camView.startWithCamList(callingDoor.getCams());
                    isDoorCallWithCams = true;
                }
            }
        }

        // Both buttons share the computed visibility; their idle or in-call texts are chosen
        // inside setBtnText.
        setBtnText(R.id.red_button, R.string.decline, R.string.end, visibility);
        setBtnText(R.id.green_button, R.string.answer, R.string.door_open, visibility);

        // callFinished is passed as show, so the concierge button can appear only when no call is
        // on screen.
        changeConCallBtnVisibility(callFinished);
        changeVolumeCtrls(visibility);
    }

    /**
     * Applies the given visibility, then picks the in-call text while the helper reports a call in
     * progress and the idle text otherwise.
     */
    public void setBtnText(int id, int textIdIdle, int textIdCall, int visibility) {
        Button btn = getView().findViewById(id);
        btn.setVisibility(visibility);
        if(mSipOnUiThreadHelper.isSipInCall()) {
            btn.setText(textIdCall);
        } else{
            btn.setText(textIdIdle);
        }
    }

    /**
     * The button is hidden first and shown again only after all three checks pass: requested,
     * enabled by the "sip_concierge_call" flag, and SIP connected.
     */
    private void changeConCallBtnVisibility(boolean show){
        Button callConciergeButton = getView().findViewById(R.id.concierge_button);
        callConciergeButton.setVisibility(View.GONE);
        if(!show)
            return;
        if(!IDorDataHelper.getInstance().getBooleanSipCfgValueForKey("sip_concierge_call"))
            return;

        if(!mSipOnUiThreadHelper.isSipConnected())
            return;
        callConciergeButton.setVisibility(View.VISIBLE);
        // A non-empty configured label wins; a null or empty value falls back to the default
        // concierge string.
        String conciergeBtnLabel = IDorDataHelper.getInstance().getSipCfgValueForKey("sip_concierge_button_name");
        if(conciergeBtnLabel != null && !conciergeBtnLabel.isEmpty()) {
            callConciergeButton.setText(conciergeBtnLabel);
        } else {
            callConciergeButton.setText(getString(R.string.concierge));
        }
    }

    /**
     * Sets the mic button's visibility and picks the muted or unmuted icon from the current system
     * mute state.
     */
    private void changeVolumeCtrls(int visibility){
        Button micButton = getView().findViewById(R.id.microphone_button);
        micButton.setVisibility(visibility);

        if(mAudioManager.isMicrophoneMute()){
            micButton.setBackgroundResource(R.drawable.microphone_mute_button_states);
        }  else{
            micButton.setBackgroundResource(R.drawable.microphone_button_states);
        }
    }

    /**
     * Forces the in-call texts, so after an accepted call the buttons read end and door open
     * whatever setBtnText chose just before.
     */
    public void setCallEstablishedButtonText()
    {
        ((Button) getView().findViewById(R.id.red_button)).setText(R.string.end);
        ((Button) getView().findViewById(R.id.green_button)).setText(R.string.door_open);
    }


    /**
     * A null type is ignored; any "connection" message only refreshes the status.
     */
    public void onSipMessageReceived(final String type, final String message)
    {
        if(type == null)
            return;

        // Only "connection" and "call" types are acted on; other types are ignored.
        if(type.equalsIgnoreCase("connection")){
            updateStatus("Network disconnected!");
        }  else if(type.equalsIgnoreCase("call"))
        {
            // Each call event first leaves tablet full screen, since the call UI methods return
            // early in that mode.
            if(message.equalsIgnoreCase("callAccepted"))
            {
                if (IDorDataHelper.getInstance().isTabletCamFullScreen) {
                    stopMiniTabletFullscreenCam();
                }
                hideCallUiControls(false);
                setCallEstablishedButtonText();
            }
            else if(message.equalsIgnoreCase("incomingCall"))
            {
                if (IDorDataHelper.getInstance().isTabletCamFullScreen) {
                    stopMiniTabletFullscreenCam();
                }
                hideCallUiControls(false);
            }
            else if(message.equalsIgnoreCase("outgoingCall"))
            {
                if (IDorDataHelper.getInstance().isTabletCamFullScreen) {
                    stopMiniTabletFullscreenCam();
                }
                // An outgoing call turns the concierge button red with the end text, so the same
                // button hangs up.
                changeConciergeButtonLook(false);
            }
            else
            {
                // Any other call message counts as the end of a call; the look is reset before
                // hideCallUiControls(true), so that call decides whether the concierge button
                // shows again.
                changeConciergeButtonLook(true);
                hideCallUiControls(true);

                mSipOnUiThreadHelper.clearNotification();
            }
        }
    }

    /**
     * Posts the refresh to the UI thread so SIP callbacks on other threads can call it; with no
     * attached activity nothing happens.
     */
    public void updateStatus(final String status)
    {
        final Activity activity = getActivity();
        if(activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The guard is checked inside the posted task, so it sees the state at run time,
                // not at the time of posting.
                if (mSipOnUiThreadHelper.isInBackgroundMode() || GuiUtils.isPhoneLandscapeLayout(activity) || IDorDataHelper.getInstance().isTabletCamFullScreen) {
                    return;
                }
                setStatusIcon();
                // The concierge button follows the connection: shown when connected and enabled in
                // config, hidden when disconnected.
                changeConCallBtnVisibility(mSipOnUiThreadHelper.isSipConnected());
            }
        });
    }

    /**
     * Not drawn under the same three conditions as the other call UI methods.
     */
    public void changeConciergeButtonLook(boolean green){
        if (mSipOnUiThreadHelper.isInBackgroundMode() || GuiUtils.isPhoneLandscapeLayout(getContext()) || IDorDataHelper.getInstance().isTabletCamFullScreen) {
            return;
        }

        Button callConciergeButton = getView().findViewById(R.id.concierge_button);
        callConciergeButton.setVisibility(View.VISIBLE);
        // The green branch sets the background, then hides the button and the mic button, leaving
        // the final visibility to a later changeConCallBtnVisibility call.
        if(green){
            callConciergeButton.setBackgroundResource(R.drawable.green_button);
            changeConCallBtnVisibility(false);
            changeVolumeCtrls(View.INVISIBLE);
        } else {
            callConciergeButton.setBackgroundResource(R.drawable.red_button);
            callConciergeButton.setText(R.string.end);
            changeVolumeCtrls(View.VISIBLE);
        }
    }


    /**
     * Runs only while the fragment is active, so the views it touches exist.
     */
    public void onServiceConnected()
    {
        if(mIsFragmentActive == false)
            return;

        setStatusIcon();
        setCallUi();
    }

    /**
     * Turns horizontal flings into camera changes and double taps into camera selection or
     * full-screen toggling.
     */
    class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            View rootView = getView();
            if (e1 == null)
                return true;
            if (e2 == null)
                return true;
            if (rootView == null)
                return true;
            // A fling counts only when it travels more than 150 raw pixels: from x 100 to 300 (200
            // pixels) it moves to the next camera, from 300 to 100 to the previous one, and 100 to
            // 200 does nothing.
            if (e1.getRawX() < e2.getRawX() && e2.getRawX() - e1.getRawX() > 150) {
                // With one camera or none, a fling is consumed but nothing changes.
                if (IDorDataHelper.getInstance().getNumOfCameras() > 1) {
                    IDorDataHelper.getInstance().increaseCamId();
                    MjpegView camView = getCurrentCamView();
                    camView.stopPlayback();
                    camView.startWithDefaultCams();
                }
            } else if (e1.getRawX() > e2.getRawX() && e1.getRawX() - e2.getRawX() > 150) {
                if (IDorDataHelper.getInstance().getNumOfCameras() > 1) {
                    IDorDataHelper.getInstance().decreaseCamId();
                    MjpegView camView = getCurrentCamView();
                    camView.stopPlayback();
                    camView.startWithDefaultCams();
                }
            }
            return true;
        }

        /**
         * Returning true here is what lets the touch listeners keep receiving the gesture after
         * ACTION_DOWN.
         */
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // The event comes from the view's own touch listener, so it is in the view's
            // coordinates.
            MjpegView oneCamView = getCurrentCamView();

            // In multi-camera mode the tap position picks one of the shown cameras to focus on.
            if (IDorDataHelper.getInstance().isMultiCam) {
                boolean changedCam = false;
                // With two cameras the view is split left and right: in an 800-wide view a tap at
                // x 300 picks index 0 and a tap at x 500 picks index 1.
                if (oneCamView.getNumOfShownCam() == 2) {
                    String camName;
                    if (e.getX() < oneCamView.getWidth()/2) {
                        camName = oneCamView.getCamName(0);
                    }
                    else {
                        camName = oneCamView.getCamName(1);
                    }
                    if (camName != null && camName.length() > 0) {
                        IDorDataHelper.getInstance().setCurrentCamId(camName);
                        changedCam = true;
                    }
                }
                else if (oneCamView.getNumOfShownCam() > 2) {
                    // With more than two cameras the view is split into quadrants, indices 0 to 3
                    // from top-left in reading order; in an 800 by 600 view a tap at (500, 100)
                    // picks index 1.
                    String camName = null;
                    if (e.getY() < oneCamView.getHeight()/2 &&
                            e.getX() < oneCamView.getWidth()/2) {
                        camName = oneCamView.getCamName(0);
                    }
                    else if (e.getY() < oneCamView.getHeight()/2 &&
                            e.getX() > oneCamView.getWidth()/2) {
                        camName = oneCamView.getCamName(1);
                    }
                    else if (e.getY() > oneCamView.getHeight()/2 &&
                            e.getX() < oneCamView.getWidth()/2) {
                        camName = oneCamView.getCamName(2);
                    }
                    else if (e.getY() > oneCamView.getHeight()/2 &&
                            e.getX() > oneCamView.getWidth()/2) {
                        camName = oneCamView.getCamName(3);
                    }
                    // A tap exactly on a midline matches no quadrant and leaves the name null; an
                    // empty name also leaves the camera unchanged.
                    if (camName != null && camName.length() > 0) {
                        IDorDataHelper.getInstance().setCurrentCamId(camName);
                        changedCam = true;
                    }
                }

                if (changedCam) {
                    // On a tablet in landscape the chosen camera opens full screen; elsewhere
                    // multi-camera mode ends and the chosen camera plays alone.
                    if (GuiUtils.isTabletLandscapeLayout(getActivity()))
                    {
                        startTabletFullScreenCam();
                    }
                    else {
                        // The flag is cleared before setCamCtrlUi and the restart, so both see
                        // single-camera mode.
                        IDorDataHelper.getInstance().isMultiCam = false;
                        setCamCtrlUi();

                        oneCamView.stopPlayback();
                        oneCamView.startWithDefaultCams();

                        showActionBar();
                    }
                }
            }
            else {
                // In single-camera mode a double tap toggles tablet full screen; on other layouts
                // it does nothing.
                if (GuiUtils.isTabletLandscapeLayout(getActivity())) {
                    if (IDorDataHelper.getInstance().isTabletCamFullScreen) {
                        stopMiniTabletFullscreenCam();
                    }
                    else {
                        startTabletFullScreenCam();
                    }
                }
            }
            return true;
        }
    }

    /******************************************TABLET CAM CODE********************************************/
    private void startTabletFullScreenCam() {
        // Playback stops while the flag is still false, so the normal view is the one stopped;
        // after the flag flips, getCurrentCamView returns the full-screen view.
        getCurrentCamView().stopPlayback();
        // Full screen always shows one camera, so multi-camera mode is turned off.
        IDorDataHelper.getInstance().isTabletCamFullScreen = true;
        IDorDataHelper.getInstance().isMultiCam = false;

        View normalCameraLayout = getView().findViewById(R.id.normalCameraLayout);
        if(normalCameraLayout != null)
            normalCameraLayout.setVisibility(View.GONE);
        getCurrentCamView().setVisibility(View.VISIBLE);
        hideActionBar();
        notifyActivityAboutFullscreen(true);
        // startCurCam now runs against the full-screen view and keeps its aspect ratio.
        startCurCam();
    }

    /**
     * Reverses startTabletFullScreenCam in mirrored order: the full-screen view is stopped and
     * hidden while the flag is still true.
     */
    private void stopMiniTabletFullscreenCam() {

        MjpegView camView = getCurrentCamView();
        camView.stopPlayback();
        camView.setVisibility(View.GONE);
        View normalCameraLayout = getView().findViewById(R.id.normalCameraLayout);
        if(normalCameraLayout != null)
            normalCameraLayout.setVisibility(View.VISIBLE);
        // The flag is cleared before startCurCam, so the normal view restarts and the navigation
        // controls are shown again.
        IDorDataHelper.getInstance().isTabletCamFullScreen = false;
        showActionBar();
        notifyActivityAboutFullscreen(false);
        startCurCam();
    }

    /**
     * The view returned depends only on the tablet full-screen flag, so every stop and start
     * follows the current mode.
     */
    private MjpegView getCurrentCamView(){
        if (IDorDataHelper.getInstance().isTabletCamFullScreen) {
            return getView().findViewById(R.id.fullScreenCamView);
        }
        return getView().findViewById(R.id.oneCamView);
    }

    /**
     * The hosting activity must implement IMainActivity.
     */
    private void showActionBar()
    {
        IMainActivity mainActivity = (IMainActivity) getActivity();
        mainActivity.showActionBar();
    }

    private void hideActionBar()
    {
        IMainActivity mainActivity = (IMainActivity) getActivity();
        mainActivity.hideActionBar();
    }

    /**
     * Returns quietly when the fragment has no activity; otherwise tells the activity that full
     * screen started or ended.
     */
    private void notifyActivityAboutFullscreen(boolean isFullscreen)
    {
        FragmentActivity a = getActivity();
        if(a == null)
            return;
        IMainActivity mainActivity = (IMainActivity) a;
        mainActivity.onFullscreen(isFullscreen);
    }
    /******************************************TABLET CAM CODE END********************************************/

    private void setSizeOfCamOnResume() {
        // Resizing always targets the normal camera view, whatever the mode.
        final MjpegView camView = getView().findViewById(R.id.oneCamView);
        ViewTreeObserver viewTreeObserver = camView.getViewTreeObserver();
        // Width is computed inside a layout listener because the view's height and the decor width
        // are zero until layout has run.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams params = camView.getLayoutParams();
                final int displayWidth = getActivity().getWindow().getDecorView().getWidth();
                final int camHeight = camView.getHeight();
                final int currentWidth = camView.getWidth();
                // The width is 4:3 of the height, capped by the screen: height 480 gives 639 (from
                // 639.84 cut to int), and with a 600-pixel display the width becomes 600.
                final int width4to3 = (int) (camHeight * 1.333);
                final int supposedWidth = width4to3 <= displayWidth ? width4to3 : displayWidth;
                // Returning when the width already matches stops the listener from setting layout
                // params, triggering another layout, and being called again without end. Once the
                // fragment is paused the pass goes on, so the listener is removed below.
                if (currentWidth == supposedWidth && isResumed()) {
                    return;
                }
                params.width = supposedWidth;
                camView.setLayoutParams(params);

                // The listener stays registered while the fragment is resumed and is removed on
                // the first layout pass after that.
                if(!isResumed()) {
                    ViewTreeObserver obs = camView.getViewTreeObserver();
                    // replacement of the deprecated removeGlobalOnLayoutListener

                    if(obs.isAlive()) {
                        obs.removeOnGlobalLayoutListener(this);
                    }
                }
            }
        });
    }
}
