/*
 * Tests the IM server on port 9903 with ImClient sockets, checking both the packets that reach the
 * other client and the rows the server writes. Each test registers new users through rest and
 * makes friends by inserting both roster rows directly, so no test relies on another test's users.
 * A test sends a packet of one typeu and waits on the receiving socket for the answering typeu,
 * skipping notices and other traffic. Effects that the server writes after delivery, such as
 * online flags, message logs and offline history, are polled with waitFor rather than read once.
 */
package com.renvovan.rainbowchat.im;

import static com.renvovan.rainbowchat.ServerTestSupport.*;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renvovan.rainbowchat.im.util.ChatServerUtils;

import net.openmob.mobileimsdk.server.ServerLauncher;
import net.openmob.mobileimsdk.server.protocal.Protocal;

/** The IM server on 9903 (ChatServerLauncher, ChatServerEventListener and the logic managers) with socket clients. */
public class ImServerTest
{
	@Test
	public void loginAndLogoutNotifyFriends() throws Exception
	{
		String a = newUser(), b = newUser();
		friends(a, b);
		try (ImClient cb = new ImClient())
		{
			assertEquals("0", cb.login(b));
			try (ImClient ca = new ImClient())
			{
				assertEquals("0", ca.login(a));
				// a's login reaches friend b as a typeu 1 packet whose content is a's uid.
				assertEquals(a, cb.read(1).getDataContent());
				waitFor("select is_online from missu_users where user_uid=" + a, "1");
			}
			// Closing ca's socket is enough for the server to log a out. b then gets typeu 2 with
			// a's uid, is_online drops back to 0, and one opr_type '4' row is written.
			assertEquals(a, cb.read(2).getDataContent());
			waitFor("select is_online from missu_users where user_uid=" + a, "0");
			waitFor("select count(*) from missu_oprlog where opr_type='4' and user_uid='" + a + "'", "1");
		}
	}

	@Test
	public void serverStartResetsOnlineFlags() throws Exception
	{
		String a = newUser();
		db.update("update missu_users set is_online=1 where user_uid=?", new Object[] { a }, true);
		ChatServerLauncher launcher = ChatServerLauncher.getInstance();
		// A second launcher on port 19903 avoids a clash with the running server on 9903. Its
		// startup resets the is_online flag set just before. PORT is static and stays 19903 after
		// this test.
		ServerLauncher.PORT = 19903;
		launcher.startup();
		launcher.shutdown();
		assertEquals("0", db.querySingleItem("select is_online from missu_users where user_uid=" + a));
	}

	@Test
	public void tempChat42() throws Exception
	{
		String a = newUser(), b = newUser();
		// b is offline: a QoS resend with the same fingerprint is stored once
		sendTwice(a, "0", msg(a, b, "offline temp").toJSONString(), 42);
		// Waiting for the logout row makes sure both copies sent by sendTwice were handled before
		// the offline rows are counted.
		waitFor("select count(*) from missu_oprlog where opr_type='4' and user_uid='" + a + "'", "1");
		assertEquals("1", db.querySingleItem("select count(*) from missu_offline_history where user_uid=" + a + " and friend_user_uid=" + b
				+ " and chat_type=1 and history_content='offline temp'"));

		try (ImClient ca = new ImClient(); ImClient cb = new ImClient())
		{
			ca.login(a);
			cb.login(b);
			// With b online, typeu 42 is forwarded to b as typeu 43 with the text and the sender's
			// nickName. It is also logged in missu_user_msgs_collect with chat_type 1.
			ca.send("0", msg(a, b, "hi temp").fluentPut("nickName", "Anna").toJSONString(), 42);
			JSONObject got = JSON.parseObject(cb.read(43).getDataContent());
			assertEquals("hi temp", got.getString("m"));
			assertEquals("Anna", got.getString("nickName"));
		}
		waitFor("select count(*) from missu_user_msgs_collect where src_uid='" + a + "' and dest_uid='" + b
				+ "' and chat_type=1 and msg_content='hi temp'", "1");
	}

	@Test
	public void groupChat44() throws Exception
	{
		String a = newUser(), b = newUser(), c = newUser();
		JSONArray members = new JSONArray();
		for (String uid : new String[] { a, b, c })
			members.add(new JSONObject().fluentPut("user_uid", uid).fluentPut("nickname", "n" + uid));
		// Processor 1016-24-7 creates the group from the owner and members JSON and returns its
		// g_id.
		String gid = JSON.parseObject(rest(1016, 24, 7, new JSONObject().fluentPut("owner_uid", a).fluentPut("owner_nickname", "n" + a)
				.fluentPut("members", members.toJSONString()).toJSONString(), null).getString("returnValue")).getString("g_id");
		try (ImClient ca = new ImClient(); ImClient cb = new ImClient())
		{
			ca.login(a);
			cb.login(b);
			// cy 2 with typeu 44 sends to group gid. Online b gets typeu 45, while offline c gets
			// an offline history row with chat_type 2.
			ca.send("0", msg(a, gid, "hi group").fluentPut("cy", 2).toJSONString(), 44);
			assertEquals("hi group", JSON.parseObject(cb.read(45).getDataContent()).getString("m"));
			waitFor("select count(*) from missu_offline_history where user_uid=" + a + " and friend_user_uid=" + c
					+ " and chat_type=2 and group_id='" + gid + "' and history_content='hi group'", "1");
			waitFor("select count(*) from missu_user_msgs_collect where src_uid='" + a + "' and chat_type=2 and msg_content='hi group'", "1");

			// the world channel goes to every online user and is never stored offline
			ca.send("0", msg(a, "-1", "hi world").fluentPut("cy", 2).toJSONString(), 44);
			assertEquals("hi world", JSON.parseObject(cb.read(45).getDataContent()).getString("m"));
			assertEquals("0", db.querySingleItem("select count(*) from missu_offline_history where group_id='-1' and user_uid=" + a));
		}
	}

	@Test
	public void friendRequest5() throws Exception
	{
		String a = newUser(), b = newUser(), c = newUser();
		try (ImClient ca = new ImClient(); ImClient cb = new ImClient())
		{
			ca.login(a);
			cb.login(b);
			// A request to a stranger reaches b as typeu 7, with a's uid and the text in ex1, and
			// is stored in missu_friendreq.
			ca.send("0", friendReq(a, b, "let us be friends"), 5);
			JSONObject got = JSON.parseObject(cb.read(7).getDataContent());
			assertEquals(a, got.getString("user_uid"));
			assertEquals("let us be friends", got.getString("ex1"));
			assertEquals("let us be friends", db.querySingleItem("select be_desc from missu_friendreq where user_uid=" + a + " and be_user_uid=" + b));

			friends(a, c);
			// Asking someone who is already a friend is answered to the sender with typeu 6 and an
			// error text.
			ca.send("0", friendReq(a, c, "again"), 5);
			assertTrue(ca.read(6).getDataContent().contains("has been your lover"));

			// With max_friend 1 and c already a friend, any new request is refused, again as typeu
			// 6.
			db.update("update missu_users set max_friend=1 where user_uid=?", new Object[] { a }, true);
			ca.send("0", friendReq(a, b, "full"), 5);
			assertTrue(ca.read(6).getDataContent().contains("you can only have 1 lovers"));
		}
	}

	@Test
	public void acceptAndReject() throws Exception
	{
		String a = newUser(), b = newUser(), c = newUser(), d = newUser();
		// Requests from a, c and d to b are inserted directly so that b has something to accept or
		// reject.
		for (String src : new String[] { a, c, d })
			db.update("insert into missu_friendreq(user_uid,be_user_uid,be_desc) values(?,?,?)", new Object[] { src, b, "hi" }, true);
		try (ImClient ca = new ImClient(); ImClient cb = new ImClient(); ImClient cc = new ImClient())
		{
			ca.login(a);
			cb.login(b);
			cc.login(c);
			// typeu 8 accepts the request. Both sides get typeu 10 with the other's data (a sees b
			// with liveStatus 1), both roster rows are written and the request row is deleted.
			cb.send("0", process(b, a), 8);
			JSONObject toA = JSON.parseObject(ca.read(10).getDataContent());
			assertEquals(b, toA.getString("user_uid"));
			assertEquals(1, toA.getIntValue("liveStatus"));
			assertEquals(a, JSON.parseObject(cb.read(10).getDataContent()).getString("user_uid"));
			assertEquals("2", db.querySingleItem("select count(*) from missu_roster where (user_uid=" + a + " and friend_user_uid=" + b
					+ ") or (user_uid=" + b + " and friend_user_uid=" + a + ")"));
			assertEquals("0", db.querySingleItem("select count(*) from missu_friendreq where user_uid=" + a + " and be_user_uid=" + b));

			// a failed accept (no requester) is reported to the one who accepted
			cb.send("0", new JSONObject().fluentPut("localUserUid", b).toJSONString(), 8);
			assertTrue(cb.read(11).getDataContent().contains("failed"));

			// typeu 9 rejects it: online c gets typeu 12 with b's uid, and c's request row is
			// deleted.
			cb.send("0", process(b, c), 9);
			assertEquals(b, JSON.parseObject(cc.read(12).getDataContent()).getString("user_uid"));
			assertEquals("0", db.querySingleItem("select count(*) from missu_friendreq where user_uid=" + c + " and be_user_uid=" + b));

			// d is offline: the rejection waits as an alarm
			cb.send("0", process(b, d), 9);
			waitFor("select count(*) from missu_other_alarms where alarm_type='2' and user_uid=" + d, "1");
			assertEquals("0", db.querySingleItem("select count(*) from missu_friendreq where user_uid=" + d + " and be_user_uid=" + b));
		}
	}

	@Test
	public void rosterByUidOrMail() throws Exception
	{
		String a = newUser(), b = newUser();
		friends(a, b);
		// The lookup accepts either a uid or a mail and returns rows whose first column is the
		// friend's uid.
		assertEquals(b, ChatServerUtils.getRosterByUidOrMail(a).get(0).get(0));
		assertEquals(b, ChatServerUtils.getRosterByUidOrMail(db.querySingleItem("select user_mail from missu_users where user_uid=" + a)).get(0).get(0));
	}

	@Test
	public void clientToClient() throws Exception
	{
		String a = newUser(), b = newUser();
		try (ImClient ca = new ImClient())
		{
			ca.login(a);
			try (ImClient cb = new ImClient())
			{
				cb.login(b);
				// Unlike the typeu 42 and 44 packets, typeu 3 is addressed to b's uid itself, and
				// b sees a as the packet's sender.
				ca.send(b, msg(a, b, "hi friend").toJSONString(), 3);
				Protocal got = cb.read(3);
				assertEquals(a, got.getFrom());
				assertEquals("hi friend", JSON.parseObject(got.getDataContent()).getString("m"));
				waitFor("select count(*) from missu_user_msgs_collect where src_uid='" + a + "' and chat_type=0 and msg_content='hi friend'", "1");
			}
			// Waiting until the server has logged b out keeps the next message from still being
			// delivered live.
			waitFor("select is_online from missu_users where user_uid=" + b, "0");
			ca.send(b, msg(a, b, "while away").toJSONString(), 3);
			waitFor("select count(*) from missu_offline_history where user_uid=" + a + " and friend_user_uid=" + b
					+ " and chat_type=0 and history_content='while away'", "1");
		}
	}

	private static String newUser() throws Exception
	{
		return register(uniqueMail(), "pw", null, "1");
	}

	private static void friends(String a, String b) throws Exception
	{
		// One roster row per direction, as the accept in acceptAndReject writes them.
		db.update("insert into missu_roster(user_uid,friend_user_uid) values(?,?)", new Object[] { a, b }, true);
		db.update("insert into missu_roster(user_uid,friend_user_uid) values(?,?)", new Object[] { b, a }, true);
	}

	private static JSONObject msg(String f, String t, String m)
	{
		// The short keys f, t and m hold the sender, the target and the text in every chat type
		// used above.
		return new JSONObject().fluentPut("f", f).fluentPut("t", t).fluentPut("m", m).fluentPut("ty", 0);
	}

	private static String friendReq(String a, String b, String desc)
	{
		return new JSONObject().fluentPut("localUserUid", a).fluentPut("friendUserUid", b).fluentPut("desc", desc).toJSONString();
	}

	private static String process(String b, String a)
	{
		// b is the user who answers and a the requester, sent as srcUserUid.
		return new JSONObject().fluentPut("localUserUid", b).fluentPut("srcUserUid", a).fluentPut("localUserNickName", "n" + b).toJSONString();
	}

	/**
	 * Logs uid in on a socket of its own, sends one packet twice with the same fingerprint (a QoS resend)
	 * and closes; the server handles the logout after both packets.
	 */
	private static void sendTwice(String uid, String to, String body, int typeu) throws Exception
	{
		try (Socket s = new Socket("127.0.0.1", 9903))
		{
			PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			out.println(new Protocal(Protocal.LOGIN, "token", uid, "0", false, null, -1).toGsonString());
			// Reading the login reply blocks until the server has logged uid in, before the DATA
			// packets go out.
			in.readLine();
			// One serialized line sent twice, so both copies share a fingerprint. Closing the
			// socket then logs uid out.
			String line = new Protocal(Protocal.DATA, body, null, to, true, Protocal.genFingerPrint(), typeu).toGsonString();
			out.println(line);
			out.println(line);
		}
	}
}
