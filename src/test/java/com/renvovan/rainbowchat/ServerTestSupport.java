/*
 * Shared client code for tests against the started web app, its database and its IM server. rest
 * wraps a DataFromClient as JSON and posts it to rest_post, while multipart builds form uploads by
 * hand. ImClient speaks the one-line-per-packet JSON protocol on port 9903. Apart from the static
 * DBShell, nothing here keeps state, so test classes can mix the helpers freely. Everything
 * assumes the server at ROOT and port 9903 is already running. waitFor polls the database for
 * effects the server writes after it has replied.
 */
package com.renvovan.rainbowchat;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eva.framework.dbpool.DBShell;
import com.eva.framework.dto.DataFromClient;

import net.openmob.mobileimsdk.server.protocal.Protocal;

/** Talks to the web app that the build starts (jetty:start) and to its database and IM server. */
public class ServerTestSupport
{
	public static final String ROOT = "http://127.0.0.1:8080/rainbowchat_pro/";
	/**
	 * One DBShell shared by every test class; the tests read and change server rows through it
	 * directly.
	 */
	public static final DBShell db = new DBShell();

	/** Posts a DataFromClient as JSON to /rest_post; the reply's success and returnValue. */
	public static JSONObject rest(int processorId, int job, int action, String newData, String oldData) throws Exception
	{
		// The three ids pick the server's processor, job and action. newData carries the request
		// JSON as a string, which is why callers parse returnValue again.
		DataFromClient dfc = DataFromClient.n().setProcessorId(processorId).setJobDispatchId(job).setActionId(action)
				.setNewData(newData).setOldData(oldData);
		return JSON.parseObject(post(ROOT + "rest_post", JSON.toJSONString(dfc).getBytes(StandardCharsets.UTF_8)));
	}

	public static String post(String url, byte[] body) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		try (OutputStream out = con.getOutputStream())
		{
			out.write(body);
		}
		// getInputStream throws for a status of 400 or more, so an error reply fails the calling
		// test. The body is decoded as UTF-8.
		return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	public static Map<String, String> fields(String... kv)
	{
		Map<String, String> m = new LinkedHashMap<String, String>();
		// Keys and values are taken in pairs, in order: fields("a","1","b","2") gives {a=1, b=2}.
		// An odd count throws ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	/** A multipart/form-data POST built by hand: the fields, then the part "file"; the response code. */
	public static int multipart(String servlet, Map<String, String> fields, byte[] file) throws Exception
	{
		// A random boundary makes a clash with the field values or the file bytes unlikely.
		String b = "----rb" + UUID.randomUUID();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Map.Entry<String, String> f : fields.entrySet())
			body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + f.getKey() + "\"\r\n\r\n" + f.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
		// The file part always comes last and is always sent as name "file" with filename
		// upload.bin.
		body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"upload.bin\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(file);
		// The CRLF ends the file bytes before the closing boundary, which ends with "--".
		body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpURLConnection con = (HttpURLConnection) new URL(ROOT + servlet).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		try (OutputStream out = con.getOutputStream())
		{
			out.write(body.toByteArray());
		}
		// No method is set, but writing to the output stream makes HttpURLConnection send a POST.
		int code = con.getResponseCode();
		// The body of either stream is read and dropped so the exchange completes. The error
		// stream may be null, hence the check.
		try (InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream())
		{
			if (in != null)
				in.readAllBytes();
		}
		return code;
	}

	/** Waits until the query gives the expected value (5 s at most). */
	public static void waitFor(String sql, String expected) throws Exception
	{
		String v = null;
		// Polls every 100 ms, up to 50 times. v keeps the last value read, so a timeout fails with
		// the SQL as the message and the last value seen as the actual.
		for (int i = 0; i < 50 && !expected.equals(v = db.querySingleItem(sql)); i++)
			Thread.sleep(100);
		assertEquals(sql, expected, v);
	}

	public static String uniqueMail()
	{
		return "u" + UUID.randomUUID().toString().substring(0, 8) + "@test.local";
	}

	/** Registers a user through 1008-1-7; returns the new uid. */
	public static String register(String mail, String psw, String phone, String sex) throws Exception
	{
		// A null phone is left out of the JSON, since fastjson skips null values by default.
		// returnValue is itself a JSON string that holds new_uid.
		JSONObject r = rest(1008, 1, 7, new JSONObject().fluentPut("user_mail", mail).fluentPut("user_psw", psw)
				.fluentPut("user_sex", sex).fluentPut("user_phone", phone).toJSONString(), null);
		return JSON.parseObject(r.getString("returnValue")).getString("new_uid");
	}

	public static String loginJson(String name, String psw, String version)
	{
		// A null version is dropped the same way, which is how the 1013 calls send no
		// clientVersion.
		return new JSONObject().fluentPut("loginName", name).fluentPut("loginPsw", psw)
				.fluentPut("clientVersion", version).fluentPut("deviceInfo", "junit").toJSONString();
	}

	/** A plain IM client: one JSON Protocal per line over TCP 9903. */
	public static class ImClient implements AutoCloseable
	{
		private final Socket socket;
		private final PrintWriter out;
		private final BufferedReader in;

		public ImClient() throws Exception
		{
			socket = new Socket("127.0.0.1", 9903);
			// A 5 s read timeout makes read() throw SocketTimeoutException instead of blocking
			// forever when no packet arrives.
			socket.setSoTimeout(5000);
			// Autoflush means println sends each packet as soon as it is written.
			out = new PrintWriter(new java.io.OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		}

		/** Logs in; the login reply's code ("0" ok). */
		public String login(String uid) throws Exception
		{
			// Sends one LOGIN packet for uid and treats the very next packet as its reply, so it
			// must be called before anything else can arrive on this socket.
			out.println(new Protocal(Protocal.LOGIN, "token", uid, "0", false, null, -1).toGsonString());
			return read().getDataContent();
		}

		public void send(String to, String dataContent, int typeu)
		{
			// Every DATA packet gets a fresh fingerprint and asks for QoS, and typeu tells the
			// server which kind of message it is.
			out.println(new Protocal(Protocal.DATA, dataContent, null, to, true, Protocal.genFingerPrint(), typeu).toGsonString());
		}

		/** The next packet; fails after 5 s without one. */
		public Protocal read() throws Exception
		{
			// One line is exactly one packet.
			return Protocal.fromJSON(in.readLine());
		}

		/** The next packet of the given type, skipping others. */
		public Protocal read(int typeu) throws Exception
		{
			Protocal p;
			// Drops packets of any other type, such as friends' login notices. The loop ends only
			// on a match, or when the 5 s timeout throws.
			while ((p = read()).getTypeu() != typeu)
				;
			return p;
		}

		@Override
		public void close() throws Exception
		{
			socket.close();
		}
	}
}
