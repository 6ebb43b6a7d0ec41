package com.elviTia.elviTia.controlsFragment;

import com.elviTia.elviTia.BaseFragment;
import com.elviTia.elviTia.IChildFragment;

/**
 * The Controls page of MainActivity.
 */
public class ControlsFragment extends BaseFragment implements IChildFragment {
    @Override
    public void onFragmentActivated() {
        onFragmentActivatedBase();
    }

    @Override
    public void onFragmentDeactivated() {
        onFragmentDeactivatedBase();
    }
}
