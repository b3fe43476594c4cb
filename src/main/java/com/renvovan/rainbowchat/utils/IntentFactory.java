/*
 * Builds explicit intents for the app's screens, each carrying the extra keys its screen reads.
 * The keys are plain strings shared with those screens, so renaming one here means renaming it
 * where it is read.
 */
package com.renvovan.rainbowchat.utils;

import android.app.Activity;
import android.content.Intent;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.ChatActivity;
import com.renvovan.rainbowchat.logic.chat_group.GroupChatActivity;
import com.renvovan.rainbowchat.logic.chat_guest.TempChatActivity;
import com.renvovan.rainbowchat.logic.common.CommonWebActivity;
import com.renvovan.rainbowchat.logic.more.HelpActivity;
import com.renvovan.rainbowchat.logic.profile.PVoiceViewActivity;
import com.renvovan.rainbowchat.logic.profile.PhotosViewActivity;
import com.renvovan.rainbowchat.logic.sns_friend.FindFriendActivity;
import com.renvovan.rainbowchat.logic.sns_friend.FriendInfoActivity;
import com.renvovan.rainbowchat.logic.sns_friend.VerificationRemindersActivity;

/**
 * 打开各界面的Intent.
 */
public class IntentFactory
{
	/** 加好友请求（验证提醒）界面 */
	public static Intent createVerificationRemindersActivityIntent(Activity activity)
	{
		// No extras are needed, because that screen looks up the local user itself.
		return new Intent(activity, VerificationRemindersActivity.class);
	}

	/** 与好友聊天的界面 */
	public static Intent createChatIntent(Activity activity, String friendUid)
	{
		// The friend's uid goes under "uid".
		return new Intent(activity, ChatActivity.class).putExtra("uid", friendUid);
	}

	/** 临时聊天（非好友）的界面 */
	public static Intent createTempChatIntent(Activity activity, String uid, String nickname)
	{
		// Both values are passed, under "uid" and "nickname".
		return new Intent(activity, TempChatActivity.class).putExtra("uid", uid).putExtra("nickname", nickname);
	}

	/** 用户资料界面 */
	public static Intent createFriendInfoIntent(Activity activity, RosterElementEntity friendInfo)
	{
		// FriendInfoActivity reads this back with getSerializableExtra and casts it, so the entity
		// must stay Serializable and non-null.
		return new Intent(activity, FriendInfoActivity.class).putExtra("friendInfo", friendInfo);
	}

	/** 群聊界面 */
	public static Intent createGroupChatIntent(Activity activity, String gid, String gname)
	{
		// gid and gname go under keys of the same names.
		return new Intent(activity, GroupChatActivity.class).putExtra("gid", gid).putExtra("gname", gname);
	}

	/** 帮助界面（intent带上调用方给的类型和标志，帮助界面此处未用到它们） */
	public static Intent createHelpActivityIntent(Activity activity, int helpType, boolean flag)
	{
		return new Intent(activity, HelpActivity.class).putExtra("helpType", helpType).putExtra("flag", flag);
	}

	/** 显示一个网页的界面 */
	public static Intent createCommonWebActivityIntent(Activity activity, String url)
	{
		// The page address goes under "url".
		return new Intent(activity, CommonWebActivity.class).putExtra("url", url);
	}

	/** 查找好友界面 */
	public static Intent createFindFriendIntent(Activity activity)
	{
		// No extras are needed, because that screen shows only its title.
		return new Intent(activity, FindFriendActivity.class);
	}

	/** 用户的照片列表界面（返回RESULT_OK时带上数量"__current_count_"） */
	public static Intent createPhotosViewActivityIntent(Activity activity, String uid, boolean canMgr)
	{
		// PhotosViewActivity reads "uid"; "canMgr" is carried but not read there.
		return new Intent(activity, PhotosViewActivity.class).putExtra("uid", uid).putExtra("canMgr", canMgr);
	}

	/** 用户的语音列表界面（返回RESULT_OK时带上数量"__current_count_"） */
	public static Intent createPVoiceViewActivityIntent(Activity activity, String uid, boolean canMgr)
	{
		// Takes the same extras as the photo intent, because PVoiceViewActivity reuses that
		// screen.
		return new Intent(activity, PVoiceViewActivity.class).putExtra("uid", uid).putExtra("canMgr", canMgr);
	}
}
