/* Stand-in for the maker's IM SDK: the callbacks the IM server makes into the application.
 * userId is the receiver (or the user logging in/out), from_user_id the sender, typeu the
 * message type. */
package net.openmob.mobileimsdk.server.event;

import org.apache.mina.core.session.IoSession;

public interface ServerEventListener
{
	/** 0 lets the user in, any other code refuses the login. */
	int onVerifyUserCallBack(String userId, String token, String extra, IoSession session);

	void onUserLoginAction_CallBack(String userId, String extra, IoSession session);

	void onUserLogoutAction_CallBack(String userId, Object extra, IoSession session);

	/** A packet addressed to the server ("0"). */
	boolean onTransBuffer_CallBack(String userId, String from_user_id, String dataContent, String fingerPrint, int typeu, IoSession session);

	/** A packet relayed to an online user. */
	void onTransBuffer_C2C_CallBack(String userId, String from_user_id, String dataContent, String fingerPrint, int typeu);

	/** A packet for a user that could not be reached; true when the application kept it. */
	boolean onTransBuffer_C2C_RealTimeSendFaild_CallBack(String userId, String from_user_id, String dataContent, String fingerPrint, int typeu);
}
