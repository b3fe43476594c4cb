/*
 * Runs submitted Runnables on one shared pool of 15 threads, built when the single instance is
 * first requested. Callers submit work through execute and end the pool with shutdown.
 */
package com.renvovan.rainbowchat.http.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MailSendConcurrentExecutor
{
	// 单例模式所使用的（懒汉式）单例对象
	private static MailSendConcurrentExecutor instance = null;
	
	private ExecutorService pool = null;
	
	
	
	
	/**
	 * 私有构造器，用于实现懒汉版本的单例模式。
	 */
	private MailSendConcurrentExecutor()
	{
		this.initPool();
	}

	public static MailSendConcurrentExecutor getInstance()
	{
		if(instance == null)
			instance = new MailSendConcurrentExecutor();
		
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
		// Tasks already queued still run. Later execute calls are rejected, and getInstance keeps
		// returning this same closed pool.
		this.pool.shutdown();
	}
}
