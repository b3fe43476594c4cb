/*
 * Runs a temporary chat with one non-friend. The conversation list from MessagesProvider is
 * observed for as long as the screen exists and is redrawn in full on each change. The send button
 * hands the typed text to TMessageHelper and clears the input when its callback fires. While in
 * the foreground, the screen registers the peer uid with the IM client manager, and it clears that
 * uid on pause.
 */
package com.renvovan.rainbowchat.logic.chat_guest;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eva.android.ArrayListObservable;
import com.eva.android.widget.BaseActivity;
import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TMessageHelper;

import java.util.Observable;
import java.util.Observer;

/**
 * 临时聊天（与非好友）的界面：聊天对象为intent中的"uid"、"nickname"；显示与其的聊天消息（有新消息时刷新），
 * 输入的文字经TMessageHelper发出.
 */
public class TempChatActivity extends BaseActivity
{
	private String uid;
	/**
	 * Shared list instance from MessagesProvider; the observer must be removed from this same
	 * object in onDestroy.
	 */
	private ArrayListObservable<ChatMsgEntity> messages;
	private ArrayAdapter<String> adapter;
	private final Observer messagesObserver = new Observer()
	{
		@Override
		public void update(Observable o, Object arg)
		{
			refreshMessages();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		uid = getIntent().getStringExtra("uid");
		final String nickname = getIntent().getStringExtra("nickname");
		setTitle(nickname);
		setContentView(R.layout.temp_chat);
		((TextView) findViewById(R.id.temp_chat_titleView)).setText(nickname + " (" + uid + ")");

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		((ListView) findViewById(R.id.temp_chat_listView)).setAdapter(adapter);
		// getMessages never returns null, so the observer can be attached at once. The explicit
		// refresh then shows messages that arrived before this screen opened.
		messages = imm().getMessagesProvider().getMessages(uid);
		messages.addObserver(messagesObserver);
		refreshMessages();

		final EditText msgView = findViewById(R.id.temp_chat_msgView);
		findViewById(R.id.temp_chat_sendBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TMessageHelper.sendPlainTextMessageAsync(TempChatActivity.this, uid, nickname, msgView.getText().toString(), new Observer()
				{
					@Override
					public void update(Observable o, Object arg)
					{
						msgView.setText("");
					}
				});
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		imm().setCurrentFrontTempChattingUserUID(uid);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		imm().setCurrentFrontTempChattingUserUID(null);
	}

	@Override
	protected void onDestroy()
	{
		// Detaching first stops the long-lived list from notifying an activity that is being
		// destroyed.
		messages.removeObserver(messagesObserver);
		super.onDestroy();
	}

	/** 每条消息一行："发送方: 内容"（本地发出的为"我"，图片、语音显示为[图片]、[语音]） */
	private void refreshMessages()
	{
		// Rebuilds every row from scratch. Outgoing codes are reduced modulo 10, so TO_IMAGE 11
		// becomes 1 and shows the image placeholder, not its file name.
		adapter.clear();
		for (ChatMsgEntity e : messages.getDataList())
			adapter.add((e.isOutgoing() ? getString(R.string.temp_chat_me) : e.getName()) + ": "
					+ ChatDataHelper.getMessageForShow(e.getMsgType() % 10, e.getText()));
	}

	private IMClientManager imm()
	{
		return MyApplication.getInstance(this).getIMClientManager();
	}
}
