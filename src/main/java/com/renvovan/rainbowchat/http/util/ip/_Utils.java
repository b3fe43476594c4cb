/*
 * Turns a looked-up country into a display value, mapping null or blank to "未知" and trimming
 * anything else.
 */
package com.renvovan.rainbowchat.http.util.ip;

/**
 * IP定位结果的辅助方法。
 */
public class _Utils
{
	/** 用户的注册地区：IP查出的国家/地区，查不到时为"未知"。 */
	public static String checkChinaArea(String country)
	{
		return country == null || country.trim().length() == 0 ? "未知" : country.trim();
	}
}
