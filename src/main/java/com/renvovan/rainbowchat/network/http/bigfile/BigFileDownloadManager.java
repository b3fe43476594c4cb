/*
 * Keeps only the context given to its constructor; it declares no other members or methods.
 */
package com.renvovan.rainbowchat.network.http.bigfile;

import android.content.Context;

/**
 * 大文件下载管理器（经MyApplication.BIG_FILE_DOWNLOADER_CONTROLLER_URL_ROOT下载）；
 * 目前客户端尚无下载大文件的界面，故只持有应用上下文。
 */
public class BigFileDownloadManager
{
	private final Context context;

	public BigFileDownloadManager(Context context)
	{
		this.context = context;
	}
}
