/*
 * Servlet context listener that brings the chat backend up and down with the web application.
 * Startup sets the database type, starts the image and voice timer, loads the user, group and
 * group-member caches, then starts the chat server. Shutdown runs roughly in reverse. Errors are
 * printed rather than thrown, so a failure does not stop the container.
 */
package com.renvovan.rainbowchat;

import com.eva.framework.WebListener;
import com.eva.framework.dbpool.DBShell;
import com.renvovan.rainbowchat.cache.GroupsInfoCacheProvider;
import com.renvovan.rainbowchat.cache.GroupsMembersCacheProvider;
import com.renvovan.rainbowchat.cache.UsersInfoCacheProvider;
import com.renvovan.rainbowchat.http.file.TimmingRestoreImgAndVoice;
import com.renvovan.rainbowchat.im.ChatServerLauncher;

/**
 * 本类即为应用级的监听器，主要用途是负责监听WebProject项目的启停。
 */
public class WebListenerEx extends WebListener
{

	@Override
	public void contextInitialized(javax.servlet.ServletContextEvent sce)
	{
		// The parent listener's initialisation runs before any chat-specific setup.
		super.contextInitialized(sce);

		try
		{
			// The database type is fixed before the cache providers are initialised.
			DBShell.DB_TYPE = DBShell.DBType.mySql;
			TimmingRestoreImgAndVoice.getInstance().start();
			
			// All steps share one try, so an exception in one cache init skips the remaining
			// caches and the chat server startup.
			UsersInfoCacheProvider.getInstance().init();
			GroupsInfoCacheProvider.getInstance().init();
			GroupsMembersCacheProvider.getInstance().init();

			// 聊天服务器程序全局启动入口代码
			ChatServerLauncher.getInstance().startup();
		}
		catch (Exception e)
		{
			System.err.println("[HTTP]【N】聊天服务器启动时出错，原因是:" +e.getMessage());
			e.printStackTrace();
		}

	}

	@Override
	public void contextDestroyed(javax.servlet.ServletContextEvent sce)
	{
		// The parent's teardown runs before the chat server is stopped.
		super.contextDestroyed(sce);

		try
		{
			// 聊天服务器程序全局退出代码
			ChatServerLauncher.getInstance().shutdown();
			
			// The caches are cleared only after the chat server has shut down, and the timer is
			// stopped last. An exception at any step skips those after it.
			UsersInfoCacheProvider.getInstance().removeAll();
			GroupsInfoCacheProvider.getInstance().removeAll();
			GroupsMembersCacheProvider.getInstance().removeAll();

			// 停止定时器
			TimmingRestoreImgAndVoice.getInstance().stop();
		}
		catch (Exception e)
		{
			System.err.println("[HTTP]【N】聊天服务器关闭时出错，原因是:" +e.getMessage());
			e.printStackTrace();
		}

	}

}
