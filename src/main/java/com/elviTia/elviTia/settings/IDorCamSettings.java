package com.elviTia.elviTia.settings;

import android.preference.PreferenceFragment;

public class IDorCamSettings extends PreferenceFragment {
}
