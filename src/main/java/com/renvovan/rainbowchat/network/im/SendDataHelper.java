/*
 * Passes the target, content, QoS flag, fp and typeu straight to the ClientCoreSDK singleton's
 * send and returns its code unchanged.
 */
package com.renvovan.rainbowchat.network.im;

import android.content.Context;

import net.openmob.mobileimsdk.android.ClientCoreSDK;

/**
 * 经IM客户端发送数据.
 */
public class SendDataHelper
{
	/**
	 * 发一条数据给toUid（"0"为服务端）.
	 *
	 * @return 0为已发出，否则为错误码（如未连上IM服务器）
	 */
	public static int sendMessageImpl(Context context, String toUid, String content, boolean QoS, String fp, int typeu)
	{
		return ClientCoreSDK.getInstance().send(toUid, content, QoS, fp, typeu);
	}
}
