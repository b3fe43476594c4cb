/* Stand-in for the CaiPiao39 sign-in portal (http://www.portal.example/tools/ssc_ajax.ashx) and its avatar
 * host (http://images.avatar-cdn.example/system/common/headimg/), which can't be had: a small HTTP server
 * on this machine that JVMs reach as their HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=8095),
 * so the given URLs stay. For the users it is given it answers GetInitData (cookie IVK), Login (password
 * hash md5(md5(login+md5(pwd))+IVK), cookie SID), GetCard (GetDataDto JSON), the avatar (a plain
 * placeholder JPEG) and the signed GET of the login interface (headers api, token, CDCA; CommonRes JSON).
 * Start: java -cp <classes+deps> portal.PortalStandIn login:password:nickname:sex:photo ... */
package portal;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PortalStandIn
{
	public static final int PORT = 8095;

	private final HttpServer server;
	/** login -> {password, nickname, sex, photo} */
	private final Map<String, String[]> users = new ConcurrentHashMap<String, String[]>();
	private final Map<String, Boolean> ivks = new ConcurrentHashMap<String, Boolean>();
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

	public PortalStandIn(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/tools/ssc_ajax.ashx", this::ajax);
		server.createContext("/system/common/headimg/", this::avatar);
	}

	/** Adds a portal user or changes its password / card. */
	public void putUser(String login, String password, String nickName, String sex, String photo)
	{
		users.put(login, new String[] { password, nickName, sex, photo });
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void ajax(HttpExchange ex) throws IOException
	{
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		Map<String, String> cookies = cookies(ex.getRequestHeaders().getFirst("Cookie"));
		JsonObject res = new JsonObject();
		String a = q.get("A");
		if ("GET".equals(ex.getRequestMethod()) && "Login".equals(a))
		{
			String token = ex.getRequestHeaders().getFirst("token");
			boolean signed = token != null && "39_Login".equals(ex.getRequestHeaders().getFirst("api"))
					&& md5("CDCA" + md5("39_Login" + md5(token))).equals(ex.getRequestHeaders().getFirst("CDCA"));
			res.addProperty("success", signed);
			res.addProperty("code", signed ? 0 : 1);
		}
		else if ("GetInitData".equals(a))
		{
			String ivk = UUID.randomUUID().toString().replace("-", "");
			ivks.put(ivk, true);
			ex.getResponseHeaders().add("Set-Cookie", "IVK=" + ivk + "; Path=/");
			res.addProperty("Code", 1);
		}
		else if ("Login".equals(a))
		{
			String login = form.get("UserName"), ivk = cookies.get("IVK");
			String[] u = login == null ? null : users.get(login);
			boolean ok = u != null && ivk != null && ivks.remove(ivk) != null
					&& md5(md5(login + md5(u[0])) + ivk).equals(form.get("Password"));
			if (ok)
			{
				String sid = UUID.randomUUID().toString();
				sessions.put(sid, login);
				ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
			}
			res.addProperty("Code", ok ? 1 : -1);
			res.addProperty("StrCode", ok ? "" : "用户名或密码错误");
		}
		else if ("GetCard".equals(a) && q.get("U") != null && q.get("U").equals(sessions.get(cookies.get("SID"))))
		{
			String[] u = users.get(q.get("U"));
			JsonObject card = new JsonObject();
			card.addProperty("UserName", q.get("U"));
			card.addProperty("NickName", u[1]);
			card.addProperty("Sex", u[2]);
			card.addProperty("UserPhoto", u[3]);
			res.addProperty("Code", 1);
			res.add("BackData", card);
		}
		else
			res.addProperty("Code", -1);
		send(ex, 200, "application/json; charset=utf-8", res.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void avatar(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		for (String[] u : users.values())
			if (name.equals(u[3]))
			{
				BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.setColor(new Color(0x4A90D9));
				g.fillRect(0, 0, 200, 200);
				g.dispose();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(img, "jpg", out);
				send(ex, 200, "image/jpeg", out.toByteArray());
				return;
			}
		send(ex, 404, "text/plain", new byte[0]);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}

	/** a=b&c=d, URL-encoded. */
	private static Map<String, String> params(String s)
	{
		Map<String, String> m = new HashMap<String, String>();
		if (s != null)
			for (String p : s.split("&"))
			{
				int i = p.indexOf('=');
				if (i > 0)
					m.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	private static Map<String, String> cookies(String header)
	{
		Map<String, String> m = new HashMap<String, String>();
		if (header != null)
			for (String c : header.split(";"))
			{
				int i = c.indexOf('=');
				if (i > 0)
					m.put(c.substring(0, i).trim(), c.substring(i + 1).trim());
			}
		return m;
	}

	private static String md5(String s)
	{
		return DigestUtils.md5Hex(s.getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws Exception
	{
		PortalStandIn p = new PortalStandIn(PORT);
		for (String u : args)
		{
			String[] f = u.split(":");
			p.putUser(f[0], f[1], f[2], f[3], f[4]);
		}
		p.start();
		System.out.println("portal stand-in (HTTP proxy for www.portal.example, images.avatar-cdn.example) on 127.0.0.1:" + PORT);
	}
}
