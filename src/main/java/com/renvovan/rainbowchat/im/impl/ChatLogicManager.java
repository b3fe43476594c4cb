/*
 * Handles several client messages on the server: temporary chat forwarding, friend requests and
 * their acceptance or rejection, and the presence notices sent at login and logout. Every method
 * is static and keeps no state of its own. They share the database handle LogicProcessor2.db and
 * the UsersStatusManager passed in, whose online check picks between real-time delivery through
 * MessageHelper and fallbacks such as offline message storage, APNS push or alarm rows. Request
 * rows that the add handler writes to missu_friendreq are removed by the agree and reject
 * handlers, and missu_roster rows written on agreement are read back at login and logout to reach
 * online friends.
 */
package com.renvovan.rainbowchat.im.impl;

import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dbpool.DBDepend;
import com.eva.framework.utils.LoggerFactory;
import com.renvovan.rainbowchat.MyControllerJSON;
import com.renvovan.rainbowchat.common.dto.cnst.OperateLog;
import com.renvovan.rainbowchat.http.logic.LogicProcessor2;
import com.renvovan.rainbowchat.http.logic.LogicUtils;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.CMDBody4AddFriendRequest;
import com.renvovan.rainbowchat.im.dto.CMDBody4ProcessFriendRequest;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.renvovan.rainbowchat.im.util.ChatServerUtils;
import com.renvovan.rainbowchat.im.util.MessageHelper;
import com.renvovan.rainbowchat.im.util.UserMsgsCollectHelper;
import com.renvovan.rainbowchat.push.ios.APNSPushHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.session.IoSession;

/**
 * Holds no fields, so each handler's behaviour depends only on its arguments, the database and the
 * static helpers it calls.
 */
public class ChatLogicManager
{
	/**
	 * Returns false only when the target is online and the real-time send fails. An offline target
	 * gets the message stored through processOfflineTextMessage and still returns true, and a
	 * message that fails to parse also returns true with nothing done. fingerPrint is used only on
	 * the offline path.
	 */
	public static boolean processMT42_OF_TEMP$CHAT$MSG_A$TO$SERVER(String fingerPrint, String newClientMessage, UsersStatusManager user_status_mgr) throws Exception
	{
		// 解析出用户发过来的临时聊天消息
		MsgBody4Guest mbfg = MessageHelper.pareseTempChatMsg_A$TO$SERVER_Message(newClientMessage);

		// A null parse result skips all delivery and falls through to the final return true.
		if(mbfg != null)
		{
			//** 解析出消息的目标用户uid，然后尝试实时转发消息给目标用户
			String dest_uid = mbfg.getT();
			//** 如果目标用户是在线的，则实时转发消息给对方
			if(user_status_mgr.isOnline(dest_uid))
			{
				//** 开始向在线用户uid实时转发消息：
				boolean fwResult = MessageHelper.sendTempChatMsg_SERVER$TO$B_Message(dest_uid, mbfg);
				// Collection happens only after a successful real-time send, and a failed send
				// gets no offline fallback.
				if(fwResult)
				{
					LoggerFactory.getLog().debug("[RBChat]服务器通知由uid="+mbfg.getF()+"发起的临时聊天消息，已经成功发给在线好友uid="+mbfg.getT()+".");
						
					// ** 通信数据收集支持
					UserMsgsCollectHelper.colectMsgAsync(1, newClientMessage);
					return true;
				}
				else
				{
					LoggerFactory.getLog().warn("[RBChat]服务器通知由uid="+mbfg.getF()+"发起的临时聊天消息没有成功，目标uid="+mbfg.getT()+"！");
					return false;
				}
			}
			else
			{
				// When the target is offline, the message is handed to offline storage first and
				// then collected, the same as on the online success path.
				LoggerFactory.getLog().debug("[RBChat]好友uid="+mbfg.getT()+"不在线，临时聊天消息不需要实时转发他哦。");

				// 通知离线消息服务转发自定义文本离线消息
				ChatServerUtils.processOfflineTextMessage(mbfg.getT(), mbfg.getF(), newClientMessage, fingerPrint, 1, null); 
						
				// ** 通信数据收集支持
				UserMsgsCollectHelper.colectMsgAsync(1, newClientMessage);
			}
		}
		return true;
	}
	
	
	/**
	 * Steps run in a fixed order: parse, reject a duplicate friendship, enforce the sender's
	 * friend limit, save the request, then notify the target. Each rejection tells the requester
	 * through an error response and returns false. An offline target and an unparseable message
	 * both return true.
	 */
	public static boolean processMT05_OF_ADD_FRIEND_REQUEST_A$TO$SERVER(String newClientMessage, UsersStatusManager user_status_mgr) throws Exception
	{
		CMDBody4AddFriendRequest cmdBody = MessageHelper.pareseAddFriendRequestMessage(newClientMessage);

		if(cmdBody != null)
		{
			String uid = cmdBody.getLocalUserUid();
			String fuid = cmdBody.getFriendUserUid();
			
			// 检查该好友是否已经是好友关系了哦
			List fes = LogicProcessor2.db.queryData("select 1 from missu_roster where user_uid=? and friend_user_uid=?", new Object[]{uid, fuid});
			// Only the uid to fuid direction of missu_roster is checked, so a one-sided row in the
			// other direction does not block a new request.
			if(fes.size() > 0)
			{
				String error = "Sorry, ID:"+fuid+" has been your lover, dosn't need add again.";
				MessageHelper.sendAddFriendRequestResponse_for$error_server$to$aMessage(uid, error);
				return false;
			}
			
			// 检查好友上限
			String[] friendCountQueryResult = LogicUtils.queryUserFriendCount(uid);
			// The query result is read as [max, current]. A null or short result is only logged,
			// and the request then goes ahead with no limit check.
			if(friendCountQueryResult != null && friendCountQueryResult.length >= 2)
			{
				int max_count = CommonUtils.getIntValue(friendCountQueryResult[0]);
				int current_count = CommonUtils.getIntValue(friendCountQueryResult[1]);
				LoggerFactory.getLog().debug("[RBChat]【发出】"+uid+"：最大好友数="+max_count+"、当前总数="+current_count);
				
				// For example, with max 200 and current 200 the request is refused, while current
				// 199 lets it through.
				if(current_count >= max_count)
				{
					String error = "Sorry, you can only have "+max_count+" lovers, ID:"+fuid+" add Failed.";
					MessageHelper.sendAddFriendRequestResponse_for$error_server$to$aMessage(uid, error);
					return false;
				}
			}
			else
			{
				// 不应该存在的错误哦
				LoggerFactory.getLog().warn("[RBChat]查询"+uid+"的最大好友数、当前总数结果有问题：friendCountQueryResult==null 或 friendCountQueryResult.length < 2 !");
			}
			
			
			// 保存好友请求并通知目标用户，任何一步出错都通知发起者失败
			try
			{
				// 检查它是否已经发起过对该用户的好友请求，如果有了，就直接更新最后请求日期时间戳即可，不添加了哦
				List exitsReqResult = LogicProcessor2.db.queryData("select 1 from missu_friendreq where user_uid=? and be_user_uid=?", new Object[]{uid, fuid});
				// A repeated request to the same target refreshes be_time, be_desc and
				// be_timestamp on the existing row instead of inserting a second one.
				if(exitsReqResult.size() > 0)
				{
					LoggerFactory.getLog().debug("[RBChat]由uid="+uid+"发起的加好友uid="+fuid+"的请求，已经存在，更新最近请求时间即可.");
					
					// 更新来自此用户的最后一次好友请求时间
					LogicProcessor2.db.update("update missu_friendreq set be_time="+DBDepend.getDefaultDatetimeFunc()+", "
							+"be_desc=?, be_timestamp=? where user_uid=? and be_user_uid=?"
							, new Object[]{cmdBody.getDesc() ,""+System.currentTimeMillis() ,uid,fuid}, true);
				}
				// 第一次请求对方uid的好友，就记录在好友请求表里哦
				else
				{
					// 保存好友请求记录到数据库
					LogicProcessor2.db.update("insert into missu_friendreq(user_uid,be_user_uid,be_desc,bt_ip,be_time,be_timestamp) values(?,?,?,?,"+DBDepend.getDefaultDatetimeFunc()+",?)"
							, new Object[]{uid , fuid , cmdBody.getDesc() , "[ip地址目前无法记录]", ""+System.currentTimeMillis()}, true);
				}
				
				// Everything from the database writes to the notification sits in this try, so an
				// exception from any of them reaches the requester as an error response.
				String toUserUid = cmdBody.getFriendUserUid();
				if(user_status_mgr.isOnline(toUserUid))
				{
					// 取出发起用户的信息
					RosterElementEntity userI = LogicUtils.queryFriendInfoByUID(cmdBody.getLocalUserUid());
					// ex1 carries the requester's description text to the target along with the
					// requester's profile.
					userI.setEx1(cmdBody.getDesc());
					
					boolean result = MessageHelper.sendAddFriendRequestInfo_server$to$bMessage(toUserUid, userI);
					if(result)
					{
						LoggerFactory.getLog().debug("[RBChat]服务器通知由uid="+cmdBody.getLocalUserUid()+"发起的加好友请求，已经成功发给在线好友uid="+cmdBody.getFriendUserUid()+".");
						return true;
					}
					else
					{
						LoggerFactory.getLog().warn("[RBChat]服务器通知由uid="+cmdBody.getLocalUserUid()+"发起的加好友请求没有成功，目标uid="+cmdBody.getFriendUserUid()+"！");
						return false;
					}
				}
				else
				{
					// The saved request row stays in missu_friendreq for the offline target, and
					// the push attempt is the only notice; the method then returns true.
					LoggerFactory.getLog().debug("[RBChat]好友uid="+cmdBody.getFriendUserUid()+"不在线，添加好友时不需要实时通知他哦。");
					
					// 再尝试发送好友请求通知给目标用户
					APNSPushHelper.tryPushAddFriendProcess_request(cmdBody.getFriendUserUid(), cmdBody.getLocalUserUid()); 
				}
			}
			catch (Exception e)
			{
				String error = "Add lover (id:"+cmdBody.getFriendUserUid()+") failed, reason is "+e.getMessage();
				MessageHelper.sendAddFriendRequestResponse_for$error_server$to$aMessage(uid, error);
				return false;
			}
		}
		
		return true;
	}
	
	
	/**
	 * 接收方B用户同意添加好友。
	 * 
	 * 本方法将处理如下2个任务：
	 *  1）接收方B在持久层更新好友成功；
	 *  2）实时性要求较高的任务：通知加好友操作请求发起者A更新并刷新好友列表等等；
	 *  
	 * @param newClientMessage 本次加友操作请求的JSON消息描述
	 * @param user_status_mgr 用户的在线状态管理器
	 * @throws Exception
	 */
	public static boolean processMT08_OF_PROCESS_ADD$FRIEND$REQ_B$TO$SERVER_AGREE(String newClientMessage, UsersStatusManager user_status_mgr) throws Exception
	{
		// Returns false only when the accepting user has reached the friend limit. A database
		// failure is reported to the accepting user, but the method still returns true.
		CMDBody4ProcessFriendRequest cmdBody = MessageHelper.pareseProcessAdd$Friend$Req_B$To$Server_AGREEMessage(newClientMessage);

		if(cmdBody != null)
		{
			//======================checkAddFriendOrNot START
			// 检查好友上限
			String[] friendCountQueryResult = LogicUtils.queryUserFriendCount(cmdBody.getLocalUserUid());
			// The limit checked is the accepting (local) user's. A null or short result skips the
			// check silently, unlike the add handler, which logs it.
			if(friendCountQueryResult != null && friendCountQueryResult.length >= 2)
			{
				int max_count = CommonUtils.getIntValue(friendCountQueryResult[0]);
				int current_count = CommonUtils.getIntValue(friendCountQueryResult[1]);
				LoggerFactory.getLog().debug("[RBChat]【接收】"+cmdBody.getLocalUserUid()+"：最大好友数="+max_count+"、当前总数="+current_count);
				
				if(current_count >= max_count)
				{
					String from_userId = cmdBody.getLocalUserUid();

					// When the local uid equals "-1", the error notice is skipped, but the method
					// still returns false.
					if(!"-1".equals(from_userId))
					{
						// 发通知给A用户，告知本次好友添加操作未能添加成功
						String reason = "Sorry, you can only have "+max_count+" lovers, ID:"+cmdBody.getSrcUserUid()+" add Failed.";
						MessageHelper.sendAddFriendRequestResponse_for$error_server$to$aMessage(from_userId, reason);
					}

					return false;
				}
			}
			//======================checkAddFriendOrNot END
					
			
			// 待执行的SQL及其对应的参数
			Vector sqls = new Vector(2);
			// sqls and params are parallel: element i of params holds the bind values for
			// statement i of sqls, so both vectors must be appended together.
			Vector params = new Vector(2);
			// Each roster direction is inserted only if missing, so an existing one-sided
			// friendship row is not duplicated. For example, if B already lists A, only the A to B
			// row is added.
			if(LogicProcessor2.db.queryData("select 1 from missu_roster where user_uid=? and friend_user_uid=?", new Object[]{cmdBody.getLocalUserUid(), cmdBody.getSrcUserUid()}).size() <= 0)
			{
				sqls.add("INSERT INTO missu_roster(user_uid,friend_user_uid,add_time) VALUES(?,?,"+DBDepend.getDefaultDatetimeFunc()+")");
				params.add(new Object[]{ cmdBody.getLocalUserUid() , cmdBody.getSrcUserUid()});
			}
			if(LogicProcessor2.db.queryData("select 1 from missu_roster where user_uid=? and friend_user_uid=?", new Object[]{cmdBody.getSrcUserUid(), cmdBody.getLocalUserUid()}).size() <= 0)
			{
				sqls.add("INSERT INTO missu_roster(user_uid,friend_user_uid,add_time) VALUES(?,?,"+DBDepend.getDefaultDatetimeFunc()+")");
				params.add(new Object[]{ cmdBody.getSrcUserUid() , cmdBody.getLocalUserUid()});
			}
			
			// Pending requests in both directions are removed, so when A and B had each asked the
			// other, both rows are cleared.
			if(LogicProcessor2.db.queryData("select 1 from missu_friendreq where user_uid=? and be_user_uid=?", new Object[]{cmdBody.getSrcUserUid(), cmdBody.getLocalUserUid()}).size() > 0)
			{
				sqls.add("DELETE FROM missu_friendreq where user_uid=? and be_user_uid=?");
				params.add(new Object[]{ cmdBody.getSrcUserUid() , cmdBody.getLocalUserUid() });
			}
			if(LogicProcessor2.db.queryData("select 1 from missu_friendreq where user_uid=? and be_user_uid=?", new Object[]{cmdBody.getLocalUserUid(), cmdBody.getSrcUserUid()}).size() > 0)
			{
				sqls.add("DELETE FROM missu_friendreq where user_uid=? and be_user_uid=?");
				params.add(new Object[]{ cmdBody.getLocalUserUid() , cmdBody.getSrcUserUid() });
			}
			
			
			// ok decides the branch below; aLabelAlertMSG is set only when the batch update
			// throws.
			boolean ok = false;
			String aLabelAlertMSG = null;
			try
			{
				// 更新db，添加双方为好友关系，并删除对应请求
				LogicProcessor2.db.update(sqls, params, true);
				ok = true;
			}
			catch (Exception e)
			{
				ok = false;
				
				aLabelAlertMSG = "Prompt: Accept id:"+cmdBody.getSrcUserUid()+"'s request for add lover failed, reaseon is "+e.getMessage();
			}
			
			
			// 如果A和B同时出现在了对方的好友列表里
			if(ok)
			{
				String srcUserUID = cmdBody.getSrcUserUid();
				String localUserUID = cmdBody.getLocalUserUid();
				
				// Begin 判断接收和发送用户是否都在线
				boolean isSrcUserOnline = user_status_mgr.isOnline(srcUserUID);
				boolean isLocalUserOnline = user_status_mgr.isOnline(localUserUID);
				// End 判断接收和发送用户是否都在线
				
				
				// 通知原添加好友请求A用户，他的请求被B同意了，可以更新好友列表了
				if(isSrcUserOnline)
				{
					// A receives B's profile marked with B's current online status, so A's list
					// can show B immediately.
					RosterElementEntity user_B = LogicUtils.queryFriendInfoByUID(cmdBody.getLocalUserUid());
					user_B.setLiveStatus(isLocalUserOnline ? RosterElementEntity.LIVE_STATUS_ONLINE : RosterElementEntity.LIVE_STATUS_OFFLINE);
					MessageHelper.sendProcessAdd$Friend$Req_friend$Info$Server$To$ClientMessage(srcUserUID, user_B);
				}
				else
				{
					// 再尝试发送好友请求ACCEPT通知给A用户
					APNSPushHelper.tryPushAddFriendProcess_accept(srcUserUID, cmdBody.getLocalUserNickName());
				}
				
				// 通知原添加好友请求B用户，他成功同意了好友请求的响应结果（他也需要立即更新好友列表哦）
				if(isLocalUserOnline)
				{
					// B gets A's profile only when B is online; an offline B receives no push
					// here.
					RosterElementEntity user_A = LogicUtils.queryFriendInfoByUID(cmdBody.getSrcUserUid());
					user_A.setLiveStatus(isSrcUserOnline ? RosterElementEntity.LIVE_STATUS_ONLINE : RosterElementEntity.LIVE_STATUS_OFFLINE);
					MessageHelper.sendProcessAdd$Friend$Req_friend$Info$Server$To$ClientMessage(localUserUID, user_A);
				}
			}
			else
			{
				// 通知操作失败的结果
				if(user_status_mgr.isOnline(cmdBody.getLocalUserUid()))
					MessageHelper.sendProcessAddFriendReq_response$For$Rrror_server$to$bMessage(cmdBody.getLocalUserUid(), aLabelAlertMSG);
			}
		}
		
		return true;
	}
	
	
	
	/**
	 * 接收方B用户拒绝添加好友。
	 * 
	 * 本方法将处理如下2个任务：
	 *  1）接收方B在持久层更新合友成功；
	 *  2）实时性要求较高的任务：通知加好友操作请求发起者A更新并刷新好友列表等等；
	 *  
	 * @param newClientMessage 本次加友操作请求的JSON消息描述
	 * @param user_status_mgr 用户的在线状态管理器
	 * @throws Exception
	 */
	public static void processMT09_OF_PROCESS_ADD$FRIEND$REQ_B$TO$SERVER_REJECT(String newClientMessage, UsersStatusManager user_status_mgr) throws Exception
	{
		// Deletes only the A to B request row. If none exists, the batch is empty and the result
		// still proceeds as success.
		CMDBody4ProcessFriendRequest cmdBody = MessageHelper.pareseProcessAdd$Friend$Req_B$To$Server_REJECTMessage(newClientMessage);

		if(cmdBody != null)
		{
			boolean result = false;
			
			// 第1步（数据更新入库）：
			Vector sqls = new Vector(2);
			Vector params = new Vector(2);
			if(LogicProcessor2.db.queryData("select 1 from missu_friendreq where user_uid=? and be_user_uid=?", new Object[]{cmdBody.getSrcUserUid(), cmdBody.getLocalUserUid()}).size() > 0)
			{
				sqls.add("DELETE FROM missu_friendreq where user_uid=? and be_user_uid=?");
				params.add(new Object[]{ cmdBody.getSrcUserUid() , cmdBody.getLocalUserUid() });
			}
			
			String msg = null;
			try
			{
				LogicProcessor2.db.update(sqls, params, true);
				result = true;
			}
			catch (Exception e)
			{
				result = false;
				msg = "Prompt: Reject id:"+cmdBody.getSrcUserUid()+" for add lover failed, reason is "+e.getMessage();
			}

			// 第2步（响应告知操作执行结果）：
			if(result)
			{
				// Begin 判断接收和发送用户是否都在线
				String a_user_uid = cmdBody.getSrcUserUid();   // A user
				String b_user_uid = cmdBody.getLocalUserUid(); // B user
				// Only the requester's presence matters here, because the rejecting user learns
				// nothing beyond a possible error.
				boolean isDestUserOnline = user_status_mgr.isOnline(a_user_uid);
				// End 判断接收和发送用户是否都在线
				
				if(isDestUserOnline)
				{
					// 通知原添加好友请求A用户，他的请求被拒绝的实时Action（这样A用户立即就能刷新列表并标识为被拒绝状态）
					MessageHelper.sendProcessAdd$Friend$Req_SERVER$TO$A_REJECT_RESULTMessage(a_user_uid, LogicUtils.queryFriendInfoByUID(cmdBody.getLocalUserUid()));
				}
				else
				{
					// 收集该推送消息
					String alarmTitle = "Add lover denied";
					String msgContect = "Request add lover "+cmdBody.getLocalUserNickName()+" has been reject.";
					// The alarm time is stored as text at minute precision, for example
					// "2024-01-31 09:05" in this format.
					String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
					
					// This insert is outside any try, so an exception from it leaves the method
					// before the push attempt and propagates to the caller.
					LogicProcessor2.db.update("insert into missu_other_alarms(user_uid,alarm_type,alarm_title,alarm_msg_content,alarm_time) values(?,?,?,?,?)"
							, new Object[]{cmdBody.getSrcUserUid(), "2", alarmTitle, msgContect, time},true);
						
					// 再尝试发送好友请求REJECT通知给A用户
					APNSPushHelper.tryPushAddFriendProcess_reject(cmdBody.getLocalUserNickName(), cmdBody.getSrcUserUid());
				}
			}
			else
			{
				// A failed delete is reported only to the rejecting user, and only if that user is
				// online.
				if(user_status_mgr.isOnline(cmdBody.getLocalUserUid()))
					MessageHelper.sendProcessAddFriendReq_response$For$Rrror_server$to$bMessage(cmdBody.getLocalUserUid(), msg);
			}
		}
	}
	
	
	/**
	 * 当用户成功登录后的处理。
	 * 
	 * 如果登录成功，本类需要完成如下任务：
	 *  1）向该用户的所有在线好友发送上线通知；
	 *  
	 * @param session 用户在本次登陆时的MINA网络会话
	 */
	public static void processUserLoginAction(String uid, String tempData, IoSession session, UsersStatusManager user_status_mgr)
	{
		// 标记该用户已上线
		user_status_mgr.userOnline(uid);
		// The user is marked online before friends are notified, so a friend replying at once
		// finds this user live.
		user_status_mgr.printLiveUsers();
		
		// Friend presence here comes from the listener's live-session map, not from the
		// user_status_mgr argument.
		ConcurrentHashMap<String, IoSession> map = ChatServerEventListener.getInstance().getLiverUsersMgr().getLiveUsers();
		
		try{
			// Each row is a Vector with the friend uid at index 0 and the friend mail at index 1.
			List rosterResultSet = ChatServerUtils.getRosterByUid(uid);
			
			for(int i = 0; i < rosterResultSet.size(); i++ )
			{
				Vector v = (Vector)rosterResultSet.get(i);
				String friend_uid = (String)v.get(0);
				String friend_mail = (String)v.get(1);
				// 在线的
				if(map.containsKey(friend_uid))
				{
					boolean sendOnlineMessage = MessageHelper.sendOnlineMessage(friend_uid,uid);
					// 发送成功
					if(sendOnlineMessage){
						LoggerFactory.getLog().debug("[RBChat]》登陆用户"+uid+"向它的好友"+(friend_uid+"/"+friend_mail)+"发送上线通知成功！");
					}
					// 发送失败
					else {
						LoggerFactory.getLog().debug("[RBChat]》登陆用户"+uid+"向它的好友"+(friend_uid+"/"+friend_mail)+"发送上线通知失败，错误code="+sendOnlineMessage);
					}
				}
				// 不在线的
				else
				{
					LoggerFactory.getLog().debug("[RBChat]》登陆用户"+uid+"的好友"+(friend_uid+"/"+friend_mail)+"不在线，无需发送上线通知。");
				}
			}
		}  
		catch(Exception e)
		{
			// An exception stops notifying the remaining friends but leaves the user marked
			// online.
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * 当用户下线时的处理。
	 * 
	 * 本方法需要完成如下任务：
	 *  1）向该用户的所有在线好友发送下线通知；
	 *  2）将该用户标识为已下线并记录操作日志；
	 *  
	 * @param uid 用户id
	 */
	public static void processUserLogoutAction(String uid, Object tempData, IoSession session, UsersStatusManager user_status_mgr)
	{
		// With a null uid, no notices are sent, yet userOffline and the operate log below still
		// run with null.
		if(uid != null)
		{
			UsersStatusManager currentLiveUsersKeeper = ChatServerEventListener.getInstance().getLiverUsersMgr();
			
			try{
				List rosterResultSet = ChatServerUtils.getRosterByUid(uid);
				
				for(int i = 0; i < rosterResultSet.size(); i++ )
				{
					Vector v = (Vector)rosterResultSet.get(i);
					
					String friend_uid = (String)v.get(0);
					String friend_mail = (String)v.get(1);
					// The uid announced as going offline comes from column 2 of each roster row,
					// not from the uid argument.
					String user_uid = (String)v.get(2);
					
					// 在线的
					if(currentLiveUsersKeeper.isOnline(friend_uid))
					{
						boolean sendOfflineMessage = MessageHelper.sendOfflineMessage(friend_uid,user_uid);

						if(sendOfflineMessage){
							LoggerFactory.getLog().info("[RBChat]《登陆用户"+user_uid+"向它的好友"+(friend_uid+"/"+friend_mail)+"发送下线通知成功！");
						}
						// 发送失败
						else {
							LoggerFactory.getLog().warn("[RBChat]《登陆用户"+user_uid+"向它的好友"+(friend_uid+"/"+friend_mail)+"发送下线通知失败，错误code="+sendOfflineMessage);
						}
					}
					// 不在线的
					else
					{
						LoggerFactory.getLog().debug("[RBChat]《登陆用户"+uid+"的好友"+(friend_uid+"/"+friend_mail)+"不在线，无需发送下线通知【END】。");
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// Execution continues past this log to the offline marking and logging below.
			LoggerFactory.getLog().error("[RBChat]当前正在离线的用户"+uid+"为null？？？");
		}
		
		// 将该uid标识为已下线
		user_status_mgr.userOffline(uid);
		
		
		// ***********************相关数据收集操作 Start

		// 记录用户登出操作日志
		OperateLog log = new OperateLog("4"
				, uid
				, "");
		// A logging failure is only printed, so the user stays marked offline whatever happens
		// here.
		try {
			MyControllerJSON.addOperateLog(log);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// ************************************************* 相关数据收集操作 End

		user_status_mgr.printLiveUsers();
	}
	
	
	
}
