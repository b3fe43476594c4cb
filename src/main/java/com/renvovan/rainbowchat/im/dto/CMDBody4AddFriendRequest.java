/*
 * Bean for an add-friend request sent to the server, naming the requester, the requested user and
 * a note; the fields are plain strings set through setters with no checks.
 */
package com.renvovan.rainbowchat.im.dto;

import java.io.Serializable;

/**
 * 加好友请求（A发给服务端，类型5）.
 */
public class CMDBody4AddFriendRequest implements Serializable
{
	/** 发起请求的用户uid（A） */
	private String localUserUid;
	/** 被请求加为好友的用户uid（B） */
	private String friendUserUid;
	/** 请求附言 */
	private String desc;

	public String getLocalUserUid()
	{
		return localUserUid;
	}

	public void setLocalUserUid(String localUserUid)
	{
		this.localUserUid = localUserUid;
	}

	public String getFriendUserUid()
	{
		return friendUserUid;
	}

	public void setFriendUserUid(String friendUserUid)
	{
		this.friendUserUid = friendUserUid;
	}

	public String getDesc()
	{
		return desc;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}
}
