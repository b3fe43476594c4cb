/*
 * Holds one immutable chat message: a type code, the content (text, or an image or voice file
 * name), the sender nickname, a timestamp and a fingerprint. The static factories build outgoing
 * messages stamped with the current time and no nickname. isOutgoing tells the two groups apart by
 * the range of the type code.
 */
package com.renvovan.rainbowchat.logic.chat_friend.meta;

import com.renvovan.rainbowchat.utils.ToolKits;

/**
 * 聊天界面中的一条消息：收到的（COME_*）或本地发出的（TO_*），及其内容（文字，或图片、语音的文件名）、
 * 发送方昵称（本地发出的为null）、时间和消息指纹.
 */
public class ChatMsgEntity
{
	/**
	 * Incoming codes are 0 to 2 and outgoing codes are 10 to 12, so an outgoing code modulo 10
	 * gives the matching incoming code. For example, TO_VOICE 12 % 10 = 2 = COME_VOICE.
	 */
	public final static int COME_TEXT = 0;
	public final static int COME_IMAGE = 1;
	public final static int COME_VOICE = 2;
	public final static int TO_TEXT = 10;
	public final static int TO_IMAGE = 11;
	public final static int TO_VOICE = 12;

	private final String name;
	private final long date;
	private final String text;
	private final int msgType;
	private final String fingerPrintOfProtocal;

	public ChatMsgEntity(String name, long date, String text, int msgType, String fingerPrintOfProtocal)
	{
		this.name = name;
		this.date = date;
		this.text = text;
		this.msgType = msgType;
		this.fingerPrintOfProtocal = fingerPrintOfProtocal;
	}

	public static ChatMsgEntity createChatMsgEntity_TO_TEXT(String text, String fingerPrint)
	{
		return new ChatMsgEntity(null, ToolKits.getTimeStamp(), text, TO_TEXT, fingerPrint);
	}

	public static ChatMsgEntity createChatMsgEntity_TO_IMAGE(String imageName, String fingerPrint)
	{
		return new ChatMsgEntity(null, ToolKits.getTimeStamp(), imageName, TO_IMAGE, fingerPrint);
	}

	public static ChatMsgEntity createChatMsgEntity_TO_VOICE(String voiceName, String fingerPrint)
	{
		return new ChatMsgEntity(null, ToolKits.getTimeStamp(), voiceName, TO_VOICE, fingerPrint);
	}

	/** 发送方昵称（本地发出的为null） */
	public String getName()
	{
		return name;
	}

	public String getText()
	{
		return text;
	}

	public int getMsgType()
	{
		return msgType;
	}

	/** 是否本地发出的 */
	public boolean isOutgoing()
	{
		// Depends on every outgoing code being at least 10 and every incoming code being below 10.
		return msgType >= TO_TEXT;
	}
}
