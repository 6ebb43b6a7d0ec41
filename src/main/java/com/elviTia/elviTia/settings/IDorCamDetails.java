package com.elviTia.elviTia.settings;

/**
 * One entry of the CameraSettings array, as IDorDataHelper.getDefinedCams reads it.
 */
public class IDorCamDetails {
	public String camName;
	public String camUrl;
	public String camUser;
	public String camPass;
	public String camRealm;
	public int camId;
}
