package com.elviTia.elviTia;

/**
 * The call history page of MainActivity.
 */
public class HistoryFragment extends BaseFragment implements IChildFragment {
    @Override
    public void onFragmentActivated() {
        onFragmentActivatedBase();
    }

    @Override
    public void onFragmentDeactivated() {
        onFragmentDeactivatedBase();
    }
}
