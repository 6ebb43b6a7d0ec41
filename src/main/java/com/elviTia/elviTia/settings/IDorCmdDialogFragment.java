package com.elviTia.elviTia.settings;

import android.app.Activity;
import android.app.DialogFragment;

/**
 * The controls shown as a dialog over the main screen.
 */
public class IDorCmdDialogFragment extends DialogFragment {
    public void show(Activity activity) {
        show(activity.getFragmentManager(), "CmdDlg");
    }
}
