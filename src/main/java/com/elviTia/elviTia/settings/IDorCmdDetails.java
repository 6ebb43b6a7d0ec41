package com.elviTia.elviTia.settings;

import org.json.JSONObject;

/**
 * One entry of the CmdSettings array, under the keys IDorSettingsActivity.createNewCmdObject
 * writes. A null object gives an empty, invalid command.
 */
public class IDorCmdDetails implements Cloneable {
	public enum CmdWrType {
		kCmdWrIDM,
		kCmdWrIDMP
	}

	public String name;
	public String dtmfOn;
	public String dtmfOff;
	public String titleOn;
	public String titleOff;
	public boolean isSwitchGuiElement;
	public boolean isSwitchOn;
	/**
	 * True when the command is sent as DTMF by the door, false when it goes to a wall relay.
	 */
	public boolean isDca = true;
	public CmdWrType relayType = CmdWrType.kCmdWrIDM;
	public String controllerHost;
	/**
	 * "" when not set, since CommandsSender compares ports with equals.
	 */
	public String controllerPort;
	public String controllerRelay;
	public String controllerUser;
	public String controllerPass;
	public boolean isValid;
	/**
	 * The request CommandsSender sends to the wall relay for this command.
	 */
	public String requestString;
	private String color;

	public IDorCmdDetails(JSONObject cmd) {
		if (cmd == null) {
			return;
		}
		name = optString(cmd, "CmdText");
		dtmfOn = optString(cmd, "DTMFCmdOn");
		dtmfOff = optString(cmd, "DTMFCmdOff");
		titleOn = optString(cmd, "ImgCmdOn");
		titleOff = optString(cmd, "ImgCmdOff");
		isSwitchGuiElement = cmd.optBoolean("IsSwitch", false);
		color = optString(cmd, "CmdColor");
		relayType = cmd.optInt("CmdWrType", 0) == 1 ? CmdWrType.kCmdWrIDMP : CmdWrType.kCmdWrIDM;
		isDca = cmd.optBoolean("CmdCtrlType", true);
		controllerHost = optString(cmd, "WrHost");
		controllerPort = cmd.optString("WrPort", "");
		controllerRelay = optString(cmd, "WrRelay");
		controllerUser = optString(cmd, "WrUser");
		controllerPass = optString(cmd, "WrPass");
		isSwitchOn = cmd.optBoolean("IsSwitchOn", false);
		isValid = !isEmpty(name) && (isDca ? !isEmpty(dtmfOn) : !isEmpty(controllerHost) && !isEmpty(controllerRelay));
	}

	private static String optString(JSONObject obj, String key) {
		return obj.isNull(key) ? null : obj.optString(key);
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public boolean isRedButton() {
		return "red".equals(color);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
