/*
 * Shows one user's details as plain lines of text, read from a RosterElementEntity passed in the
 * intent.
 */
package com.renvovan.rainbowchat.logic.sns_friend;

import android.os.Bundle;
import android.widget.TextView;

import com.eva.android.widget.BaseActivity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;

/**
 * 用户资料界面：显示intent中"friendInfo"的昵称、uid、邮箱和个性签名.
 */
public class FriendInfoActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The extra must be present and is read back as Serializable;
		// IntentFactory.createFriendInfoIntent puts it under this key.
		RosterElementEntity u = (RosterElementEntity) getIntent().getSerializableExtra("friendInfo");
		setTitle(u.getNickname());
		TextView view = new TextView(this);
		// Only the signature line is skipped when it is null. The other fields are printed as
		// returned, one per line.
		view.setText(u.getNickname() + "\n" + u.getUser_uid() + "\n" + u.getUser_mail() + (u.getWhatsUp() == null ? "" : "\n" + u.getWhatsUp()));
		setContentView(view);
	}
}
