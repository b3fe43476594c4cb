/*
 * Turns temporary (guest) chat messages into in-memory chat entities and conversation alarms. On
 * the receive path, an incoming MsgBody4Guest becomes a ChatMsgEntity stored under the sender's
 * UID. The sound prompt is optional, and a status-bar notification is shown only when that
 * sender's temp chat page is not in front. The conversation alarm is recorded last. The local-send
 * helpers build outgoing text, image or voice entities and store them through the same messages
 * provider.
 */
package com.renvovan.rainbowchat.logic.chat_guest.utils;

import android.content.Context;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.renvovan.rainbowchat.logic.alarm.AlarmsProvider;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.NotificationPromptHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.PromtHelper;
import com.renvovan.rainbowchat.utils.ToolKits;

/**
 * 临时聊天消息数据辅助类。
 * 
 */
public class TChatDataHelper
{
	private static final String TAG = TChatDataHelper.class.getSimpleName();
	
	/**
	 * 把一条临时聊天的消息解析成消息模型数据并添加到本地会话列表.
	 * 
	 * @param context
	 * @param t_chatMsgBody
	 * @param timeStampL 消息的产生时间，如果此参数小于等于0则消息实体以当前系统时间为准
	 * @param showNotification 当前不在该用户的临时聊天界面时，是否显示状态栏通知
	 * @param playSound 是否播放新消息提示声
	 */
	public static void addChatMessageData(Context context, MsgBody4Guest t_chatMsgBody, long timeStampL, boolean showNotification, boolean playSound)
	{
		// 准备消息实体并存入内存
		ChatMsgEntity entity = ChatDataHelper.prepareRecievedMessage(
										t_chatMsgBody.getM(),
										t_chatMsgBody.getNickName(),
										context,
										timeStampL <= 0 ? ToolKits.getTimeStamp() : timeStampL,
										t_chatMsgBody.getTy());
		// 只要entity不为null就表示确实解析到了有效的聊天消息，则加入之
		if(entity != null)
		{
			// The entity is stored under the sender UID from getF(). If prepareRecievedMessage
			// returns null, storing is skipped, but the sound, notification and alarm steps below
			// still run.
			MyApplication.getInstance(context).getIMClientManager().getMessagesProvider()
					.putMessage(context, t_chatMsgBody.getF(), entity);
		}

		// The sound plays whether or not the sender's chat page is currently in front.
		if (playSound)
			PromtHelper.messagePromt(context);

		// 会话提醒相关参数设置（1表示当前未在该用户的聊天界面）
		int doNotShowChattingPage = 0;
		// 当前正在聊天界面的目标UID是空的或者 不是当前好友的UID时
		if(MyApplication.getInstance(context).getIMClientManager().getCurrentFrontTempChattingUserUID() == null
				|| !MyApplication.getInstance(context).getIMClientManager().getCurrentFrontTempChattingUserUID().equals(t_chatMsgBody.getF()))
		{
			// The flag becomes 1 when no temp chat page is in front or it belongs to someone else.
			// For example, with the front UID "A", a message from "B" yields 1, while one from "A"
			// leaves 0 and shows no notification.
			doNotShowChattingPage = 1;
			// 目标用户与当前聊天界面的用户不一样时，新消息以状态栏通知形式提醒
			if(showNotification)
			{
				// The notification receives the type, body, sender UID and nickname straight from
				// the message body.
				NotificationPromptHelper.showATempChatMsgNotivication(context
						, t_chatMsgBody.getTy()
						, t_chatMsgBody.getM()
						, t_chatMsgBody.getF()
						, t_chatMsgBody.getNickName());
			}				
		}
		
		// 更新会话信息列表
		AlarmsProvider alarmsProvider = MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider();
		// The raw timeStampL is passed here, not the current-time substitute used for the entity,
		// so a value of 0 or less reaches the alarm unchanged.
		alarmsProvider.addATempChatMsgAlarm(context, t_chatMsgBody, timeStampL, doNotShowChattingPage);
	}

	/**
	 * 临时聊天文字消息的辅助方法 —— 把本地临时消息加入到聊天内存中
	 * 
	 * @param context
	 * @param textMessage <b>文本消息内容</b>
	 */
	public static void addMsgItemToChat_TO_TEXT(Context context, String tempChatFriendUID, String textMessage, String fingerPring)
	{
		// The image and voice variants below differ only in the ChatMsgEntity factory used, and
		// all three keep the caller's fingerprint on the entity.
		addMsgItemToChat(context, tempChatFriendUID, ChatMsgEntity.createChatMsgEntity_TO_TEXT(textMessage, fingerPring));
	}
	
	/**
	 * 图片消息的辅助方法 —— 把本地临时消息加入到聊天内存中
	 * 
	 * @param context
	 * @param imageName <b>图片消息文件名</b>
	 */
	public static void addMsgItemToChat_TO_IMAGE(Context context, String tempChatFriendUID, String imageName, String fingerPring)
	{
		addMsgItemToChat(context, tempChatFriendUID, ChatMsgEntity.createChatMsgEntity_TO_IMAGE(imageName, fingerPring));
	}
	
	/**
	 * 语音消息的辅助方法 —— 把本地临时消息加入到聊天内存中
	 * 
	 * @param context
	 * @param voiceName <b>语音消息文件名</b>
	 */
	public static void addMsgItemToChat_TO_VOICE(Context context, String tempChatFriendUID, String voiceName, String fingerPring)
	{
		addMsgItemToChat(context, tempChatFriendUID, ChatMsgEntity.createChatMsgEntity_TO_VOICE(voiceName, fingerPring));
	}
	
	/**
	 * 把一个消息实体加入到聊天内存数据中.
	 * 
	 * @param context 
	 * @param msgEntity 要加入的聊天消息实体
	 */
	public static void addMsgItemToChat(Context context, String tempChatFriendUID, ChatMsgEntity msgEntity)
	{
		// Keyed by the peer UID, matching the key the receive path uses, so sent and received
		// messages share one conversation.
		MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().putMessage(context, tempChatFriendUID, msgEntity);
	}
}
