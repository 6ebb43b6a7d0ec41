/*
 * Second wizard step: collects the server, user and password and asks AutoDiscoveryManager to
 * fetch and store the controller's settings, with itself as the listener. While the request runs,
 * the progress view shows and the connect button is disabled. The result callbacks undo that, then
 * either move the wizard to the master password page or show a failure toast. Fields left empty
 * stop the request before it starts.
 */
package com.elviTia.elviTia.autodiscovery;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elviTia.elviTia.R;
import com.elviTia.elviTia.utils.GuiUtils;
import com.elviTia.elviTia.utils.IFragmentActivationListener;

/**
 * Second wizard page: fetches the controller's settings for the server, user name and password
 * given, then goes on to the master password page.
 */
public class ServerAndCredentialsFragment extends Fragment implements IFragmentActivationListener, IAutoDiscoveryListener {
    private EditText mServer;
    private EditText mUser;
    private EditText mPassword;
    private View mConnectButton;
    private View mProgress;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.autodiscovery_server_fragment, container, false);
        mServer = view.findViewById(R.id.autoDiscoveryServer);
        mUser = view.findViewById(R.id.autoDiscoveryUser);
        mPassword = view.findViewById(R.id.autoDiscoveryPassword);
        mProgress = view.findViewById(R.id.autoDiscoveryProgress);
        mConnectButton = view.findViewById(R.id.autoDiscoveryConnectButton);
        mConnectButton.setOnClickListener(v -> connect());
        return view;
    }

    private void connect() {
        // Server and user are trimmed, but the password is used as typed, so spaces in it are
        // kept.
        String server = mServer.getText().toString().trim();
        String user = mUser.getText().toString().trim();
        String password = mPassword.getText().toString();
        // If any of the three is empty, only a toast is shown and no request is made.
        if (server.isEmpty() || user.isEmpty() || password.isEmpty()) {
            GuiUtils.showLongToast(getActivity(), getString(R.string.autodiscovery_empty_field));
            return;
        }
        // Disabling the button before the request prevents a second request while one is pending;
        // both callbacks enable it again.
        setFetching(true);
        AutoDiscoveryManager.getInstance().startAutoDiscovery(server, user, password, this);
    }

    private void setFetching(boolean fetching) {
        mProgress.setVisibility(fetching ? View.VISIBLE : View.GONE);
        mConnectButton.setEnabled(!fetching);
    }

    @Override
    public void onSuccesfullAutoDiscovery() {
        setFetching(false);
        // The fragment may have left its activity while the request ran; then the wizard is not
        // moved.
        if (getActivity() != null)
            ((INavigationListener) getActivity()).goToPage(EAutoDiscoveryPage.MasterPassword);
    }

    @Override
    public void onFailedAutoDiscovery() {
        setFetching(false);
        if (getActivity() != null)
            GuiUtils.showLongToast(getActivity(), getString(R.string.autodiscovery_failed));
    }

    /**
     * The wizard only starts full discovery, so this answer is ignored here.
     */
    @Override
    public void isSyncingRequired(boolean value) {
        // Only the sync check asks this.
    }

    @Override
    public void onFragmentActivated() {
        // Nothing to prepare: the fields keep what was typed.
    }
}
