/*
 * Hosts a four-page setup wizard in a ViewPager, one page per EAutoDiscoveryPage constant, with
 * the constant's ordinal as the page index. Pages move forward through goToPage and back one page
 * per back press; on the first page, back leaves the activity unless kiosk mode is on. The inner
 * adapter keeps a position-to-fragment map, so each page selection can call onFragmentActivated on
 * that page's fragment, building the fragment on demand if the pager has not created it yet.
 */
package com.elviTia.elviTia.autodiscovery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.elviTia.elviTia.R;
import com.elviTia.elviTia.settings.IDorDataHelper;
import com.elviTia.elviTia.utils.GuiUtils;
import com.elviTia.elviTia.utils.IFragmentActivationListener;
import com.elviTia.elviTia.utils.ThemesUtil;

import java.util.HashMap;

public class AutoDiscoveryActivity extends AppCompatActivity implements INavigationListener
{

    /**
     * Created once; the page-change listener reads fragments through it.
     */
    private AutoDiscoveryFragmentPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView, so the inflated layout picks it up.
        ThemesUtil.onActivityCreatedSetTheme(this);
        GuiUtils.addKioskRelatedFlagsToWindow(getWindow());

        setContentView(R.layout.autodiscovery_activity);

        setupControls();
        setupActionBar();
    }

    private void setupControls()
    {

        // Creates the adapter only if none exists yet, so an existing fragment map is kept.
        if (mPagerAdapter == null)
            mPagerAdapter = new AutoDiscoveryFragmentPagerAdapter(getSupportFragmentManager());

        mViewPager = findViewById(R.id.autoDiscoveryViewPager);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setEnabled(false);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
                                           {
                                               @Override
                                               public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                                               {
                                                   //DO NOTHING
                                               }

                                               @Override
                                               public void onPageSelected(int position)
                                               {
                                                   // The cast requires every page fragment to implement
                                                   // IFragmentActivationListener; for example,
                                                   // selecting the completed page lets that fragment
                                                   // start its delayed launch of the main activity.
                                                   IFragmentActivationListener activatedFragment = (IFragmentActivationListener) mPagerAdapter.getFragment(position);

                                                   activatedFragment.onFragmentActivated();
                                               }

                                               @Override
                                               public void onPageScrollStateChanged(int state)
                                               {
                                                   //DO NOTHING
                                               }
                                           }

        );
    }

    private void setupActionBar()
    {

        ActionBar actionBar;

        actionBar = getSupportActionBar();
        if (actionBar == null)
            return;

        actionBar.setDisplayShowHomeEnabled(true);
    }

    public void goToPage(EAutoDiscoveryPage nextPage)
    {
        // The ordinal is the page index, the inverse of the values()[position] lookup in getItem;
        // for example, the constant with ordinal 2 shows the third page, with a smooth scroll.
        mViewPager.setCurrentItem(nextPage.ordinal(), true);
    }

    @Override
    public void onBackPressed()
    {
        // Back steps one page at a time, e.g. index 2 goes to 1; only at index 0 does back leave
        // the activity or get swallowed.
        int currentIndex = mViewPager.getCurrentItem();
        if (currentIndex > 0)
            mViewPager.setCurrentItem(--currentIndex);
        else
        {
            //stop the back press if we are in kiosk mode
            if (IDorDataHelper.getInstance().isKioskMode())
                return;

            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        GuiUtils.hideSystemDialogsIfNeeded(hasFocus, this);
    }

    public class AutoDiscoveryFragmentPagerAdapter extends FragmentPagerAdapter
    {
        /**
         * getItem indexes EAutoDiscoveryPage.values() with every position below this count, so the
         * enum needs at least this many constants.
         */
        private final int mNumberOfPages = 4;
        /**
         * Filled by getItem and instantiateItem and emptied per position by destroyItem, so it
         * holds the fragments the adapter currently knows.
         */
        private HashMap<Integer, Fragment> mFragmentsMap = new HashMap<Integer, Fragment>();

        public AutoDiscoveryFragmentPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment retVal = null;

            // A cached fragment is returned, so the same page never gets a second instance from
            // here.
            if (mFragmentsMap.containsKey(position))
                return mFragmentsMap.get(position);

            EAutoDiscoveryPage currentPage = EAutoDiscoveryPage.values()[position];

            switch (currentPage)
            {
                case PresentationOfAutoDiscovery:
                {
                    retVal = new PresentationOfAutoDiscoveryFragment();

                    break;
                }
                case ServerAndCredentials:
                {
                    retVal = new ServerAndCredentialsFragment();

                    break;
                }
                case MasterPassword:
                {
                    retVal = new MasterPasswordFragment();

                    break;
                }
                case Completed:
                {
                    retVal = new AutoDiscoveryCompletedFragment();

                    break;
                }
            }

            // Caching lets getFragment find this instance later.
            mFragmentsMap.put(position, retVal);
            return retVal;
        }

        @Override
        public int getCount()
        {
            return mNumberOfPages;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // After a restore, the FragmentManager can return an existing fragment without calling
            // getItem, so recording it here keeps the map pointing at the fragment actually shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragmentsMap.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);
            // Once removed, a later getFragment for this position builds and caches a fresh
            // fragment through getItem.
            mFragmentsMap.remove(position);
        }

        public Fragment getFragment(int key)
        {
            Fragment fragment = mFragmentsMap.get(key);
            //Check if the fragment is null, there are cases when the ViewPager doesn't have the fragment instantiated
            if (fragment == null)
                fragment = getItem(key);

            return fragment;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys are filtered the same way as on the splash screen; a blocked key is reported as
        // handled.
        if (GuiUtils.shouldBlockKeyEvent(event))
            return true;
        return super.dispatchKeyEvent(event);
    }
}
