/*
 * Holds the logged-in user's client state in one place. The constructor points the IM SDK at the
 * configured server and registers one listener. That listener turns incoming packets into
 * temporary-chat data or session-list entries on the main thread, and passes connection changes
 * straight to the base event listener. setLocalUserInfo drops every per-user cache, and the lazy
 * getters rebuild them for the new uid on next use. Sender profiles and the friend list come over
 * HTTP through fetch, which blocks its caller for at most 15 seconds and yields null on any
 * failure.
 */
package com.renvovan.rainbowchat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.renvovan.rainbowchat.logic.alarm.AlarmsProvider;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessagesProvider;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TMessageHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.network.im.BaseEventListener;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import net.openmob.mobileimsdk.android.ClientCoreSDK;
import net.openmob.mobileimsdk.android.conf.ConfigEntity;
import net.openmob.mobileimsdk.server.protocal.Protocal;

/**
 * IM客户端管理器：持有当前登录用户（登录成功后设置，注销后清空）及其会话列表、好友列表、用户资料缓存，
 * 把IM服务器地址（MyApplication.IM_SERVER_IP、IM_SERVER_PORT）交给IM SDK，并把IM连接的建立/断开
 * 转给基本事件监听器.
 */
public class IMClientManager
{
	private final static String TAG = IMClientManager.class.getSimpleName();

	private final Context context;

	/** 当前登录用户的个人信息（未登录时为null） */
	private RosterElementEntity localUserInfo = null;

	/** 当前用户的会话列表、好友列表（换用户时重建） */
	private AlarmsProvider alarmsProvider = null;
	private RosterProvider rosterProvider = null;
	/** 按uid缓存的用户资料（从服务端查来） */
	private final Map<String, RosterElementEntity> usersInfo = new ConcurrentHashMap<String, RosterElementEntity>();

	/**
	 * Created once and never reset by setLocalUserInfo, so the connection listener survives user
	 * switches.
	 */
	private final BaseEventListener baseEventListener = new BaseEventListener();

	public IMClientManager(Context context)
	{
		this.context = context;

		// ConfigEntity fields are static, so the address is copied here once; later changes to the
		// MyApplication values reach the SDK only if something assigns these again.
		ConfigEntity.serverIP = MyApplication.IM_SERVER_IP;
		ConfigEntity.serverPort = MyApplication.IM_SERVER_PORT;

		ClientCoreSDK.getInstance().setListener(new ClientCoreSDK.Listener()
		{
			@Override
			public void onMessage(final Protocal p)
			{
				// 临时聊天消息（43）：交给临时聊天的消息处理（在主线程上）
				if (p.getTypeu() == 43)
				{
					final MsgBody4Guest body = TMessageHelper.parseTempChatMsg_SERVER$TO$B_Message(p.getDataContent());
					// A body that fails to parse is dropped; otherwise the chat data is added on
					// the main looper rather than on whatever thread the SDK calls onMessage on.
					if (body != null)
						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								TChatDataHelper.addChatMessageData(IMClientManager.this.context, body, ToolKits.getTimeStamp(), true, true);
							}
						});
				}
				// 其它消息：由会话列表按类型加入（在主线程上）
				else
				{
					// The sender lookup runs here rather than inside the posted Runnable, so the
					// wait in fetch of up to 15 seconds happens on the calling thread and not on
					// the main thread. Sender "0" gives null, and so does a failed lookup, after
					// which addIMMessageAlarm keeps the packet only for types 7, 12 and 45 to 51.
					final RosterElementEntity from = "0".equals(p.getFrom()) ? null : getUserInfoById(p.getFrom());
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							getAlarmsProvider().addIMMessageAlarm(IMClientManager.this.context, p.getTypeu(), p.getDataContent(), from);
						}
					});
				}
			}

			@Override
			public void onConnectionChanged(boolean connected)
			{
				// Forwarded on the calling thread with no hop to the main looper, unlike
				// onMessage.
				baseEventListener.onConnectionChanged(connected);
			}
		});
	}

	public RosterElementEntity getLocalUserInfo()
	{
		return localUserInfo;
	}

	public void setLocalUserInfo(RosterElementEntity localUserInfo)
	{
		// Every per-user cache is dropped so the lazy getters rebuild them for the new user;
		// currentFrontTempChattingUserUID and the base event listener are kept.
		this.localUserInfo = localUserInfo;
		this.alarmsProvider = null;
		this.rosterProvider = null;
		this.usersInfo.clear();
		this.messagesProvider = null;
	}

	public AlarmsProvider getAlarmsProvider()
	{
		if (alarmsProvider == null)
			alarmsProvider = new AlarmsProvider(context, localUserInfo == null ? null : localUserInfo.getUser_uid());
		return alarmsProvider;
	}

	public RosterProvider getRosterProvider()
	{
		if (rosterProvider == null)
			rosterProvider = new RosterProvider();
		return rosterProvider;
	}

	public BaseEventListener getBaseEventListener()
	{
		return baseEventListener;
	}

	/** 用户资料（1008-3-8，查过的缓存起来）；查不到或服务端不通时为null. */
	public RosterElementEntity getUserInfoById(final String uid)
	{
		// A null uid returns null without a query. Only successful lookups are cached, so a failed
		// one is retried on the next call, and two threads missing the same uid at once both query
		// the server.
		RosterElementEntity userInfo = uid == null ? null : usersInfo.get(uid);
		if (userInfo == null && uid != null)
		{
			userInfo = fetch(new Callable<RosterElementEntity>()
			{
				@Override
				public RosterElementEntity call()
				{
					DataFromServer r = HttpRestHelper.submitGetUserInfoToServer(uid);
					// The server returns the profile as a JSON string in the return value; an
					// unsuccessful or missing response gives null.
					return r != null && r.isSuccess() ? JSON.parseObject((String) r.getReturnValue(), RosterElementEntity.class) : null;
				}
			});
			if (userInfo != null)
				usersInfo.put(uid, userInfo);
		}
		return userInfo;
	}

	/** 在工作线程上查服务端并等它（最多15秒），所以主线程上也可调用；失败时为null. */
	private static <T> T fetch(Callable<T> query)
	{
		FutureTask<T> task = new FutureTask<T>(query);
		// Each call starts its own thread; on timeout the task is not cancelled, so that thread
		// keeps running after the caller has already received null.
		new Thread(task, "fetch").start();
		try
		{
			return task.get(15, TimeUnit.SECONDS);
		}
		catch (Exception e)
		{
			// A timeout, an exception thrown by the query and an interrupt all end here as null.
			Log.w(TAG, "查询服务端失败：" + e);
			return null;
		}
	}

	/** 当前用户的好友列表（1008-2-7，首次用到时从服务端取来）. */
	public class RosterProvider
	{
		/**
		 * A null result from fetch leaves this null, so the next isUserInRoster call queries
		 * again; setLocalUserInfo causes a fresh RosterProvider to be built.
		 */
		private List<RosterElementEntity> roster = null;

		public boolean isUserInRoster(String uid)
		{
			// With no logged-in user nothing is fetched and every uid is reported as not a friend.
			if (roster == null && localUserInfo != null)
			{
				final String localUid = localUserInfo.getUser_uid();
				roster = fetch(new Callable<List<RosterElementEntity>>()
				{
					@Override
					public List<RosterElementEntity> call()
					{
						DataFromServer r = HttpRestHelper.submitGetRosterToServer(localUid);
						return r != null && r.isSuccess() ? JSON.parseArray((String) r.getReturnValue(), RosterElementEntity.class) : null;
					}
				});
			}
			if (roster != null)
			{
				for (RosterElementEntity friend : roster)
				{
					// Linear scan by uid; a null uid never matches because equals is called on
					// each friend's uid.
					if (friend.getUser_uid().equals(uid))
						return true;
				}
			}
			return false;
		}
	}

	/** 当前用户的聊天消息（内存中，按对方uid分开；换用户时重建） */
	private MessagesProvider messagesProvider = null;
	/** 当前在前台的临时聊天界面的对方uid（没有时为null） */
	private volatile String currentFrontTempChattingUserUID = null;
	/**
	 * Set with the other field initializers before the constructor body runs, so the listener
	 * registered there can post to it although it is declared below.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Synchronized so that threads making the first call at the same time share one
	 * MessagesProvider.
	 */
	public synchronized MessagesProvider getMessagesProvider()
	{
		if (messagesProvider == null)
			messagesProvider = new MessagesProvider();
		return messagesProvider;
	}

	public String getCurrentFrontTempChattingUserUID()
	{
		return currentFrontTempChattingUserUID;
	}

	public void setCurrentFrontTempChattingUserUID(String uid)
	{
		this.currentFrontTempChattingUserUID = uid;
	}
}
