/*
 * Holds the success flag and result code of a login reply parsed by Gson. When the reply leaves
 * out code, Gson leaves it at 0, which looks the same as a normal result.
 */
package com.renvovan.rainbowchat;

/**
 * CaiPiao39登录接口的通用返回结果（由Gson解析）.
 * success is null when the reply lacks it.
 */
public class CommonRes
{
	/** 是否成功 */
	private Boolean success;
	/** 结果码（0表示正常） */
	private int code;

	public Boolean getSuccess()
	{
		return success;
	}

	public void setSuccess(Boolean success)
	{
		this.success = success;
	}

	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}
}
