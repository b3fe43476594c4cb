/*
 * Common chat body holding sender, receiver, content and type under the short JSON keys f, t, m
 * and ty, shared by the group and temporary chat subclasses.
 */
package com.renvovan.rainbowchat.im.dto;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.Serializable;

/**
 * 聊天消息协议体的公共部分（JSON键：f、t、m、ty）.
 */
public class MsgBodyRoot implements Serializable
{
	/** 发送方uid */
	protected String f;
	/** 接收方uid或群id */
	protected String t;
	/** 消息内容（文字、图片或语音文件名等） */
	protected String m;
	/** 消息类型：0文本，1图片，2语音，3收到礼物，4索要礼物，5文件，90系统通知 */
	protected int ty;

	/**
	 * 解析发送方发来的消息JSON.
	 *
	 * @return null when the text is null, empty or not a JSON object
	 */
	public static MsgBodyRoot parseFromSender(String json)
	{
		try
		{
			// Only the four fields here are read, even if the JSON holds subclass keys; malformed
			// JSON throws a JsonSyntaxException, a JsonParseException subtype, which is caught
			// below.
			return new Gson().fromJson(json, MsgBodyRoot.class);
		}
		catch (JsonParseException e)
		{
			return null;
		}
	}

	public String getF()
	{
		return f;
	}

	public void setF(String f)
	{
		this.f = f;
	}

	public String getT()
	{
		return t;
	}

	public void setT(String t)
	{
		this.t = t;
	}

	public String getM()
	{
		return m;
	}

	public void setM(String m)
	{
		this.m = m;
	}

	public int getTy()
	{
		return ty;
	}

	public void setTy(int ty)
	{
		this.ty = ty;
	}
}
