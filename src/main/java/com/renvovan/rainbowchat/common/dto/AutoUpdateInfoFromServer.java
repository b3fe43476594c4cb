/*
 * Carries the server's answer to an APK version check: whether an update is needed and, if so, the
 * version code, file size and download URL of the newest APK.
 */
package com.renvovan.rainbowchat.common.dto;

import java.io.Serializable;

/**
 * 客户端APK版本检查结果（由服务端返回给客户端）.
 * The latest-version fields stay unset when no update is needed.
 */
public class AutoUpdateInfoFromServer implements Serializable
{
	/** 客户端是否需要更新 */
	private boolean needUpdate = false;
	/** 服务端现有最新版本的版本号 */
	private String latestClientAPKVercionCode;
	/** 服务端现有最新版本APK文件的大小（字节） */
	private long latestClientAPKFileSize;
	/** 服务端现有最新版本APK文件的下载地址 */
	private String latestClientAPKURL;

	/**
	 * False unless the server set it, so a result with nothing filled in means no update.
	 */
	public boolean isNeedUpdate()
	{
		return needUpdate;
	}

	public void setNeedUpdate(boolean needUpdate)
	{
		this.needUpdate = needUpdate;
	}

	public String getLatestClientAPKVercionCode()
	{
		return latestClientAPKVercionCode;
	}

	public void setLatestClientAPKVercionCode(String latestClientAPKVercionCode)
	{
		this.latestClientAPKVercionCode = latestClientAPKVercionCode;
	}

	/**
	 * Reads 0 when the server set no size.
	 */
	public long getLatestClientAPKFileSize()
	{
		return latestClientAPKFileSize;
	}

	public void setLatestClientAPKFileSize(long latestClientAPKFileSize)
	{
		this.latestClientAPKFileSize = latestClientAPKFileSize;
	}

	public String getLatestClientAPKURL()
	{
		return latestClientAPKURL;
	}

	public void setLatestClientAPKURL(String latestClientAPKURL)
	{
		this.latestClientAPKURL = latestClientAPKURL;
	}
}
