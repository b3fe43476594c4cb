/*
 * Holds only a static helper that builds a group's avatar download URL.
 */
package com.renvovan.rainbowchat.logic.sns_group;

import android.content.Context;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;

/**
 * 群组（群列表界面不在本工程中，这里只有它的群头像地址方法）.
 */
public class GroupsActivity
{
	/** 群头像的下载地址（/BinaryDownloader，action=gavartar_d，文件名为"群id.jpg"） */
	public static String getGroupAvatarDownloadURL(Context context, String gid)
	{
		RosterElementEntity u = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		// The local user's uid goes in user_uid, or an empty value when none is known. A gid of
		// "g7" gives file_name=g7.jpg.
		return MyApplication.BBONERAY_DOWNLOAD_CONTROLLER_URL_ROOT + "?action=gavartar_d&user_uid=" + (u == null ? "" : u.getUser_uid())
				+ "&file_name=" + gid + ".jpg";
	}
}
