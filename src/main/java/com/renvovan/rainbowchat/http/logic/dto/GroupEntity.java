/*
 * Plain bean for a group's basic data sent to clients as JSON. Every field, counts and status
 * included, is a string named as its JSON key. isWorldChat tests for the one group id set aside
 * for the world channel. The invited-group notice copies all fourteen fields through these
 * accessors.
 */
package com.renvovan.rainbowchat.http.logic.dto;

import java.io.Serializable;

/**
 * 群基本信息（由fastjson/Gson序列化后发给客户端）.
 */
public class GroupEntity implements Serializable
{
	/** 世界频道的群id */
	public final static String WORLD_CHAT_GID = "-1";

	/** 群id */
	private String g_id;
	/** 群状态（1正常，-1已解散） */
	private String g_status;
	/** 群名称 */
	private String g_name;
	/** 群主uid */
	private String g_owner_user_uid;
	/** 群公告 */
	private String g_notice;
	/** 最大成员数 */
	private String max_member_count;
	/** 当前成员数 */
	private String g_member_count;
	/** 群主昵称 */
	private String g_owner_name;
	/** 本人在群内的昵称 */
	private String nickname_ingroup;
	/** 群公告更新时间 */
	private String g_notice_updatetime;
	/** 群公告更新者uid */
	private String g_notice_updateuid;
	/** 群公告更新者昵称 */
	private String g_notice_updatenick;
	/** 建群时间 */
	private String create_time;
	/** 本人是否在群内 */
	private String imIsInGroup;

	public String getG_id()
	{
		return g_id;
	}

	public void setG_id(String g_id)
	{
		this.g_id = g_id;
	}

	public String getG_status()
	{
		return g_status;
	}

	public void setG_status(String g_status)
	{
		this.g_status = g_status;
	}

	public String getG_name()
	{
		return g_name;
	}

	public void setG_name(String g_name)
	{
		this.g_name = g_name;
	}

	public String getG_owner_user_uid()
	{
		return g_owner_user_uid;
	}

	public void setG_owner_user_uid(String g_owner_user_uid)
	{
		this.g_owner_user_uid = g_owner_user_uid;
	}

	public String getG_notice()
	{
		return g_notice;
	}

	public void setG_notice(String g_notice)
	{
		this.g_notice = g_notice;
	}

	public String getMax_member_count()
	{
		return max_member_count;
	}

	public void setMax_member_count(String max_member_count)
	{
		this.max_member_count = max_member_count;
	}

	/**
	 * Counts are strings, so callers must parse them before comparing: as text "9" sorts after
	 * "10".
	 */
	public String getG_member_count()
	{
		return g_member_count;
	}

	public void setG_member_count(String g_member_count)
	{
		this.g_member_count = g_member_count;
	}

	public String getG_owner_name()
	{
		return g_owner_name;
	}

	public void setG_owner_name(String g_owner_name)
	{
		this.g_owner_name = g_owner_name;
	}

	/**
	 * Holds the requesting user's own in-group nickname, so the same group can carry different
	 * values for different members.
	 */
	public String getNickname_ingroup()
	{
		return nickname_ingroup;
	}

	public void setNickname_ingroup(String nickname_ingroup)
	{
		this.nickname_ingroup = nickname_ingroup;
	}

	public String getG_notice_updatetime()
	{
		return g_notice_updatetime;
	}

	public void setG_notice_updatetime(String g_notice_updatetime)
	{
		this.g_notice_updatetime = g_notice_updatetime;
	}

	public String getG_notice_updateuid()
	{
		return g_notice_updateuid;
	}

	public void setG_notice_updateuid(String g_notice_updateuid)
	{
		this.g_notice_updateuid = g_notice_updateuid;
	}

	public String getG_notice_updatenick()
	{
		return g_notice_updatenick;
	}

	public void setG_notice_updatenick(String g_notice_updatenick)
	{
		this.g_notice_updatenick = g_notice_updatenick;
	}

	public String getCreate_time()
	{
		return create_time;
	}

	public void setCreate_time(String create_time)
	{
		this.create_time = create_time;
	}

	public String getImIsInGroup()
	{
		return imIsInGroup;
	}

	public void setImIsInGroup(String imIsInGroup)
	{
		this.imIsInGroup = imIsInGroup;
	}

	/**
	 * 指定的群id是否是世界频道.
	 */
	public static boolean isWorldChat(String gid)
	{
		// equals is called on the constant, so isWorldChat(null) is false and only the exact
		// string "-1" gives true.
		return WORLD_CHAT_GID.equals(gid);
	}
}
