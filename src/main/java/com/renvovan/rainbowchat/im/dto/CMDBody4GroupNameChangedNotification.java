/*
 * Bean for the group-rename notice: who renamed the group, the new name, the display text and the
 * group id. The session list reads the JSON keys gid, nnewGroupName and notificationContent by
 * name, so renaming a field breaks that lookup.
 */
package com.renvovan.rainbowchat.im.dto;

import java.io.Serializable;

/**
 * 群名被修改通知（服务端发给群成员，类型51）.
 * nnewGroupName is spelled as its callers spell it; it is also the JSON key.
 */
public class CMDBody4GroupNameChangedNotification implements Serializable
{
	/** 修改者uid */
	private String changedByUid;
	/** 新群名 */
	private String nnewGroupName;
	/** 通知文字 */
	private String notificationContent;
	/** 群id */
	private String gid;

	public String getChangedByUid()
	{
		return changedByUid;
	}

	public void setChangedByUid(String changedByUid)
	{
		this.changedByUid = changedByUid;
	}

	public String getNnewGroupName()
	{
		return nnewGroupName;
	}

	public void setNnewGroupName(String nnewGroupName)
	{
		this.nnewGroupName = nnewGroupName;
	}

	public String getNotificationContent()
	{
		return notificationContent;
	}

	public void setNotificationContent(String notificationContent)
	{
		this.notificationContent = notificationContent;
	}

	public String getGid()
	{
		return gid;
	}

	public void setGid(String gid)
	{
		this.gid = gid;
	}
}
