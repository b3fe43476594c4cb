/*
 * Shows a help screen whose title bar and only text view both show the help_title string resource.
 */
package com.renvovan.rainbowchat.logic.more;

import android.os.Bundle;
import android.widget.TextView;

import com.eva.android.widget.BaseActivity;
import com.renvovan.rainbowchat.R;

/**
 * 帮助界面（此处只有标题）.
 */
public class HelpActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.help_title);
		TextView view = new TextView(this);
		view.setText(R.string.help_title);
		setContentView(view);
	}
}
