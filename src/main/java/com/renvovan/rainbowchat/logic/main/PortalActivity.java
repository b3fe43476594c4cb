/*
 * Hosts three tab screens inside one FrameLayout through the ActivityGroup's LocalActivityManager.
 * Each tab button swaps the frame's content for that screen's window decor view, and the messages
 * tab opens first.
 */
package com.renvovan.rainbowchat.logic.main;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.renvovan.mall.MainActivity;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.alarm.AlarmsActivity;
import com.renvovan.rainbowchat.logic.more.UserActivity;

/**
 * 主界面（登录后打开）：底部三个tab，"消息"（AlarmsActivity）、"商城"（商城入口MainActivity）、"我"（UserActivity），
 * 各界面以intent在本界面中打开（同TabHost的做法：LocalActivityManager）。
 */
public class PortalActivity extends ActivityGroup
{
	private FrameLayout content;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.portal);
		content = (FrameLayout) findViewById(R.id.portal_content);

		// These calls only attach click handlers; no tab is shown until showTab is called
		// explicitly below.
		setTab(R.id.portal_tab_news, AlarmsActivity.class);
		setTab(R.id.portal_tab_mall, MainActivity.class);
		setTab(R.id.portal_tab_me, UserActivity.class);
		showTab(AlarmsActivity.class);
	}

	private void setTab(int buttonResId, final Class<?> screen)
	{
		findViewById(buttonResId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTab(screen);
			}
		});
	}

	/** Shows the tab's screen, started by intent the first time and kept after. */
	private void showTab(Class<?> screen)
	{
		// The previous tab's view must be detached first: a view can have only one parent, and the
		// frame holds one screen at a time.
		content.removeAllViews();
		content.addView(getLocalActivityManager().startActivity(screen.getName(), new Intent(this, screen)).getDecorView());
	}

	@Override
	public void onBackPressed()
	{
		// Back comes here, not to the hosted screen: hand it to the open tab's screen (the sessions list and the mall sign out on it).
		getLocalActivityManager().getCurrentActivity().onBackPressed();
	}
}
