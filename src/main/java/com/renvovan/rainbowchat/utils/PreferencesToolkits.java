/*
 * Reads per-group settings from the app's private preferences file.
 */
package com.renvovan.rainbowchat.utils;

import android.content.Context;

/**
 * 应用的本地偏好设置（SharedPreferences "rainbowchat_prefs"）。
 */
public class PreferencesToolkits
{
	public final static String PREFS_NAME = "rainbowchat_prefs";

	/** 群消息提示音是否打开（键 "group_msg_tone_"+gid，未设置时为打开），关闭即该群免打扰 */
	public static boolean isGroupMsgToneOpen(Context context, String gid)
	{
		// A group never set reads as open. The key is the fixed prefix followed by gid.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("group_msg_tone_" + gid, true);
	}
}
