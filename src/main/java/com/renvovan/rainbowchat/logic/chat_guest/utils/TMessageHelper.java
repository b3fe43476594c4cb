package com.renvovan.rainbowchat.logic.chat_guest.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eva.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.renvovan.rainbowchat.logic.alarm.AlarmsProvider;
import com.renvovan.rainbowchat.network.im.SendDataHelper;

import java.text.MessageFormat;
import java.util.Observer;

import net.openmob.mobileimsdk.server.protocal.Protocal;

/**
 * 临时聊天协议相关辅助类.
 * 
 */
public class TMessageHelper
{
	private final static String TAG = TMessageHelper.class.getSimpleName();

	/**
	 * 解析【服务端】-> 【B】的临时聊天消息数据.
	 * 
	 * @param dataContentLoadFromServer 服务端发过来的消息原始负载数据
	 * @return 临时聊天消息模型
	 */
	public static MsgBody4Guest parseTempChatMsg_SERVER$TO$B_Message(String dataContentLoadFromServer)
	{
		System.out.println("!!!!!!收到服务端发过来的临时聊天信息：" + dataContentLoadFromServer);

		// Gson returns null for a null or empty payload and throws on malformed JSON, so callers
		// must handle both.
		return new Gson().fromJson(dataContentLoadFromServer, MsgBody4Guest.class);
	}

	
	/**
	 * 异步发送一条文本消息（使用系统默认的指纹算法）. 
	 * @param context 运行上下文：context
	 * @param message 要发送的消息内容
	 * @param completeHandler 消息发送成功的handler（只对发送成功时有效）
	 */
	public static void sendPlainTextMessageAsync(Activity context, String tempChatFriendUID, String tempChatFriendName, String message, Observer completeHandler)
	{
		// Only text creates its fingerprint here; image and voice callers pass their own.
		sendMessageAsync(context, 0, tempChatFriendUID, tempChatFriendName, message, Protocal.genFingerPrint(), completeHandler);
	}
	
	/**
	 * 异步发送一条<b>图片消息</b>. <p>注意：当前方法<b>仅用于</b>传输图片文件名称，
	 * <b>不存在图片文件上传功能</b>。</p>
	 * @param context 运行上下文：context
	 * @param imageName 要发送的图片<b>文件名称</b>
	 * @param fingerPring 消息指纹码
	 * @param completeHandler 消息发送成功的handler（只对发送成功时有效）
	 */
	public static void sendImageMessageAsync(Activity context, String tempChatFriendUID, String tempChatFriendName, String imageName, String fingerPring, Observer completeHandler)
	{
		sendMessageAsync(context, 1, tempChatFriendUID, tempChatFriendName, imageName, fingerPring, completeHandler);
	}
	
	/**
	 * 异步发送一条<b>语音消息</b>. <p>注意：当前方法<b>仅用于</b>传输语音文件名称，
	 * <b>不存在语音文件上传功能</b>。</p>
	 * @param context 运行上下文：context
	 * @param voiceName 要发送的<b>语音消息文件名</b>
	 * @param fingerPring 消息指纹码
	 * @param completeHandler 消息发送成功的handler（只对发送成功时有效）
	 */
	public static void sendVoiceMessageAsync(Activity context, String tempChatFriendUID, String tempChatFriendName, String voiceName, String fingerPring, Observer completeHandler)
	{
		sendMessageAsync(context, 2, tempChatFriendUID, tempChatFriendName, voiceName, fingerPring, completeHandler);
	}
	
	/**
	 * 异步发送一条消息.
	 * 
	 * @param context 运行上下文：context
	 * @param messageType 消息类型（0文本、1图片、2语音）
	 * @param message 要发送的消息内容
	 * @param fingerPrring 消息的指纹信息
	 * @param completeHandler 消息发送成功的handler（只对发送成功时有效）
	 */
	private static void sendMessageAsync(Activity context, int messageType, String tempChatFriendUID, String tempChatFriendName, String message, String fingerPrring, Observer completeHandler)
	{		
		// Empty content returns silently: no toast, no send, and completeHandler is never called.
		if (message == null || message.length() <= 0)
			return;
		
		// 如果临时聊天对方已经是好友，则提示用户是好友哦
		if(MyApplication.getInstance(context).getIMClientManager().getRosterProvider().isUserInRoster(tempChatFriendUID))
		{
			// A peer already in the roster is not messaged by this path; the toast names them, or
			// "He/She" when no name is known, and the send is dropped.
			WidgetUtils.showToastLong(context, MessageFormat.format(context.getString(R.string.temp_chat_has_already_be_friend)
					, tempChatFriendName == null ? "He/She" : tempChatFriendName)
					, WidgetUtils.ToastType.WARN);
			return;
		}
		
		// The network send runs in doInBackground, off the main thread; onPostExecute runs on the
		// UI thread, where the toasts and memory updates happen.
		new AsyncTask<Object, Integer, Integer>()
		{
			private Observer sucessObs = null;
			
			@Override
			protected Integer doInBackground(Object... params) 
			{
				// completeHandler arrives as params[0]; a null handler still yields a one-element
				// array, so sucessObs simply stays null.
				if(params != null)
					this.sucessObs = (Observer)params[0];
				
				// 发送消息到服务器
				return sendChatMessage(context, messageType, tempChatFriendUID, message, fingerPrring);
			}

			@Override
			protected void onPostExecute(Integer code)
			{
				// 网络已成功发出
				if(code == 0)
				{
					// Only code 0 reaches here. Text is added to memory now; image and voice are
					// not, and any type other than 1 or 2 is treated as text.
					switch (messageType)
					{
						case 1:
							// 图片消息不在此处加入聊天内存
							break;
						case 2:
							// 语音消息不在此处加入聊天内存
							break;
						default:
							// 其它消息就在此马上把聊天消息实体加到聊天内存中以便界面马上能够显示出来
							TChatDataHelper.addMsgItemToChat_TO_TEXT(context, tempChatFriendUID, message, fingerPrring);
							break;
					}

					// The text entity is already in memory when the observer runs, and the session
					// record is written after it.
					if(sucessObs != null)					// 有指定消息发送成功后的回调
						this.sucessObs.update(null, null);
					// 生成相应的会话纪录
					AlarmsProvider.addATempChatMsgAlarmForLocal(context, messageType, tempChatFriendUID, tempChatFriendName, message);
				}
				// 消息发送失败了
				else
				{
					// 403 gets its own muted-by-admin toast; every other non-zero code shows the
					// generic send error.
					Log.e(TAG, "网络发送数据失败，错误码：code=" + code);
					// 暂认为当前代码意味着被管理员禁言了哦
					if(code == 403)
						WidgetUtils.showToast(context, "您已被禁言！如需解禁，请联系管理员！", WidgetUtils.ToastType.WARN);
					else
						// 相关提示界面
						WidgetUtils.showToast(context, context.getString(R.string.chat_message_send_error), WidgetUtils.ToastType.ERROR);
				}
			}
			
		}.execute(completeHandler);
	}

	/**
	 * 发送一条消息给临时聊天用户.
	 * @param context 运行上下文
	 * @param messageType 消息类型
	 * @param message 要发送的消息文本
	 * @param fingerPrring 消息指纹码
	 * @return 消息发送的状态码，发送成功时返回0
	 */
	public static int sendChatMessage(Context context, int messageType, String tempChatFriendUID, String message, String fingerPrring)
	{
		// Messages sent this way always request QoS.
		return sendTempChatMsg_A$TO$SERVER_Message(context
				, messageType
				, tempChatFriendUID
				, message
				, true
				, fingerPrring);
	}
	
	/**
	 * 发送【A】->【服务端】的临时聊天消息.
	 * 
	 * @param context 运行上下文
	 * @param messageType 消息类型
	 * @param tempChatFriendUID 通信时的对方用户id
	 * @param message 要发送的文本消息
	 * @param QoS 是否启用QoS机制
	 * @param fp 消息的指纹信息
	 * @return 消息发送的状态码，发送成功时返回0
	 */
	private static int sendTempChatMsg_A$TO$SERVER_Message(Context context
			, int messageType
			, String tempChatFriendUID
			, String message
			, boolean QoS
			, String fp)
	{
		// The local user's ex15 is converted to an int and carried in every outgoing body.
		return sendTempChatMsg_A$TO$SERVER_Message(context
				, constructTempChatMsgDTOForSend(context, messageType, tempChatFriendUID
						, message, Integer.valueOf(MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getEx15()).intValue())
				, QoS
				, fp);
	}
	
	/**
	 * 发送【A】->【服务端】的临时聊天协议消息.
	 * 
	 * @param context 运行上下文
	 * @param tempChatMsg 临时聊天消息模型
	 * @param QoS 是否启用QoS机制
	 * @param fp 消息的指纹信息
	 * @return 消息发送的状态码，发送成功时返回0
	 */
	private static int sendTempChatMsg_A$TO$SERVER_Message(Context context, MsgBody4Guest tempChatMsg, boolean QoS, String fp)
	{
		// 发送指定的消息（42为临时聊天消息的协议类型）
		return SendDataHelper.sendMessageImpl(
				context
				, "0"/*服务器UID为"0"*/
				, new Gson().toJson(tempChatMsg)
				, QoS
				, fp
				, 42);
	}

	/**
	 * 临时聊天被叫用户与主叫用户聊天消息数据模型的构建.
	 * 
	 * @return 记录有本次临时聊天被叫用户与主叫用户聊天消息的模型对象
	 */
	private static MsgBody4Guest constructTempChatMsgDTOForSend(Context context
			, int messageType
			, String tempChatFriendUID
			, String message, int ex15)
	{
		// Sender UID and nickname always come from the logged-in user's info.
		return constructTempChatMsgDTO(context
				, messageType
				, MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid()
				, MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getNickname()
				, tempChatFriendUID
				, message, ex15);
	}

	/**
	 * 构造聊天消息数据模型.
	 * 
	 * @param context 上下文信息
	 * @param messageType 消息类型
	 * @param fromUserId 主叫用户id
	 * @param fromUserName 主叫用户昵称
	 * @param toUserId 被叫用户id
	 * @param message 聊天消息的内容负载
	 * @return 本次聊天消息数据最终用于数据传送的模型对象。
	 */
	public static MsgBody4Guest constructTempChatMsgDTO(Context context
			, int messageType
			, String fromUserId
			, String fromUserName
			, String toUserId
			, String message, int ex15)
	{
		return MsgBody4Guest.constructGuestChatMsgBody(messageType, fromUserId, fromUserName, toUserId, message, ex15);
	}
}
