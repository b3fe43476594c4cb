package com.renvovan.rainbowchat;

import android.content.Context;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;

import net.openmob.mobileimsdk.android.conf.ConfigEntity;

/**
 * IM客户端管理器：持有当前登录用户（登录成功后设置，注销后清空），
 * 并把IM服务器地址（MyApplication.IM_SERVER_IP、IM_SERVER_PORT）交给IM SDK。
 */
public class IMClientManager
{
	private final Context context;

	/** 当前登录用户的个人信息（未登录时为null） */
	private RosterElementEntity localUserInfo = null;

	public IMClientManager(Context context)
	{
		this.context = context;

		ConfigEntity.serverIP = MyApplication.IM_SERVER_IP;
		ConfigEntity.serverPort = MyApplication.IM_SERVER_PORT;
	}

	public RosterElementEntity getLocalUserInfo()
	{
		return localUserInfo;
	}

	public void setLocalUserInfo(RosterElementEntity localUserInfo)
	{
		this.localUserInfo = localUserInfo;
	}
}
