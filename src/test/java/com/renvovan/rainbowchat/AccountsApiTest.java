/*
 * Exercises the server's accounts, profile and friends REST calls through rest(), checking both
 * the returned JSON and rows read back from the database through db. Most calls go to processor
 * 1008 with a job and an action number plus a JSON newData string built by j(); val() asserts
 * success and returns returnValue. GreenMail is started once per class with the mail account from
 * BaseConf, and mailTo() picks a test's mail out by recipient. uniqueMail() and phone() give each
 * test fresh accounts, so tests share the database without clashing.
 */
package com.renvovan.rainbowchat;

import static com.renvovan.rainbowchat.ServerTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** Accounts, profile and friends API: LogicProcessor2 (processor 1008); mail goes to GreenMail on 3025. */
public class AccountsApiTest
{
	/**
	 * Shared by all tests; received mail piles up over the class, so mailTo() always searches by
	 * recipient.
	 */
	private static GreenMail smtp;

	@BeforeClass
	public static void startSmtp()
	{
		smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// OutgoingMail logs in with the account of base_conf.properties
		BaseConf c = BaseConf.getInstance();
		// The user is created with BaseConf's invite account so the server's SMTP login succeeds.
		smtp.setUser(c.getSNS_INVITE_MASTER_EMAIL_ADDR(), c.getSNS_INVITE_MASTER_EMAIL_NAME(), c.getSNS_INVITE_MASTER_EMAIL_PASSWORD());
	}

	@AfterClass
	public static void stopSmtp()
	{
		smtp.stop();
	}

	@Test
	public void register1_7ThenLogin() throws Exception
	{
		String mail = uniqueMail(), phone = phone();
		String uid = register(mail, "pw", phone, "1");
		assertTrue(Integer.parseInt(uid) > 0);
		// Registration records the caller's IP and a region text for it, here the loopback
		// address.
		assertEquals("127.0.0.1,本机地址", one("concat_ws(',',register_ip,user_regieon)", uid));
		// Reusing a phone with a new mail is refused with -1x39, and reusing a mail with a new
		// phone with -1x29.
		assertEquals("-1x39", register(uniqueMail(), "pw", phone, "0"));
		assertEquals("-1x29", register(mail, "pw", phone(), "0"));
		// A 1009 login returns JSON whose authed_info is itself a JSON string, hence the second
		// parse.
		JSONObject ok = JSON.parseObject(rest(1009, 0, 0, loginJson(mail, "pw", "110"), null).getString("returnValue"));
		assertEquals(uid, JSON.parseObject(ok.getString("authed_info")).getString("user_uid"));
	}

	@Test
	public void profile1_8_1_9_1_22_1_24() throws Exception
	{
		String taken = phone(), mail = uniqueMail();
		register(uniqueMail(), "pw", taken, "1");
		String uid = register(mail, "old", null, "1");
		// A phone already held by another account is refused with -1x1; a free one returns "1".
		assertEquals("-1x1", val(1, 8, j("uid", uid, "nickName", "Neo", "sex", "0", "phone", taken)));
		String phone = phone();
		assertEquals("1", val(1, 8, j("uid", uid, "nickName", "Neo", "sex", "0", "phone", phone)));
		assertEquals("Neo,0," + phone, one("concat_ws(',',nickname,user_sex,user_phone)", uid));
		// Omitting phone still succeeds, as the later read of the row shows.
		assertEquals("1", val(1, 8, j("uid", uid, "nickName", "Trinity", "sex", "1")));

		// A wrong old password gives "2" and a right one "1"; the 1013 login then returns user_uid
		// at the top level of its JSON.
		assertEquals("2", val(1, 9, j("uid", uid, "old_psw", "wrong", "psw", "new")));
		assertEquals("1", val(1, 9, j("uid", uid, "old_psw", "old", "psw", "new")));
		assertEquals(uid, JSON.parseObject(rest(1013, 0, 0, loginJson(mail, "new", null), null).getString("returnValue")).getString("user_uid"));

		assertEquals("1", val(1, 22, j("uid", uid, "whats_up", "busy")));
		assertEquals("1", val(1, 24, j("uid", uid, "user_desc", "about me")));
		assertEquals("Trinity,1,busy,about me", one("concat_ws(',',nickname,user_sex,what_s_up,user_desc)", uid));
	}

	@Test
	public void friendList2_7WithLiveStatus() throws Exception
	{
		String me = register(uniqueMail(), "pw", null, "1");
		String on = register(uniqueMail(), "pw", null, "0"), off = register(uniqueMail(), "pw", null, "1");
		befriend(me, on);
		befriend(me, off);
		try (ImClient im = new ImClient())
		{
			// While this client stays logged in, the friend list must show it with liveStatus 1
			// and the other friend with 0, whatever the list order.
			assertEquals("0", im.login(on));
			JSONArray list = JSON.parseArray(val(2, 7, me));
			assertEquals(2, list.size());
			for (int i = 0; i < 2; i++)
			{
				JSONObject f = list.getJSONObject(i);
				assertEquals(f.getString("user_uid").equals(on) ? 1 : 0, f.getIntValue("liveStatus"));
			}
		}
	}

	@Test
	public void inviteMail3_7() throws Exception
	{
		String to = uniqueMail();
		// The invite call succeeds with a null returnValue; the mail is what is checked.
		assertNull(val(3, 7, j("receiver_mail", to, "local_nickname", "Alice", "local_mail", "alice@test.local", "local_uid", "400123")));
		String[] m = mailTo(to);
		assertEquals("Alice invites you to RainbowChat", m[0]);
		assertTrue(m[1], m[1].contains("Alice (alice@test.local, RainbowChat ID 400123) invites you"));
	}

	@Test
	public void lookUpUser3_8() throws Exception
	{
		String mail = uniqueMail(), phone = phone();
		String uid = register(mail, "pw", phone, "0");
		assertEquals(uid, JSON.parseObject(val(3, 8, j("use_mail", "1", "friend_mail", mail))).getString("user_uid"));
		// With use_mail "1", friend_mail also matches a phone; use_mail "0" looks up by uid, and
		// no match gives the string "null".
		assertEquals(uid, JSON.parseObject(val(3, 8, j("use_mail", "1", "friend_mail", phone))).getString("user_uid"));
		assertEquals(mail, JSON.parseObject(val(3, 8, j("use_mail", "0", "friend_uid", uid))).getString("user_mail"));
		assertEquals("null", val(3, 8, j("use_mail", "1", "friend_mail", uniqueMail())));
	}

	@Test
	public void forgotPassword3_9ByPhoneAndUnknownAddress() throws Exception
	{
		String mail = uniqueMail(), phone = phone();
		String uid = register(mail, "pw", phone, "1");
		// Asking by phone still mails the account's address, with the 8-character
		// verification_code stored on the user row built into the reset link next to the uid.
		assertNull(val(3, 9, phone));
		String[] m = mailTo(mail);
		String code = one("verification_code", uid);
		assertEquals(8, code.length());
		assertEquals("RainbowChat: reset your password", m[0]);
		assertTrue(m[1], m[1].contains(ROOT + "view/redirectToForget.jsp?loginName=" + uid + "&verificationCode=" + code));

		String unknown = uniqueMail();
		// An unknown address also gets a mail, saying no account exists.
		assertNull(val(3, 9, unknown));
		m = mailTo(unknown);
		assertEquals("RainbowChat: no account for this address", m[0]);
		assertTrue(m[1], m[1].contains("asked for " + unknown + ", but no RainbowChat account"));
	}

	@Test
	public void resetPasswordPageFromMail() throws Exception
	{
		String mail = uniqueMail();
		register(mail, "old", null, "1");
		assertNull(val(3, 9, mail));
		String body = mailTo(mail)[1];
		int at = body.indexOf(ROOT + "view/redirectToForget.jsp");
		// The HTML body holds the link in an attribute, so it ends at the next double quote.
		String link = body.substring(at, body.indexOf('"', at));
		// A wrong verification code is refused and the old password keeps working; only the real
		// link changes it.
		assertTrue(post(link.replaceFirst("verificationCode=\\w+", "verificationCode=wrong"), "psw=new".getBytes()).contains("not valid"));
		assertTrue(signsIn(mail, "old"));
		assertTrue(post(link, "psw=new".getBytes()).contains("has been reset"));
		assertTrue(signsIn(mail, "new"));
		assertFalse(signsIn(mail, "old"));
	}

	@Test
	public void randomUsers3_23() throws Exception
	{
		String me = register(uniqueMail(), "pw", null, "0");
		// A second user is set online directly in the table so the online filter has a match.
		db.update("update missu_users set is_online=1 where user_uid=?", new Object[] { register(uniqueMail(), "pw", null, "0") }, true);
		JSONArray any = JSON.parseArray(val(3, 23, j("local_uid", me, "sex_condition", "-1", "online_condition", "-1")));
		// Results are capped at ten.
		assertTrue(any.size() > 0 && any.size() <= 10);
		JSONArray some = JSON.parseArray(val(3, 23, j("local_uid", me, "sex_condition", "0", "online_condition", "1")));
		assertFalse(some.isEmpty());
		for (int i = 0; i < some.size(); i++)
			assertEquals("0,1", some.getJSONObject(i).getString("user_sex") + "," + some.getJSONObject(i).getIntValue("liveStatus"));
		// The caller never appears in its own random list.
		assertFalse(any.toJSONString().contains("\"user_uid\":\"" + me + "\"") || some.toJSONString().contains("\"user_uid\":\"" + me + "\""));
	}

	@Test
	public void friendRequests4_7AndOfflineMessages4_8() throws Exception
	{
		String from = register(uniqueMail(), "pw", null, "1"), me = register(uniqueMail(), "pw", null, "0");
		// The request is inserted directly; the list reports its text in ex1 and its timestamp in
		// ex10.
		db.update("insert into missu_friendreq(user_uid,be_user_uid,be_desc,be_time,be_timestamp) values(?,?,'hi',now(),'1700000000000')",
				new Object[] { from, me }, true);
		JSONObject req = JSON.parseArray(val(4, 7, me)).getJSONObject(0);
		assertEquals(from + ",hi,1700000000000", req.getString("user_uid") + "," + req.getString("ex1") + "," + req.getString("ex10"));

		db.update("insert into missu_offline_history(user_uid,friend_user_uid,history_type,history_content,history_time2) values(?,?,'0','hello','1700000000000')",
				new Object[] { from, me }, true);
		JSONArray msgs = JSON.parseArray(val(4, 8, j("user_uid", me)));
		assertEquals(1, msgs.size());
		assertEquals(from + ",hello", msgs.getJSONObject(0).getString("user_uid") + "," + msgs.getJSONObject(0).getString("msg_content"));
		// A second fetch returns nothing, so offline messages are removed once delivered.
		assertEquals("[]", val(4, 8, j("user_uid", me)));
	}

	@Test
	public void deleteFriend5_7BothWays() throws Exception
	{
		String a = register(uniqueMail(), "pw", null, "1"), b = register(uniqueMail(), "pw", null, "0");
		befriend(a, b);
		befriend(b, a);
		assertNull(val(5, 7, j("local_uid", a, "friend_uid", b)));
		// Deleting the friendship removes the roster rows in both directions.
		assertEquals("0", db.querySingleItem("select count(*) from missu_roster where user_uid in(" + a + "," + b + ")"));
	}

	@Test
	public void ownPhotosAndVoices10_7To10_22() throws Exception
	{
		String uid = register(uniqueMail(), "pw", null, "1"), photo = "p" + uid + ".jpg";
		File dir = new File(BaseConf.getInstance().getDIR_USER_PHOTO_UPLOAD());
		dir.mkdirs();
		File p = new File(dir, photo), th = new File(dir, "th_" + photo);
		// Both the photo and its th_ thumbnail exist, so deletion of both files can be checked.
		assertTrue(p.createNewFile() && th.createNewFile());
		db.update("insert into missu_users_binary(user_uid,res_type,res_file_name,res_human_size,res_size,create_time) values(?,0,?,'1 KB',1024,now()),(?,1,'v.amr','2 KB',2048,now())",
				new Object[] { uid, photo, uid }, true);

		// Each pair holds a count and a res_type: one photo (0) and one voice (1).
		assertEquals("[[\"1\",\"0\"],[\"1\",\"1\"]]", val(10, 8, j("user_uid", uid)));
		JSONArray row = JSON.parseArray(val(10, 9, j("user_uid", uid, "res_type", "0"))).getJSONArray(0);
		assertEquals(photo + ",1 KB,1024,0", row.getString(1) + "," + row.getString(2) + "," + row.getString(3) + "," + row.getString(4));
		assertEquals("[[\"" + photo + "\"]]", val(10, 22, j("user_uid", uid)));

		// Deleting the photo removes its row and both files, leaving only the voice count.
		assertNull(val(10, 7, j("resourceId", row.getString(0), "fileName", photo, "resType", "0")));
		assertFalse(p.exists() || th.exists());
		assertEquals("[[\"1\",\"1\"]]", val(10, 8, j("user_uid", uid)));
		// Deleting with res_type 2 fails.
		assertFalse(rest(1008, 10, 7, j("resourceId", row.getString(0), "fileName", photo, "resType", "2"), null).getBooleanValue("success"));
		File outside = new File(dir.getParentFile(), photo);
		assertTrue(outside.createNewFile());
		// A file name that climbs out of the upload directory is refused, and the file placed
		// there survives, which its delete proves.
		assertFalse(rest(1008, 10, 7, j("resourceId", row.getString(0), "fileName", "../" + photo, "resType", "0"), null).getBooleanValue("success"));
		assertTrue(outside.delete());
	}

	/** returnValue of a successful 1008 call. */
	private static String val(int job, int action, String newData) throws Exception
	{
		JSONObject r = rest(1008, job, action, newData, null);
		// A failed call shows its returnValue as the assertion message.
		assertTrue(r.getString("returnValue"), r.getBooleanValue("success"));
		return r.getString("returnValue");
	}

	private static String j(Object... kv)
	{
		JSONObject o = new JSONObject();
		// Reads the arguments as key, value pairs; an odd count throws on the last key.
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return o.toJSONString();
	}

	private static String one(String column, String uid) throws Exception
	{
		// Returns one column of this user's missu_users row; column may be any SQL expression such
		// as concat_ws.
		return db.querySingleItem("select " + column + " from missu_users where user_uid=" + uid);
	}

	private static String phone()
	{
		// "13" followed by nanoTime's last nine digits; for example 123456789012345 gives
		// "13789012345". Leading zeros drop, so the result can be shorter.
		return "13" + (System.nanoTime() % 1000000000L);
	}

	private static void befriend(String uid, String friend) throws Exception
	{
		db.update("insert into missu_roster(user_uid,friend_user_uid,add_time) values(?,?,now())", new Object[] { uid, friend }, true);
	}

	private static boolean signsIn(String mail, String psw) throws Exception
	{
		// A login counts as signed in when its returnValue carries authed_info.
		return rest(1009, 0, 0, loginJson(mail, psw, "110"), null).getString("returnValue").contains("authed_info");
	}

	/** {subject, html body} of the mail to addr that reached GreenMail; waits up to 10 s. */
	private static String[] mailTo(String addr) throws Exception
	{
		// Up to 100 rounds with 100 ms sleeps, about 10 s; only the first recipient is compared,
		// and part 0 of the multipart body is read as a String.
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			for (MimeMessage m : smtp.getReceivedMessages())
				if (addr.equals(m.getAllRecipients()[0].toString()))
					return new String[] { m.getSubject(), (String) ((Multipart) m.getContent()).getBodyPart(0).getContent() };
		throw new AssertionError("no mail to " + addr);
	}
}
