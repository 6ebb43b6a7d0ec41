/*
 * Shows ControlsView in a dialog over the activity under the tag "CmdDlg". The view is activated
 * from the dialog's show listener and deactivated when the dialog is dismissed, so CommandsSender
 * is in use only while the dialog is visible.
 */
package com.elviTia.elviTia.settings;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elviTia.elviTia.R;
import com.elviTia.elviTia.controlsFragment.ControlsView;

/**
 * The controls shown as a dialog over the main screen.
 */
public class IDorCmdDialogFragment extends DialogFragment {
    private ControlsView mControlsView;

    public void show(Activity activity) {
        show(activity.getFragmentManager(), "CmdDlg");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog already exists when the view is created, so its title and background can be
        // set here.
        getDialog().setTitle(R.string.controls);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.dialog_background);
        mControlsView = (ControlsView) inflater.inflate(R.layout.controls_view, container, false);
        // activated once the dialog shows, so the progress of the relay poll shows over it
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mControlsView.activate(getActivity());
            }
        });
        return mControlsView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // This undoes the activate from the show listener: CommandsSender drops the view and the
        // call ends.
        mControlsView.deactivate();
    }
}
