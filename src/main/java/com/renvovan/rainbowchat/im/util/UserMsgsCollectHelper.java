/*
 * Records each chat message into missu_user_msgs_collect without blocking the caller. The string
 * overload parses a sender body and needs a non-null sender, while the receiver may be null. The
 * insert runs on UserMsgsCollectConcurrentExecutor, and failures there are only logged.
 */
package com.renvovan.rainbowchat.im.util;

import com.eva.framework.dbpool.DBDepend;
import com.eva.framework.utils.LoggerFactory;
import com.renvovan.rainbowchat.http.logic.LogicProcessor2;
import com.renvovan.rainbowchat.im.concurrent.UserMsgsCollectConcurrentExecutor;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rainbowchat.im.impl.ChatServerEventListener;

/**
 * 与收集"用户相关消息"有关的工具类。
 *
 */
public class UserMsgsCollectHelper
{
	public static void colectMsgAsync(int chat_type, String str)
	{
		if(str != null)
		{
			MsgBodyRoot tm = MsgBodyRoot.parseFromSender(str);
			if(tm != null && tm.getF() != null)
				colectMsgAsync(tm.getF(), tm.getT(), chat_type, tm.getTy()+"", tm.getM());
		}
	}

	public static void colectMsgAsync(final String src_uid, final String dest_uid, final int chat_type, final String msg_type, final String msg_content)
	{
		// Parameters are final so the anonymous Runnable can capture them; the caller returns as
		// soon as the task is queued.
		UserMsgsCollectConcurrentExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run()
			{
				colectMsg(src_uid, dest_uid, chat_type, msg_type, msg_content);
			}
		});
	}

	private static void colectMsg(String src_uid, String dest_uid, int chat_type, String msg_type, String msg_content)
	{
		try {
			// online_count is the live-user count when the task runs, not when it was queued, so
			// under a backlog it can differ from the count at the time the message was sent.
			LogicProcessor2.db.update("INSERT INTO missu_user_msgs_collect(src_uid,dest_uid"
					+"\t,chat_type,msg_type,msg_content,online_count,msg_time)"
					+" VALUES(?,?,?,?,?,?,"+DBDepend.getDefaultDatetimeFunc()+")",
					new Object[]{src_uid, dest_uid, chat_type, msg_type, msg_content, ChatServerEventListener.getInstance().getLiverUsersMgr().getLiveUsers().size()},
					false);
		}
		// 由于是异步执行的插入SQL，因此这里就记录异常，以便及时发现并修复
		catch (Exception e) {
			LoggerFactory.getLog().error(UserMsgsCollectHelper.class.getSimpleName(), e);
		}
	}
}
