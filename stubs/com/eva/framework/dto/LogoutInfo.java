/* Stand-in for the maker's in-house framework (com.eva.framework.dto): a logout request. */
package com.eva.framework.dto;

public class LogoutInfo
{
	private String uid;
	private int osType;
	private String deviceInfo;
	private boolean iOS;

	public String getUid() { return uid; }
	public void setUid(String uid) { this.uid = uid; }
	public int getOsType() { return osType; }
	public void setOsType(int osType) { this.osType = osType; }
	public String getDeviceInfo() { return deviceInfo; }
	public void setDeviceInfo(String deviceInfo) { this.deviceInfo = deviceInfo; }
	public boolean isIOS() { return iOS; }
	public void setIOS(boolean iOS) { this.iOS = iOS; }
}
