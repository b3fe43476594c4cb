/*
 * Lazily created singleton around one fixed pool: group sends are submitted through execute, and
 * ChatServerLauncher.shutdown closes the pool when the IM server stops.
 */
package com.renvovan.rainbowchat.im.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool of 15 threads for group chat and group notice sends. Further tasks wait in
 * the pool's unbounded queue instead of being refused.
 */
public class GroupSenderConcurrentExecutor
{
	// 单例模式所使用的（懒汉式）单例对象
	private static GroupSenderConcurrentExecutor instance = null;

	/**
	 * Set once in initPool and never replaced, so after shutdown this instance cannot accept work
	 * again.
	 */
	private ExecutorService pool = null;

	/**
	 * 私有构造器，用于实现懒汉版本的单例模式。
	 */
	private GroupSenderConcurrentExecutor()
	{
		this.initPool();
	}

	// Synchronized because IM threads may make the first call at the same time.
	public static synchronized GroupSenderConcurrentExecutor getInstance()
	{
		if(instance == null)
			instance = new GroupSenderConcurrentExecutor();

		return instance;
	}

	private void initPool()
	{
		// 使用固定大小的线程池
		pool = Executors.newFixedThreadPool(15);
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
