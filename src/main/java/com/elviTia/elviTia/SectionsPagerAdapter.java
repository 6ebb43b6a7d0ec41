/*
 * Supplies the intercom, controls and call history pages to a ViewPager, titling each from a
 * string resource array whose length sets the page count. It keeps its own map from position to
 * fragment, filled by both instantiateItem and getItem and cleared per position in destroyItem.
 * This lets getFragment return a live page, or create one on demand, for callers outside the
 * pager.
 */
package com.elviTia.elviTia;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.elviTia.elviTia.controlsFragment.ControlsFragment;

import java.util.HashMap;

public class SectionsPagerAdapter extends FragmentPagerAdapter
{
    /**
     * Position-to-fragment cache. An entry exists from instantiation until destroyItem removes it.
     */
    private HashMap<Integer, Fragment> mFragmentsMap = new HashMap<>();

    /**
     * The order must match EChildPage, because positions are used as enum ordinals.
     */
    private int[] mPageTitles = new int[]{R.string.intercom, R.string.controls, R.string.call_history};
    private Context mContext;

    public SectionsPagerAdapter(FragmentManager fm, Context context)
    {
        super(fm);
        mContext = context;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Returning the cached fragment skips the base adapter's lookup, so repeated calls give
        // the same object.
        if(mFragmentsMap.get(position) != null){
            return mFragmentsMap.get(position);
        }

        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mFragmentsMap.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        mFragmentsMap.remove(position);
    }

    @Override
    public Fragment getItem(int position)
    {
        if(mFragmentsMap.get(position) != null){
            return mFragmentsMap.get(position);
        }

        EChildPage pageType = EChildPage.values()[position];
        BaseFragment fragment = null;
        switch (pageType)
        {
            case Intercom:
                fragment = new IntercomFragment();
                break;
            case Controls:
                fragment = new ControlsFragment();
                break;
            case History:
                fragment = new HistoryFragment();
                break;
        }

        mFragmentsMap.put(position, fragment);

        return fragment;
    }

    public Fragment getFragment(ViewGroup container, int pagePosition) {
        if(mFragmentsMap.get(pagePosition) != null){
            return mFragmentsMap.get(pagePosition);
        }

        return (Fragment) instantiateItem(container, pagePosition);
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        Activity activity = (Activity) mContext;
        String pageTitle = "";
        // An empty title is returned while the activity is finishing, instead of reading
        // resources.
        if(activity != null && !activity.isFinishing()) {
            pageTitle = activity.getString(mPageTitles[position]);
        }
        return pageTitle;
    }

    @Override
    public int getCount()
    {
        return mPageTitles.length;
    }
}
