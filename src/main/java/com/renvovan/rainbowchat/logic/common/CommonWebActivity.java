/*
 * Loads the page at the intent's "url" extra into a full-screen WebView and shows the URL as the
 * title.
 */
package com.renvovan.rainbowchat.logic.common;

import android.os.Bundle;
import android.webkit.WebView;

import com.eva.android.widget.BaseActivity;

/**
 * 显示intent中"url"所指网页的界面.
 */
public class CommonWebActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("url");
		setTitle(url);
		WebView view = new WebView(this);
		setContentView(view);
		view.loadUrl(url);
	}
}
