/*
 * Calls three REST processors of the running server and checks their answers against its database.
 * Processor 1012 handles gifts and points, 1015 checks a big file's upload state, and 1014 handles
 * the admin push. The gift, bigFileCheck and push helpers build the request JSON with json, send
 * it through rest and unwrap returnValue. newUser optionally seeds a points balance, and count
 * reads row counts, so each test can trace balances and rows through a purchase.
 */
package com.renvovan.rainbowchat;

import static com.renvovan.rainbowchat.ServerTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renvovan.rainbowchat.http.file.u.BigFileUploder;

import net.openmob.mobileimsdk.server.protocal.Protocal;

/** Gifts and points (1012), the big-file resume check (1015) and the admin push (1014). */
public class GiftFileAdminApiTest
{
	/**
	 * Fails the test unless the server reports success, so callers only ever see the returnValue
	 * of a successful call.
	 */
	private static String gift(int action, Object... kv) throws Exception
	{
		JSONObject r = rest(1012, 21, action, json(kv), null);
		assertTrue(r.getBooleanValue("success"));
		return r.getString("returnValue");
	}

	/**
	 * Takes alternating key and value arguments. An odd count throws
	 * ArrayIndexOutOfBoundsException, and a repeated key keeps the later value.
	 */
	private static String json(Object... kv)
	{
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return o.toJSONString();
	}

	private static String newUser(int points) throws Exception
	{
		String uid = register(uniqueMail(), "pw", null, "1");
		// With zero points no token_user_token row is inserted, so the user has no points account
		// at all, which giftsToPoints21_9 relies on.
		if (points > 0)
			db.update("insert into token_user_token(user_uid,current_token_count) values(?,?)", new Object[] { uid, points }, true);
		return uid;
	}

	private static int count(String sql) throws Exception
	{
		return Integer.parseInt(db.querySingleItem(sql));
	}

	@Test
	public void myPoints21_7() throws Exception
	{
		assertEquals("0", gift(7, "user_uid", newUser(0)));
		assertEquals("120", gift(7, "user_uid", newUser(120)));
	}

	@Test
	public void buyAndGiveGift21_8() throws Exception
	{
		String a = newUser(100), b = newUser(0);
		// Buying g_cake with 100 points leaves 50, so the cake costs 50. The receiver gets one
		// missu_gifts_mine row, and the buyer gets one consume row with amount 50.
		JSONObject ok = JSON.parseObject(gift(8, "src_uid", a, "dest_uid", b, "gift_ident", "g_cake"));
		assertEquals(0, ok.getIntValue("resultCode"));
		assertEquals("100", ok.getString("resultValue"));
		assertEquals("50", gift(7, "user_uid", a));
		assertEquals(1, count("select count(*) from missu_gifts_consume where user_uid=" + a + " and mis_user_uid=" + b + " and amount=50"));
		assertEquals(1, count("select count(*) from missu_gifts_mine where user_uid=" + b + " and from_user_uid=" + a + " and gift_ident='g_cake'"));

		// An unknown ident gives resultCode 1. g_car costs more than the 50 left, so it gives
		// resultCode 2, and the balance stays 50 in both cases.
		assertEquals(1, JSON.parseObject(gift(8, "src_uid", a, "dest_uid", b, "gift_ident", "g_none")).getIntValue("resultCode"));
		JSONObject low = JSON.parseObject(gift(8, "src_uid", a, "dest_uid", b, "gift_ident", "g_car"));
		assertEquals(2, low.getIntValue("resultCode"));
		assertEquals("50", gift(7, "user_uid", a));
	}

	@Test
	public void concurrentPurchasesSpendNoMoreThanTheBalance21_8() throws Exception
	{
		String a = newUser(100), b = newUser(0);
		List<Thread> buyers = new ArrayList<Thread>();
		// Eight parallel purchases at 50 each against 100 points may succeed only twice, which
		// leaves 0 points and 2 received gifts. Failed purchases still return success with a
		// non-zero resultCode, so the threads do not throw.
		for (int i = 0; i < 8; i++)
			buyers.add(new Thread(() -> {
				try { gift(8, "src_uid", a, "dest_uid", b, "gift_ident", "g_cake"); } catch (Exception e) { throw new RuntimeException(e); }
			}));
		buyers.forEach(Thread::start);
		for (Thread t : buyers)
			t.join();
		assertEquals("0", gift(7, "user_uid", a));
		assertEquals(2, count("select count(*) from missu_gifts_mine where user_uid=" + b));
	}

	@Test
	public void valuesWithQuotesOrNoUserAreQueriedAsGiven21() throws Exception
	{
		String a = newUser(100), b = newUser(0);
		// A quote in the ident is treated as an unknown gift (resultCode 1) rather than breaking
		// the query. An empty uid yields a zero balance, a zero conversion and an empty bag.
		assertEquals(1, JSON.parseObject(gift(8, "src_uid", a, "dest_uid", b, "gift_ident", "rose's")).getIntValue("resultCode"));
		assertEquals("[]", gift(22, "local_uid", b, "gif_ident", "rose's"));
		assertEquals("0", gift(7, "user_uid", ""));
		assertEquals("0", JSON.parseObject(gift(9, "src_uid", "")).getString("resultValue"));
		assertEquals("[]", gift(23, "local_uid", ""));
	}

	@Test
	public void giftsToPoints21_9() throws Exception
	{
		String a = newUser(100), b = newUser(5);
		gift(8, "src_uid", a, "dest_uid", b, "gift_ident", "g_rose");
		gift(8, "src_uid", a, "dest_uid", b, "gift_ident", "g_cake");
		// b starts with 5 points and receives a rose (10) and a cake (50). Converting both gives 5
		// + 60 = 65 and empties b's gifts. It also writes one conversion record of 60 with two
		// detail rows.
		JSONObject r = JSON.parseObject(gift(9, "src_uid", b));
		assertEquals(0, r.getIntValue("resultCode"));
		assertEquals("65", r.getString("resultValue"));
		assertEquals(0, count("select count(*) from missu_gifts_mine where user_uid=" + b));
		assertEquals(2, count("select count(*) from missu_gifts_to_jifendetail d join missu_gifts_to_jifen j on d.rec_id=j.rec_id "
				+ "where j.user_uid=" + b + " and j.jifen_amount=60"));

		// 没有积分账户的用户兑现后新建账户
		String c = newUser(0);
		gift(8, "src_uid", a, "dest_uid", c, "gift_ident", "g_rose");
		// c had no points account, so converting the 10-point rose creates one holding 10. A user
		// with no gifts converts to "0".
		assertEquals("10", JSON.parseObject(gift(9, "src_uid", c)).getString("resultValue"));
		assertEquals("0", JSON.parseObject(gift(9, "src_uid", newUser(0))).getString("resultValue"));
	}

	@Test
	public void receivedGiftsOfOneKind21_22() throws Exception
	{
		String a = newUser(100), b = newUser(0);
		gift(8, "src_uid", a, "dest_uid", b, "gift_ident", "g_rose");
		gift(8, "src_uid", a, "dest_uid", b, "gift_ident", "g_rose");
		gift(8, "src_uid", a, "dest_uid", b, "gift_ident", "g_cake");
		// Only the two roses are returned, as positional arrays. Index 1 is the receiver, 2 the
		// giver, 6 the ident, 8 the price and 9 the resource name.
		JSONArray rows = JSON.parseArray(gift(22, "local_uid", b, "gif_ident", "g_rose"));
		assertEquals(2, rows.size());
		JSONArray row = rows.getJSONArray(0);
		assertEquals(b, row.getString(1));
		assertEquals(a, row.getString(2));
		assertEquals("g_rose", row.getString(6));
		assertEquals("10", row.getString(8));
		assertEquals("chatting_gift_rose", row.getString(9));
	}

	@Test
	public void giftBag21_23() throws Exception
	{
		String a = newUser(100), b = newUser(0);
		gift(8, "src_uid", a, "dest_uid", b, "gift_ident", "g_cake");
		gift(8, "src_uid", a, "dest_uid", b, "gift_ident", "g_rose");
		gift(8, "src_uid", a, "dest_uid", b, "gift_ident", "g_rose");
		// The bag groups received gifts per ident with a count as the last column, here 2 roses
		// and 1 cake. The exact string also fixes the order of the rows.
		assertEquals("[[\"g_rose\",\"Rose\",\"10\",\"chatting_gift_rose\",\"2\"],[\"g_cake\",\"Cake\",\"50\",\"chatting_gift_cake\",\"1\"]]",
				gift(23, "local_uid", b));
	}

	@Test
	public void giftCatalogue21_24() throws Exception
	{
		JSONArray rows = JSON.parseArray(gift(24));
		StringBuilder idents = new StringBuilder();
		for (int i = 0; i < rows.size(); i++)
			idents.append(rows.getJSONArray(i).getString(0)).append(' ');
		// The catalogue lists exactly three gifts in this order, and its fifth column holds the
		// description.
		assertEquals("g_rose g_cake g_car ", idents.toString());
		assertEquals("A rose for you", rows.getJSONArray(0).getString(4));
	}

	/** One chunk to /BigFileUploader as the client's multipart form sends it. */
	private static void uploadChunk(String md5, String uid, int chunk, int chunks, byte[] data) throws Exception
	{
		// totalLength is the chunk size times the chunk count. The two 11-byte halves used below
		// give 22.
		assertEquals(200, multipart("BigFileUploader", fields("chunk", "" + chunk, "chunks", "" + chunks, "name", "big.bin"
				, "totalLength", "" + data.length * chunks, "totalFileMd5", md5, "user_uid", uid), data));
	}

	private static JSONObject bigFileCheck(String md5, String uid) throws Exception
	{
		return JSON.parseObject(rest(1015, 23, 7, json("file_md5", md5, "user_uid", uid), null).getString("returnValue"));
	}

	@Test
	public void bigFileCheck23_7() throws Exception
	{
		String uid = newUser(0);
		// A random UUID without dashes, upper-cased, gives a unique 32-hex-digit value, so no
		// earlier upload shares it.
		String md5 = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		JSONObject none = bigFileCheck(md5, uid);
		// An unknown file answers retCode 0 with chunkCount -1. After chunk 1 of 2 it answers
		// retCode 2 with chunkCount 1, and after both chunks retCode 1.
		assertEquals("0", none.getString("retCode"));
		assertEquals("-1", none.getString("chunkCount"));

		uploadChunk(md5, uid, 1, 2, "first half ".getBytes(StandardCharsets.UTF_8));
		JSONObject part = bigFileCheck(md5, uid);
		assertEquals("2", part.getString("retCode"));
		assertEquals("1", part.getString("chunkCount"));

		uploadChunk(md5, uid, 2, 2, "second half".getBytes(StandardCharsets.UTF_8));
		assertEquals("1", bigFileCheck(md5, uid).getString("retCode"));
		// The server stores the file under the lower-cased md5. The delete asserts that the file
		// exists and removes it so runs do not pile up files.
		assertTrue(new File(BigFileUploder.getFileSavePath(md5.toLowerCase())).delete());
	}

	private static String push(String to, String dataContent, int typeu) throws Exception
	{
		return rest(1014, 22, 7, json("from", "0", "to", to, "dataContent", dataContent, "QoS", "1", "typeu", typeu), null).getString("returnValue");
	}

	@Test
	public void adminPush22_7() throws Exception
	{
		String online = newUser(0), offline = newUser(0);
		// Only while this client is logged in does a push return "1" and arrive as type 57 from
		// "0". Once it is closed, a push to a user who never logged in returns "0".
		try (ImClient im = new ImClient())
		{
			assertEquals("0", im.login(online));
			assertEquals("1", push(online, "系统维护通知", 57));
			Protocal p = im.read(57);
			assertEquals("系统维护通知", p.getDataContent());
			assertEquals("0", p.getFrom());
		}
		assertEquals("0", push(offline, "hello", 57));

		// 类型43走临时聊天逻辑：对方不在线时存为离线消息
		String body = json("f", online, "t", offline, "m", "admin temp chat", "ty", 0, "nickName", "admin");
		// Type 43 is sent to the offline user and returns "1", and the message lands in
		// missu_offline_history from online to offline.
		assertEquals("1", push(offline, body, 43));
		assertEquals(1, count("select count(*) from missu_offline_history where friend_user_uid=" + offline + " and user_uid=" + online
				+ " and history_content='admin temp chat'"));
	}
}
