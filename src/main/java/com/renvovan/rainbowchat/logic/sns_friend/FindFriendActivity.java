/*
 * Shows a screen whose title and only content, a single TextView, are both the find_friend_title
 * string; it reads no intent extras.
 */
package com.renvovan.rainbowchat.logic.sns_friend;

import android.os.Bundle;
import android.widget.TextView;

import com.eva.android.widget.BaseActivity;
import com.renvovan.rainbowchat.R;

/**
 * 查找好友界面（此处只有标题）.
 */
public class FindFriendActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.find_friend_title);
		TextView view = new TextView(this);
		view.setText(R.string.find_friend_title);
		setContentView(view);
	}
}
