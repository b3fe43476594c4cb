/*
 * Full group member record: the uid comes from GroupMember4Cache, and this class adds the in-group
 * nickname, group id and avatar file name, so a member can be used wherever the cache type is
 * expected.
 */
package com.renvovan.rainbowchat.http.logic.dto;

import com.renvovan.rainbowchat.cache.dto.GroupMember4Cache;

/**
 * 群成员信息（user_uid继承自GroupMember4Cache）.
 * The JSON keys are the field names: user_uid, nickname, g_id, userAvatarFileName.
 */
public class GroupMemberEntity extends GroupMember4Cache
{
	/** 群内昵称（未设置时为用户昵称） */
	private String nickname;
	/** 所在群的id */
	private String g_id;
	/** 用户头像文件名 */
	private String userAvatarFileName;

	public GroupMemberEntity()
	{
	}

	public String getNickname()
	{
		return nickname;
	}

	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}

	public String getG_id()
	{
		return g_id;
	}

	public void setG_id(String g_id)
	{
		this.g_id = g_id;
	}

	public String getUserAvatarFileName()
	{
		return userAvatarFileName;
	}

	public void setUserAvatarFileName(String userAvatarFileName)
	{
		this.userAvatarFileName = userAvatarFileName;
	}
}
