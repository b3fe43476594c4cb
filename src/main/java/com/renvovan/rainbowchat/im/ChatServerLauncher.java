/*
 * Singleton wrapper around the IM SDK server launcher. It fixes the TCP port at 9903, supplies the
 * chat event listener, and on shutdown also stops the two shared sender pools.
 */
package com.renvovan.rainbowchat.im;

import com.eva.framework.utils.LoggerFactory;
import com.renvovan.rainbowchat.im.concurrent.GroupSenderConcurrentExecutor;
import com.renvovan.rainbowchat.im.concurrent.UserMsgsCollectConcurrentExecutor;
import com.renvovan.rainbowchat.im.impl.ChatServerEventListener;

import net.openmob.mobileimsdk.server.ServerLauncher;
import net.openmob.mobileimsdk.server.event.ServerEventListener;

/**
 * IM服务端的启动类：在TCP 9903端口上运行IM服务，事件由ChatServerEventListener处理。
 */
public class ChatServerLauncher extends ServerLauncher
{
	private static ChatServerLauncher instance = null;

	public static synchronized ChatServerLauncher getInstance()
	{
		if (instance == null)
			instance = new ChatServerLauncher();
		return instance;
	}

	private ChatServerLauncher()
	{
		// PORT is static, so startup uses 9903 as long as getInstance has run first.
		ServerLauncher.PORT = 9903;
	}

	@Override
	protected ServerEventListener getServerEventListener()
	{
		return ChatServerEventListener.getInstance();
	}

	@Override
	public void startup() throws Exception
	{
		super.startup();
		LoggerFactory.getLog().info("[RBChat] IM服务已启动，端口：" + ServerLauncher.PORT);
	}

	@Override
	public void shutdown()
	{
		super.shutdown();
		// The pools are shut down after the server, and their shutdown still lets already queued
		// tasks finish.
		GroupSenderConcurrentExecutor.getInstance().shutdown();
		UserMsgsCollectConcurrentExecutor.getInstance().shutdown();
		LoggerFactory.getLog().info("[RBChat] IM服务已停止");
	}
}
