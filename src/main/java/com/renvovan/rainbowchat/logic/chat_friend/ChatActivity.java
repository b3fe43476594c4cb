/*
 * Shows a bare friend-chat screen whose title and only text view both show the "uid" string extra
 * from the launching intent.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

import android.os.Bundle;
import android.widget.TextView;

import com.eva.android.widget.BaseActivity;

/**
 * 与好友聊天的界面（此处只显示聊天对象：intent中的"uid"）.
 */
public class ChatActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String uid = getIntent().getStringExtra("uid");
		setTitle(uid);
		TextView view = new TextView(this);
		view.setText(uid);
		setContentView(view);
	}
}
