/*
 * Tracks whether users are online. Live state comes from MobileIMSDK's OnlineProcessor, and login
 * and logout are mirrored into the is_online column of missu_users. Constructing an instance
 * clears that column for all users, so it belongs once at startup, before any login is recorded.
 * Database failures are logged and turned into false results, which the public methods discard.
 */
package com.renvovan.rainbowchat.im.impl;

import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.utils.LoggerFactory;
import com.renvovan.rainbowchat.http.logic.LogicProcessor2;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.openmob.mobileimsdk.server.processor.OnlineProcessor;

import org.apache.mina.core.session.IoSession;

/** 用户在线状态管理工具类 */
public class UsersStatusManager
{
	/**
	 * The reset runs on every construction; an instance created after users have logged in would
	 * mark them offline in the database.
	 */
	public UsersStatusManager()
	{
        // 启动时先把数据库中所有用户的在线状态重置为离线
        resetUserOnlieStatusToDB();
	}
	
	//////////////////////////////////////////////////////////////////////////////// 业务控制处理
	//////////////////////////////////////////////////////////////////////////////////////////////
	public boolean isOnline(String userId)
	{
		// Answers from the SDK's in-memory sessions, not from the database column.
		return OnlineProcessor.isOnline(userId);
	}
	
	public void userOnline(String userId)
	{
		// Updates only the database; the session map belongs to the SDK.
		userOnlineToDB(userId);
	}

	public void userOffline(String userId)
	{
		userOfflineToDB(userId);
	}
	
	public ConcurrentHashMap<String, IoSession> getLiveUsers()
	{
		// Keys are user ids and values their sessions; the world channel walks this key set to
		// reach every online user.
		return OnlineProcessor.getInstance().getOnlineSessions();
	}
	
	/** 打印当前在线用户总数 */
	public void printLiveUsers()
	{
		Set<String> lives = this.getLiveUsers().keySet();
		LoggerFactory.getLog().debug("[RBChat]<----------当前在线用户共("
				+ lives.size()+")人--------->");
	}
	
	//////////////////////////////////////////////////////////////////////////////// 业务控制处理 - 数据库投递
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	private boolean resetUserOnlieStatusToDB()
	{
    	// The result only reflects whether the reset statement threw; the constructor ignores it.
    	boolean ok = true;
    	try {
			// 重置所有用户的在线状态标志为离线状态
			LogicProcessor2.db.update("update missu_users set is_online=0", new Object[]{}, true);
		} catch(Exception e) {
			LoggerFactory.getLog().warn("[RBChat]"+"resetUserOnlieStatusToDB()用户在线状态时有问题哦，", e);
			ok = false;
		}
		return ok ;
	}
    
	private boolean userOnlineToDB(String uidOrMail)
	{
    	return _userIsOnlineStatusUpdateToDB(true, uidOrMail);
	}
	
	private boolean userOfflineToDB(String uidOrMail)
	{
    	return _userIsOnlineStatusUpdateToDB(false, uidOrMail);
	}
	
	/**
	 * The WHERE column is chosen by CommonUtils.isEmail, so an email-like value matches user_mail
	 * and anything else matches user_uid, with the value bound as a parameter. Example: true and
	 * "42" give "update missu_users set is_online=1 where user_uid=?".
	 */
	private boolean _userIsOnlineStatusUpdateToDB(boolean is_online, String uidOrMail)
	{
    	boolean ok = true;
    	try {
			// 更新指定用户（按邮箱或uid）的在线状态标志
			LogicProcessor2.db.update(
					new StringBuilder("update missu_users set is_online=")
					.append(is_online?1:0)
					.append(" where ")
					.append(CommonUtils.isEmail(uidOrMail)?"user_mail=?":"user_uid=?")
					.toString()
					, new Object[]{uidOrMail}, true);
    		
		} catch (Exception e) {
			// The failure is logged and returned as false; userOnline and userOffline discard the
			// result.
			LoggerFactory.getLog().warn("[RBChat]"+"resetUserOnlieStatusToDB()用户在线状态时有问题哦，", e);
			ok = false;
		}
		return ok ;
	}
}
