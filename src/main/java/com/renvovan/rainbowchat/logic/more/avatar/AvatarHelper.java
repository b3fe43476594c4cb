package com.renvovan.rainbowchat.logic.more.avatar;

import android.content.Context;

import com.renvovan.rainbowchat.MyApplication;

/**
 * 用户头像：本地缓存目录、从服务端下载的地址.
 */
public class AvatarHelper
{
	/** 头像的本地缓存目录（应用缓存目录下的avatar/，带末尾/） */
	public static String getUserAvatarSavedDirHasSlash(Context context)
	{
		return context.getCacheDir().getAbsolutePath() + "/avatar/";
	}

	/** 用户头像的下载地址（/UserAvatarDownloader，action=ad） */
	public static String getUserAvatarDownloadURL(Context context, String uid)
	{
		return MyApplication.AVATAR_DOWNLOAD_CONTROLLER_URL_ROOT + "?action=ad&user_uid=" + uid;
	}
}
