/*
 * Shows a password prompt that opens either the settings screen or the controls screen once the
 * entered text matches the master password held by IDorDataHelper. The caller sets title and
 * isSettingAccess before the dialog's view is created, because onCreateView reads title and
 * checkPassword reads isSettingAccess. The OK button and the keyboard's Enter or Done action both
 * go through checkPassword. Both the Cancel button and a successful check close the dialog by
 * looking it up under the "CmdPassDlg" tag, so it has to be shown with that tag or it stays open.
 */
package com.elviTia.elviTia.settings;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elviTia.elviTia.IMainActivity;
import com.elviTia.elviTia.R;

public class IDorCmdPassDialogFragment extends DialogFragment {
    /**
     * Chooses the screen opened after a correct password: settings when true, controls when false.
     */
    public boolean isSettingAccess = false;
    /**
     * String resource id used as the dialog title; it is read when the view is created, so later
     * changes have no effect.
     */
    public int title = R.string.control_access_password;
    private EditText etvPass;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle(title);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.dialog_background);
        View view = inflater.inflate(R.layout.cmd_pass_frag, container);

        Button btnCancel = view.findViewById(R.id.exitButton);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is found by tag instead of calling dismiss() on itself, so nothing
                // happens if it was added under another tag.
                Fragment f = getFragmentManager().findFragmentByTag("CmdPassDlg");
                if (f != null) ((DialogFragment) f).dismiss();
            }
        });
        Button btnOK = view.findViewById(R.id.okButton);
        etvPass = view.findViewById(R.id.cmdPassInput);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPassword();
            }
        });
        etvPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter key or the IME "done" action submits the password
                if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    // Returns true only on a match, which consumes the key event; a wrong password
                    // returns false, so the default editor handling still runs.
                    return checkPassword();
                }
                return false;
            }
        });
        return view;
    }

    /**
     * Returns whether the password matched, so the editor listener can report whether it handled
     * the event; etvPass is set in onCreateView, so this must run only after the view exists.
     */
    private boolean checkPassword() {
        IMainActivity activity = (IMainActivity)getActivity();
        if (IDorDataHelper.getInstance().masterPasswordMatches(etvPass.getText().toString())) {
            Fragment f = getFragmentManager().findFragmentByTag("CmdPassDlg");
            if (f != null) ((DialogFragment) f).dismiss();

            // The activity is cast to IMainActivity, so the dialog can only be hosted by an
            // activity that implements it.
            if (isSettingAccess)
                activity.showSettingsScreen();
            else
                activity.showControlsScreen();
            return true;
        }
        else {
            Toast.makeText(getActivity(), R.string.wrong_password, Toast.LENGTH_LONG).show();
            return false;
        }
    }

}
