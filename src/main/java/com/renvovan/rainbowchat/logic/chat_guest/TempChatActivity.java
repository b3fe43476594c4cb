package com.renvovan.rainbowchat.logic.chat_guest;

import android.os.Bundle;
import android.widget.TextView;

import com.eva.android.widget.BaseActivity;

/**
 * 临时聊天（与非好友）的界面（此处只显示聊天对象：intent中的"uid"、"nickname"）.
 */
public class TempChatActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String uid = getIntent().getStringExtra("uid");
		String nickname = getIntent().getStringExtra("nickname");
		setTitle(nickname);
		TextView view = new TextView(this);
		view.setText(nickname + " (" + uid + ")");
		setContentView(view);
	}
}
