/*
 * Turns received messages into ChatMsgEntity objects, and maps a type code to the text shown in
 * lists and notifications.
 */
package com.renvovan.rainbowchat.logic.chat_friend.utils;

import android.content.Context;

import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;

/**
 * 聊天消息数据辅助：把收到的消息做成聊天界面的消息实体，及消息在列表、通知中显示的文字.
 */
public class ChatDataHelper
{
	/**
	 * 收到的消息的实体：消息类型0文字、1图片、2语音；其它类型的消息不进聊天界面，为null.
	 *
	 * @param msg 消息内容（文字，或图片、语音的文件名）
	 * @param nickName 发送方昵称
	 * @param time 消息时间
	 * @param msgType 消息类型
	 */
	public static ChatMsgEntity prepareRecievedMessage(String msg, String nickName, Context context, long time, int msgType)
	{
		// Any other code, outgoing codes included, returns null, so callers must check the result
		// before adding it to a list. Incoming entities carry no fingerprint.
		if (msgType != ChatMsgEntity.COME_TEXT && msgType != ChatMsgEntity.COME_IMAGE && msgType != ChatMsgEntity.COME_VOICE)
			return null;
		return new ChatMsgEntity(nickName, time, msg, msgType, null);
	}

	/** 消息在会话列表、通知中显示的文字：文字消息为其内容，图片为"[图片]"，语音为"[语音]". */
	public static String getMessageForShow(int msgType, String msg)
	{
		// Only codes 1 and 2 are replaced. Any other code shows msg as given, so an outgoing image
		// (code 11) would show its file name unless the code is first reduced modulo 10.
		return msgType == ChatMsgEntity.COME_IMAGE ? "[图片]" : msgType == ChatMsgEntity.COME_VOICE ? "[语音]" : msg;
	}
}
