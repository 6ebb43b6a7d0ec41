package com.elviTia.elviTia.autodiscovery;

import android.support.v4.app.Fragment;

import com.elviTia.elviTia.utils.IFragmentActivationListener;

public class MasterPasswordFragment extends Fragment implements IFragmentActivationListener {
    @Override
    public void onFragmentActivated() {
    }
}
