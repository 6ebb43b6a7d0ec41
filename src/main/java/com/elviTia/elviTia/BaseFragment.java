package com.elviTia.elviTia;

import android.support.v4.app.Fragment;

/**
 * Activation state shared by MainActivity's pages. An activation asked for before the fragment has
 * its view is kept in mIsRestoreInstance and carried out by the page from onActivityCreated.
 */
public abstract class BaseFragment extends Fragment {
    protected boolean mIsRestoreInstance = false;
    protected boolean mIsFragmentActive = false;

    /**
     * Returns true when the page may set itself up now.
     */
    protected boolean onFragmentActivatedBase() {
        if (getView() == null || getActivity() == null) {
            mIsRestoreInstance = true;
            return false;
        }
        mIsFragmentActive = true;
        return true;
    }

    /**
     * Returns true when the page was active and must now stop its work.
     */
    protected boolean onFragmentDeactivatedBase() {
        mIsRestoreInstance = false;
        if (!mIsFragmentActive) {
            return false;
        }
        mIsFragmentActive = false;
        return true;
    }
}
