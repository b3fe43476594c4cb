/* Stand-in for the maker's IM SDK: the online users and their sessions. */
package net.openmob.mobileimsdk.server.processor;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.session.IoSession;

public class OnlineProcessor
{
	private static final OnlineProcessor instance = new OnlineProcessor();

	private final ConcurrentHashMap<String, IoSession> onlineSessions = new ConcurrentHashMap<String, IoSession>();

	public static OnlineProcessor getInstance()
	{
		return instance;
	}

	public static boolean isOnline(String userId)
	{
		return userId != null && instance.onlineSessions.containsKey(userId);
	}

	public ConcurrentHashMap<String, IoSession> getOnlineSessions()
	{
		return onlineSessions;
	}

	public IoSession getOnlineSession(String userId)
	{
		return userId == null ? null : onlineSessions.get(userId);
	}
}
