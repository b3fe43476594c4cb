/* Stand-in for the maker's in-house framework (com.eva.framework.dto): a login request. */
package com.eva.framework.dto;

public class LoginInfo2
{
	private String loginName;
	private String loginPsw;
	private String clientVersion;
	private String deviceInfo;
	private String deviceID;
	private boolean iOS;

	public String getLoginName() { return loginName; }
	public void setLoginName(String loginName) { this.loginName = loginName; }
	public String getLoginPsw() { return loginPsw; }
	public void setLoginPsw(String loginPsw) { this.loginPsw = loginPsw; }
	public String getClientVersion() { return clientVersion; }
	public void setClientVersion(String clientVersion) { this.clientVersion = clientVersion; }
	public String getDeviceInfo() { return deviceInfo; }
	public void setDeviceInfo(String deviceInfo) { this.deviceInfo = deviceInfo; }
	public String getDeviceID() { return deviceID; }
	public void setDeviceID(String deviceID) { this.deviceID = deviceID; }
	public boolean isIOS() { return iOS; }
	public void setIOS(boolean iOS) { this.iOS = iOS; }
}
