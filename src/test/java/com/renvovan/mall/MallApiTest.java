/*
 * Exercises the mall endpoint end to end. Each test posts a Java-serialized DataFromClient through
 * mall, reads back the DataFromServer, and checks both the return value and the rows left in the
 * database through db. call wraps mall and asserts success, and newOrder builds a fixed two-line
 * order used by two tests. New users come from register with a unique mail, so tests do not share
 * rows.
 */
package com.renvovan.mall;

import static com.renvovan.rainbowchat.ServerTestSupport.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

import com.eva.framework.dto.DataFromClient;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.mall.score.dto.TokenRechangeHistory;
import com.renvovan.mall.shop.dto.Color;
import com.renvovan.mall.shop.dto.Comment;
import com.renvovan.mall.shop.dto.Device;
import com.renvovan.mall.shop.dto.SO;
import com.renvovan.mall.shop.dto.SOConsigneeInfo;
import com.renvovan.mall.shop.dto.SODetail;

/** The mall API (MyController at /mall_post): a Java-serialized DataFromClient in, a DataFromServer out. */
public class MallApiTest
{
	/**
	 * Computed once at class load; generated order numbers are expected to begin with it.
	 */
	private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());

	@Test
	public void getData0_22AndDbConf() throws Exception
	{
		// the SQL travels in oldData (FWBaseProcessor's 4th parameter); only the mall's own lists are read
		List<?> rows = call(0, 22, 0, null, "select country_id,country_name from sales_country where  is_valid=1 ");
		assertEquals(Arrays.asList("1", "United States"), rows.get(0));
		// A query on a table outside the mall's lists is refused with isSuccess false, not with an
		// exception.
		assertFalse(mall(0, 22, 0, null, "select user_mail,user_psw from missu_users").isSuccess());

		// Created with db before the static conf lookups below.
		new FWBaseProcessor(db);
		assertEquals("AUTO", FWBaseProcessor.getDBConf("sales_so_order_id").getConfVal());
		assertNull(FWBaseProcessor.getDBConf("no_such_conf"));
		// With no given number, an AUTO conf yields TODAY followed by four digits. A given number
		// comes back unchanged.
		assertTrue(FWBaseProcessor.getONAuto("sales_so_order_id", "t_on", null).matches(TODAY + "\\d{4}"));
		assertEquals("MY-1", FWBaseProcessor.getONAuto("sales_so_order_id", "t_on", "MY-1"));
		// A new random conf id keeps the counter fresh, so three numbers from it are expected to
		// be 1, 2 and 3.
		String conf = "t_" + UUID.randomUUID().toString().substring(0, 8);
		db.update("insert into esys_conf(conf_id,conf_val,default_val,other1) values(?,?,?,?)", new Object[] { conf, "AUTO", "", "0" }, true);
		assertArrayEquals(new String[] { "1", "2", "3" }, FWBaseProcessor.getMultiONAuto(conf, conf, null, 3));
	}

	@Test
	public void recharge8001_1_0_5_9() throws Exception
	{
		// The loop records six recharges for this user, with amounts 1.50 to 6.50 and tokens 10 to
		// 60.
		String uid = register(uniqueMail(), "pw", null, "1");
		for (int i = 1; i <= 6; i++)
		{
			TokenRechangeHistory h = new TokenRechangeHistory();
			h.setUser_uid(uid);
			h.setPay_type("1");
			h.setHistory_currency("0");
			h.setHistory_amount(i + ".50");
			h.setHistory_token(String.valueOf(i * 10));
			h.setPay_key("PK" + uid + "_" + i);
			// The reply is the pay_key that was sent, which is unique per user and step.
			assertEquals("PK" + uid + "_" + i, call(8001, 1, 0, h, null));
		}
		// Recharge 2 should be stored with amount 2.50, token 20 and the asserted appender value.
		String[] row = db.querySingleRowItems("select history_amount,history_token,appender from token_rechange_history where pay_key='PK" + uid + "_2'");
		assertArrayEquals(new String[] { "2.50", "20", "127.0.0.1" }, row);

		// Action 5 lists all six of the user's rows, while action 9 is expected to give five.
		List<TokenRechangeHistory> all = call(8001, 1, 5, uid, null);
		assertEquals(6, all.size());
		assertEquals(uid, all.get(0).getUser_uid());
		assertEquals(5, ((List<?>) call(8001, 1, 9, uid, null)).size());
	}

	@Test
	public void tokenBalance8001_1_7() throws Exception
	{
		String uid = register(uniqueMail(), "pw", null, "0");
		// The uid goes as an Integer here. Before any token row exists the balance is null; after
		// 42 is inserted, it comes back as the string "42".
		assertNull(call(8001, 1, 7, Integer.valueOf(uid), null));
		db.update("insert into token_user_token(user_uid,current_token_count) values(?,?)", new Object[] { uid, 42 }, true);
		assertEquals("42", call(8001, 1, 7, Integer.valueOf(uid), null));
	}

	@Test
	public void createAndPayOrder8002_1_0_1() throws Exception
	{
		SO so = newOrder(register(uniqueMail(), "pw", null, "1"));
		// The server fills in order_id and sign. The id is TODAY plus four digits, and the
		// 20-character sign is stored with the order.
		assertTrue(so.getOrder_id().matches(TODAY + "\\d{4}"));
		String where = " where order_id='" + so.getOrder_id() + "'";
		assertEquals(so.getSign(), db.querySingleItem("select sign from sales_so" + where));
		assertEquals(20, so.getSign().length());
		assertEquals("2", db.querySingleItem("select count(*) from sales_so_detail" + where));
		assertEquals("Shanghai", db.querySingleItem("select city_of_consignee from sales_so_consignee_info" + where));

		SO pay = new SO();
		pay.setOrder_id(so.getOrder_id());
		pay.setOrder_status("1");
		pay.setPay_key("PAY-" + so.getOrder_id());
		// Flips the first character between 0 and 1 so the sign always differs, e.g. "0ab..."
		// becomes "1ab...".
		pay.setSign((so.getSign().startsWith("0") ? "1" : "0") + so.getSign().substring(1));
		// A wrong sign is answered with FALSE and leaves the order at status 0.
		assertEquals(Boolean.FALSE, call(8002, 1, 1, pay, null));
		assertEquals("0", db.querySingleItem("select order_status from sales_so" + where));
		pay.setSign(so.getSign());
		// The right sign marks the order paid, storing status 1, the pay key and a pay time.
		assertEquals(Boolean.TRUE, call(8002, 1, 1, pay, null));
		String[] row = db.querySingleRowItems("select order_status,pay_key,pay_time from sales_so" + where);
		assertEquals("1", row[0]);
		assertEquals("PAY-" + so.getOrder_id(), row[1]);
		assertFalse(row[2].isEmpty());
	}

	@Test
	public void myOrdersLinesAndReview8002_1_8_22_9() throws Exception
	{
		String uid = register(uniqueMail(), "pw", null, "0");
		SO so = newOrder(uid);
		// Action 8 returns the user's orders with their lines and consignee filled in.
		List<SO> mine = call(8002, 1, 8, uid, null);
		assertEquals(1, mine.size());
		assertEquals(so.getSign(), mine.get(0).getSign());
		assertEquals(2, mine.get(0).getSoDetails().size());
		assertEquals("Li", mine.get(0).getSoConsigneeInfo().getConsignee_surname());

		List<SODetail> lines = call(8002, 1, 22, so.getOrder_id(), null);
		assertEquals(2, lines.size());
		SODetail line = lines.get(0);
		// A new line is not yet reviewed.
		assertEquals("0", line.getIs_evaluate());

		Comment c = new Comment();
		c.setDevice_id(line.getDevice_id());
		c.setFor_user_uid(uid);
		c.setSo_detail_id(line.getSo_detail_id());
		// The uid in the text makes it unique, so the query below finds this review.
		c.setEva_content("Good one " + uid);
		c.setEva_score("4.5");
		// The review is accepted with TRUE, marks the line is_evaluate 1, and is stored with its
		// score.
		assertEquals(Boolean.TRUE, call(8002, 1, 9, c, null));
		assertEquals("1", db.querySingleItem("select is_evaluate from sales_so_detail where so_detail_id='" + line.getSo_detail_id() + "'"));
		assertEquals("4.5", db.querySingleItem("select eva_score from device_evaluate where eva_content='Good one " + uid + "'"));
	}

	@Test
	public void goodsColoursAndReviews8003_2_5_7_9() throws Exception
	{
		HashMap<String, Device> goods = new HashMap<String, Device>();
		// Indexed by device id; d3 is expected to be absent from action 5's listing.
		for (Device d : MallApiTest.<List<Device>>call(8003, 2, 5, null, null))
			goods.put(d.getDevice_id(), d);
		assertFalse(goods.containsKey("d3"));
		assertEquals("pics/d1_featured.jpg", goods.get("d1").getFeature().getPic_path());
		assertEquals("179.00", goods.get("d2").getSale_price());

		// Action 7 lists d1's two colours, each with its pictures.
		List<Color> colours = call(8003, 2, 7, "d1", null);
		assertEquals(2, colours.size());
		assertEquals(2, colours.get(0).getPicsOfColor().size());
		assertEquals("pics/d1_pink.jpg", colours.get(1).getPicsOfColor().get(0).getPic_path());
		// Fetches one colour picture and one feature picture under temp_for_mall and checks the
		// first two bytes of each.
		for (String p : new String[] { colours.get(0).getPicsOfColor().get(1).getPic_path(), goods.get("d2").getFeature().getPic_path() })
			try (InputStream in = new URL(ROOT + "temp_for_mall/" + p).openStream())
			{
				assertEquals(0xFF, in.read());
				assertEquals(0xD8, in.read());
			}

		// The random text tags a review inserted straight into the table, so action 9 can be shown
		// to return it with its device id and time.
		String text = "Review " + UUID.randomUUID();
		db.update("insert into device_evaluate(device_id,for_user_uid,so_detail_id,eva_content,eva_score) values(?,?,?,?,?)",
				new Object[] { "d2", 400000, "x1", text, "5" }, true);
		List<Comment> reviews = call(8003, 2, 9, "d2", null);
		assertTrue(reviews.stream().anyMatch(r -> text.equals(r.getEva_content()) && "d2".equals(r.getDevice_id()) && !r.getEva_time().isEmpty()));
	}

	@Test
	public void unknownProcessorJobOrActionFails() throws Exception
	{
		// Bad job and action ids fail with these exact messages.
		assertEquals("Invalid job dispatcher id: 2", mall(8002, 2, 0, null, null).getReturnValue());
		assertEquals("Invalid action id: 3", mall(8001, 1, 3, null, null).getReturnValue());
		// Each triple is processor, job and action, and Arrays.toString names the failing one in
		// the assertion message.
		int[][] bad = { { 0, 5, 0 }, { 8001, 2, 0 }, { 8002, 1, 99 }, { 8003, 1, 5 }, { 8003, 2, 1 }, { 9999, 1, 0 } };
		for (int[] b : bad)
			assertFalse(Arrays.toString(b), mall(b[0], b[1], b[2], null, null).isSuccess());
	}

	/** Creates an order of two lines with its consignee through 8002/1/0. */
	private static SO newOrder(String uid) throws Exception
	{
		// The totals match the lines: 2 x 49.00 + 1 x 179.00 = 277.00, with no fare.
		SO so = new SO();
		so.setOrder_type("0");
		so.setFor_user_uid(uid);
		so.setOrder_status("0");
		so.setPay_type("1");
		so.setOrder_currency("0");
		so.setOrder_amount("277.00");
		so.setFare_amount("0");
		so.setOrder_total("277.00");
		so.setSoDetails(new ArrayList<SODetail>());
		// Each entry is device, colour, quantity and price.
		for (String[] l : new String[][] { { "d1", "c1", "2", "49.00" }, { "d2", "c3", "1", "179.00" } })
		{
			SODetail d = new SODetail();
			d.setDevice_id(l[0]);
			d.setColor_id(l[1]);
			d.setPurchase_quantity(l[2]);
			d.setPurchase_price(l[3]);
			so.getSoDetails().add(d);
		}
		SOConsigneeInfo ci = new SOConsigneeInfo();
		ci.setConsignee_surname("Li");
		ci.setConsignee_name("Lei");
		ci.setCountry_of_consignee("2");
		ci.setCity_of_consignee("Shanghai");
		ci.setAddr_of_consignee("1 Road");
		so.setSoConsigneeInfo(ci);
		// Returns the saved order as the server sends it back, with order_id and sign set.
		return call(8002, 1, 0, so, null);
	}

	/** Posts the request and expects success; the return value. */
	@SuppressWarnings("unchecked")
	private static <T> T call(int pid, int job, int action, Object newData, Object oldData) throws Exception
	{
		// The return value doubles as the failure message. Because of erasure, a wrong type fails
		// with ClassCastException only where the caller assigns the result.
		DataFromServer r = mall(pid, job, action, newData, oldData);
		assertTrue(String.valueOf(r.getReturnValue()), r.isSuccess());
		return (T) r.getReturnValue();
	}

	/** Posts a Java-serialized DataFromClient to /mall_post; the deserialized DataFromServer. */
	private static DataFromServer mall(int pid, int job, int action, Object newData, Object oldData) throws Exception
	{
		// Serialized with Java object streams, not as JSON like the app's REST calls.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(DataFromClient.n().setProcessorId(pid).setJobDispatchId(job).setActionId(action)
					.setNewData(newData).setOldData(oldData));
		}
		HttpURLConnection con = (HttpURLConnection) new URL(ROOT + "mall_post").openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		try (OutputStream out = con.getOutputStream())
		{
			out.write(bytes.toByteArray());
		}
		// The reply is read back as a single serialized DataFromServer.
		try (ObjectInputStream in = new ObjectInputStream(con.getInputStream()))
		{
			return (DataFromServer) in.readObject();
		}
	}
}
