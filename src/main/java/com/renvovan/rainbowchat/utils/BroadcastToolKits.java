/*
 * Registers and unregisters receivers for the group avatar cache reset broadcast.
 */
package com.renvovan.rainbowchat.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * 应用内广播的注册/注销。
 */
public class BroadcastToolKits
{
	/** 重置群头像缓存的广播（extra "gid" 为群id） */
	public final static String BROADCAST_RESET_GROUP_AVATAR_CACHE = "com.renvovan.rainbowchat.RESET_GROUP_AVATAR_CACHE";

	/**
	 * The filter matches only that one action. The caller owns the receiver and must pass the same
	 * one to the unregister method.
	 */
	public static void resetGroupAvatarCache_REGISTER(Context context, BroadcastReceiver receiver)
	{
		IntentFilter filter = new IntentFilter(BROADCAST_RESET_GROUP_AVATAR_CACHE);
		// 仅本应用内的广播（API 33起须注明）
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			context.registerReceiver(receiver, filter);
	}

	public static void resetGroupAvatarCache_UNREGISTER(Context context, BroadcastReceiver receiver)
	{
		// A null receiver is ignored. Android throws IllegalArgumentException for a receiver that
		// was never registered.
		if (receiver != null)
			context.unregisterReceiver(receiver);
	}
}
