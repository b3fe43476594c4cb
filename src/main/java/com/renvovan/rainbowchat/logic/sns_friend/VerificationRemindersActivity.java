/*
 * Loads the current user's pending friend requests through DataLoadableActivity's hooks. initViews
 * makes the one TextView, queryData sends the request, and refreshToView writes the result into
 * that view, so refreshToView depends on initViews having run.
 */
package com.renvovan.rainbowchat.logic.sns_friend;

import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.eva.android.DataLoadableActivity;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.util.List;

/**
 * 加好友请求（验证提醒）界面：列出当前用户未处理的加好友请求（1008-4-7）：请求者昵称及附言.
 */
public class VerificationRemindersActivity extends DataLoadableActivity
{
	private TextView view;

	@Override
	protected void initViews()
	{
		setTitle(R.string.verification_reminders_title);
		view = new TextView(this);
		setContentView(view);
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		RosterElementEntity u = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
		// When no local user is known, the request is still sent, with a null uid.
		return HttpRestHelper.submitGetOfflineAddFriendsReqToServer(u == null ? null : u.getUser_uid());
	}

	@Override
	protected void refreshToView(Object dataToView)
	{
		// dataToView is the reply's JSON text. Null text and an empty list both show the none
		// message.
		List<RosterElementEntity> reqs = dataToView == null ? null : JSON.parseArray((String) dataToView, RosterElementEntity.class);
		if (reqs == null || reqs.isEmpty())
		{
			view.setText(R.string.verification_reminders_none);
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (RosterElementEntity r : reqs)
			sb.append(r.getNickname()).append(": ").append(r.getEx1()).append('\n');
		view.setText(sb.toString().trim());
	}
}
