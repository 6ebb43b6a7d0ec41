package com.elviTia.elviTia.autodiscovery;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elviTia.elviTia.R;
import com.elviTia.elviTia.settings.IDorDataHelper;
import com.elviTia.elviTia.utils.GuiUtils;
import com.elviTia.elviTia.utils.IFragmentActivationListener;

/**
 * Last wizard page: when activated, it marks the SIP config as changed and opens the main activity
 * 2 s later.
 */
public class AutoDiscoveryCompletedFragment extends Fragment implements IFragmentActivationListener
{

    private Handler mHandler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.autodiscovery_completed_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onFragmentActivated()
    {
        // mHandler stays non-null while a start is pending, so repeated activation neither
        // schedules a second start nor sets the SIP flag again.
        if (mHandler != null)
            return;

        //We need to trigger the handler only once

        //prepare the settings for the sip to register
        IDorDataHelper.getInstance().hasSipCfgChanged = true;

        //post the message on Handler to start the Main Activity after 2 seconds
        mHandler = new Handler();
        // Delay in milliseconds before the main activity is started; if the fragment is detached
        // by then, or the user went back to an earlier page, nothing is started.
        mHandler.postDelayed(new Runnable()
                             {
                                 @Override
                                 public void run()
                                 {
                                     //set the mHandler to null so a later onFragmentActivated
                                     //can trigger it again
                                     mHandler = null;

                                     //only if the getActivity() is not null and this page is still shown we would start the main activity
                                     if(getActivity()!=null && getUserVisibleHint())
                                         GuiUtils.startMainActivity(getActivity(), null);
                                 }
                             }

                , 2000);
    }
}
