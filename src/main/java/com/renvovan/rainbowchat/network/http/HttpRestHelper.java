/*
 * Sends every request through sendObjToServer, which opens a new connection per call, posts the
 * DataFromClient as UTF-8 JSON and parses the reply. The submit methods only choose the processor,
 * job and action ids and build newData. Every call blocks for up to the connect and read timeouts.
 */
package com.renvovan.rainbowchat.network.http;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eva.framework.dto.DataFromClient;
import com.eva.framework.dto.DataFromServer;
import com.eva.framework.dto.LoginInfo2;
import com.eva.framework.dto.LogoutInfo;
import com.renvovan.rainbowchat.MyApplication;

/**
 * 客户端的REST接口调用：把DataFromClient以JSON文本POST到服务端的/rest_post，
 * 返回服务端回复的DataFromServer（网络不通时为null）。须在后台线程中调用。
 */
public class HttpRestHelper
{
	/**
	 * Log tag for failed requests.
	 */
	private final static String TAG = HttpRestHelper.class.getSimpleName();

	/** 登录认证（1009）：返回值为含update_info、authed_info(登录成功时)、check_info(受限时)的JSON文本 */
	public static DataFromServer submitLoginToServer(LoginInfo2 info)
	{
		// The whole LoginInfo2 is serialized as JSON into newData, and only the processor id is
		// set.
		return sendObjToServer(DataFromClient.n().setProcessorId(1009).setNewData(JSON.toJSONString(info)));
	}

	/** 注销登录（-2） */
	public static DataFromServer submitLogoutToServer(LogoutInfo info)
	{
		return sendObjToServer(DataFromClient.n().setProcessorId(-2).setNewData(JSON.toJSONString(info)));
	}

	/** 好友列表（1008-2-7）：返回值为好友RosterElementEntity列表的JSON文本 */
	public static DataFromServer submitGetRosterToServer(String localUid)
	{
		// newData here is the raw uid string, not a JSON object.
		return sendObjToServer(DataFromClient.n().setProcessorId(1008).setJobDispatchId(2).setActionId(7).setNewData(localUid));
	}

	/** 按uid查用户资料（1008-3-8）：返回值为RosterElementEntity的JSON文本（查无此人时为"null"） */
	public static DataFromServer submitGetUserInfoToServer(String uid)
	{
		// use_mail is always sent as "0" alongside friend_uid.
		return sendObjToServer(DataFromClient.n().setProcessorId(1008).setJobDispatchId(3).setActionId(8)
				.setNewData(new JSONObject().fluentPut("use_mail", "0").fluentPut("friend_uid", uid).toJSONString()));
	}

	/** 未处理的加好友请求（1008-4-7）：返回值为请求者RosterElementEntity（ex1为附言）列表的JSON文本 */
	public static DataFromServer submitGetOfflineAddFriendsReqToServer(String localUid)
	{
		// Like the roster call, this sends the bare uid as newData.
		return sendObjToServer(DataFromClient.n().setProcessorId(1008).setJobDispatchId(4).setActionId(7).setNewData(localUid));
	}

	/**
	 * Posts dfc and returns the parsed reply, or null on any failure. It blocks the calling
	 * thread.
	 */
	public static DataFromServer sendObjToServer(DataFromClient dfc)
	{
		try
		{
			// The path is appended straight to HTTP_COMMON_CONTROLLER_URL, so that root has to end
			// with a slash.
			HttpURLConnection con = (HttpURLConnection) new URL(MyApplication.HTTP_COMMON_CONTROLLER_URL + "rest_post").openConnection();
			// Waits up to 15 s to connect and 30 s for each read.
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			// Must be set before getOutputStream so that a request body can be written.
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			// The body is written and the stream closed before the reply is read.
			try (OutputStream out = con.getOutputStream())
			{
				out.write(JSON.toJSONString(dfc).getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = con.getInputStream())
			{
				// The whole reply body is read, decoded as UTF-8 and mapped onto DataFromServer.
				return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), DataFromServer.class);
			}
		}
		catch (Exception e)
		{
			// Any exception is logged with the processor id and turned into null, including the
			// one getInputStream throws for an HTTP error status.
			Log.w(TAG, "REST请求(processorId=" + dfc.getProcessorId() + ")失败：" + e);
			return null;
		}
	}

	/** 修改密码（1008-1-9）：返回值"1"成功，"2"旧密码不正确，"0"失败 */
	public static DataFromServer submitUserPasswordModifiyToServer(String oldPsw, String newPsw, String uid)
	{
		return sendObjToServer(DataFromClient.n().setProcessorId(1008).setJobDispatchId(1).setActionId(9)
				.setNewData(new JSONObject().fluentPut("old_psw", oldPsw).fluentPut("psw", newPsw).fluentPut("uid", uid).toJSONString()));
	}

	/** 修改昵称和性别（1008-1-8）：返回值"1"成功，"0"失败 */
	public static DataFromServer submitUserBaseInfoModifiyToServer(String nickName, String sex, String uid)
	{
		// Both 1008-1-8 methods use the same action; the overload below only adds the phone key.
		return sendObjToServer(DataFromClient.n().setProcessorId(1008).setJobDispatchId(1).setActionId(8)
				.setNewData(new JSONObject().fluentPut("nickName", nickName).fluentPut("sex", sex).fluentPut("uid", uid).toJSONString()));
	}

	/** 修改昵称、性别和手机号（1008-1-8）：返回值"1"成功，"-1x1"手机号已被别的用户绑定，"0"失败 */
	public static DataFromServer submitUserBaseInfoModifiyToServer(String nickName, String sex, String uid, String phone)
	{
		// Same request as the three-argument overload, plus phone.
		return sendObjToServer(DataFromClient.n().setProcessorId(1008).setJobDispatchId(1).setActionId(8)
				.setNewData(new JSONObject().fluentPut("nickName", nickName).fluentPut("sex", sex).fluentPut("uid", uid).fluentPut("phone", phone).toJSONString()));
	}

	/** 修改个性签名（1008-1-22）：返回值"1"成功，"0"失败 */
	public static DataFromServer submitUserWhatsUpModifiyToServer(String whatsUp, String uid)
	{
		return sendObjToServer(DataFromClient.n().setProcessorId(1008).setJobDispatchId(1).setActionId(22)
				.setNewData(new JSONObject().fluentPut("whats_up", whatsUp).fluentPut("uid", uid).toJSONString()));
	}

	/** 修改个人说明（1008-1-24）：返回值"1"成功，"0"失败 */
	public static DataFromServer submitUserOtherCaptionModifiyToServer(String userDesc, String uid)
	{
		return sendObjToServer(DataFromClient.n().setProcessorId(1008).setJobDispatchId(1).setActionId(24)
				.setNewData(new JSONObject().fluentPut("user_desc", userDesc).fluentPut("uid", uid).toJSONString()));
	}
}
