/*
 * Checks the running server's login, logout, update check and config lookup through rest_post,
 * reading each answer from the JSON string nested in returnValue. Every test registers a fresh
 * user from uniqueMail, so the tests share one server and database but never one user's rows. Side
 * effects the replies do not show, such as the login IP and operation log rows, are read straight
 * from the database through the shared db. The database is also used to set state, as when
 * user_type is changed to test a limited login.
 */
package com.renvovan.rainbowchat;

import static com.renvovan.rainbowchat.ServerTestSupport.*;
import static org.junit.Assert.*;

import java.net.Socket;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** The server's start and its login, logout, update-check and config APIs (MyControllerJSON). */
public class LoginApiTest
{
	@Test
	public void serverStartedWithImServer() throws Exception
	{
		// Only shows that something accepts TCP on 9903 once the web app has started; the socket
		// is closed right away.
		try (Socket s = new Socket("127.0.0.1", 9903))
		{
			assertTrue(s.isConnected());
		}
	}

	@Test
	public void login1009WithVersionCheck() throws Exception
	{
		String mail = uniqueMail();
		String uid = register(mail, "pw1", null, "1");

		// Client version "100" is below the latest code "110" that updateCheckAndConfigItem
		// checks, so update_info asks for an update. A good login carries authed_info and has no
		// check_info.
		JSONObject ok = JSON.parseObject(rest(1009, 0, 0, loginJson(mail, "pw1", "100"), null).getString("returnValue"));
		JSONObject update = JSON.parseObject(ok.getString("update_info"));
		assertTrue(update.getBooleanValue("needUpdate"));
		assertTrue(update.getLongValue("latestClientAPKFileSize") > 0);
		assertEquals(uid, JSON.parseObject(ok.getString("authed_info")).getString("user_uid"));
		assertFalse(ok.containsKey("check_info"));
		// The server stores the address the request came from, and the test client connects over
		// loopback.
		assertEquals("127.0.0.1", db.querySingleItem("select latest_login_ip from missu_users where user_uid=" + uid));

		// A wrong password sent with version 110 gives no authed_info and needUpdate false. The
		// failure leaves one opr_type '2' row keyed by the mail, because no uid is known.
		JSONObject bad = JSON.parseObject(rest(1009, 0, 0, loginJson(mail, "wrong", "110"), null).getString("returnValue"));
		assertFalse(bad.containsKey("authed_info"));
		assertFalse(JSON.parseObject(bad.getString("update_info")).getBooleanValue("needUpdate"));
		assertEquals("1", db.querySingleItem("select count(*) from missu_oprlog where opr_type='2' and user_uid='" + mail + "'"));

		// Setting user_type to -2 turns an otherwise correct login into a reply whose check_info
		// holds the restriction message.
		db.update("update missu_users set user_type='-2' where user_uid=?", new Object[] { uid }, true);
		JSONObject limited = JSON.parseObject(rest(1009, 0, 0, loginJson(mail, "pw1", "110"), null).getString("returnValue"));
		assertEquals("您已被限制登录!", limited.getString("check_info"));
	}

	@Test
	public void login1013AndLogout() throws Exception
	{
		String mail = uniqueMail();
		String uid = register(mail, "pw2", null, "0");
		// Processor 1013 puts the user entity itself in returnValue. On a bad password returnValue
		// is the text "null" rather than a JSON object.
		assertEquals(uid, JSON.parseObject(rest(1013, 0, 0, loginJson(mail, "pw2", null), null).getString("returnValue")).getString("user_uid"));
		assertEquals("null", rest(1013, 0, 0, loginJson(mail, "nope", null), null).getString("returnValue"));

		// Logout (-2) takes uid and deviceInfo and leaves one opr_type '5' row, keyed this time by
		// uid.
		JSONObject out = rest(-2, 0, 0, new JSONObject().fluentPut("uid", uid).fluentPut("deviceInfo", "junit").toJSONString(), null);
		assertTrue(out.getBooleanValue("success"));
		assertEquals("1", db.querySingleItem("select count(*) from missu_oprlog where opr_type='5' and user_uid='" + uid + "'"));
	}

	@Test
	public void updateCheckAndConfigItem() throws Exception
	{
		JSONObject need = JSON.parseObject(rest(1010, 0, 0, "1", null).getString("returnValue"));
		assertTrue(need.getBooleanValue("needUpdate"));
		assertEquals("110", need.getString("latestClientAPKVercionCode"));
		assertTrue(need.getString("latestClientAPKURL").endsWith("/RainbowChat.apk"));
		assertFalse(JSON.parseObject(rest(1010, 0, 0, "110", null).getString("returnValue")).getBooleanValue("needUpdate"));

		// Processor 2010 looks a config item up by key. An unknown key answers with an empty
		// string rather than a failure.
		assertEquals("400-000-0000", rest(2010, 0, 0, "service_phone", null).getString("returnValue"));
		assertEquals("", rest(2010, 0, 0, "no_such_key", null).getString("returnValue"));
	}

	@Test
	public void unknownProcessorFails() throws Exception
	{
		// An unregistered processor id is reported through success false in the reply, not through
		// an HTTP error, since rest would throw on one.
		assertFalse(rest(4242, 0, 0, null, null).getBooleanValue("success"));
	}
}
