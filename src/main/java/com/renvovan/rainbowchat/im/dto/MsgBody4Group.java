/*
 * Group chat body that adds the chat type cy, which defaults to group. constructGroupSystenMsgBody
 * fills in a system notice from sender "0" to the group id. toString gives the Gson JSON, which
 * includes the inherited f, t, m and ty but not the static constants.
 */
package com.renvovan.rainbowchat.im.dto;

import com.google.gson.Gson;

/**
 * 群聊/世界频道消息协议体：公共字段之外加cy（聊天类型）.
 * Gson keeps only declared fields, so anything else the client sends is dropped when forwarded.
 */
public class MsgBody4Group extends MsgBodyRoot
{
	/** 聊天类型：群聊 */
	public final static int CHAT_TYPE_GROUP = 2;
	/** 消息类型：系统通知 */
	public final static int TYPE_SYSTEM_INFO = 90;

	/** 聊天类型：0好友，1临时，2群聊 */
	private int cy = CHAT_TYPE_GROUP;

	/**
	 * 构造服务端发出的群系统通知：发送方为"0"，类型为系统通知.
	 */
	public static MsgBody4Group constructGroupSystenMsgBody(String gid, String content)
	{
		MsgBody4Group body = new MsgBody4Group();
		body.setF("0");
		body.setT(gid);
		body.setM(content);
		body.setTy(TYPE_SYSTEM_INFO);
		return body;
	}

	public int getCy()
	{
		return cy;
	}

	public void setCy(int cy)
	{
		this.cy = cy;
	}

	@Override
	public String toString()
	{
		return new Gson().toJson(this);
	}
}
