/*
 * Persists chat traffic for recipients who cannot receive it live, and reads friend lists from the
 * roster tables. Both offline paths parse or check their input, fire an APNs push through
 * APNSPushHelper, then call insertOfflineTextMessage, which writes one row to
 * missu_offline_history; the order means a push can go out even if the insert then fails. The text
 * path first looks up the fingerprint in history_content2 so a resent message is stored once. The
 * roster queries and the fingerprint lookup splice values into SQL text through escapeSqlValue,
 * while the insert binds every value except the timestamp as a parameter.
 */
package com.renvovan.rainbowchat.im.util;

import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dbpool.DBDepend;
import com.eva.framework.utils.LoggerFactory;
import com.renvovan.rainbowchat.http.logic.LogicProcessor2;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rainbowchat.push.ios.APNSPushHelper;

import java.util.Vector;

/**
 * IM服务端的业务辅助功能实现类（离线消息存储、好友查询等）。
 */
public class ChatServerUtils
{
	// 以下方法功能：处理离线存储的群聊CMD通知消息
	public static boolean processOfflineGroupSysCMD(String userId, String from_user_id, String str, String fingerPrint, String gid, String gname) {
		// Requires userId, from_user_id, str and gid to be non-null; gname and fingerPrint may be
		// null. Returns true only after both push and insert, false on bad input or any exception.
		LoggerFactory.getLog().debug("[RBChat]【离线存储】【群聊CMD】[gid="+gid+"]正在处理："+from_user_id+"发给"+userId+"的离线系统通知：str="+str+",fingerPring="+fingerPrint+"......");
		try {
			// MessageHelper.sendGroupSysCMD reaches this with from_user_id "0" and a null
			// fingerprint, so no duplicate check is done on this path.
			if(userId != null && from_user_id != null && str != null && gid != null) {
				// 发送离线推送
				APNSPushHelper.tryPushGroupCMD(userId, gname, str);

				// 直接将通知内容作为离线消息内容存入DB
				insertOfflineTextMessage(from_user_id, userId, "90", str, fingerPrint, System.currentTimeMillis()+"", MsgBody4Group.CHAT_TYPE_GROUP, gid);
				// The history type column gets the literal "90" here, and the raw notification
				// text, not a parsed body, becomes the stored content.
				return true;
			} else {
				LoggerFactory.getLog().error("[RBChat]【群聊CMD】[gid="+gid+"]离线群通知数据有误，该条离线系统通知无法存储到DB中："+
						"userId="+userId+", from_user_id="+from_user_id+", msg="+str+")");
			}
		} catch (Exception e) {
			LoggerFactory.getLog().debug("[RBChat]【离线存储】【群聊CMD】[gid="+gid+"]处理离线存储系统通知出错了 -> "+from_user_id+"发给"+userId+"的离线系统通知：str="+str, e);
		}
		return false;
	}

	// 以下方法功能：处理离线存储的聊天消息
	public static boolean processOfflineTextMessage(String userId, String from_user_id, String str, String fingerPring, int chatType, String gid) {
		LoggerFactory.getLog().debug("[RBChat]【离线存储】[chatType="+chatType+",gid="+gid+"]正在处理："+from_user_id+"发给"+userId+"的离线消息：str="+str+",fingerPring="+fingerPring+"......");
		try {
			// The sender string must parse into a body with both sender and receiver set;
			// otherwise the message is only logged, yet the method still returns true, so false
			// means an exception was thrown.
			MsgBodyRoot tm = MsgBodyRoot.parseFromSender(str);
			if(tm != null && tm.getF() != null && tm.getT() != null) {
				// 离线消息有个fingerPring机制，如果fingerPring重复就说明本条离线消息先前已被存储了，无需再存储
				if(fingerPring != null) {
					// 查询在离线表中是否已经存在了相同fingerPring
					Vector<Vector> duplicates = LogicProcessor2.db.queryData("select 1 from missu_offline_history where "
												+"\thistory_content2 is not null and history_content2='"+escapeSqlValue(fingerPring)+"'");
					// A non-empty result means some earlier call stored the same fingerprint, so
					// this copy is skipped and reported as success without a second push.
					if(duplicates.size() > 0)
					{
						LoggerFactory.getLog().debug("[RBChat]【离线存储】[chatType="+chatType+",gid="+gid+"]"+from_user_id+"发给"+userId+"的离线消息：str="+str+",fingerPring="+fingerPring+"已经被放入DB中存储了，本条可能是客户端QoS机制重复发过来的，将被忽略(无需存储).");
						return true;
					}
				}

				// 发送离线推送
				APNSPushHelper.tryPushChattingMessage(chatType, tm.getTy(), tm.getM(), from_user_id, userId, gid);
				// 添加离线消息
				insertOfflineTextMessage(from_user_id, userId, tm.getTy()+"", tm.getM(), fingerPring, System.currentTimeMillis()+"", chatType, gid);
			} else {
				LoggerFactory.getLog().error("[RBChat]"+"[chatType="+chatType+",gid="+gid+"]离线消息数据有误，该条离线消息无法存储到DB中："+
						"tm="+tm+",("+(tm == null ? "":("tm.getF()="+tm.getF()+", tm.getT()="+tm.getT()+", tm.getM()="+tm.getM()+", fingerPrint="+fingerPring))+")");
			}
			// Reached for both a stored message and a malformed one.
			return true;
		} catch (Exception e) {
			LoggerFactory.getLog().debug("[RBChat]【离线存储】[chatType="+chatType+",gid="+gid+"]处理离线存储消息时出错了 -> "+from_user_id+"发给"+userId+"的离线消息：str="+str, e);
		}
		return false;
	}
	
	// 查询指定用户的好友列表
	public static Vector<Vector> getRosterByUid(String uid)throws Exception{
		// Each row holds the friend's uid, the friend's mail (null if no matching user row,
		// because of the left join), and the owner's uid. The join on b is not used by this
		// filter.
		return LogicProcessor2.db.queryData("select a.friend_user_uid,c.user_mail,a.user_uid "
				+ "\tfrom missu_roster a "
				+ "\tleft join missu_users b on a.user_uid = b.user_uid "
				+ "\tleft join missu_users c on a.friend_user_uid = c.user_uid "
				+ "\twhere a.user_uid='"+escapeSqlValue(uid)+"'");
	}
	
	// 按uid或邮箱查询好友列表
	public static Vector<Vector> getRosterByUidOrMail(String uidOrMail)throws Exception{
		// CommonUtils.isEmail picks the filter: a mail address is matched against the owner's
		// user_mail through join b, anything else against the owner's uid.
		return LogicProcessor2.db
				.queryData("select a.friend_user_uid,c.user_mail,a.user_uid "
						+ "\tfrom missu_roster a "
						+ "\tleft join missu_users b on a.user_uid = b.user_uid "
						+ "\tleft join missu_users c on a.friend_user_uid = c.user_uid "
						+ "\twhere "+(CommonUtils.isEmail(uidOrMail)?"b.user_mail='"+escapeSqlValue(uidOrMail)+"'":"a.user_uid='"+escapeSqlValue(uidOrMail)+"'"));
	}
	
	// 转义拼接进SQL字符串字面量中的值，防止SQL注入
	private static String escapeSqlValue(String value) {
		// Doubles each backslash and each single quote, so O'Neil becomes O''Neil inside the
		// quoted literal; null stays null and would be spliced into the SQL as the text null.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * history_time comes from the database's own datetime function, while history_time2 keeps the
	 * caller's millisecond string; the placeholder order must match the Object array, with
	 * group_id last after the inline function.
	 */
	private static void insertOfflineTextMessage(String from_user_id, String userId, String ty, String msg, String fingerPring, String at, int chatType, String gid) throws Exception{
		LogicProcessor2.db.update("INSERT INTO missu_offline_history(user_uid,friend_user_uid"
				+ ", chat_type,history_type,history_content,history_content2,history_time2,history_time,group_id)"
				+ " VALUES(?,?,?,?,?,?,?,"+DBDepend.getDefaultDatetimeFunc()+",?)",
				new Object[]{from_user_id, userId, chatType, ty, msg, fingerPring, at, gid}, false);
	}
}
