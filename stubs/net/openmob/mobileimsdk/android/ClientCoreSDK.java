/* Stand-in for the maker's IM SDK (client side): one TCP connection to the IM server
 * (ConfigEntity.serverIP/serverPort) speaking one JSON Protocal per line (UTF-8), as the server
 * stand-in does: login waits for the LOGIN_REPLY (its code, 0 = signed in), send writes a DATA line,
 * a reader thread hands each DATA line that arrives to the Listener, and tells it when the connection
 * comes up or goes down; logout sends LOGOUT and closes. */
package net.openmob.mobileimsdk.android;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.openmob.mobileimsdk.android.conf.ConfigEntity;
import net.openmob.mobileimsdk.server.protocal.Protocal;

public class ClientCoreSDK
{
	/** Code of login/send when the server can't be reached or the connection is down. */
	public static final int CODE_NOT_CONNECTED = -1;

	public static boolean DEBUG = true;

	private static final ClientCoreSDK instance = new ClientCoreSDK();

	public interface Listener
	{
		/** A DATA packet from the server or another user (on the reader thread). */
		void onMessage(Protocal p);

		void onConnectionChanged(boolean connected);
	}

	private Socket socket;
	private PrintWriter out;
	private volatile boolean connected = false;
	private volatile String currentLoginUserId;
	private volatile Listener listener;

	public static ClientCoreSDK getInstance()
	{
		return instance;
	}

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	public boolean isConnectedToServer()
	{
		return connected;
	}

	/** Connects and signs in; the server's code (0 = signed in) or CODE_NOT_CONNECTED. Blocks: not on the main thread. */
	public int login(String userId, String token)
	{
		int code;
		synchronized (this)
		{
			code = connect(userId, token);
		}
		if (code == 0)
			fireConnectionChanged(true);
		return code;
	}

	private int connect(String userId, String token)
	{
		close();
		try
		{
			Socket s = new Socket();
			s.connect(new InetSocketAddress(ConfigEntity.serverIP, ConfigEntity.serverPort), 10000);
			s.setSoTimeout(10000);
			PrintWriter w = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
			BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			w.println(new Protocal(Protocal.LOGIN, token, userId, "0", false, null, -1).toGsonString());
			String line;
			Protocal reply = null;
			while ((line = r.readLine()) != null && (reply = Protocal.fromJSON(line)).getType() != Protocal.LOGIN_REPLY)
				reply = null;
			int code = reply == null ? CODE_NOT_CONNECTED : Integer.parseInt(reply.getDataContent());
			if (code != 0)
			{
				s.close();
				return code;
			}
			s.setSoTimeout(0);
			socket = s;
			out = w;
			currentLoginUserId = userId;
			connected = true;
			startReader(s, r);
			return 0;
		}
		catch (IOException e)
		{
			log("login failed: " + e);
			return CODE_NOT_CONNECTED;
		}
	}

	/** Sends a DATA packet; 0 when written, CODE_NOT_CONNECTED when there is no connection. */
	public synchronized int send(String toUserId, String dataContent, boolean QoS, String fp, int typeu)
	{
		if (!connected || out == null)
			return CODE_NOT_CONNECTED;
		out.println(new Protocal(Protocal.DATA, dataContent, currentLoginUserId, toUserId, QoS, fp, typeu).toGsonString());
		return out.checkError() ? CODE_NOT_CONNECTED : 0;
	}

	/** Signs out: LOGOUT, then the connection closes. */
	public void logout()
	{
		boolean was;
		synchronized (this)
		{
			was = connected;
			if (connected && out != null)
				out.println(new Protocal(Protocal.LOGOUT, null, currentLoginUserId, "0", false, null, -1).toGsonString());
			close();
		}
		if (was)
			fireConnectionChanged(false);
	}

	private void close()
	{
		connected = false;
		currentLoginUserId = null;
		out = null;
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
			}
			socket = null;
		}
	}

	private void startReader(final Socket s, final BufferedReader r)
	{
		Thread t = new Thread("im-reader")
		{
			@Override
			public void run()
			{
				try
				{
					String line;
					while ((line = r.readLine()) != null)
					{
						Protocal p = Protocal.fromJSON(line);
						Listener l = listener;
						if (p.getType() == Protocal.DATA && l != null)
						{
							try
							{
								l.onMessage(p);
							}
							catch (RuntimeException e)
							{
								log("listener failed: " + e);
							}
						}
					}
				}
				catch (Exception e)
				{
					log("reader ended: " + e);
				}
				boolean lost;
				synchronized (ClientCoreSDK.this)
				{
					lost = socket == s;
					if (lost)
						close();
				}
				if (lost)
					fireConnectionChanged(false);
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private void fireConnectionChanged(boolean c)
	{
		Listener l = listener;
		if (l != null)
			l.onConnectionChanged(c);
	}

	private static void log(String msg)
	{
		if (DEBUG)
			System.out.println("[ClientCoreSDK] " + msg);
	}
}
