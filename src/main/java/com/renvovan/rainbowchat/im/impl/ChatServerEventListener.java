/*
 * Implements the MobileIMSDK server callbacks and routes each event to this project's logic
 * classes. One lazily created instance owns a UsersStatusManager, whose construction resets every
 * user's online flag in the database. Login and logout events are passed to ChatLogicManager
 * together with that shared manager. Messages addressed to the server are dispatched by type code
 * to ChatLogicManager or GroupChatLogicManager. Client-to-client messages are collected
 * asynchronously and, when real-time delivery fails, stored as offline messages.
 */
package com.renvovan.rainbowchat.im.impl;

import com.eva.framework.utils.LoggerFactory;
import com.renvovan.rainbowchat.im.util.ChatServerUtils;
import com.renvovan.rainbowchat.im.util.UserMsgsCollectHelper;

import net.openmob.mobileimsdk.server.event.ServerEventListener;

import org.apache.mina.core.session.IoSession;

/**
 * MobileIMSDK服务端事件回调接口的实现类，负责把收到的各类消息分派给
 * 对应的逻辑处理类.
 */
public class ChatServerEventListener implements ServerEventListener
{
	/** 单例，方便此工程中的各处直接调用 */
	private static ChatServerEventListener instance = null;
	
	/** 用户在线状态管理工具类 */
	private UsersStatusManager liverUsersMgr = null;
	/** 即时聊天逻辑处理类 */
	private ChatLogicManager chatLogicMgr = null;
	/** 群聊/世界频道消息内容逻辑处理类 */
	private GroupChatLogicManager groupChatLogicMgr = null ;

	/**
	 * Building the UsersStatusManager here runs its constructor, which resets all users to offline
	 * in the database, so this happens once, when the instance is first built.
	 */
	private ChatServerEventListener()
	{
		// 用户在线状态管理工具类
		this.liverUsersMgr = new UsersStatusManager();
		
		// 即时聊天逻辑处理类
		this.chatLogicMgr = new ChatLogicManager();
	}
	
	/**
	 * Builds the instance on the first call and returns the same object afterwards, so all callers
	 * share one UsersStatusManager.
	 */
	public static ChatServerEventListener getInstance()
	{
		if(instance == null)
			instance = new ChatServerEventListener();
		return instance;
	}

    /**
     * Returning 0 accepts the login for any userId and token; extra and session are not examined.
     */
    @Override
    public int onVerifyUserCallBack(String userId, String token, String extra, IoSession session)
	{
		// 直接允许所有的登陆(即不做任何用户合法性校验)
    	return 0;
	}

    @Override
    public void onUserLoginAction_CallBack(String userId, String extra, IoSession session)
	{
    	LoggerFactory.getLog().info("[RBChat]" + "用户连接IM服务器成功" +"--用户ID:"+userId+",远程IP:"+session.getRemoteAddress().toString());
   
		// 用户登陆/连接时的数据持久化处理
    	ChatLogicManager.processUserLoginAction(userId, extra, session, this.getLiverUsersMgr());
	}

    @Override
    public void onUserLogoutAction_CallBack(String userId, Object extra, IoSession session)
	{
    	LoggerFactory.getLog().info("[RBChat]" + "用户断开/注销IM服务器连接" + "--用户ID:"+userId);

        // 用户注销/失去连接时的数据持久化处理
    	ChatLogicManager.processUserLogoutAction(userId, extra, session, this.getLiverUsersMgr());
	}

    @Override
    public boolean onTransBuffer_CallBack(String userId, String friendId, String dataContent, String fingerPrint, int typeu, IoSession session)
	{
		// In this callback userId is the receiver and friendId the sender, which is why the check
		// below tests userId.
		LoggerFactory.getLog().debug("[RBChat]" +"收到了客户端"+ friendId +"发给服务端的消息：str=" + dataContent);

		// 只处理发给服务端("0")的消息
		if(!"0".equals(userId))
			return false;

		// Types 42, 5 and 8 return their handler's result, types 44 and 9 fall through to the
		// final return true, and any other type takes the offline storage path.
		try
		{
			LoggerFactory.getLog().debug("[RBChat]Server recieved msg="+dataContent);
			// * 一对一临时聊天消息
			if(typeu == 42)
			{
				return ChatLogicManager.processMT42_OF_TEMP$CHAT$MSG_A$TO$SERVER(fingerPrint, dataContent, this.liverUsersMgr);
			}
			// * 群聊消息（或者世界频道消息）
			else if (typeu == 44)
			{
				// Group delivery is queued on GroupSenderConcurrentExecutor, so this returns
				// before any member has been sent the message.
				GroupChatLogicManager.processMT44_OF_GROUP$CHAT$MSG_A$TO$SERVER(dataContent, this.liverUsersMgr);
			}
			// * 收到好友添加请求
			else if (typeu == 5)
			{
				return ChatLogicManager.processMT05_OF_ADD_FRIEND_REQUEST_A$TO$SERVER(dataContent, this.liverUsersMgr);
			}
			// * 同意添加好友消息
			else if (typeu == 8)
			{
				return ChatLogicManager.processMT08_OF_PROCESS_ADD$FRIEND$REQ_B$TO$SERVER_AGREE(dataContent, this.liverUsersMgr);
			}
			// * 拒绝添加好友消息
			else if (typeu == 9)
			{
				ChatLogicManager.processMT09_OF_PROCESS_ADD$FRIEND$REQ_B$TO$SERVER_REJECT(dataContent, this.liverUsersMgr);
			}
			// * 离线消息存储入库
			else
			{
				LoggerFactory.getLog().error("【！需观察！】》》onTransBuffer_CallBack中的离线消息老处理方法代码被调用了！！！！");

				// Stored with a type argument of 0 and no group id; the message is collected only
				// when storage succeeds.
				boolean stored = ChatServerUtils.processOfflineTextMessage(userId, friendId, dataContent, fingerPrint, 0, null);

				if(stored)
				{
					UserMsgsCollectHelper.colectMsgAsync(0, dataContent);
				}
				return stored;
			}
		}
		catch (Exception e)
		{
			// Any exception from a handler is printed and reported to the SDK as false instead of
			// being propagated.
			e.printStackTrace();
			return false;
		}

		return true;
	}

    @Override
    public void onTransBuffer_C2C_CallBack(String userId, String friendId, String dataContent, String fingerPrint, int typeu)
    {
        // Client-to-client messages are only collected here, with type 0; the SDK performs the
        // delivery itself.
        UserMsgsCollectHelper.colectMsgAsync(0, dataContent);
    }

    @Override
    public boolean onTransBuffer_C2C_RealTimeSendFaild_CallBack(String userId, String friendId, String dataContent, String fingerPrint, int typeu)
    {
        // When real-time delivery between two clients fails, the message is stored offline and the
        // storage result becomes the callback's result.
        return ChatServerUtils.processOfflineTextMessage(userId, friendId, dataContent, fingerPrint, 0, null);
    }

    /**
     * Gives ChatLogicManager the shared status manager for updating online state on login and
     * logout.
     */
    public UsersStatusManager getLiverUsersMgr()
	{
		return liverUsersMgr;
	}
}
