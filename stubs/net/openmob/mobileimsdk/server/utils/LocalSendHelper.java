/* Stand-in for the maker's IM SDK: sends a packet from the server to an online user. */
package net.openmob.mobileimsdk.server.utils;

import net.openmob.mobileimsdk.server.processor.OnlineProcessor;
import net.openmob.mobileimsdk.server.protocal.Protocal;
import net.openmob.mobileimsdk.server.protocal.ProtocalFactory;

import org.apache.mina.core.session.IoSession;

public class LocalSendHelper
{
	/** From the server ("0") to toUserId; false when that user is not online. */
	public static boolean sendData(String toUserId, String dataContent, boolean QoS, int typeu) throws Exception
	{
		return sendData(ProtocalFactory.createCommonData(dataContent, "0", toUserId, QoS, QoS ? Protocal.genFingerPrint() : null, typeu));
	}

	public static boolean sendData(Protocal p) throws Exception
	{
		IoSession session = OnlineProcessor.getInstance().getOnlineSession(p.getTo());
		if (session == null || !session.isConnected())
			return false;
		return session.write(p.toGsonString()).awaitUninterruptibly(10000);
	}
}
