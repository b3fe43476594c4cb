/*
 * Lazily created singleton around one fixed pool: the message-collect inserts are submitted
 * through execute, and ChatServerLauncher.shutdown closes the pool when the IM server stops.
 */
package com.renvovan.rainbowchat.im.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool of 5 threads for the inserts into missu_user_msgs_collect. Further tasks
 * wait in the pool's unbounded queue instead of being refused.
 */
public class UserMsgsCollectConcurrentExecutor
{
	// 单例模式所使用的（懒汉式）单例对象
	private static UserMsgsCollectConcurrentExecutor instance = null;

	/**
	 * Set once in initPool and never replaced, so after shutdown this instance cannot accept work
	 * again.
	 */
	private ExecutorService pool = null;

	/**
	 * 私有构造器，用于实现懒汉版本的单例模式。
	 */
	private UserMsgsCollectConcurrentExecutor()
	{
		this.initPool();
	}

	// Synchronized because IM threads may make the first call at the same time.
	public static synchronized UserMsgsCollectConcurrentExecutor getInstance()
	{
		if(instance == null)
			instance = new UserMsgsCollectConcurrentExecutor();

		return instance;
	}

	private void initPool()
	{
		// 使用固定大小的线程池
		pool = Executors.newFixedThreadPool(5);
	}

	public void execute(Runnable r)
	{
		this.pool.execute(r);
	}

	public void shutdown()
	{
		// Queued tasks still run; later execute calls are rejected.
		this.pool.shutdown();
	}
}
