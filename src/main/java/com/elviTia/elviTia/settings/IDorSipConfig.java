/*
 * Loads the SIP settings into two in-memory maps when constructed: strings for the keys in
 * sipStrSettingNames, and booleans for sipBoolSettingNames with index-matched defaults. Getters
 * and setters then act only on these maps, so setters never write back to SharedPreferences. The
 * autodiscovery arrays have the same lengths as their plain counterparts (13 and 6). Validation
 * and port parsing read from the maps.
 */
package com.elviTia.elviTia.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class IDorSipConfig {

	public static String[] sipStrSettingNames = {
		"sip_username",
		"sip_password",
		"sip_host",
		"sip_auth_name",
		"sip_server_port",
		"sip_main_door_msn",
		"sip_open_door_dtmf",
		"sip_answer_door_dtmf",
		"sip_hangup_dtmf",
		"sip_dtmf_delay",
		"sip_cmd_server_msn",
		"sip_concierge_button_name",
		"SIPServerDeviceId"
	};
	public static String[] sipAutodiscoveryStrSettingNames = {
		"sip_username",
		"sip_password",
		"SIPServerURL",
		"SIPAuthName",
		"SIPServerPort",
		"MainDoorMSN", 
		"OpenDoorDTMF", 
		"AnswerDoorDTMF", 
		"HangUpDTMF", 
		"DelayDTMF", 
		"CommandsServerMSN", 
		"CallButtonName", 
		"SIPServerDeviceId"
	};
	public static String[] sipBoolSettingNames = {
		"sip_mode",
		"IsSilentModeOn",
		"sip_door_system_type",
		"provide_haptic_feedback",
		"SIPNotificationBasedSystem",
		"sip_concierge_call"
	};
	
	public static String[] sipAutodiscoveryBoolSettingNames = {
		"SIPUseOnlyUdp",
		"IsSilentModeOn",
		"SIPDoorSystemType", 
		"provide_haptic_feedback", 
		"SIPNotificationBasedSystem",
		"SIPAllowMakeCall"
	};
	
	/**
	 * Matched by position to sipBoolSettingNames: entry i is the default for name i. For example,
	 * sip_door_system_type defaults to true and sip_mode to false. A name added without a default
	 * here makes getPrefValues index past the end.
	 */
	public static boolean[] sipBoolDefaultValues = {
		false,
		false,
		true,
		true,
		false,
		true
	};
	
	/**
	 * The basic list (4 keys) and the advanced list (9 keys) together hold exactly the 13 keys of
	 * sipStrSettingNames.
	 */
	public static String[] sipStrBasicSettingNames = {
		"sip_username",
		"sip_password",
		"sip_host",
		"sip_auth_name"
	};
	
	public static String[] sipStrAdvSettingNames = {
		"sip_server_port",
		"sip_main_door_msn",
		"sip_open_door_dtmf",
		"sip_answer_door_dtmf",
		"sip_hangup_dtmf",
		"sip_dtmf_delay",
		"sip_cmd_server_msn",
		"sip_concierge_button_name",
		"SIPServerDeviceId"
	};
	
	private HashMap<String, String> sipStrMap = new HashMap<String, String>();
	private HashMap<String, Boolean> sipBoolMap = new HashMap<String, Boolean>();

	private static int kDefaultSipPortNumber = 5060;
	/**
	 * Any port value of 30 or below is replaced by the default 5060.
	 */
	private static int kMinSipPortNumber = 30;
	
	public static boolean hasSetTheDefaultValues(Context context){
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context); 
		// The presence of sip_server_port is used as the marker that defaults have been stored.
		return (sharedPref.getString("sip_server_port", null) != null);
	}
	
	public IDorSipConfig(Context context) {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context); 
		getPrefValues(sharedPref);
		
	}
	private void getPrefValues(SharedPreferences sharedPref) {
		// index advances in step with sipBoolSettingNames so that each name picks up the default
		// at the same position.
		int index = 0;
		List<String> sipSettings = Arrays.asList(sipStrSettingNames);
		for (String picked : sipSettings) {
			sipStrMap.put(picked, sharedPref.getString(picked, null));
		}

		sipSettings = Arrays.asList(sipBoolSettingNames);
		for (String picked : sipSettings) {
			sipBoolMap.put(picked, sharedPref.getBoolean(picked, sipBoolDefaultValues[index]));
			index++;
		}

	}

	public String getSipStrValue(String key) {
		// Returns null both for a key not loaded here and for a preference that was never set.
		return sipStrMap.get(key);
	}

	public Boolean getSipBoolValue(String key) {
		return sipBoolMap.get(key);
	}
	
	public void setSipStrValue(String key, String value) {
		// Changes only this instance's map, not the stored preferences.
		sipStrMap.put(key, value);
	}
	
	public void setSipBoolValue(String key, Boolean value) {
		sipBoolMap.put(key, value);
	}
	

	/**
	 * Username, password and host must be non-empty. The auth name and port are not required.
	 */
	public Boolean areSipSettingsValid() {
		if (getSipStrValue("sip_username") == null
				|| getSipStrValue("sip_username").length() <= 0)
			return false;
		if (getSipStrValue("sip_password") == null
				|| getSipStrValue("sip_password").length() <= 0)
			return false;
		if (getSipStrValue("sip_host") == null
				|| getSipStrValue("sip_host").length() <= 0)
			return false;

		return true;
	}

	/**
	 * For example, null, "" or "30" gives 5060, and "5070" gives 5070. Non-numeric text makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	public int getSipPort() {
		String sipPortStr = getSipStrValue("sip_server_port");
		if (sipPortStr == null || sipPortStr.length() <= 0
			|| (Integer.valueOf(sipPortStr) <= kMinSipPortNumber))
			return kDefaultSipPortNumber;

		return Integer.valueOf(sipPortStr);
	}

	public String getSipDomain() {
		String sipHostStr = getSipStrValue("sip_host");
		// An unset or empty host gives null rather than an empty string.
		if (sipHostStr == null || sipHostStr.length() <= 0)
			return null;

		return sipHostStr;
	}
}
