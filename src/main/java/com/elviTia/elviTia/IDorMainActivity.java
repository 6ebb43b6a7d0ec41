/*
 * Runs the main screen of a door-intercom client, which shows a live camera stream, call buttons
 * and SIP status, and dims to a kiosk black screen when idle. At create time it starts the SIP
 * service, registers with the UI-thread helper and schedules one settings-sync check. Call events
 * arrive through onSipMessageReceived and onCallEstablished and drive the call, concierge, speaker
 * and microphone controls. Layout changes go through setLayout and setMainLayout, which stop the
 * stream, swap the content view and restart the current camera. Shared camera state, such as the
 * current id and the multi-camera flag, lives in the IDorDataHelper singleton.
 */
package com.elviTia.elviTia;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.elviTia.elviTia.autodiscovery.AutoDiscoveryManager;
import com.elviTia.elviTia.autodiscovery.IAutoDiscoveryListener;
import com.elviTia.elviTia.settings.IDorCmdDialogFragment;
import com.elviTia.elviTia.settings.IDorCmdPassDialogFragment;
import com.elviTia.elviTia.settings.IDorDataHelper;
import com.elviTia.elviTia.settings.IDorDoorDetails;
import com.elviTia.elviTia.settings.IDorSettingsActivity;
import com.elviTia.elviTia.settings.IDorSipConfig;
import com.elviTia.elviTia.sip.IDorSipService;
import com.elviTia.elviTia.uiControls.MjpegView;
import com.elviTia.elviTia.utils.DialogsHolder;
import com.elviTia.elviTia.utils.GuiUtils;
import com.elviTia.elviTia.utils.KioskBlackScreen;
import com.elviTia.elviTia.utils.ThemesUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the IMainActivity that SipOnUiThreadHelper calls back into. Many UI updaters return
 * early while the helper is in background mode, while the tablet camera is full screen, or while
 * the black screen is shown, because the views they look up do not exist in those layouts.
 */
public class IDorMainActivity extends AppCompatActivity implements IMainActivity {

    /**
     * Tag used as the source name in every IDorApp.sendReport call from this screen.
     */
    private static final String TAG = "elviTiaMainActivity";

    /**
     * Request code passed to startActivityForResult when the settings screen is opened.
     */
    private static final int RESULT_SETTINGS = 1;
    private GestureDetector gestureDetector;
    /**
     * Set by the first back press and cleared 3000 ms later, so that only a second press within
     * that window closes the app.
     */
    private boolean closeActivity = false;
    /**
     * True while the tablet shows the full-screen camera layout. That layout has no call controls,
     * so call and status updaters skip their work while it is set.
     */
    private boolean isTabletCamFullScreen;
    private SipOnUiThreadHelper mSipOnUiThreadHelper;
    private Context appContext;
    /**
     * Kept so that removeCameraSizeListener can detach exactly the listener that
     * addCameraSizeListener attached before the content view is swapped.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;
    private KioskBlackScreen mKioskBlackScreen;

    //flag to know if app with visible views was first destroyed (e.g. screen rotation) and later onPause() was called
    private boolean isDestroyed;
    //keep information about call with cams to restore nav buttons state
    private boolean isDoorCallWithCams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied after super.onCreate, so it only takes effect for views inflated
        // later, in onResume.
        super.onCreate(savedInstanceState);
        ThemesUtil.onActivityCreatedSetTheme(this);
        isDestroyed = false;
        // appContext is the activity itself, not the application context.
        appContext = this;
        GuiUtils.addKioskRelatedFlagsToWindow(getWindow());
        IDorApp.sendReport(TAG, "Gui", "View Created", "Main View Created");
        // The helper is a shared singleton. Binding this activity to it before onCreate lets SIP
        // callbacks reach this screen.
        mSipOnUiThreadHelper = SipOnUiThreadHelper.getInstance(); 
        mSipOnUiThreadHelper.setActivity(this);

        // This guard matters on recreation. onResume also recreates the object if it is null,
        // because onPause, onTouchEvent and the call handlers all dereference it without checks.
        if (null == mKioskBlackScreen) {
            mKioskBlackScreen = new KioskBlackScreen();
        }

        // The SIP service is started before the helper's onCreate so that the helper can bind to a
        // running service; onDestroy stops it again.
        startService(new Intent(this, IDorSipService.class));
        mSipOnUiThreadHelper.onCreate();
        gestureDetector = new GestureDetector(IDorMainActivity.this, new SwipeGestureListener());
        isDoorCallWithCams = false;
        setupActionBar();
        sendFCMTokenToIDorServer();
        // Schedules one sync check for 5 seconds later; it does not repeat.
        startCheckingIfSettingsHaveBeenChanged();
    }

    private void sendFCMTokenToIDorServer() {
        // Reads whatever token is cached right now. When the token is not available yet it returns
        // null and nothing is sent.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (null != token) {
            IDorDataHelper.getInstance().sendFCMToServer(token);
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the method exits
        // without configuring it.
        if (null == actionBar) {
            return;
        }
        actionBar.setDisplayShowHomeEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics session tracking. It is paired with activityStop in onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        IDorApp.sendReport(TAG, "Gui", "View Resumed", "Main View Resumed");
        // Covers the case where onPause cleared the black screen and the field is somehow unset.
        // init rebinds the object to this activity on every resume.
        if (null == mKioskBlackScreen) {
            mKioskBlackScreen = new KioskBlackScreen();
        }
        mKioskBlackScreen.init(this);
        // The normal layouts chosen below never start in full-screen camera mode, so the flag is
        // reset to match them.
        isTabletCamFullScreen = false;

        //set orientation (phone/tablet)
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            setMainLayout(R.layout.activity_idor_main_land);
        else
            setMainLayout(R.layout.activity_idor_main);

        // Every resume starts in single-camera view, whatever the user chose before leaving.
        IDorDataHelper.getInstance().isMultiCam = false;

        //reset current cam and multicam to default, just in case
        IDorDataHelper.getInstance().checkCurrentCamId();

        // The phone landscape layout has no call controls or status button, so those updates would
        // only find missing views.
        if(!GuiUtils.isPhoneLandscapeLayout(this)) {
            findViewById(R.id.more_button).setBackgroundResource(R.drawable.more_button_states);
            setCallUi();
            setStatusIcon();
            // The speaker label is refreshed from the current audio route, and the button stays
            // hidden until a call is accepted.
            setSpeakersButton((AudioManager)getSystemService(Context.AUDIO_SERVICE));
            decideSpeakerButtonVisibility(false);
        }
    }

    private void startCheckingIfSettingsHaveBeenChanged() {
        // java.util.Timer runs the task on its own background thread, not on the UI thread.
        Timer timerObj = new Timer();
        TimerTask timerTaskObj = new TimerTask() {
            @Override
            public void run() {
                // Reads the stored SIP host and credentials. Auto-discovery compares them against
                // the server to decide whether the local settings are out of date.
                final String sipServerUrl = IDorDataHelper.getInstance().getSipCfgValueForKey("sip_host");
                String username = IDorDataHelper.getInstance().getSipCfgValueForKey("sip_username");
                String password = IDorDataHelper.getInstance().getSipCfgValueForKey("sip_password");
                AutoDiscoveryManager.getInstance().startAutoDiscoveryForSyncing(sipServerUrl, username, password, new IAutoDiscoveryListener()
                {
                    @Override
                    public void onFailedAutoDiscovery()
                    {

                    }

                    @Override
                    public void isSyncingRequired(boolean value)
                    {
                        // Only a positive answer triggers the prompt. A failed discovery or a
                        // plain success leaves the user undisturbed.
                        if (value)
                        {
                            createAlertDialog(sipServerUrl);
                        }

                    }

                    @Override
                    public void onSuccesfullAutoDiscovery() {

                    }
                });
            }
        };
        timerObj.schedule(timerTaskObj, 5000);
    }

    private void createAlertDialog(final String sipServerUrl)
    {
        // The check can finish after the activity has closed, and building a dialog on a finished
        // activity would fail to attach a window, so the method returns early.
        if ( isFinishing() || isDestroyed ) {
            return;
        }
        AlertDialog.Builder builder;
        // On API 21 and above the Material alert theme is used; older devices get the default
        // dialog theme.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        else
            builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getString(R.string.sync_dialog_title)).setMessage(this.getResources().getString(R.string.sync_dialog_message, sipServerUrl))
                .setPositiveButton(R.string.sync_dialog_update, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Accepting saves the settings found during discovery and raises
                        // hasSipCfgChanged so that the SIP side picks up the new configuration.
                        AutoDiscoveryManager.getInstance().saveBackgroundSettings();
                        IDorDataHelper.getInstance().hasSipCfgChanged = true;
                    }
                })
                .setNegativeButton(R.string.sync_dialog_close, null)
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    @Override
    public void setBlackScreenView() {
        // The isDestroyed and isFinishing guard is checked on the calling thread before the UI
        // work is posted.
        if ( isFinishing() || isDestroyed ) {
            return;
        }
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // The stream is stopped before the content view is replaced. Once the camera view
                // is gone, findViewById can no longer reach it to stop it.
                stopCamera();
                setContentView(R.layout.black_screen);
                hideActionBar();
                // Low-profile and fullscreen flags hide the status bar and dim the navigation, so
                // the black screen covers the display.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE|View.SYSTEM_UI_FLAG_FULLSCREEN);
                //show clock with date
                ViewGroup rootBlackScreenView = findViewById(R.id.blackScreenLayout);
                TextClock clock = findViewById(R.id.clockTextView);
                // The KioskBlackScreen decides whether the clock view inside the black layout is
                // shown.
                mKioskBlackScreen.showTimeIfNeeded(rootBlackScreenView, clock);
            }
        } );
    }

    /**
     * Rebuilds the normal layout for the current orientation through
     * setViewDependingOnOrientation, because setBlackScreenView replaced the whole content view.
     * The system UI flags are then reset to visible.
     */
    public void removeBlackScreenView() {
        mKioskBlackScreen.onHidingBlackScreen();
        setViewDependingOnOrientation(getResources().getConfiguration().orientation);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    //stop camera to prevent playing it in background
    private void stopCamera()
    {
        // findViewById returns null when the current layout, such as the black screen, has no
        // camera view, hence the check.
        MjpegView mv = findViewById(R.id.oneCamView);
        if (null != mv) {
            mv.stopPlayback();
        }
    }

    //make camera size 4:3 (size depending on phone/tablet and screen orientation)
    private void addCameraSizeListener() {
        // The listener resizes the view on every global layout pass, because the view's height is
        // only known after layout.
        final MjpegView camView = findViewById(R.id.oneCamView);

        ViewTreeObserver observer = camView.getViewTreeObserver();
        mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams params = camView.getLayoutParams();
                int windowWidth = getWindow().getDecorView().getWidth();
                int camViewHeight = camView.getHeight();
                int camViewWidth = camView.getWidth();
                // Example: a height of 480 gives (int)(480 × 1.333) = 639 px. In a 600 px wide
                // window the width is capped at 600, and in a 1280 px window it becomes 639.
                int possibleWidth = (int)(camViewHeight * 1.333); //this is 4:3
                int newWidth = possibleWidth <= windowWidth ? possibleWidth : windowWidth;
                // Setting the layout params triggers another layout pass. Returning when the width
                // already matches ends that loop after one resize.
                if(camViewWidth != newWidth) {
                    params.width = newWidth;
                    camView.setLayoutParams(params);
                } else {
                    return;
                }
                // The listener only detaches itself here after a resize. On normal teardown,
                // removeCameraSizeListener detaches it instead.
                if ( isFinishing() || isDestroyed ) {
                    ViewTreeObserver obs = camView.getViewTreeObserver();
                    if (obs.isAlive()) {
                        obs.removeOnGlobalLayoutListener(this);
                    }
                }
            }
        };
        observer.addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

    private void removeCameraSizeListener() {
        // It is called before every content swap and from onPause. When no listener is registered
        // it does nothing.
        if ( null != mOnGlobalLayoutListener ) {
            MjpegView camView = findViewById(R.id.oneCamView);
            if ( null != camView ) {
                ViewTreeObserver obs = camView.getViewTreeObserver();
                // A ViewTreeObserver that is no longer alive throws on removal, so it is checked
                // first. The field is cleared either way, so a stale listener is never removed
                // twice.
                if (obs.isAlive()) {
                    obs.removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
                }
            }
            mOnGlobalLayoutListener = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // GuiUtils decides, from the focus state, whether system dialogs should be hidden, as part
        // of the kiosk behaviour.
        GuiUtils.hideSystemDialogsIfNeeded(hasFocus, this);

        if (hasFocus) {
            // The stream runs only while the window has focus, for example not while a dialog or
            // the notification shade covers it.
            startCurCam();
        } else {
            MjpegView mv = findViewById(R.id.oneCamView);
            if (null != mv) {
                mv.stopPlayback();
            }
        }
    }

    @Override
    protected void onPause() {
        IDorApp.sendReport(TAG, "Gui", "View Paused", "Main View Paused");
        // The stream is stopped and the size listener removed before super.onPause, so nothing
        // keeps drawing or resizing while the screen is in the background.
        MjpegView mv = findViewById(R.id.oneCamView);
        if (null != mv) {
            mv.stopPlayback();
        }
        removeCameraSizeListener();

        // Clears the black screen's pending state. onResume calls init again to restart it.
        mKioskBlackScreen.clear();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes every dialog registered with DialogsHolder, so no dialog stays attached to a
        // window that is going away.
        DialogsHolder.dismissAllRegisteredDialogs();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        IDorApp.sendReport(TAG, "Gui", "View Destroyed", "Main View Destroyed");
        // dispose is run before isDestroyed is set, and the SIP service is shut down last, after
        // the helper is in background mode and its receiver is unregistered.
        dispose();
        isDestroyed = true;

        mSipOnUiThreadHelper.stopSipService();
        stopService(new Intent(this, IDorSipService.class));
    }

    private void dispose() {
        // Background mode makes the helper and this screen's UI updaters skip view work once the
        // activity is gone.
        mSipOnUiThreadHelper.setInBackgroundMode(true);
        mSipOnUiThreadHelper.resetMissedCalls();
        mSipOnUiThreadHelper.unregisterReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.idor_main, menu);
        return true;
    }

    @Override
    public void showSettingsScreen() {
        // Launched for a result with RESULT_SETTINGS as the request code.
        Intent i = new Intent(this, IDorSettingsActivity.class);
        startActivityForResult(i, RESULT_SETTINGS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case R.id.action_settings:
                IDorApp.sendReport(TAG, "Gui", "Settings", "Show Settings Gui");
                // With a master password set, a password dialog marked for settings access sits in
                // front of the settings screen. Without one, settings open directly.
                if(IDorDataHelper.getInstance().masterPasswordExists()) {
                    FragmentManager fm = getFragmentManager();
                    IDorCmdPassDialogFragment dialog = new IDorCmdPassDialogFragment();
                    // isSettingAccess tells the password fragment to open settings rather than the
                    // controls screen, which is the same dialog's default when the flag is not
                    // set.
                    dialog.isSettingAccess = true;
                    dialog.title = R.string.password;
                    dialog.show(fm, "CmdPassDlg");
                } else {
                    showSettingsScreen();
                }
                break;
            case R.id.action_about:
            {

                IDorApp.sendReport(TAG, "Gui", "About", "Show About View");
                final String packageName = this.getPackageName();
                // These fallback values are only shown if looking up this app's own package fails.
                String version = "2.3";
                int verCode = 50;

                try {
                    version = getPackageManager().getPackageInfo(packageName, 0).versionName;
                    verCode = getPackageManager().getPackageInfo(packageName, 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                String app_ver = getString(R.string.idor_about_dialog_message);
                // The message has the form "<about text> <versionName> R<versionCode>", for
                // example "… 2.3 R50" when the fallbacks are used.
                app_ver += " " + version + " R" + verCode;
                AlertDialog dlg = new AlertDialog.Builder(this, R.style.ElviTiaDialogStyle)
                        .setTitle(R.string.idor_about_dialog_title)
                        .setMessage(app_ver)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
                // The message TextView exists only after show() has built the dialog, so the text
                // is centred afterwards.
                TextView textView = dlg.findViewById(android.R.id.message);
                textView.setGravity(Gravity.CENTER);
            }
            return true;
            case R.id.action_sendfeedback:
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The intent carries a fixed recipient, a subject and a default body from string
                // resources, and is offered through a chooser with an empty title.
                intent.setType("plain/text");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@app.example" });
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_subject));
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feedback_email_default_body));
                startActivity(Intent.createChooser(intent, ""));
                return true;
            case R.id.action_privacypolicy:
                GuiUtils.startPrivacyPolicyActivity(this);
                return true;
            case R.id.action_autodiscovery:
                GuiUtils.startAutoDiscoveryActivity(this);
                return true;
            case R.id.action_select_theme:
                showThemesChooserDialog();
                return true;
            default:
                break;
        }

        // Every path returns true, including unknown ids, so the menu event is always reported as
        // handled.
        return true;
    }

    private void showThemesChooserDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ElviTiaDialogStyle);
        // The list position is the theme index. Position 0 and position 1 are passed straight to
        // ThemesUtil.changeTheme, and the current index preselects the matching row.
        final CharSequence[] items = {"Blue", "Black"};
        int currentTheme = ThemesUtil.getCurrentTheme();
        builder.setTitle(R.string.select_theme);
        builder.setSingleChoiceItems(items, currentTheme, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        ThemesUtil.changeTheme(IDorMainActivity.this, 0);
                        break;
                    case 1:
                        ThemesUtil.changeTheme(IDorMainActivity.this, 1);
                        break;
                    default:
                        break;
                }
            }
        }).setNegativeButton(R.string.cancel, null);
        builder.create().show();

    }

    private void startCurCam() {
        MjpegView mv = findViewById(R.id.oneCamView);
        if (null == mv) {
            return;
        }

        // The navigation buttons are updated before streaming starts, so their visibility matches
        // the camera count and multi-camera mode.
        setCamCtrlUi();

        String camUrl = IDorDataHelper.getInstance().getCurrentCamUrl();
        mv.setDisplayModeKeepAspectRatio();

        // A null or empty URL for the current camera shows an error message inside the view
        // instead of starting a stream.
        if (null != camUrl && 0 != camUrl.length())
            mv.startWithDefaultCams();
        else
            mv.showErrorMessage(getString(R.string.cam_wrong_url_or_no_cam_defined));
    }

    public void onSipConnectClicked(View view) {
        provideHapticFeedback(view);
        // Tapping the status button asks the helper to reconnect SIP.
        mSipOnUiThreadHelper.reconnectSip();
    }

    @Override
    public void onServiceConnected() {
        // The helper's own service-connected step runs first, so the status icon and call UI below
        // read the connected state.
        mSipOnUiThreadHelper.onServiceConnected();
        setStatusIcon();
        setCallUi();
    }

    @Override
    public void onSipMessageReceived(String key, String value) {

        // A null key is ignored. Only the keys "connection" and "call", compared
        // case-insensitively, are handled.
        if (null == key) {
            return;
        }


        if ( key.equalsIgnoreCase("connection")) {
            // A "connection" message always shows the disconnected text. updateStatus then redraws
            // the icon from the helper's real connection state.
            updateStatus("Network disconnected!");

        } else if (key.equalsIgnoreCase("call")) {

            // A call event counts as user activity and wakes the screen, so the call controls
            // below are on a visible layout.
            mKioskBlackScreen.updateLastInteractionTime();
            if (mKioskBlackScreen.mIsBlackScreen) {
                removeBlackScreenView();
            }

            if (value.equalsIgnoreCase("callAccepted")) {

                // The full-screen tablet layout is left first, because hideCallUiControls and the
                // other updaters return early while isTabletCamFullScreen is set.
                if (true == isTabletCamFullScreen) {
                    isTabletCamFullScreen = false;
                    setLayout(R.layout.activity_idor_main_land);
                }
                hideCallUiControls(false);
                setCallEstablishedButtonText();
                decideSpeakerButtonVisibility(true);
                // Accepted calls switch audio to the loudspeaker and show the speaker toggle.
                setSpeakersOn();
            } else if (value.equalsIgnoreCase("incomingCall")) {
                if (true == isTabletCamFullScreen) {
                    isTabletCamFullScreen = false;
                    setLayout(R.layout.activity_idor_main_land);
                }
                setSpeakersOn();
                hideCallUiControls(false);
            } else if (value.equalsIgnoreCase("outgoingCall")) {
                if (true == isTabletCamFullScreen) {
                    isTabletCamFullScreen = false;
                    setLayout(R.layout.activity_idor_main_land);
                }
                setSpeakersOn();
                // An outgoing call turns the concierge button into a red end button.
                changeConciergeButtonLook(false);
            } else { //end call

                decideSpeakerButtonVisibility(false);
                changeConciergeButtonLook(true);
                hideCallUiControls(true);
                // Clears the call notification the helper posted.
                mSipOnUiThreadHelper.clearNotification();
            }
        }
    }

    @Override
    public void onCallEstablished() {

        // Resets the idle timer and leaves the black screen before the button labels are updated.
        mKioskBlackScreen.updateLastInteractionTime();
        if (mKioskBlackScreen.mIsBlackScreen) {
            removeBlackScreenView();
        }
        setCallEstablishedButtonText();
    }

    @Override
    public SipOnUiThreadHelper getSipOnUiThreadHelper() {
        return mSipOnUiThreadHelper;
    }

    private void setCallUi() {
        // Call controls are visible during any active call and hidden otherwise.
        if (mSipOnUiThreadHelper.isSipCallActive()) {
            hideCallUiControls(false);
        } else {
            hideCallUiControls(true);
        }
    }

    private void setStatusIcon() {
        // No status button exists in background mode, in phone landscape, in full-screen camera
        // mode or on the black screen, so the method exits.
        if (mSipOnUiThreadHelper.isInBackgroundMode() || GuiUtils.isPhoneLandscapeLayout(this) || isTabletCamFullScreen || mKioskBlackScreen.mIsBlackScreen) {
            return;
        }
        final Button buttonView = findViewById(R.id.sip_connection_status);
        if (isDestroyed || isFinishing() || null == buttonView) {
            return;
        }

        // The status shows green "online" when SIP is connected and red "offline" otherwise.
        if(mSipOnUiThreadHelper.isSipConnected()){
            buttonView.setTextColor(Color.GREEN);
            buttonView.setText(getResources().getString(R.string.online));

        } else {
            buttonView.setTextColor(Color.RED);
            buttonView.setText(getResources().getString(R.string.offline));
        }

    }

    public void onPrevCam(View view) {
        provideHapticFeedback(view);
        // Moves the shared current camera id backwards, then restarts the stream so the view reads
        // the new id.
        IDorDataHelper.getInstance().decreaseCamId();
        MjpegView mv = findViewById(R.id.oneCamView);
        if (null != mv) {
            mv.stopPlayback();
            mv.startWithDefaultCams();
        }
    }


    public void onNextCam(View view) {
        provideHapticFeedback(view);
        IDorDataHelper.getInstance().increaseCamId();
        MjpegView mv = findViewById(R.id.oneCamView);
        if (null != mv) {
            mv.stopPlayback();
            mv.startWithDefaultCams();
        }
    }

    public void toggleMicMute(View  view) {
        provideHapticFeedback(view);
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Flips the system-wide microphone mute. changeVolumeCtrls then picks the muted or unmuted
        // button image from the new state.
        am.setMicrophoneMute(!am.isMicrophoneMute());
        changeVolumeCtrls(View.VISIBLE);
    }

    /**
     * Sets the visibility, and takes the label from textIdCall while SIP is in a call or from
     * textIdIdle otherwise. For the red button that means "end" during a call and "decline" while
     * ringing.
     */
    public void setBtnText(int btnId, int textIdIdle, int textIdCall, int visibility) {
        if( isDestroyed || null == mSipOnUiThreadHelper)
            return;
        Button btn = findViewById(btnId);
        btn.setVisibility(visibility);
        if(mSipOnUiThreadHelper.isSipInCall())
            btn.setText(textIdCall);
        else
            btn.setText(textIdIdle);
    }

    public void changeConciergeButtonLook(boolean isIdle) {
        if (mSipOnUiThreadHelper.isInBackgroundMode() || GuiUtils.isPhoneLandscapeLayout(this) || isTabletCamFullScreen) {
            return;
        }
        final Button btn = findViewById(R.id.concierge_button);
        // Reads sip_concierge_call through a fresh IDorSipConfig. When it is off the button is
        // hidden and the look is not changed.
        final IDorSipConfig config = new IDorSipConfig(this);
        if (!config.getSipBoolValue("sip_concierge_call")) {
            btn.setVisibility(View.INVISIBLE);
            return;
        }

        if (isIdle) {
            btn.setBackgroundResource(R.drawable.green_button);
            // When idle the button turns green, and changeConCallBtnVisibility(false) hides it. It
            // only reappears through a later call with endCall set to true.
            changeConCallBtnVisibility(false);
            changeVolumeCtrls(View.INVISIBLE);
        } else {
            btn.setBackgroundResource(R.drawable.red_button);
            btn.setText(getString(R.string.end));
            changeVolumeCtrls(View.VISIBLE);
        }
    }

    public void hideCallUiControls(boolean endCall)
    {

        // The call controls are absent in background mode and in the full-screen camera layout, so
        // nothing is changed there.
        if (mSipOnUiThreadHelper.isInBackgroundMode() || isTabletCamFullScreen) {
            return;
        }

        int visibilityState;


        if(endCall) {
            visibilityState = View.GONE;
            TextView nameText = findViewById(R.id.callingDoorName);
            if(nameText != null) {
                nameText.setVisibility(View.GONE);
            }
            // Ending stops the ringing indication before the buttons are hidden.
            mSipOnUiThreadHelper.switchRingingStatus(false);
            //restore cam if was nav present
            if (isDoorCallWithCams) {
                // If a ringing door switched the view to its own cameras, the camera navigation is
                // reset and the default cameras are shown again.
                isDoorCallWithCams = false;
                IDorDataHelper.getInstance().setDoorCamsNavValues(false, 0);
                MjpegView mv = findViewById(R.id.oneCamView);
                if (null != mv) {
                    mv.stopPlayback();
                    mv.startWithDefaultCams();
                }
            }
        } else {
            visibilityState = View.VISIBLE;
            // The caller's door name and cameras are only looked up while the call is still
            // ringing. On an accepted or outgoing call the name label is left as it is.
            if (mSipOnUiThreadHelper.isSipCallRinging()) {
                IDorDoorDetails details = IDorDataHelper.getInstance().getCallingDoor(mSipOnUiThreadHelper.getCallerId());
                TextView nameText = findViewById(R.id.callingDoorName);
                if (nameText != null) {
                    nameText.setVisibility(View.VISIBLE);
                    // An unknown caller, or a door with an empty name, shows the "unknown door"
                    // string.
                    if (null != details && null != details.getName() && details.getName().length() > 0)
                        nameText.setText(details.getName());
                    else
                        nameText.setText(R.string.unknown_door_calling);
                }
                //set cams properly if there are any cams in call
                if (null != details && null != details.getCams() && details.getCams().size() > 0) {
                    // Sets the door camera navigation to the number of cameras the calling door
                    // has, for example 2 for a door with two cameras, and streams that list
                    // instead of the default cameras.
                    IDorDataHelper.getInstance().setDoorCamsNavValues(true, details.getCams().size());
                    MjpegView mv = findViewById(R.id.oneCamView);
                    if (null != mv) {
                        mv.stopPlayback();
                        mv.startWithCamList(details.getCams());
                    }
                    isDoorCallWithCams = true;
                }
            }
        }
        setBtnText(R.id.red_button, R.string.decline, R.string.end, visibilityState);
        setBtnText(R.id.green_button, R.string.answer, R.string.door_open, visibilityState);
        // endCall is passed through so the concierge button can only reappear when the call is
        // over.
        changeConCallBtnVisibility(endCall);
        changeVolumeCtrls(visibilityState);
    }

    private void changeVolumeCtrls(int visibilityState) {
        Button btn;
        AudioManager am;

        btn = findViewById(R.id.microphone_button);
        // Layouts without a microphone button skip this step entirely.
        if (null == btn)
            return;
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        btn.setVisibility(visibilityState);
        if (am.isMicrophoneMute())
            btn.setBackgroundResource(R.drawable.microphone_mute_button_states);
        else
            btn.setBackgroundResource(R.drawable.microphone_button_states);
    }

    private void changeConCallBtnVisibility(boolean endCall) {
        Button butt = findViewById(R.id.concierge_button);
        if(null == butt) {
            return;
        }
        // The button is hidden first and shown again only if all four conditions hold: the call
        // ended, concierge calls are enabled, SIP is connected and no call is active.
        butt.setVisibility(View.GONE);
        if(endCall && IDorDataHelper.getInstance().getBooleanSipCfgValueForKey("sip_concierge_call") 
                && mSipOnUiThreadHelper.isSipConnected() && !mSipOnUiThreadHelper.isSipCallActive() ) {
            butt.setVisibility(View.VISIBLE);
            String btnText = IDorDataHelper.getInstance().getSipCfgValueForKey("sip_concierge_button_name");
            // A null or empty configured name falls back to the default concierge label.
            if(null == btnText || btnText.isEmpty())
                btnText = getString(R.string.concierge);

            butt.setText(btnText);
        }
    }

    public void updateStatus(final String status) {
        // SIP events can arrive off the UI thread, so the view work is posted to it. The guards
        // are checked when the runnable runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSipOnUiThreadHelper.isInBackgroundMode() || GuiUtils.isPhoneLandscapeLayout(IDorMainActivity.this) || isTabletCamFullScreen || mKioskBlackScreen.mIsBlackScreen) {
                    return;
                }

                //new simple status
                setStatusIcon();
                // The connection state is passed as endCall, so the concierge button can show only
                // while SIP is connected.
                changeConCallBtnVisibility(mSipOnUiThreadHelper.isSipConnected());
            }
        });
    }

    public void onRedButtonClicked(View view) {
        provideHapticFeedback(view);
        // The controls are hidden before the helper ends the call, so the UI reacts immediately.
        hideCallUiControls(true);
        mSipOnUiThreadHelper.endCall();
    }

    public void onShowAccessControl(View view) {
        provideHapticFeedback(view);
        // With a master password set, the password dialog opens in its default mode in front of
        // the controls. Without one, the controls open directly.
        if(IDorDataHelper.getInstance().masterPasswordExists()) {
            FragmentManager fm = getFragmentManager();
            IDorCmdPassDialogFragment dialog = new IDorCmdPassDialogFragment();
            dialog.show(fm, "CmdPassDlg");
        } else {
            showControlsScreen();
        }
    }

    public void onSwitchSpeakersMode(View view) {
        provideHapticFeedback(view);
        final AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        toggleSpeakers(am);
        setSpeakersButton(am);
    }


    @Override
    public void showControlsScreen() {
        IDorApp.sendReport(TAG, "Gui", "Controlls", "Show Controlls");
        new IDorCmdDialogFragment().show(this);
    }

    // --------- speaker button --------

    public void toggleSpeakers(final AudioManager am) {
        // MODE_CURRENT keeps whatever audio mode is active, and only the speakerphone route is
        // flipped.
        am.setMode(AudioManager.MODE_CURRENT);
        am.setSpeakerphoneOn(!am.isSpeakerphoneOn());
    }

    public void setSpeakersOn() {
        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_CURRENT);
        am.setSpeakerphoneOn(true);
        setSpeakersButton(am);
    }

    public void setSpeakersButton(final AudioManager am) {

        // In background mode or full-screen camera mode there is no speaker button to update.
        if (mSipOnUiThreadHelper.isInBackgroundMode() || isTabletCamFullScreen ) {
            return;
        }

        final Button butt = findViewById(R.id.speakers);
        if(null == butt) {
            return;
        }

        // The label names the active route: loudspeaker when speakerphone is on, phone speaker
        // otherwise.
        if (am.isSpeakerphoneOn()) {
            butt.setText(R.string.loudspeaker);
            butt.setTextColor(Color.GREEN);
        } else {
            butt.setText(R.string.phone_speaker);
            butt.setTextColor(Color.GREEN);
        }
    }

    private void decideSpeakerButtonVisibility(boolean show){
        final Button butt = findViewById(R.id.speakers);
        if (null == butt)
            return;
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when a
        // call is accepted.
        butt.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

    }

    public void onGreenButtonClicked(View view) {

        provideHapticFeedback(view);
        // If GuiUtils reports that microphone use is not allowed, the click does nothing.
        if (!GuiUtils.isMicrophoneUsageAllowed(this)) {
            return;
        }
        mSipOnUiThreadHelper.onGreenButtonClicked();
    }

    private void setCallEstablishedButtonText() {
        // Each button is checked separately, because a layout may lack either one.
        Button butt = findViewById(R.id.red_button);
        if(null != butt) {
            butt.setText(R.string.end);
        }
        butt = findViewById(R.id.green_button);
        if(null != butt) {
            butt.setText(R.string.door_open);
        }
    }


    public void onCallConciergeClicked(View view) {

        provideHapticFeedback(view);
        if (!GuiUtils.isMicrophoneUsageAllowed(this)) {
            return;
        }

        // The button toggles: with no active call it dials the number stored as sip_main_door_msn,
        // and during a call it hangs up.
        if (!mSipOnUiThreadHelper.isSipCallActive()) {
            IDorApp.sendReport(TAG, "Gui", "Call Conciege", "Call Conciege");
            final String sipUser = IDorDataHelper.getInstance().getSipCfgValueForKey("sip_main_door_msn");
            mSipOnUiThreadHelper.makeCall(sipUser);
        } else {
            mSipOnUiThreadHelper.endCall();
        }
    }

    private void provideHapticFeedback(View view) {
        GuiUtils.provideHapticFeedback(view);
    }

    private void hideCamNavCtrl(boolean hideCtrl) {
        int visbility = View.VISIBLE;
        // INVISIBLE keeps the buttons' space in the layout.
        if (hideCtrl)
            visbility = View.INVISIBLE;

        Button butt;

        butt = findViewById(R.id.left_button);
        if(null != butt)
            butt.setVisibility(visbility);
        butt = findViewById(R.id.right_button);
        if(null != butt)
            butt.setVisibility(visbility);
        butt = findViewById(R.id.more_button);
        // more_button is used without a null check, unlike the arrow buttons.
        butt.setVisibility(visbility);

        View lay = findViewById(R.id.more_button_layout);
        if( lay != null) {
            lay.setVisibility(visbility);
        }
    }


    /**
     * Every time user touches the screen, reset the idle timer that starts black screen. 
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mKioskBlackScreen.updateLastInteractionTime();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) { 
        // A touch on the black screen only wakes it. The gesture detector does not see that touch,
        // so it cannot also switch cameras.
        if (mKioskBlackScreen.mIsBlackScreen) {
            removeBlackScreenView();
        } else {
            this.gestureDetector.onTouchEvent(ev);
        }
        return super.onTouchEvent(ev);
    } 

    public void toggleRingtoneMute(View view) {
        ToggleButton btn = findViewById(R.id.ringtone_mute_button);
        if (null != btn) {
            // The button's checked state has already flipped when this runs, so it is stored as
            // the new mute value and then pushed to the helper.
            IDorDataHelper.getInstance().setIsRingtoneMuted(btn.isChecked());
            mSipOnUiThreadHelper.setIsRingtoneMuted();
        }
    }

    class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            // Every down event is reported as handled.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A missing start or end event ends the fling without any action.
            if(e1 == null || e2 == null)
                return true;
            // Horizontal swipes are checked before vertical ones, with a threshold of 150 raw
            // pixels. For example, dragging from x=100 to x=300 (200 px to the right) moves to the
            // next camera, as long as more than one camera exists.
            if(e1.getRawX() < e2.getRawX() && e2.getRawX() - e1.getRawX() > 150) {
                if(IDorDataHelper.getInstance().getNumOfCameras() > 1) {
                    IDorDataHelper.getInstance().increaseCamId();
                    MjpegView mv = findViewById(R.id.oneCamView);
                    if (null != mv) {
                        mv.stopPlayback();
                        mv.startWithDefaultCams();
                    }
                }
            } else if(e1.getRawX() > e2.getRawX() && e1.getRawX() - e2.getRawX() > 150) {
                if(IDorDataHelper.getInstance().getNumOfCameras() > 1) {
                    IDorDataHelper.getInstance().decreaseCamId();
                    MjpegView mv = findViewById(R.id.oneCamView);
                    if(null != mv) {
                        mv.stopPlayback();
                        mv.startWithDefaultCams();
                    }
                }
            } else if( e1.getRawY() > e2.getRawY() && e1.getRawY() - e2.getRawY() > 150) {
                //show control
                if(IDorDataHelper.getInstance().masterPasswordExists()) {
                    FragmentManager fm = getFragmentManager();
                    IDorCmdPassDialogFragment dialog = new IDorCmdPassDialogFragment();
                    dialog.show(fm, "CmdPassDlg");
                } else {
                    showControlsScreen();
                }
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            //check if there was double click on cam view
            int [] location = new int[2];
            boolean applyChanges = false;
            MjpegView mv = findViewById(R.id.oneCamView);
            if (null == mv) {
                return false;
            }

            // The view's screen position is compared with the tap. A tap outside the camera view
            // does nothing but is still reported as handled.
            mv.getLocationOnScreen(location);
            int left = location[0];
            int top = location[1];

            if (e.getX() > left && e.getX() < left + mv.getWidth() && e.getY() > top && e.getY() < top + mv.getHeight()) {
                //double click was on mjpeg view
                if (IDorDataHelper.getInstance().isMultiCam) {
                    // With two cameras the view is split into left and right halves. For example,
                    // with left=0 and width=800, a tap at x=300 (less than 400) selects camera 0.
                    if (mv.getNumOfShownCam() == 2) {
                        //check if cam1 or cam2 clicked
                        String camId = null;
                        if (e.getX() < left + mv.getWidth() / 2)
                            camId = mv.getCamName(0);
                        else
                            camId = mv.getCamName(1);

                        if (null != camId && camId.length() > 0) {
                            IDorDataHelper.getInstance().setCurrentCamId(camId);
                            applyChanges = true;
                        }
                    } else if (mv.getNumOfShownCam() > 2) {
                        //check position of cam
                        String camId = null;
                        // With more than two cameras the view is split into quadrants numbered 0
                        // to 3. A tap exactly on a midline matches no branch, camId stays null and
                        // nothing changes.
                        if (e.getY() < top + mv.getHeight() / 2 && e.getX() < left + mv.getWidth() / 2) {
                            //left top (cam position is 0)
                            camId = mv.getCamName(0);
                        } else if (e.getY() < top + mv.getHeight() / 2 && e.getX() > left + mv.getWidth() / 2) {
                            //right top (cam position is 1)
                            camId = mv.getCamName(1);
                        } else if (e.getY() > top + mv.getHeight() / 2 && e.getX() < left + mv.getWidth() / 2) {
                            //left bottom (cam position is 2)
                            camId = mv.getCamName(2);
                        } else if (e.getY() > top + mv.getHeight() / 2 && e.getX() > left + mv.getWidth() / 2) {
                            //right bottom (cam position is 3)
                            camId = mv.getCamName(3);
                        }
                        if (null != camId && camId.length() > 0) {
                            IDorDataHelper.getInstance().setCurrentCamId(camId);
                            applyChanges = true;
                        }
                    }

                    // Picking a camera leaves multi-camera mode. Tablets in landscape open it full
                    // screen, and other layouts restart the stream in the normal view.
                    if (applyChanges) {
                        IDorDataHelper.getInstance().isMultiCam = false;
                        if(GuiUtils.isTabletLandscapeLayout(IDorMainActivity.this)){
                            startTabletFullScreenCam();
                        } else {
                            setCamCtrlUi();
                            mv.stopPlayback();
                            mv.startWithDefaultCams();
                            showActionBar();
                        }
                        
                    }

                } else {
                    // In single-camera mode a double tap on a landscape tablet toggles between
                    // full-screen and the normal landscape layout.
                    if (GuiUtils.isTabletLandscapeLayout(IDorMainActivity.this)) {
                        if (true == isTabletCamFullScreen) {
                            isTabletCamFullScreen = false;
                            setLayout(R.layout.activity_idor_main_land);
                            showActionBar();
                        } else {
                            startTabletFullScreenCam();
                        }
                    }
                }
            }

            return true;
        }

    }

    private void startTabletFullScreenCam() {
        MjpegView mv = findViewById(R.id.oneCamView);
        if (null != mv){
            mv.stopPlayback();
        }
        // The flag is set before the camera starts, so the updaters triggered from here skip the
        // call controls the full-screen layout lacks.
        isTabletCamFullScreen = true;
        // setContentView is called directly rather than through setMainLayout, so no 4:3 size
        // listener is attached for this layout.
        setContentView(R.layout.activity_idor_main_land_full_cam);
        hideActionBar();
        IDorDataHelper.getInstance().isMultiCam = false;
        startCurCam();
    }

    @Override
    public void showActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.show();
        }
    }

    @Override
    public void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.hide();
        }
    }

    private void setLayout(int layout) {

        // Swapping layouts on a closing activity is pointless, so the method returns.
        if ( isDestroyed || isFinishing() ) {
            return;
        }
        MjpegView mv = findViewById(R.id.oneCamView);

        if (null != mv) {
            // The stream in the old view is stopped before the layout is replaced.
            mv.stopPlayback();
        }
        setMainLayout(layout);

        // The order matters: the new layout is inflated first, then status, call UI, camera and
        // speaker label are restored onto its fresh views.
        setStatusIcon();
        setCallUi();
        startCurCam();
        setSpeakersButton((AudioManager) getSystemService(Context.AUDIO_SERVICE));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In background mode no view work is done. The layout is rebuilt on the next resume
        // instead.
        if ( mSipOnUiThreadHelper.isInBackgroundMode() ) {
            return;
        }
        // Rotating the device counts as user activity and resets the black-screen idle timer.
        mKioskBlackScreen.updateLastInteractionTime();
        setViewDependingOnOrientation(newConfig.orientation);
    }

    private void setViewDependingOnOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (GuiUtils.isPhoneLayout(this)) {//landscape
                hideActionBar();
                // The phone landscape layout shows a single camera. The multi-camera flag is saved
                // here and restored on return to portrait. Example: portrait multi-camera on,
                // rotate saves true and turns it off, rotate back restores true.
                IDorDataHelper.getInstance().prevMultiCamVal = IDorDataHelper.getInstance().isMultiCam;
                IDorDataHelper.getInstance().isMultiCam = false;
                setLayout(R.layout.activity_idor_main_land); //landscape phone
            } else {
                showActionBar();
                setLayout(R.layout.activity_idor_main_land);//landscape tablet
            }
        } else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            showActionBar();
            if (GuiUtils.isPhoneLayout(this)) {
                IDorDataHelper.getInstance().isMultiCam = IDorDataHelper.getInstance().prevMultiCamVal;
            }
            // Portrait never uses the full-screen tablet camera, so the flag is cleared before the
            // layout is built.
            isTabletCamFullScreen = false;
            setLayout(R.layout.activity_idor_main);
        }
    }

    private void setMainLayout(int gui_id) {
        // The listener is removed before the view it observes is replaced, then a new one is
        // attached to the new camera view.
        removeCameraSizeListener();
        setContentView(gui_id);
        addCameraSizeListener();
    }

    public void toggleMultiCam(View view) {
        provideHapticFeedback(view);
        // Toggles the shared flag. The navigation buttons are updated and the stream restarted so
        // the view shows one camera or several.
        IDorDataHelper.getInstance().isMultiCam = !IDorDataHelper.getInstance().isMultiCam;
        setCamCtrlUi();
        MjpegView mv = findViewById(R.id.oneCamView);
        if (null != mv) {
            mv.stopPlayback();
            mv.startWithDefaultCams();
        }
    }

    private void setCamCtrlUi() {
        Button butt = findViewById(R.id.more_button);
        // Navigation only appears with more than one camera, and with zero or one camera it is
        // hidden.
        if (IDorDataHelper.getInstance().getNumOfCameras() > 1) {
            hideCamNavCtrl(false);
            if (IDorDataHelper.getInstance().isMultiCam) {
                butt.setBackgroundResource(R.drawable.one_cam_button_states);

                //manage left/right buttons visibility
                int leftRightButtVisibility = IDorDataHelper.getInstance().getNumOfCameras() - 4 > 0 ? View.VISIBLE : View.INVISIBLE;
                Button leftButton = findViewById(R.id.left_button);
                if (null != leftButton)
                    leftButton.setVisibility(leftRightButtVisibility);

                Button rightButton = findViewById(R.id.right_button);
                if (null != rightButton)
                    rightButton.setVisibility(leftRightButtVisibility);

            } else {
                butt.setBackgroundResource(R.drawable.more_button_states);
            }
        } else {
            hideCamNavCtrl(true);
        }
    }

    @Override
    public void onBackPressed() {
        // In kiosk mode the back key is ignored entirely.
        if (IDorDataHelper.getInstance().isKioskMode()) {
            return;
        }
        if(closeActivity) {
            // A second press within 3 seconds finishes every activity in the task and then kills
            // the process.
            this.finishAffinity();
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            closeActivity = true;
            Toast.makeText(this, getString(R.string.close_activity), Toast.LENGTH_LONG).show();
            Handler handler = new Handler();
            // The handler runs the reset on the UI thread 3000 ms later, which ends the
            // double-press window.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeActivity = false;
                }
            }, 3000);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A key event that GuiUtils decides to block is reported as consumed, so it never reaches
        // the activity's normal handling.
        if (GuiUtils.shouldBlockKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onFullscreen(boolean isFullscreen) {
        //not supported yet
    }
}
