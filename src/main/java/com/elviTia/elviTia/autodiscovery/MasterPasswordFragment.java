package com.elviTia.elviTia.autodiscovery;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elviTia.elviTia.R;
import com.elviTia.elviTia.settings.IDorDataHelper;
import com.elviTia.elviTia.utils.IFragmentActivationListener;

/**
 * Third wizard page: stores the master password that guards the controls and the settings (empty
 * means none), then goes on to the completed page.
 */
public class MasterPasswordFragment extends Fragment implements IFragmentActivationListener {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.autodiscovery_master_password_fragment, container, false);
        final EditText password = view.findViewById(R.id.autoDiscoveryMasterPassword);
        view.findViewById(R.id.autoDiscoveryMasterPasswordButton).setOnClickListener(v -> {
            IDorDataHelper.getInstance().setMasterPassword(password.getText().toString());
            ((INavigationListener) getActivity()).goToPage(EAutoDiscoveryPage.Completed);
        });
        return view;
    }

    @Override
    public void onFragmentActivated() {
        // Nothing to prepare: the password is read when the button is pressed.
    }
}
