/*
 * Shows a bare group-chat screen titled with the "gname" extra; its only text view shows the group
 * name followed by the "gid" extra in parentheses.
 */
package com.renvovan.rainbowchat.logic.chat_group;

import android.os.Bundle;
import android.widget.TextView;

import com.eva.android.widget.BaseActivity;

/**
 * 群聊界面（此处只显示群：intent中的"gid"、"gname"）.
 */
public class GroupChatActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String gid = getIntent().getStringExtra("gid");
		String gname = getIntent().getStringExtra("gname");
		setTitle(gname);
		TextView view = new TextView(this);
		view.setText(gname + " (" + gid + ")");
		setContentView(view);
	}
}
