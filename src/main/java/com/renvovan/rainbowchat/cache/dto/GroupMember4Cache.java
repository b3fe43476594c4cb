/*
 * Cache entry holding just a member's uid. create is shorthand for the no-arg constructor followed
 * by setUser_uid, and subclasses add the rest of a member's data.
 */
package com.renvovan.rainbowchat.cache.dto;

import java.io.Serializable;

/**
 * 群成员高速缓存中的一个成员（GroupMemberEntity的父类）.
 * The field is named user_uid because it is also the JSON key of GroupMemberEntity.
 */
public class GroupMember4Cache implements Serializable
{
	/** 成员uid */
	private String user_uid;

	public GroupMember4Cache()
	{
	}

	public static GroupMember4Cache create(String uid)
	{
		GroupMember4Cache m = new GroupMember4Cache();
		m.setUser_uid(uid);
		return m;
	}

	public String getUser_uid()
	{
		return user_uid;
	}

	public void setUser_uid(String user_uid)
	{
		this.user_uid = user_uid;
	}

	@Override
	public String toString()
	{
		return "[user_uid="+user_uid+"]";
	}
}
