/*
 * Runs a local APNs server on the host and port from base_conf.properties and checks which offline
 * events the started server turns into iOS pushes. Users made with user(true) are signed in
 * through processor 1009 with a device token the mock knows. Users made with user(false) have no
 * token. Messages and requests are sent through ImClient while the receiver is offline. Each
 * expected push is taken in turn from the mock's accepted queue by assertPush, which checks its
 * token and alert text. The mock is shared by the whole class, so every test must consume the
 * pushes it causes.
 */
package com.renvovan.rainbowchat;

import static com.renvovan.rainbowchat.ServerTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.eatthepath.pushy.apns.ApnsPushNotification;

import apns.MockApnsServerMain;

/** iOS push of offline messages (APNSPushHelper, Http2APNSPusher) from the started server to the APNs stand-in. */
public class IosPushTest
{
	private static MockApnsServerMain apns;

	@BeforeClass
	public static void startApns() throws Exception
	{
		Properties conf = new Properties();
		try (InputStream in = BaseConf.class.getResourceAsStream("base_conf.properties"))
		{
			conf.load(in);
		}
		// The mock is built from the same properties the server reads, so the server's pusher
		// reaches this port with credentials the mock accepts.
		apns = new MockApnsServerMain(new File(conf.getProperty("APNS_TRUSTED_CERT")).getParentFile()
				, conf.getProperty("APNS_TEAM_ID"), conf.getProperty("APNS_KEY_ID"), conf.getProperty("APNS_TOPIC"));
		apns.start(Integer.parseInt(conf.getProperty("APNS_PORT")));
	}

	@AfterClass
	public static void stopApns() throws Exception
	{
		apns.stop();
	}

	@Test
	public void offlineFriendAndTempChatMessages() throws Exception
	{
		String[] a = user(false), b = user(true);
		try (ImClient im = new ImClient())
		{
			im.login(a[0]);
			im.send("0", body(a[0], b[0], "你好", 0), 42);
			assertPush(b, a[1] + ":你好");
			// Message types 1 to 5 each show a fixed label instead of the content. shown[ty - 1]
			// pairs each type with its label.
			String[] shown = { "[图片]", "[语音]", "[收到礼物]", "[能送我个礼物吗？]", "[文件]" };
			for (int ty = 1; ty <= 5; ty++)
			{
				im.send(b[0], body(a[0], b[0], "x.jpg", ty), 2);
				assertPush(b, a[1] + ":" + shown[ty - 1]);
			}
		}
	}

	@Test
	public void offlineGroupMessageAndGroupNotice() throws Exception
	{
		String[] a = user(false), b = user(true);
		String members = new JSONArray().fluentAdd(new JSONObject().fluentPut("user_uid", a[0]).fluentPut("nickname", a[1]))
				.fluentAdd(new JSONObject().fluentPut("user_uid", b[0]).fluentPut("nickname", b[1])).toJSONString();
		JSONObject group = JSON.parseObject(rest(1016, 24, 7, new JSONObject().fluentPut("owner_uid", a[0])
				.fluentPut("owner_nickname", a[1]).fluentPut("members", members).toJSONString(), null).getString("returnValue"));
		String gname = group.getString("g_name");
		// Group creation alone already pushes an invite to offline iOS user B, prefixed by the
		// group name.
		assertPush(b, gname + ":\"" + a[1] + "\"邀请你加入了群聊");

		try (ImClient im = new ImClient())
		{
			im.login(a[0]);
			im.send("0", new JSONObject().fluentPut("f", a[0]).fluentPut("t", group.getString("g_id")).fluentPut("m", "大家好")
					.fluentPut("ty", 0).fluentPut("cy", 2).toJSONString(), 44);
			// Group messages are pushed as sender(group name):text.
			assertPush(b, a[1] + "(" + gname + "):大家好");
		}
	}

	@Test
	public void friendRequestRejectedAccepted() throws Exception
	{
		String[] a = user(true), b = user(true), c = user(true);
		try (ImClient imA = new ImClient(); ImClient imC = new ImClient())
		{
			imA.login(a[0]);
			imC.login(c[0]);
			imA.send("0", new JSONObject().fluentPut("localUserUid", a[0]).fluentPut("friendUserUid", b[0]).fluentPut("desc", "hi").toJSONString(), 5);
			assertPush(b, a[1] + " 请求加你为好友");
			imC.send("0", new JSONObject().fluentPut("localUserUid", c[0]).fluentPut("friendUserUid", b[0]).fluentPut("desc", "hi").toJSONString(), 5);
			assertPush(b, c[1] + " 请求加你为好友");
		}
		// A and C must be offline before B answers, otherwise the rejection and acceptance would
		// go over IM instead of as pushes.
		waitFor("select is_online from missu_users where user_uid=" + a[0], "0");
		waitFor("select is_online from missu_users where user_uid=" + c[0], "0");
		try (ImClient imB = new ImClient())
		{
			imB.login(b[0]);
			imB.send("0", process(b, c[0]), 9);
			assertPush(c, b[1] + " 拒绝了你的好友请求");
			imB.send("0", process(b, a[0]), 8);
			assertPush(a, b[1] + " 已同意你的好友请求");
		}
	}

	@Test
	public void noDeviceTokenNoPush() throws Exception
	{
		String[] a = user(false), b = user(true), c = user(false);
		try (ImClient im = new ImClient())
		{
			im.login(a[0]);
			// C has no device token, so its message is only stored offline. The first accepted
			// push must therefore be B's.
			im.send("0", body(a[0], c[0], "to c", 0), 42);
			im.send("0", body(a[0], b[0], "to b", 0), 42);
			assertPush(b, a[1] + ":to b");
		}
		assertEquals("1", db.querySingleItem("select count(*) from missu_offline_history where friend_user_uid=" + c[0]));
	}

	@Test
	public void noPushAfterIosSignOut() throws Exception
	{
		String[] a = user(false), b = user(true);
		// Signing B out as iOS drops the device link. The message is still stored offline, but
		// within 1 s neither queue receives a push.
		rest(-2, 0, 0, new JSONObject().fluentPut("uid", b[0]).fluentPut("iOS", true).toJSONString(), null);
		try (ImClient im = new ImClient())
		{
			im.login(a[0]);
			im.send("0", body(a[0], b[0], "signed out", 0), 42);
		}
		waitFor("select count(*) from missu_offline_history where friend_user_uid=" + b[0], "1");
		assertNull(apns.accepted.poll(1, TimeUnit.SECONDS));
		assertNull(apns.rejected.poll());
	}

	@Test
	public void pushRejectedByApnsStillStoresOffline() throws Exception
	{
		String[] a = user(false), b = user(false);
		String unknown = token();
		// The token is never registered with the mock, so APNs rejects the push. The offline row
		// is written anyway, and nothing is accepted.
		rest(1009, 0, 0, iosLogin(b[1], unknown), null);
		try (ImClient im = new ImClient())
		{
			im.login(a[0]);
			im.send("0", body(a[0], b[0], "lost", 0), 42);
			assertEquals(unknown, apns.rejected.poll(15, TimeUnit.SECONDS).getToken());
		}
		waitFor("select count(*) from missu_offline_history where friend_user_uid=" + b[0], "1");
		assertNull(apns.accepted.poll(500, TimeUnit.MILLISECONDS));
	}

	/** A registered user {uid, nickname(= mail), device token}; with ios, signed in by 1009 from an iOS device known to APNs. */
	private static String[] user(boolean ios) throws Exception
	{
		String mail = uniqueMail();
		String uid = register(mail, "pw", null, "1");
		if (!ios)
			return new String[] { uid, mail, null };
		String token = token();
		// The device is registered with the mock before the 1009 sign-in, so pushes to this token
		// are accepted instead of rejected.
		apns.registerDevice(token);
		assertTrue(rest(1009, 0, 0, iosLogin(mail, token), null).getString("returnValue").contains("authed_info"));
		return new String[] { uid, mail, token };
	}

	private static String token()
	{
		// Two dash-free UUIDs give a 64-hex-digit token, unique per call.
		return (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "");
	}

	private static String iosLogin(String mail, String token)
	{
		return JSON.parseObject(loginJson(mail, "pw", "110")).fluentPut("iOS", true).fluentPut("deviceID", token).toJSONString();
	}

	private static String body(String f, String t, String m, int ty)
	{
		return new JSONObject().fluentPut("f", f).fluentPut("t", t).fluentPut("m", m).fluentPut("ty", ty).toJSONString();
	}

	private static String process(String[] b, String srcUid)
	{
		return new JSONObject().fluentPut("localUserUid", b[0]).fluentPut("srcUserUid", srcUid).fluentPut("localUserNickName", b[1]).toJSONString();
	}

	private static void assertPush(String[] to, String alert) throws Exception
	{
		// Takes the oldest accepted push, waiting up to 15 s. An earlier unconsumed push would be
		// taken instead and fail on its token or text.
		ApnsPushNotification n = apns.accepted.poll(15, TimeUnit.SECONDS);
		assertNotNull("no push for " + alert, n);
		assertEquals(to[2], n.getToken());
		assertEquals(alert, JSON.parseObject(n.getPayload()).getJSONObject("aps").getJSONObject("alert").getString("body"));
	}
}
