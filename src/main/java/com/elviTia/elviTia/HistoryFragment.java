/*
 * Shows the recorded calls as a list that is rebuilt on each activation. It reads the call array
 * from IDorDataHelper, walks it from the last entry to the first and adds one two-line row per
 * call: the door's name or the number, then the time and the kind of call. Activation passes
 * through BaseFragment's gate. Deactivation only clears that state, so the rows stay until the
 * next activation rebuilds them.
 */
package com.elviTia.elviTia;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elviTia.elviTia.settings.IDorDataHelper;
import com.elviTia.elviTia.settings.IDorDoorDetails;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.Date;

/**
 * The call history page of MainActivity: the calls IDorSipService recorded, newest first, read
 * again each time the page is activated.
 */
public class HistoryFragment extends BaseFragment implements IChildFragment {
    @Override @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.history_fragment, container, false);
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
        LinearLayout list = getView().findViewById(R.id.historyList);
        // Each activation rebuilds the list from scratch, so the old rows go first or they would
        // appear twice.
        list.removeAllViews();
        JSONArray calls = IDorDataHelper.getInstance().getCallHistory();
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // Walking backwards puts the last recorded call on top: with three calls the rows come
        // from indices 2, 1, 0.
        for (int i = calls.length() - 1; i >= 0; i--) {
            JSONObject call = calls.optJSONObject(i);
            String number = call.optString("Number");
            // The door's name where one has this number, else the number itself.
            IDorDoorDetails door = IDorDataHelper.getInstance().getCallingDoor(number);
            // "out" means outgoing whatever Answered says. Any other direction is answered when
            // Answered is true, else missed, since optBoolean yields false for a missing key.
            int kind = "out".equals(call.optString("Direction")) ? R.string.history_outgoing
                    : call.optBoolean("Answered") ? R.string.history_answered : R.string.history_missed;
            // The list is passed as parent only for layout parameters; addView below attaches the
            // row.
            View row = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, list, false);
            ((TextView) row.findViewById(android.R.id.text1)).setText(door == null || TextUtils.isEmpty(door.getName()) ? number : door.getName());
            ((TextView) row.findViewById(android.R.id.text2)).setText(format.format(new Date(call.optLong("Time"))) + "  " + getString(kind));
            list.addView(row);
        }
        // The empty notice is shown only when the array has no entries at all.
        getView().findViewById(R.id.historyEmpty).setVisibility(calls.length() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFragmentDeactivated() {
        onFragmentDeactivatedBase();
    }
}
