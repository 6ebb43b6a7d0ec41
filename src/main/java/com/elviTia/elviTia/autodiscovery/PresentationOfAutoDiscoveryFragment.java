package com.elviTia.elviTia.autodiscovery;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elviTia.elviTia.R;
import com.elviTia.elviTia.utils.IFragmentActivationListener;

/**
 * First wizard page: says what the wizard does and goes on to the server page.
 */
public class PresentationOfAutoDiscoveryFragment extends Fragment implements IFragmentActivationListener {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.autodiscovery_presentation_fragment, container, false);
        view.findViewById(R.id.autoDiscoveryStartButton).setOnClickListener(v ->
                ((INavigationListener) getActivity()).goToPage(EAutoDiscoveryPage.ServerAndCredentials));
        return view;
    }

    @Override
    public void onFragmentActivated() {
        // Nothing to prepare: the page only explains the wizard.
    }
}
