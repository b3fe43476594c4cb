/*
 * Pushes messages submitted by the admin backend to IM clients. process sends dispatch id 22 to
 * the push dispatcher. For action 7, the dispatcher parses a JSON payload and either hands type-43
 * content to the chat logic layer or builds a data packet and sends it when the recipient is
 * online. Unknown dispatch or action ids raise exceptions.
 */
package com.renvovan.rainbowchat.http.logic;

import com.alibaba.fastjson.JSONObject;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.Processor;
import com.eva.framework.dbpool.DBShell;
import com.eva.framework.dto.SysActionConst;
import com.eva.framework.utils.EndsExceptionFactory;
import com.eva.framework.utils.LoggerFactory;
import com.renvovan.rainbowchat.im.impl.ChatLogicManager;
import com.renvovan.rainbowchat.im.impl.ChatServerEventListener;

import net.openmob.mobileimsdk.server.processor.OnlineProcessor;
import net.openmob.mobileimsdk.server.protocal.Protocal;
import net.openmob.mobileimsdk.server.protocal.ProtocalFactory;
import net.openmob.mobileimsdk.server.utils.LocalSendHelper;

/**
 * 管理后台特权接口的处理逻辑：将管理后台提交的消息推送给即时通讯客户端。
 */
public class IMAdminProcessor implements SysActionConst, Processor
{
	public static DBShell db = new DBShell();

	@Override
	public Object process(int jobDispatchId, int action, Object data, Object from, User customUserToken)
			throws Exception
	{
		// The data is cast to String and passed on as the JSON text, so any non-String data fails
		// with ClassCastException before dispatch.
		String userId = (String) data;
		switch (jobDispatchId)
		{
			// 管理后台作业调度
			case 22:
				return this.maintainMgrMsg$PushJobDispatcher(action, userId, from, customUserToken);

			default:
				throw EndsExceptionFactory.INVALID_JOB_DISPATCHER_ID(jobDispatchId);
		}
	}
	
	public Object maintainMgrMsg$PushJobDispatcher(int action, String jsonStr, Object fromHostAndPort, User customUserToken) throws Exception
	{
		switch (action)
		{
			// 特权接口：推送消息给客户端
			case 7:
			{
				JSONObject jb = JSONObject.parseObject(jsonStr);	
				String from = jb.getString("from");
				String to = jb.getString("to");
				String dataContent = jb.getString("dataContent");
				// QoS is true only when the field is exactly the string "1"; a missing field or
				// any other value gives false.
				boolean QoS = "1".equals(jb.getString("QoS"));
				
				// 特权接口消息类型，缺省为-1
				int msgType = CommonUtils.getIntValue(jb.getString("typeu"), -1);
				
				// Stays false when the recipient is offline, so the caller then receives "0".
				boolean sendFlag = false;
				// 类型43的消息交给逻辑层处理，其余直接推送给目标用户
				if(msgType == 43)
				{
					sendFlag = ChatLogicManager.processMT42_OF_TEMP$CHAT$MSG_A$TO$SERVER(
							Protocal.genFingerPrint(), dataContent, ChatServerEventListener.getInstance().getLiverUsersMgr());
				}
				else
				{
					// 为用户产生实体包对象
					Protocal p = ProtocalFactory.createCommonData(dataContent, from, to, QoS, Protocal.genFingerPrint(), msgType);

					// 该用户在线，直接发送出去
					if(OnlineProcessor.isOnline(to))
					{
						// 开始向客户端正式发送实时消息
						sendFlag = LocalSendHelper.sendData(p);
					}
					// 用户不在线，仅记录警告日志
					else
					{
						LoggerFactory.getLog().warn("【特权接口】向客户端"+to+"推送的消息因对方不在线而不能实时发送，应针对不同的特权消息类型考虑离线情况下的处理哦(dataContent="+dataContent+")");
					}
				}
						
				return sendFlag ? "1":"0";
			}
		}
			
		// Reached for every action other than 7, because case 7 always returns.
		throw EndsExceptionFactory.INVALID_ACTION_ID(action);
	}
}
