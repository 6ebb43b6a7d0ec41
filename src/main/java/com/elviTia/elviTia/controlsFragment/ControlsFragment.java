/*
 * Makes a ControlsView the page's whole view and forwards page selection to it. BaseFragment's
 * gates decide whether each call reaches the view, and an activation that arrives before the view
 * exists is replayed from onActivityCreated.
 */
package com.elviTia.elviTia.controlsFragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elviTia.elviTia.BaseFragment;
import com.elviTia.elviTia.IChildFragment;
import com.elviTia.elviTia.R;

/**
 * The Controls page of MainActivity.
 */
public class ControlsFragment extends BaseFragment implements IChildFragment {
    private ControlsView mControlsView;

    @Override @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is the ControlsView itself, hence the cast.
        mControlsView = (ControlsView) inflater.inflate(R.layout.controls_view, container, false);
        return mControlsView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // an activation asked for before the view existed is carried out now
        if (mIsRestoreInstance) {
            mIsRestoreInstance = false;
            onFragmentActivated();
        }
    }

    @Override
    public void onFragmentActivated() {
        if (!onFragmentActivatedBase())
            return;
        mControlsView.activate(getActivity());
    }

    @Override
    public void onFragmentDeactivated() {
        // Only a page that was really active tells CommandsSender to stop, so a page that was
        // never shown does not end a call.
        if (!onFragmentDeactivatedBase())
            return;
        mControlsView.deactivate();
    }
}
