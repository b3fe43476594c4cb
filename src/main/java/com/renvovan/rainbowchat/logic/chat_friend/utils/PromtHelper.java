/*
 * Plays the device's default notification sound once as a new-message cue, and does nothing when
 * no ringtone can be resolved.
 */
package com.renvovan.rainbowchat.logic.chat_friend.utils;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;

/**
 * 新消息提示音.
 */
public class PromtHelper
{
	/** 播放系统默认的通知提示音（系统没有时不响）. */
	public static void messagePromt(Context context)
	{
		Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		if (ringtone != null)
			ringtone.play();
	}
}
