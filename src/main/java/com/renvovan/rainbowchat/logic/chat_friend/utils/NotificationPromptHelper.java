/*
 * Posts a status-bar notification for a new temporary-chat message; tapping it opens
 * TempChatActivity with the sender's uid and nickname. The hash of the sender uid is both the
 * notification id (under the "temp_chat" tag) and the PendingIntent request code. As a result, a
 * newer message from the same sender replaces the older notification and its intent extras.
 */
package com.renvovan.rainbowchat.logic.chat_friend.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_guest.TempChatActivity;

/**
 * 状态栏通知.
 */
public class NotificationPromptHelper
{
	private final static String CHANNEL_ID = "chat_msg";

	/**
	 * 临时聊天新消息的通知（每个发送方一条，新的取代旧的），点开进入与发送方的临时聊天界面.
	 *
	 * @param msgType 消息类型
	 * @param msg 消息内容
	 * @param fromUid 发送方uid
	 * @param fromNick 发送方昵称
	 */
	public static void showATempChatMsgNotivication(Context context, int msgType, String msg, String fromUid, String fromNick)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// From Android 8.0 on, every notification needs a channel. Creating a channel with an id
		// that already exists is allowed, so this runs on each call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		Intent intent = new Intent(context, TempChatActivity.class).putExtra("uid", fromUid).putExtra("nickname", fromNick)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT puts the latest extras into an existing PendingIntent with the same
		// request code, so the tap opens the newest sender data.
		PendingIntent pi = PendingIntent.getActivity(context, fromUid.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
		b.setSmallIcon(R.drawable.main_alarms_tenpchat_message_icon)
				.setContentTitle(fromNick)
				.setContentText(ChatDataHelper.getMessageForShow(msgType, msg))
				.setContentIntent(pi)
				.setAutoCancel(true);
		nm.notify("temp_chat", fromUid.hashCode(), b.build());
	}
}
