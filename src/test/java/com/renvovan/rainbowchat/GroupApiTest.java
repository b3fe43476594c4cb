/*
 * Checks the groups API (processor 1016) end to end: each call goes through ok, which asserts
 * success and returns the raw returnValue. The request JSON comes from the create, notice, remove,
 * transfer and dismiss helpers. Nicknames are taken from the database by mailOf, so the expected
 * text can be built. Results are checked three ways: in group_base and group_members, in
 * missu_offline_history for offline members, and as typed IM messages read by ImClient instances
 * that log in before the call whose notice they expect. The group avatar is checked as a file
 * under AVATAR_GROUP_DIR and through BinaryDownloader.
 */
package com.renvovan.rainbowchat;

import static com.renvovan.rainbowchat.ServerTestSupport.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renvovan.rainbowchat.cache.GroupsInfoCacheProvider;
import com.renvovan.rainbowchat.cache.UsersInfoCacheProvider;

/** Groups API (processor 1016, GroupChatProcessor) with its group avatar and the group notices over IM. */
public class GroupApiTest
{
	/** DIR_USER_AVATARGROUP_DIR of base_conf.properties. */
	private static final String AVATAR_GROUP_DIR = "/tmp/rainbowchat_files/avatar_group/";

	@Test
	public void createGroup24_7() throws Exception
	{
		// Allows 2 s of slack so that an avatar file whose time stamp the file system rounds down
		// still counts as written by this test.
		long start = System.currentTimeMillis() - 2000;
		String a = user(), b = user(), c = user();
		try (ImClient imB = new ImClient())
		{
			assertEquals("0", imB.login(b));
			JSONObject g = JSON.parseObject(ok(24, 7, create(a, b, c)));
			String gid = g.getString("g_id");
			// the last three nicknames, cut at 29 characters
			assertEquals((mailOf(c) + "、" + mailOf(b) + "、" + mailOf(a)).substring(0, 29) + "...等", g.getString("g_name"));
			assertEquals(a, g.getString("g_owner_user_uid"));
			assertEquals("1", db.querySingleItem("select g_status from group_base where g_id='" + gid + "'"));
			assertEquals("3", db.querySingleItem("select count(*) from group_members where g_id='" + gid + "'"));

			// online new member: type 46 with the group; offline one: a stored notice; the owner nothing
			JSONObject n = JSON.parseObject(imB.read(46).getDataContent());
			assertEquals(gid, n.getString("g_id"));
			assertEquals(a, n.getString("inviteBeUid"));
			waitFor("select count(*) from missu_offline_history where user_uid=0 and friend_user_uid=" + c
					+ " and group_id='" + gid + "' and history_type='90'", "1");
			assertEquals("0", db.querySingleItem("select count(*) from missu_offline_history where friend_user_uid=" + a));

			File avatar = new File(AVATAR_GROUP_DIR + gid + ".jpg");
			// The avatar is rewritten at creation, 112 pixels wide, and avatar_include_cnt records
			// the 3 members drawn into it.
			assertTrue(avatar.isFile() && avatar.lastModified() >= start);
			BufferedImage img = ImageIO.read(avatar);
			assertEquals(112, img.getWidth());
			assertEquals("3", db.querySingleItem("select avatar_include_cnt from group_base where g_id='" + gid + "'"));
		}
		// An empty member list creates nothing and returns "0".
		assertEquals("0", ok(24, 7, new JSONObject().fluentPut("owner_uid", a).fluentPut("owner_nickname", "x")
				.fluentPut("members", "[]").toJSONString()));
	}

	@Test
	public void groupAvatarDownload() throws Exception
	{
		String a = user(), b = user();
		String gid = JSON.parseObject(ok(24, 7, create(a, b))).getString("g_id");
		byte[] got;
		try (InputStream in = new URL(ROOT + "BinaryDownloader?action=gavartar_d&user_uid=" + a + "&file_name=" + gid + ".jpg").openStream())
		{
			got = in.readAllBytes();
		}
		// The download must match the stored avatar byte for byte and decode as a 112-pixel-high
		// image.
		assertArrayEquals(java.nio.file.Files.readAllBytes(new File(AVATAR_GROUP_DIR + gid + ".jpg").toPath()), got);
		assertEquals(112, ImageIO.read(new ByteArrayInputStream(got)).getHeight());
	}

	@Test
	public void renameGroup24_8() throws Exception
	{
		String a = user(), b = user();
		String gid = JSON.parseObject(ok(24, 7, create(a, b))).getString("g_id");
		try (ImClient imB = new ImClient())
		{
			assertEquals("0", imB.login(b));
			// Renaming returns "1" and sends online member B a type 51 notice carrying the new
			// name and gid.
			assertEquals("1", ok(24, 8, new JSONObject().fluentPut("gid", gid).fluentPut("group_name", "新群名")
					.fluentPut("modify_by_uid", a).fluentPut("modify_by_nickname", "A").toJSONString()));
			JSONObject n = JSON.parseObject(imB.read(51).getDataContent());
			assertEquals("新群名", n.getString("nnewGroupName"));
			assertEquals(gid, n.getString("gid"));
		}
		assertEquals("新群名", db.querySingleItem("select g_name from group_base where g_id='" + gid + "'"));
	}

	@Test
	public void myNicknameAndQueries24_9_25_7_25_8_25_9() throws Exception
	{
		String a = user(), b = user();
		String gid = JSON.parseObject(ok(24, 7, create(a, b))).getString("g_id");
		assertEquals("1", ok(24, 9, new JSONObject().fluentPut("gid", gid).fluentPut("user_uid", b)
				.fluentPut("nickname_ingroup", "小B").toJSONString()));

		// Query 25-7 lists B's groups with the owner's nickname. 25-8 returns one group with B's
		// in-group nickname and membership flag. An unknown gid comes back as the text "null".
		JSONArray mine = JSON.parseArray(ok(25, 7, b));
		assertEquals(1, mine.size());
		assertEquals(gid, mine.getJSONObject(0).getString("g_id"));
		assertEquals(mailOf(a), mine.getJSONObject(0).getString("g_owner_name"));

		JSONObject one = JSON.parseObject(ok(25, 8, new JSONObject().fluentPut("gid", gid).fluentPut("my_user_id", b).toJSONString()));
		assertEquals("小B", one.getString("nickname_ingroup"));
		assertEquals("1", one.getString("imIsInGroup"));
		assertEquals("null", ok(25, 8, new JSONObject().fluentPut("gid", "no-such").toJSONString()));

		JSONArray members = JSON.parseArray(ok(25, 9, gid));
		assertEquals(2, members.size());
		for (Object o : members)
		{
			JSONObject m = (JSONObject) o;
			// Only B set an in-group nickname, so B's entry shows 小B while A's falls back to the
			// registration mail.
			assertEquals(m.getString("user_uid").equals(b) ? "小B" : mailOf(a), m.getString("nickname"));
		}
	}

	@Test
	public void groupNotice24_22() throws Exception
	{
		String a = user(), b = user();
		String gid = JSON.parseObject(ok(24, 7, create(a, b))).getString("g_id");
		// Only the owner may set the notice: non-owner B gets "2", and owner A gets "1" with the
		// text and updater stored.
		assertEquals("2", ok(24, 22, notice(gid, b, "not mine")));
		assertEquals("1", ok(24, 22, notice(gid, a, "公告")));
		String[] row = db.querySingleRowItems("select g_notice,g_notice_updateuid from group_base where g_id='" + gid + "'");
		assertEquals("公告", row[0]);
		assertEquals(a, row[1]);
	}

	@Test
	public void removeMembersAndQuit24_23() throws Exception
	{
		String a = user(), b = user(), c = user();
		String gid = JSON.parseObject(ok(24, 7, create(a, b, c))).getString("g_id");
		try (ImClient imA = new ImClient(); ImClient imB = new ImClient(); ImClient imC = new ImClient())
		{
			imA.login(a);
			imB.login(b);
			imC.login(c);
			// the owner removes C: C gets 49, B gets 50
			assertEquals("1", ok(24, 23, remove(gid, a, "A", c, "C")));
			assertEquals("你已被\"A\"移出本群", JSON.parseObject(imC.read(49).getDataContent()).getString("m"));
			assertEquals("\"C\"已被\"A\"移出本群", JSON.parseObject(imB.read(50).getDataContent()).getString("m"));
			assertEquals("2", db.querySingleItem("select avatar_include_cnt from group_base where g_id='" + gid + "'"));
			// B quits: the owner gets 50
			assertEquals("1", ok(24, 23, remove(gid, b, "B", b, "B")));
			assertEquals("\"B\"已退出本群", JSON.parseObject(imA.read(50).getDataContent()).getString("m"));
		}
		assertEquals(a, db.querySingleItem("select group_concat(user_uid) from group_members where g_id='" + gid + "'"));
		assertEquals("1", db.querySingleItem("select avatar_include_cnt from group_base where g_id='" + gid + "'"));
	}

	@Test
	public void inviteMembers24_24() throws Exception
	{
		String a = user(), b = user(), d = user();
		String gid = JSON.parseObject(ok(24, 7, create(a, b))).getString("g_id");
		try (ImClient imB = new ImClient(); ImClient imD = new ImClient())
		{
			imB.login(b);
			imD.login(d);
			// The invite lists D, who is new, and B, who is already a member. The count ends at 3,
			// so B is not added twice, while the notice still says 2 people.
			String members = new JSONArray().fluentAdd(new JSONArray().fluentAdd(gid).fluentAdd(d).fluentAdd("D"))
					.fluentAdd(new JSONArray().fluentAdd(gid).fluentAdd(b).fluentAdd("B")).toJSONString();
			assertEquals("1", ok(24, 24, new JSONObject().fluentPut("invite_uid", a).fluentPut("invite_nickname", "A")
					.fluentPut("invite_to_gid", gid).fluentPut("members", members).toJSONString()));
			assertEquals(gid, JSON.parseObject(imD.read(46).getDataContent()).getString("g_id"));
			assertEquals("\"A\"邀请\"D 等 2人\"加入了群聊", JSON.parseObject(imB.read(47).getDataContent()).getString("m"));
		}
		assertEquals("3", db.querySingleItem("select count(*) from group_members where g_id='" + gid + "'"));
		assertEquals("3", db.querySingleItem("select avatar_include_cnt from group_base where g_id='" + gid + "'"));
	}

	@Test
	public void memberCount25_8() throws Exception
	{
		String a = user(), b = user(), c = user(), d = user(), e = user();
		String gid = JSON.parseObject(ok(24, 7, create(a, b, c))).getString("g_id");
		// 25-8 tracks membership: 3 at creation, 5 after inviting D and E, and 4 after removing E.
		assertEquals("3", memberCount(gid));
		String members = new JSONArray().fluentAdd(new JSONArray().fluentAdd(gid).fluentAdd(d).fluentAdd("D"))
				.fluentAdd(new JSONArray().fluentAdd(gid).fluentAdd(e).fluentAdd("E")).toJSONString();
		assertEquals("1", ok(24, 24, new JSONObject().fluentPut("invite_uid", a).fluentPut("invite_nickname", "A")
				.fluentPut("invite_to_gid", gid).fluentPut("members", members).toJSONString()));
		assertEquals("5", memberCount(gid));
		assertEquals("1", ok(24, 23, remove(gid, a, "A", e, "E")));
		assertEquals("4", memberCount(gid));
	}

	@Test
	public void transferOwner24_25() throws Exception
	{
		String a = user(), b = user(), x = user();
		String gid = JSON.parseObject(ok(24, 7, create(a, b))).getString("g_id");
		// A non-owner transferring returns "2", and a transfer to non-member X returns "3". Only A
		// to B succeeds: it returns "1", sends B a type 47 notice and sets be_owner_time.
		assertEquals("2", ok(24, 25, transfer(gid, b, a)));
		assertEquals("3", ok(24, 25, transfer(gid, a, x)));
		try (ImClient imB = new ImClient())
		{
			imB.login(b);
			assertEquals("1", ok(24, 25, transfer(gid, a, b)));
			assertEquals("\"NEW\"已成为新群主", JSON.parseObject(imB.read(47).getDataContent()).getString("m"));
		}
		assertEquals(b, db.querySingleItem("select g_owner_user_uid from group_base where g_id='" + gid + "'"));
		assertNotEquals("", db.querySingleItem("select be_owner_time from group_members where g_id='" + gid + "' and user_uid=" + b));
	}

	@Test
	public void dismissGroup24_26() throws Exception
	{
		String a = user(), b = user(), c = user();
		String gid = JSON.parseObject(ok(24, 7, create(a, b, c))).getString("g_id");
		String offline = "select count(*) from missu_offline_history where group_id='" + gid + "'";
		// Offline B and C each got a creation notice, giving 2 stored rows before the dismiss.
		waitFor(offline, "2");
		// Non-owner B cannot dismiss and gets "2". Owner A's dismiss reaches online B as a type 48
		// notice.
		assertEquals("2", ok(24, 26, dismiss(gid, b)));
		try (ImClient imB = new ImClient())
		{
			imB.login(b);
			assertEquals("1", ok(24, 26, dismiss(gid, a)));
			assertEquals("本群已被\"A\"解散", JSON.parseObject(imB.read(48).getDataContent()).getString("m"));
		}
		// C's dismiss notice is stored after the delete: only the rows from before the dismiss are gone
		waitFor(offline, "1");
		// A dismissed group keeps its group_base row with g_status -1 but loses all members. 25-8
		// and 25-9 then answer "null" and "[]".
		assertEquals("-1", db.querySingleItem("select g_status from group_base where g_id='" + gid + "'"));
		assertEquals("0", db.querySingleItem("select count(*) from group_members where g_id='" + gid + "'"));
		assertEquals("null", ok(25, 8, new JSONObject().fluentPut("gid", gid).toJSONString()));
		assertEquals("[]", ok(25, 9, gid));
	}

	// ---- helpers ----

	private static String user() throws Exception
	{
		return register(uniqueMail(), "pw", null, "1");
	}

	/** The nickname registration gives a user: the mail. */
	private static String mailOf(String uid) throws Exception
	{
		return db.querySingleItem("select nickname from missu_users where user_uid=" + uid);
	}

	private static String ok(int job, int action, String newData) throws Exception
	{
		JSONObject r = rest(1016, job, action, newData, null);
		// Passes the whole response as the failure message, so a failing call shows the server's
		// answer.
		assertTrue(r.toJSONString(), r.getBooleanValue("success"));
		return r.getString("returnValue");
	}

	/** g_member_count as 25-8 answers it. */
	private static String memberCount(String gid) throws Exception
	{
		return JSON.parseObject(ok(25, 8, new JSONObject().fluentPut("gid", gid).toJSONString())).getString("g_member_count");
	}

	/** The owner is a member too, as the client sends it. */
	@Test
	public void cachesLoadWholeAfterOneEntryIsReloaded() throws Exception
	{
		String a = user(), b = user();
		String g1 = JSON.parseObject(ok(24, 7, create(a, b))).getString("g_id"), g2 = JSON.parseObject(ok(24, 7, create(b, a))).getString("g_id");
		GroupsInfoCacheProvider groups = GroupsInfoCacheProvider.getInstance();
		// Empties the cache, reloads only g1, then expects g2 to be present as well, i.e.
		// reloading one entry into an empty cache loads it whole. The users cache is checked the
		// same way.
		groups.removeAll();
		groups.reloadOneFromDB(g1);
		assertNotNull(groups.get(g2));
		UsersInfoCacheProvider users = UsersInfoCacheProvider.getInstance();
		users.removeAll();
		users.reloadOneFromDB(a);
		assertNotNull(users.get(b));
	}

	private static String create(String owner, String... others) throws Exception
	{
		// The owner is listed first among the members, with every nickname read from missu_users.
		JSONArray members = new JSONArray().fluentAdd(new JSONObject().fluentPut("user_uid", owner).fluentPut("nickname", mailOf(owner)));
		for (String uid : others)
			members.add(new JSONObject().fluentPut("user_uid", uid).fluentPut("nickname", mailOf(uid)));
		return new JSONObject().fluentPut("owner_uid", owner).fluentPut("owner_nickname", mailOf(owner))
				.fluentPut("members", members.toJSONString()).toJSONString();
	}

	private static String notice(String gid, String uid, String text)
	{
		return new JSONObject().fluentPut("g_id", gid).fluentPut("g_notice", text).fluentPut("g_notice_updateuid", uid).toJSONString();
	}

	private static String remove(String gid, String oprUid, String oprNick, String uid, String nick)
	{
		return new JSONObject().fluentPut("gid", gid).fluentPut("gname", "G").fluentPut("del_opr_uid", oprUid)
				.fluentPut("del_opr_nickname", oprNick)
				.fluentPut("members", new JSONArray().fluentAdd(new JSONArray().fluentAdd(gid).fluentAdd(uid).fluentAdd(nick)).toJSONString())
				.toJSONString();
	}

	private static String transfer(String gid, String oldOwner, String newOwner)
	{
		return new JSONObject().fluentPut("g_id", gid).fluentPut("g_name", "G").fluentPut("old_owner_uid", oldOwner)
				.fluentPut("old_owner_nickname", "OLD").fluentPut("new_owner_uid", newOwner).fluentPut("new_owner_nickname", "NEW").toJSONString();
	}

	private static String dismiss(String gid, String owner)
	{
		return new JSONObject().fluentPut("g_id", gid).fluentPut("g_name", "G").fluentPut("owner_uid", owner)
				.fluentPut("owner_nickname", "A").toJSONString();
	}
}
