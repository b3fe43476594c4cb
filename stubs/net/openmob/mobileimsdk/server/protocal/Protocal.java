/* Stand-in for the maker's IM SDK (server and client side): one IM packet, sent as one JSON line
 * over TCP. type: LOGIN (from = user id, dataContent = token), LOGIN_REPLY (dataContent = result
 * code, "0" ok), DATA (a message from -> to; to "0" is the server), LOGOUT. */
package net.openmob.mobileimsdk.server.protocal;

import java.util.UUID;

import com.google.gson.Gson;

public class Protocal
{
	public static final int LOGIN = 0;
	public static final int LOGIN_REPLY = 1;
	public static final int DATA = 2;
	public static final int LOGOUT = 3;

	private int type = DATA;
	private String from;
	private String to;
	private String dataContent;
	private String fp;
	private boolean QoS;
	private int typeu = -1;

	public Protocal()
	{
	}

	public Protocal(int type, String dataContent, String from, String to, boolean QoS, String fp, int typeu)
	{
		this.type = type;
		this.dataContent = dataContent;
		this.from = from;
		this.to = to;
		this.QoS = QoS;
		this.fp = fp;
		this.typeu = typeu;
	}

	public static String genFingerPrint()
	{
		return UUID.randomUUID().toString();
	}

	public static Protocal fromJSON(String json)
	{
		return new Gson().fromJson(json, Protocal.class);
	}

	public String toGsonString()
	{
		return new Gson().toJson(this);
	}

	public int getType() { return type; }
	public String getFrom() { return from; }
	public void setFrom(String from) { this.from = from; }
	public String getTo() { return to; }
	public String getDataContent() { return dataContent; }
	public String getFp() { return fp; }
	public int getTypeu() { return typeu; }
}
