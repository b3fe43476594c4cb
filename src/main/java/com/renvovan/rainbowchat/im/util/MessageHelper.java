/*
 * Wraps the MobileIMSDK send call and the Gson conversions that the chat server uses for each
 * message kind. Every send funnels into sendMessage, which pairs the payload with a numeric type
 * code and a QoS flag: friend-request and temporary-chat sends ask for QoS, while plain online and
 * offline sends, group chat and group notifications do not. The group notification builders each
 * assemble a body and a human-readable text, then hand both to sendGroupSysCMD. That method
 * delivers the body live when the target is online and, when it is offline or the live send
 * returns false, stores the text through ChatServerUtils.processOfflineGroupSysCMD. Parse methods
 * turn incoming JSON into DTOs, with a new Gson instance on each call.
 */
package com.renvovan.rainbowchat.im.util;

import com.eva.framework.utils.LoggerFactory;
import com.google.gson.Gson;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.CMDBody4AddFriendRequest;
import com.renvovan.rainbowchat.im.dto.CMDBody4GroupNameChangedNotification;
import com.renvovan.rainbowchat.im.dto.CMDBody4MyselfBeInvitedGroupResponse;
import com.renvovan.rainbowchat.im.dto.CMDBody4ProcessFriendRequest;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.renvovan.rainbowchat.im.impl.ChatServerEventListener;

import net.openmob.mobileimsdk.server.utils.LocalSendHelper;

/**
 * 消息发送及JSON序列化/反序列化工具类。
 */
public class MessageHelper
{
	/**
	 * Decodes only the first length bytes of data as UTF-8, so a receive buffer larger than the
	 * payload can be passed directly.
	 */
	public static String pareseReciveString(byte[] data, int length) throws Exception
	{
		return new String(data, 0, length, "UTF-8");
	}
	
	/**
	 * typeu is the type code the receiver dispatches on. A null or empty message is never
	 * handed to LocalSendHelper; it is logged and reported as false.
	 */
	public static boolean sendMessage(String toId, String message, boolean QoS, int typeu)throws Exception
	{
		boolean sent;
		if ((message != null) && (message.length() > 0)) {
			sent = LocalSendHelper.sendData(toId, message, QoS, typeu);
		} 
		else{
			LoggerFactory.getLog().error(
					"[RainbowChat]message为null或length<=0，请检查参数.");
			sent = false;
		}
		return sent;
	}

	public static boolean sendOnlineMessage(String toId, String message)throws Exception{
		// Type code 1 without QoS; sendOfflineMessage below differs only in using code 2.
		return sendMessage(toId, message, false, 1);
	}

	public static boolean sendOfflineMessage(String toId, String message)throws Exception{
		return sendMessage(toId, message, false, 2);
	}

	//=========================“好友管理” 相关代码和约定数据类型代码 ======================start=====
	
	public static boolean sendAddFriendRequestResponse_for$error_server$to$aMessage(String toId, String value)throws Exception{
		// Friend-management sends all enable QoS and differ in their type codes: 6, 7, 10, 11 and
		// 12. The error variants pass the caller's string through unchanged, while the others
		// serialize a RosterElementEntity.
		return sendMessage(toId, value, true, 6);
	}
	
	public static CMDBody4AddFriendRequest pareseAddFriendRequestMessage(String info){
		return new Gson().fromJson(info, CMDBody4AddFriendRequest.class);
	}
	
	public static boolean sendAddFriendRequestInfo_server$to$bMessage(String toId, RosterElementEntity roster)throws Exception{
		return sendMessage(toId, new Gson().toJson(roster), true, 7);
	}
	
	/**
	 * The agree and reject parsers below are identical; both map the JSON onto
	 * CMDBody4ProcessFriendRequest, so which one applies is up to the caller.
	 */
	public static CMDBody4ProcessFriendRequest pareseProcessAdd$Friend$Req_B$To$Server_AGREEMessage(String info){
		return new Gson().fromJson(info, CMDBody4ProcessFriendRequest.class);
	}
	
	public static CMDBody4ProcessFriendRequest pareseProcessAdd$Friend$Req_B$To$Server_REJECTMessage(String info){
		return new Gson().fromJson(info, CMDBody4ProcessFriendRequest.class);
	}
	
	public static boolean sendProcessAdd$Friend$Req_friend$Info$Server$To$ClientMessage(String toId, RosterElementEntity roster)throws Exception{
		return sendMessage(toId, new Gson().toJson(roster), true, 10);
	}
	
	public static boolean sendProcessAddFriendReq_response$For$Rrror_server$to$bMessage(String toId, String value)throws Exception{
		return sendMessage(toId, value, true, 11);
	}
	
	public static boolean sendProcessAdd$Friend$Req_SERVER$TO$A_REJECT_RESULTMessage(String toId, RosterElementEntity roster)throws Exception{
		return sendMessage(toId, new Gson().toJson(roster), true, 12);
	}
    //=========================“好友管理” 相关代码和约定数据类型代码 ======================end=====
	
	
	//=========================Server与User临时聊天======================start=====
	
	public static boolean sendTempChatMsg_SERVER$TO$B_Message(String toId, MsgBody4Guest messageInfo)throws Exception{
		// Temporary chat goes out as type 43 with QoS on; group chat below uses 45 with QoS off.
		return sendMessage(toId, new Gson().toJson(messageInfo), true, 43);
	}
	
	public static MsgBody4Guest pareseTempChatMsg_A$TO$SERVER_Message(String info){
		return new Gson().fromJson(info, MsgBody4Guest.class);
	}
	
	
	//=========================“群聊” 相关代码和约定数据类型代码 ======================start=====

	public static boolean sendGroupChatMsg_SERVER$TO$B_Message(String toId, MsgBody4Group userMessageInfo)throws Exception{
		return sendMessage(toId, new Gson().toJson(userMessageInfo), false, 45);
	}
	
	// 解析A发给Server的群聊消息
	public static MsgBody4Group pareseGroupChatMsg_A$TO$SERVER_Message(String info){
		return new Gson().fromJson(info, MsgBody4Group.class);
	}
	
	public static void sendGroupSysCMD4MyselfBeInvited(String targetUserUid, String inviter_user_uid, String inviteBeUid, String inviteBeNickName, GroupEntity group4myselfBeInvited)throws Exception{
		// The displayed text is built from inviteBeNickName; only the JSON body reaches a live
		// client, and this text is what gets stored offline.
		String content = "\""+inviteBeNickName+"\"邀请你加入了群聊";
		
		// The response body starts as a copy of the group entity, then the invitee's uid and
		// nickname are added, so the client receives group details together with who joined.
		CMDBody4MyselfBeInvitedGroupResponse resInfo = CMDBody4MyselfBeInvitedGroupResponse.copyFrom(group4myselfBeInvited);
		resInfo.setInviteBeUid(inviteBeUid);
		resInfo.setInitveBeNickName(inviteBeNickName);
		
		int cmdCode = 46;
		String cmdName = "群聊CMD-通知新加者";
		
		sendGroupSysCMD(cmdCode, cmdName, targetUserUid, new Gson().toJson(resInfo), group4myselfBeInvited.getG_id(), group4myselfBeInvited.getG_name(), content);
	}
	
	public static void sendGroupSysCMD4CommonInfo(String targetUserUid, String content, String gid, String gname)throws Exception{
		// The common, dismissed and removed notifications all wrap their text in a group system
		// body keyed by gid, so the same string serves as the live payload content and as the
		// offline record.
		MsgBody4Group resInfo = MsgBody4Group.constructGroupSystenMsgBody(gid, content);
		
		int cmdCode = 47;
		String cmdName = "群聊CMD-通用通知";
		
		sendGroupSysCMD(cmdCode, cmdName, targetUserUid, new Gson().toJson(resInfo), gid, gname, content);
	}
	
	public static void sendGroupSysCMD4Dismissed(String targetUserUid, String ownerNickName, String gid, String gname)throws Exception{
		String content = "本群已被\""+ownerNickName+"\"解散";
		
		MsgBody4Group resInfo = MsgBody4Group.constructGroupSystenMsgBody(gid, content);
		
		int cmdCode = 48;
		String cmdName = "群聊CMD-解散通知";
		
		sendGroupSysCMD(cmdCode, cmdName, targetUserUid, new Gson().toJson(resInfo), gid, gname, content);
	}
	
	public static void sendGroupSysCMD4YouBeRemoved(String targetUserUid, String operatorName, String gid, String gname)throws Exception{
		String content = "你已被\""+operatorName+"\"移出本群";
		
		MsgBody4Group resInfo = MsgBody4Group.constructGroupSystenMsgBody(gid, content);
		
		int cmdCode = 49;
		String cmdName = "群聊CMD-你被踢通知";
		
		sendGroupSysCMD(cmdCode, cmdName, targetUserUid, new Gson().toJson(resInfo), gid, gname, content);
	}
	
	public static void sendGroupSysCMD4SomeoneRemoved(boolean isQuit, String targetUserUid, String operatorName, String memberNickName, String gid, String gname)throws Exception{
		String content = null;
		// For a quit, operatorName is ignored and the text names only the member; for a removal,
		// it names both the member and the operator.
		if(isQuit)
			content = "\""+memberNickName+"\"已退出本群";
		else
			content = "\""+memberNickName+"\"已被\""+operatorName+"\"移出本群";
		
		MsgBody4Group resInfo = MsgBody4Group.constructGroupSystenMsgBody(gid, content);
		
		int cmdCode = 50;
		String cmdName = "群聊CMD-别人退群或被踢出通知";
		
		sendGroupSysCMD(cmdCode, cmdName, targetUserUid, new Gson().toJson(resInfo), gid, gname, content);
	}
	/**
	 * 
	 * @param targetUserUid 接收者id
	 * @param changerUid 改变者id
	 * @param changerNickName 改变者昵称
	 * @param newGroupName 新群名
	 * @param gid 群id
	 * @throws Exception
	 */
	public static void sendGroupSysCMD4GroupNameChanged(String targetUserUid, String changerUid, String changerNickName, String newGroupName, String gid)throws Exception{
		String content = "\""+changerNickName+"\"修改群名为\""+newGroupName+"\"";
		
		CMDBody4GroupNameChangedNotification notification = new CMDBody4GroupNameChangedNotification();
		notification.setChangedByUid(changerUid);
		notification.setNnewGroupName(newGroupName);
		notification.setNotificationContent(content);
		notification.setGid(gid);
		
		int cmdCode = 51;
		String cmdName = "群聊CMD-群名被改";
		
		// newGroupName is passed as gname, so any offline push for this notification carries the
		// new name.
		sendGroupSysCMD(cmdCode, cmdName, targetUserUid, new Gson().toJson(notification), gid, newGroupName, content);
	}
	
	/**
	 * Returns nothing: the outcome of the live send and of offline storage is only logged, so
	 * callers cannot tell which one happened.
	 */
	public static void sendGroupSysCMD(int cmdCode, String cmdName, String targetUserUid, String cmdBodyStr, String gid, String gname, String contentForOffline)throws Exception{
		boolean theSystemMsgSended = false;
		if(cmdBodyStr != null)
		{
			// Online state comes from the live-user manager at call time; an offline user skips
			// the send entirely and goes straight to offline storage.
			boolean tu_online = ChatServerEventListener.getInstance().getLiverUsersMgr().isOnline(targetUserUid);
			if(tu_online)
			{
				boolean code = sendMessage(targetUserUid, cmdBodyStr, false, cmdCode);
				// 发送成功
				if(code)
				{
					theSystemMsgSended = true;
					LoggerFactory.getLog().info("[RBChat]【"+cmdName+"】Server向"+targetUserUid+"发送通知已成功实时发出！");
				}
				// 出错了
				else
				{
					LoggerFactory.getLog().info("[RBChat]【"+cmdName+"】Server向"+targetUserUid+"发送通知实时发送失败，错误code="+code);
				}
			}
			
			// 如果系统通知无法实时发出，则尝试作离线处理
			if(!theSystemMsgSended)
			{
				LoggerFactory.getLog().debug("[RBChat]【"+cmdName+"】Server向"+targetUserUid+"发送的通知无法实时发出(isOnline?"+tu_online+")，将作离线处理【END】。");
				
				// Sender "0" and a null fingerprint are fixed for every system notification, and
				// the return value of the offline store is ignored.
				ChatServerUtils.processOfflineGroupSysCMD(targetUserUid, "0", contentForOffline, null, gid, gname);

			}
		}
		else
		{
			// With a null body, nothing is sent or stored, not even the offline text.
			LoggerFactory.getLog().warn("[RBChat]【"+cmdName+"】cmdBodyStr is null! (toUid="+targetUserUid+", gid="+gid+", , contentForOffline="+contentForOffline+")");
		}
	}
}
