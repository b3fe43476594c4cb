/*
 * Bean for the answer to an add-friend request, naming who answers, who asked and the answerer's
 * nickname; acceptance or refusal is carried by the message type, not by any field here.
 */
package com.renvovan.rainbowchat.im.dto;

import java.io.Serializable;

/**
 * 处理加好友请求（B发给服务端，类型8同意、9拒绝）.
 */
public class CMDBody4ProcessFriendRequest implements Serializable
{
	/** 处理请求的用户uid（B） */
	private String localUserUid;
	/** 发起请求的用户uid（A） */
	private String srcUserUid;
	/** 处理请求的用户昵称（B） */
	private String localUserNickName;

	public String getLocalUserUid()
	{
		return localUserUid;
	}

	public void setLocalUserUid(String localUserUid)
	{
		this.localUserUid = localUserUid;
	}

	public String getSrcUserUid()
	{
		return srcUserUid;
	}

	public void setSrcUserUid(String srcUserUid)
	{
		this.srcUserUid = srcUserUid;
	}

	public String getLocalUserNickName()
	{
		return localUserNickName;
	}

	public void setLocalUserNickName(String localUserNickName)
	{
		this.localUserNickName = localUserNickName;
	}
}
