/*
 * Hosts the tabbed main screen, whose ViewPager pages come from SectionsPagerAdapter, and keeps
 * the shared SipOnUiThreadHelper pointed at this activity. onCreate starts the SIP service and
 * wires the pager. onResume binds the service and registers the event receiver through the helper,
 * and onPause undoes both. Page changes, resume and pause reach the pages as activated and
 * deactivated calls, with mPreviousFragmentIndex standing for the current page. SIP events from
 * the helper switch to the Intercom page and pass their data to that fragment, while kiosk checks
 * block the back button and some key events.
 */
package com.elviTia.elviTia;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.elviTia.elviTia.settings.IDorCmdDialogFragment;
import com.elviTia.elviTia.settings.IDorCmdPassDialogFragment;
import com.elviTia.elviTia.settings.IDorDataHelper;
import com.elviTia.elviTia.settings.IDorSettingsActivity;
import com.elviTia.elviTia.sip.IDorSipService;
import com.elviTia.elviTia.utils.DialogsHolder;
import com.elviTia.elviTia.utils.GuiUtils;
import com.elviTia.elviTia.utils.ThemesUtil;

public class MainActivity extends AppCompatActivity implements IMainActivity {

    private static final String TAG = "MainActivity";

    /**
     * Index of the page last reported as activated. It starts at 0, the first page, and after each
     * selection holds the new page, so the next selection knows which fragment to deactivate and
     * resume and pause know which one to notify.
     */
    private int mPreviousFragmentIndex;
    private SectionsPagerAdapter mAdapter;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private static final int RESULT_SETTINGS = 1;
    /**
     * Set in onDestroy so that a page-selected callback arriving during teardown skips notifying
     * fragments.
     */
    private boolean mIsDestroyed;
    private SipOnUiThreadHelper mSipOnUiThreadHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemesUtil.onActivityCreatedSetTheme(this);

        mIsDestroyed = false;

        GuiUtils.addKioskRelatedFlagsToWindow(getWindow());
        setContentView(R.layout.main_activity);

        IDorApp.sendReport(TAG, "Gui", "View Created", "Main View Created");

        // The helper needs this activity before onResume binds the service, because its connection
        // and broadcast callbacks call back into it.
        mSipOnUiThreadHelper = SipOnUiThreadHelper.getInstance();
        mSipOnUiThreadHelper.setActivity(this);
        // With readAgain false, the defaults from the SIP settings XML are applied only once, so
        // later launches do not overwrite values the user has saved.
        PreferenceManager.setDefaultValues(this, R.xml.sip_settings, false);
        // Starting the service, not only binding to it, lets it keep running after onPause
        // unbinds.
        startService(new Intent(this, IDorSipService.class));

        setupControls();
        setupActionBar();
    }

    @Override
    public void onStart(){
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onResume() {
        IDorApp.sendReport(TAG, "Gui", "View Resumed", "Main View Resumed");
        mSipOnUiThreadHelper = SipOnUiThreadHelper.getInstance();
        mSipOnUiThreadHelper.setActivity(this);
        // Binds the service, registers the SIP event receiver, leaves background mode and clears
        // missed-call notifications. onPause reverses the binding and the receiver, so each resume
        // must be followed by that pause.
        mSipOnUiThreadHelper.onCreate();
        // The pager raises no page-selected event on resume, so the current page is told directly
        // that it is visible again.
        sendActivatedEventToCurrentFragment();
        super.onResume();
    }


    @Override
    protected void onPause() {
        IDorApp.sendReport(TAG, "Gui", "View Paused", "Main View Paused");
        // While this is true, clearNotification leaves notification 799 in place.
        mSipOnUiThreadHelper.setInBackgroundMode(true);
        mSipOnUiThreadHelper.resetMissedCalls();
        // Must follow the registration made in onResume, since unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        mSipOnUiThreadHelper.unregisterReceiver();
        sendDeactivatedEventToCurrentFragment();
        super.onPause();
    }

    @Override
    public void onStop(){
        DialogsHolder.dismissAllRegisteredDialogs();
        EasyTracker.getInstance(this).activityStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        IDorApp.sendReport(TAG, "Gui", "View Destroyed", "Main View Destroyed");
        mIsDestroyed = true;
        super.onDestroy();
    }

    private void setupControls() {
        mAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), this);
        mViewPager = findViewById(R.id.mainViewPager);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                return;
            }

            @Override
            public void onPageSelected(int position) {
                if(isFinishing() || mIsDestroyed){
                    return;
                }
                // The new page is activated before the old one is deactivated. For example,
                // swiping from page 0 to page 1 calls onFragmentActivated on page 1, then
                // onFragmentDeactivated on page 0, then stores 1.
                notifyFragmentActivated(position);
                notifyFragmentDeactivated(mPreviousFragmentIndex);

                mPreviousFragmentIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                return;
            }
        });

        mTabLayout = findViewById(R.id.mainTabLayout);
        mTabLayout.setupWithViewPager(mViewPager);
    }

    private void setupActionBar(){
        ActionBar actionBar = getSupportActionBar();
        if(actionBar == null){
            return;
        }
        actionBar.setDisplayShowHomeEnabled(true);
    }

    private void notifyFragmentDeactivated(int pageIndex){
        // The adapter creates the fragment if it does not exist yet. Every page fragment is cast
        // to IChildFragment, so each page class has to implement it or this line throws
        // ClassCastException.
        Fragment prevFragment = mAdapter.getFragment(mViewPager, pageIndex);
        if(prevFragment == null){
            return;
        }
        ((IChildFragment)prevFragment).onFragmentDeactivated();
    }

    private void notifyFragmentActivated(int pageIndex){
        Fragment selectedFragment = mAdapter.getFragment(mViewPager, pageIndex);
        if(selectedFragment == null){
            return;
        }
        ((IChildFragment)selectedFragment).onFragmentActivated();
    }

    private void sendActivatedEventToCurrentFragment() {
        notifyFragmentActivated(mPreviousFragmentIndex);
    }

    private void sendDeactivatedEventToCurrentFragment() {
        notifyFragmentDeactivated(mPreviousFragmentIndex);
    }

    private void goToPage(EChildPage dstPage) {
        // Pager indexes follow EChildPage's declaration order, so the enum ordinal is the page
        // index. The move is animated and fires onPageSelected when the page actually changes.
        mViewPager.setCurrentItem(dstPage.ordinal(), true);
    }

    @Override
    public void onServiceConnected() {
        // The helper pushes changed SIP settings and flags to the newly bound service before any
        // fragment is told.
        mSipOnUiThreadHelper.onServiceConnected();
        int currentPageIndx = mViewPager.getCurrentItem();
        // Maps the pager index back to the enum, so the Intercom fragment is notified only while
        // its page is the one showing.
        EChildPage page = EChildPage.values()[currentPageIndx];
        if(page == EChildPage.Intercom) {
            IntercomFragment fragment = (IntercomFragment) mAdapter.getFragment(mViewPager, EChildPage.Intercom.ordinal());
            fragment.onServiceConnected();
        }
    }

    @Override
    public void onSipMessageReceived(String type, String message) {
        // Reached from the helper's broadcast receiver. The pager moves to Intercom first, then
        // the type and message go to that fragment, which getFragment creates if needed.
        goToPage(EChildPage.Intercom);
        IntercomFragment fragment = (IntercomFragment)mAdapter.getFragment(mViewPager, EChildPage.Intercom.ordinal());
        fragment.onSipMessageReceived(type, message);
    }

    @Override
    public void onCallEstablished() {
        // Called by the helper after the service answers a call, so the Intercom page is shown and
        // its button text updated.
        goToPage(EChildPage.Intercom);
        IntercomFragment fragment = (IntercomFragment)mAdapter.getFragment(mViewPager, EChildPage.Intercom.ordinal());
        fragment.setCallEstablishedButtonText();
    }

    @Override
    public SipOnUiThreadHelper getSipOnUiThreadHelper() {
        return mSipOnUiThreadHelper;
    }

    @Override
    public void showSettingsScreen(){
        Intent i = new Intent(this, IDorSettingsActivity.class);
        startActivityForResult(i, RESULT_SETTINGS);
    }

    @Override
    public void showControlsScreen() {
        IDorApp.sendReport(TAG, "Gui", "Controlls", "Show Controlls");
        new IDorCmdDialogFragment().show(this);
    }

    @Override
    public void showActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.show();
        }
    }

    @Override
    public void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    public void onFullscreen(boolean isFullscreen) {
        mTabLayout.setVisibility(isFullscreen ? View.GONE : View.VISIBLE);
        mViewPager.setEnabled(!isFullscreen);
    }

    @Override
    public void setBlackScreenView(){
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.idor_main, menu);
        menu.removeItem(R.id.action_select_theme); // only IDorMainActivity has the theme chooser
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, known or not, ends by returning true, so the menu event is always reported
        // as handled.
        int id = item.getItemId();

        switch (id)
        {
            case R.id.action_settings:
                IDorApp.sendReport(TAG, "Gui", "Settings", "Show Settings Gui");
                // When a master password is set, settings open only through the password dialog
                // marked as settings access; without one they open directly.
                if(IDorDataHelper.getInstance().masterPasswordExists()){
                    FragmentManager fm = getFragmentManager();
                    IDorCmdPassDialogFragment passDlg = new IDorCmdPassDialogFragment();
                    passDlg.isSettingAccess = true;
                    passDlg.title = R.string.password;
                    passDlg.show(fm, "CmdPassDlg");
                }else{
                    showSettingsScreen();
                }
                break;
            case R.id.action_autodiscovery:
                GuiUtils.startAutoDiscoveryActivity(this);
                break;
            case R.id.action_about:
                IDorApp.sendReport(TAG, "Gui", "About", "Show About View");

                PackageManager manager = getPackageManager();
                String appVersion = "2.3";
                // Fallback build number when the package info is unavailable
                int buildNumber = 50;
                try {
                    appVersion = manager.getPackageInfo(getPackageName(), 0).versionName;
                    buildNumber = manager.getPackageInfo(getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // For example, version name 3.1 and code 72 give the about string, a space, then
                // "3.1 R72".
                String aboutMessage = getString(R.string.idor_about_dialog_message) + " " + appVersion + " R" + buildNumber;

                AlertDialog alert = new AlertDialog.Builder(this, R.style.ElviTiaDialogStyle)
                        .setTitle(R.string.idor_about_dialog_title)
                        .setMessage(aboutMessage)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                // The message view is looked up only after show(), since the dialog's views exist
                // once it is displayed.
                TextView textMessage = alert.findViewById(android.R.id.message);
                textMessage.setGravity(Gravity.CENTER);
                break;
            case R.id.action_privacypolicy:
                GuiUtils.startPrivacyPolicyActivity(this);
                break;
            case R.id.action_sendfeedback:
                // Composes a feedback message with the support address, subject and body taken
                // from resources, and lets the user pick an app to send it through an untitled
                // chooser.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_subject));
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feedback_email_default_body));
                startActivity(Intent.createChooser(intent, ""));
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // In kiosk mode the back press is dropped, so the activity cannot be left this way.
        if(IDorDataHelper.getInstance().isKioskMode()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        GuiUtils.hideSystemDialogsIfNeeded(hasFocus, this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes the event, so neither the focused view nor the activity handles
        // it.
        if(GuiUtils.shouldBlockKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
