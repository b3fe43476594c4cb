/*
 * Two-field result of a gift operation, an int code and a string value, with getters and setters
 * so fastjson can write and read it.
 */
package com.renvovan.rainbowchat.http.logic.dto;

import java.io.Serializable;

/**
 * 礼品处理结果（由fastjson序列化后返回客户端）.
 */
public class GiftProcessResult implements Serializable
{
	/** 结果码 */
	private int resultCode;
	/** 结果值（如处理后的积分） */
	private String resultValue;

	public int getResultCode()
	{
		return resultCode;
	}

	public void setResultCode(int resultCode)
	{
		this.resultCode = resultCode;
	}

	public String getResultValue()
	{
		return resultValue;
	}

	public void setResultValue(String resultValue)
	{
		this.resultValue = resultValue;
	}
}
