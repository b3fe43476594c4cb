/*
 * Relays connection changes to one replaceable Observer, always on the main thread, so the
 * observer can update views.
 */
package com.renvovan.rainbowchat.network.im;

import android.os.Handler;
import android.os.Looper;

import java.util.Observer;

/**
 * IM连接事件：IM客户端的连接建立或断开时（由IMClientManager转来），在主线程上通知网络状态观察者
 * （参数为Boolean：是否已连上）.
 */
public class BaseEventListener
{
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because it is set from any thread and read inside runnables posted to the main
	 * thread.
	 */
	private volatile Observer networkStatusObserver = null;

	/** 设置网络状态观察者（null为取消） */
	public void setNetworkStatusObserver(Observer networkStatusObserver)
	{
		this.networkStatusObserver = networkStatusObserver;
	}

	public void onConnectionChanged(final boolean connected)
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Read once into a local so a concurrent reset to null cannot slip between the
				// check and the call. A change posted while no observer is set is dropped.
				Observer o = networkStatusObserver;
				if (o != null)
					o.update(null, connected);
			}
		});
	}
}
