/*
 * Group data plus the inviter's uid and nickname, sent to a user invited into a group; the session
 * list reads g_id and g_name from its JSON.
 */
package com.renvovan.rainbowchat.im.dto;

import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;

/**
 * "你被邀请入群"通知（服务端发给被邀请者，类型46）：群信息加上邀请者.
 * initveBeNickName is spelled as its callers spell it; it is also the JSON key.
 */
public class CMDBody4MyselfBeInvitedGroupResponse extends GroupEntity
{
	/** 邀请者uid */
	private String inviteBeUid;
	/** 邀请者昵称 */
	private String initveBeNickName;

	/**
	 * 复制群信息的所有字段.
	 */
	public static CMDBody4MyselfBeInvitedGroupResponse copyFrom(GroupEntity g)
	{
		// Copies each of the fourteen GroupEntity fields by hand, so a field added to GroupEntity
		// must be added here too or it is lost. The inviter fields stay null for the caller to
		// set, and a null g throws NullPointerException.
		CMDBody4MyselfBeInvitedGroupResponse r = new CMDBody4MyselfBeInvitedGroupResponse();
		r.setG_id(g.getG_id());
		r.setG_status(g.getG_status());
		r.setG_name(g.getG_name());
		r.setG_owner_user_uid(g.getG_owner_user_uid());
		r.setG_notice(g.getG_notice());
		r.setMax_member_count(g.getMax_member_count());
		r.setG_member_count(g.getG_member_count());
		r.setG_owner_name(g.getG_owner_name());
		r.setNickname_ingroup(g.getNickname_ingroup());
		r.setG_notice_updatetime(g.getG_notice_updatetime());
		r.setG_notice_updateuid(g.getG_notice_updateuid());
		r.setG_notice_updatenick(g.getG_notice_updatenick());
		r.setCreate_time(g.getCreate_time());
		r.setImIsInGroup(g.getImIsInGroup());
		return r;
	}

	public String getInviteBeUid()
	{
		return inviteBeUid;
	}

	public void setInviteBeUid(String inviteBeUid)
	{
		this.inviteBeUid = inviteBeUid;
	}

	public String getInitveBeNickName()
	{
		return initveBeNickName;
	}

	public void setInitveBeNickName(String initveBeNickName)
	{
		this.initveBeNickName = initveBeNickName;
	}
}
