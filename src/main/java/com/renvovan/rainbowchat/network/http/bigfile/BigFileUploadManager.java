/*
 * Keeps only the context given to its constructor; it declares no other members or methods.
 */
package com.renvovan.rainbowchat.network.http.bigfile;

import android.content.Context;

/**
 * 大文件上传管理器（经MyApplication.BIG_FILE_UPLOADER_CONTROLLER_URL_ROOT上传）；
 * 目前客户端尚无上传大文件的界面，故只持有应用上下文。
 */
public class BigFileUploadManager
{
	private final Context context;

	public BigFileUploadManager(Context context)
	{
		this.context = context;
	}
}
