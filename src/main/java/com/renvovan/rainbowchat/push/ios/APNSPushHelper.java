/*
 * Builds the text of offline iOS push notifications for group commands, one-to-one and group chat
 * messages, and friend-request events, then passes it with the receiver's cached iOS device token
 * to Http2APNSPusher. Every path first looks up the receiver in the users cache; if there is no
 * record or the token is empty, it only writes a debug log and sends nothing. Chat pushes also
 * need the sender in the cache, and for group chat the group as well, and parseMessageForShow
 * replaces media content with a bracketed label. Exceptions raised inside the try blocks are
 * logged as warnings instead of being thrown.
 */
package com.renvovan.rainbowchat.push.ios;

import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.utils.LoggerFactory;
import com.renvovan.rainbowchat.cache.GroupsInfoCacheProvider;
import com.renvovan.rainbowchat.cache.UsersInfoCacheProvider;
import com.renvovan.rainbowchat.cache.dto.GroupInfo4Cache;
import com.renvovan.rainbowchat.cache.dto.UserInfo4Cache;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;

/**
 * 为iOS设备推送push消息的实现类。
 */
public class APNSPushHelper
{
	/**
	 * 尝试推送一个CMD指令给指定的用户。
	 * 
	 * @param uid 要被推送的用户的uid
	 * @param groupName 本CMD指令所属的功能名
	 * @param content 本CMD指令的内容
	 */
	public static void tryPushGroupCMD(String uid, String groupName, String content)
	{
		// The argument check sits inside the try, so a null groupName or content ends up as a warn
		// log and is not thrown to the caller.
		try
		{
			if(groupName == null || content == null)
				throw new IllegalArgumentException("无效的参数groupName="+groupName+", content="+content+"!");

			// 先获得缓存中本次消息接收者的用户信息
			UserInfo4Cache receiverUserInfo = UsersInfoCacheProvider.getInstance().get(uid);
			
			// 缓存中有接收者数据且有ios设备token
			if(receiverUserInfo != null && !CommonUtils.isStringEmpty(receiverUserInfo.getIosDeviceToken()))
			{
				// 向iOS设备发起推送
				Http2APNSPusher.getInstance().push(receiverUserInfo.getIosDeviceToken()
						, null
						// 推送内容形如"功能名:内容"
						, (groupName + ":" + content)
						, -1);
			}
			// 缓存中找不到接收者数据或其ios设备token
			else
			{
				// A receiver who is not cached, or has no token, is an expected case and is logged
				// only at debug level.
				LoggerFactory.getLog().debug("【向iOS离线推送群CMD】本次无需推送，原因：无用户"+uid+"的ios设备token数据。 "
						+ "{uid="+uid+",groupName="+groupName+",content="+content+"}");
			}
		}
		catch (Exception e)
		{
			LoggerFactory.getLog().warn("【向iOS离线推送群CMD】推送失败，原因："+e.getMessage()+" "
					+ "{uid="+uid+",groupName="+groupName+",content="+content+"}", e);
		}
	}
	
	/**
	 * 尝试推送一个聊天消息给指定的用户（此功能适用于一对一聊天和群聊天）。
	 * @param chatType 聊天类型（2表示群聊）
	 * @param msgType 消息类型
	 * @param content 消息内容
	 * @param fromUid 消息的发送者
	 * @param toUid 消息的接收者（即被推送的用户）
	 * @param toGroupId 群聊时消息所属的群id
	 */
	public static void tryPushChattingMessage(int chatType, int msgType, String content, String fromUid, String toUid, String toGroupId)
	{
		try
		{
			// toGroupId is not checked here; it is used only in the group branch, where a missing
			// group leads to an early return.
			if(content == null || fromUid == null || toUid == null)
				throw new IllegalArgumentException("无效的参数content="+content+", fromUid="+fromUid+", toUid="+toUid+"!");

			// 先获得缓存中本次消息接收者的用户信息
			UserInfo4Cache receiverUserInfo = UsersInfoCacheProvider.getInstance().get(toUid);
			
			// 缓存中有接收者数据且有ios设备token
			if(receiverUserInfo != null && !CommonUtils.isStringEmpty(receiverUserInfo.getIosDeviceToken()))
			{
				String pushContent = null;
				
				// 群聊离线推送
				if(chatType == MsgBody4Group.CHAT_TYPE_GROUP)
				{
					// 从缓存中找到群组信息
					GroupInfo4Cache gInfo = GroupsInfoCacheProvider.getInstance().get(toGroupId);
					// 获得消息发送者的个人信息
					UserInfo4Cache sender = UsersInfoCacheProvider.getInstance().get(fromUid);
					// 群信息或发送者信息在缓存中不存在
					if(gInfo == null || sender == null)
					{
						LoggerFactory.getLog().debug("【向iOS离线推送群聊天消息】本次无需推送，原因：从缓存中没有查到相关缓存，"
								+ "toGid="+toGroupId+"("+gInfo+"), fromUid="+fromUid+"("+sender+")的缓存！"
								+ "{chatType="+chatType+",msgType="+msgType+",content="+content+",fromUid"+fromUid+",toUid="+toUid+",toGid="+toGroupId+"}");
						// This return is inside the try, so the push is skipped with a debug log
						// and the catch block does not run.
						return;
					}
					// For example, sender nick "Tom", group name "Friends" and msgType 1 give the
					// push text "Tom(Friends):[图片]".
					String groupName = gInfo.getGname();
					String nickName = sender.getNickName();
					
					// 生成推送内容
					pushContent = nickName+"("+groupName+"):"+parseMessageForShow(content, msgType);
				}
				// 普通聊天离线推送
				else
				{
					// The one-to-one text uses the sender's cached nickname, so an uncached sender
					// means no push, just as in the group case.
					UserInfo4Cache sender = UsersInfoCacheProvider.getInstance().get(fromUid);
					if(sender == null)
					{
						LoggerFactory.getLog().debug("【向iOS离线推送一对一聊天消息】本次无需推送，原因：从缓存中没有查到相关缓存，"
								+ "fromUid="+fromUid+"("+sender+")的缓存！"
								+ "{chatType="+chatType+",msgType="+msgType+",content="+content+",fromUid"+fromUid+",toUid="+toUid+",toGid="+toGroupId+"}");
						return;
					}
					String nickName = sender.getNickName();
					// For example, nick "Tom" with text content "hi" under a msgType outside 1 to
					// 5 gives "Tom:hi".
					pushContent = nickName+":"+parseMessageForShow(content, msgType);
				}
				
				if(pushContent != null)
				{
					// 向iOS设备发起推送
					Http2APNSPusher.getInstance().push(receiverUserInfo.getIosDeviceToken()
							, null
							, pushContent
							, -1);
				}
				else
					LoggerFactory.getLog().debug("【向iOS离线推送聊天消息】本次无需推送，原因：pushContent=null！ "
							+ "{chatType="+chatType+",msgType="+msgType+",content="+content+",fromUid"+fromUid+",toUid="+toUid+",toGid="+toGroupId+"}");
			}
			// 缓存中找不到接收者数据或其ios设备token
			else
				LoggerFactory.getLog().debug("【向iOS离线推送聊天消息】本次无需推送，原因：无该用户"+toUid+"的ios设备token数据。"
						+ " {chatType="+chatType+",msgType="+msgType+",content="+content+",fromUid"+fromUid+",toUid="+toUid+",toGid="+toGroupId+"}");
		}
		catch (Exception e)
		{
			LoggerFactory.getLog().warn("【向iOS离线推送聊天消息】推送失败，原因："+e.getMessage()+" "
					+ "{chatType="+chatType+",msgType="+msgType+",content="+content+",fromUid"+fromUid+",toUid="+toUid+",toGid="+toGroupId+"}", e);
		}
	}

	/**
	 * @param receiverUID 收到此次添加好友请求的用户uid
	 * @param inviterUID 发起添加好友请求的用户uid
	 */
	public static void tryPushAddFriendProcess_request(String receiverUID, String inviterUID)
	{
		// 获得请求发起者的个人信息
		UserInfo4Cache inviter = UsersInfoCacheProvider.getInstance().get(inviterUID);
		// This cache lookup is not inside a try, so an exception thrown by the cache reaches the
		// caller; a null result only logs.
		if(inviter != null)
		{
			// 本次离线push消息的内容
			String content = inviter.getNickName()+" 请求加你为好友";
			// The title is used only as the log prefix in _tryPushAddFriendProcess and is never
			// part of the pushed text.
			_tryPushAddFriendProcess(receiverUID, content, "【向iOS离线推送-请求加好友】");
		}
		// 请求发起者的信息未缓存
		else
			LoggerFactory.getLog().debug("【向iOS离线推送-请求加好友】 本次无需推送，原因：从缓存中没有查到相关缓存，"
					+ "fromUid="+inviterUID+"("+inviter+")的缓存！{toUid="+receiverUID+"}");
	}
	
	/**
	 * @param receiverUID 收到此次拒绝添加好友结果的用户uid
	 */
	public static void tryPushAddFriendProcess_reject(String rejecterNickName, String receiverUID)
	{
		// 本次离线push消息的内容
		String content = rejecterNickName+" 拒绝了你的好友请求";
		// The text carries rejecterNickName as given, e.g. "Tom 拒绝了你的好友请求".
		_tryPushAddFriendProcess(receiverUID, content, "【向iOS离线推送-拒绝加好友】");
	}
	
	/**
	 * @param receiverUID 收到此次同意添加好友结果的用户uid
	 */
	public static void tryPushAddFriendProcess_accept(String receiverUID, String yourFriendNickName)
	{
		// 本次离线push消息的内容
		String content = yourFriendNickName+" 已同意你的好友请求";
		// Like the reject case, the text uses yourFriendNickName as given, with no cache lookup.
		_tryPushAddFriendProcess(receiverUID, content, "【向iOS离线推送-同意加好友】");
	}

	/**
	 * @param receiverUID 收到此次操作的用户uid
	 */
	private static void _tryPushAddFriendProcess(String receiverUID, String content, String title)
	{
		try
		{
			// The three callers always build content by concatenation, so it is non-null here;
			// receiverUID is the check that can actually fail.
			if(receiverUID == null || content == null)
				throw new IllegalArgumentException("无效的参数toUid="+receiverUID+", content="+content+"!");

			// 先获得缓存中本次消息接收者的用户信息
			UserInfo4Cache receiverUserInfo = UsersInfoCacheProvider.getInstance().get(receiverUID);

			// 缓存中有接收者数据且有ios设备token
			if(receiverUserInfo != null && !CommonUtils.isStringEmpty(receiverUserInfo.getIosDeviceToken()))
			{
				// 向iOS设备发起推送
				Http2APNSPusher.getInstance().push(receiverUserInfo.getIosDeviceToken()
						, null
						, content
						, -1);
			}
			// 缓存中找不到接收者数据或其ios设备token
			else
				LoggerFactory.getLog().debug(title+" 本次无需推送，原因：无用户"+receiverUID+"的ios设备token数据。 "
						+ "{uid="+receiverUID+",content="+content+"}");
		}
		catch (Exception e)
		{
			// Send failures, such as an exception from Http2APNSPusher, are logged with the title
			// prefix and swallowed.
			LoggerFactory.getLog().warn(title+" 推送失败，原因："+e.getMessage()+" "
					+ "{uid="+receiverUID+",content="+content+"}", e);
		}
	}

	/**
	 * 解析出要在离线推送中显示的聊天内容。
	 * <p>
	 * 图片、语音、礼物、文件等消息的内容不能直接显示，将其解析成形如“[图片]”这样的字串。
	 * </p>
	 * @param content
	 * @param msgType
	 */
	private static String parseMessageForShow(String content, int msgType)
	{
		// A null content becomes an empty string rather than the text "null" in the notification.
		if(content == null)
			return "";
		
		// Only msgType values 1 to 5 are replaced with labels; for example msgType 2 gives "[语音]",
		// and any other value returns the content unchanged.
		switch (msgType) 
		{
    		case 1:
    			content = "[图片]";
    			break;
    		case 2:
    			content = "[语音]";
    			break;
    		case 3:
    			content = "[收到礼物]";
    			break;
    		case 4:
    			content = "[能送我个礼物吗？]";
    			break;
    		case 5:
    			content = "[文件]";
    			break;
		}
		
		// The switch has no default, so content reaches this return as it was passed in unless one
		// of the five cases replaced it.
		return content;
	}
}
