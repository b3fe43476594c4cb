/*
 * Immutable cache entry for one user holding uid, nickname and iOS push token, all set together by
 * create since there are no setters; toString prints all three, token included.
 */
package com.renvovan.rainbowchat.cache.dto;

/**
 * 用户信息高速缓存中的一个用户.
 */
public class UserInfo4Cache
{
	/** 用户uid */
	private String uid;
	/** 用户昵称 */
	private String nickName;
	/** iOS设备的推送token（非iOS用户为null） */
	private String iosDeviceToken;

	public static UserInfo4Cache create(String uid, String nickName, String iosDeviceToken)
	{
		UserInfo4Cache u = new UserInfo4Cache();
		u.uid = uid;
		u.nickName = nickName;
		u.iosDeviceToken = iosDeviceToken;
		return u;
	}

	public String getUid()
	{
		return uid;
	}

	public String getNickName()
	{
		return nickName;
	}

	public String getIosDeviceToken()
	{
		return iosDeviceToken;
	}

	@Override
	public String toString()
	{
		return "[uid="+uid+", nickName="+nickName+", iosDeviceToken="+iosDeviceToken+"]";
	}
}
