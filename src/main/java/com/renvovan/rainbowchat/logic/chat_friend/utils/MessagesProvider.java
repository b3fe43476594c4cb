/*
 * Keeps in-memory message lists per peer uid. The first lookup creates an empty observable list,
 * so a screen can observe a conversation before any message arrives. putMessage appends to that
 * same list and then notifies its observers.
 */
package com.renvovan.rainbowchat.logic.chat_friend.utils;

import android.content.Context;

import com.eva.android.ArrayListObservable;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * 当前登录用户的聊天消息（内存中，按对方uid分开），加入新消息时通知该对方列表的观察者，所以须在主线程调用.
 */
public class MessagesProvider
{
	private final Map<String, ArrayListObservable<ChatMsgEntity>> messages = new HashMap<String, ArrayListObservable<ChatMsgEntity>>();

	/** 与uid的聊天消息（没有时为空列表） */
	public synchronized ArrayListObservable<ChatMsgEntity> getMessages(String uid)
	{
		ArrayListObservable<ChatMsgEntity> list = messages.get(uid);
		// The list is created and stored on first use, so later getMessages and putMessage calls
		// for the same uid share one instance.
		if (list == null)
			messages.put(uid, list = new ArrayListObservable<ChatMsgEntity>());
		return list;
	}

	/** 把一条消息加到与uid的聊天消息末尾. */
	public void putMessage(Context context, String uid, ChatMsgEntity entity)
	{
		ArrayListObservable<ChatMsgEntity> list = getMessages(uid);
		list.getDataList().add(entity);
		list.notifyObservers(entity);
	}
}
