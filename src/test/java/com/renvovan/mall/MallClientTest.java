/*
 * Drives the mall screens under Robolectric against the running web app and its database: tests
 * build MainActivity, CommonPaymentActivity or WebPostActivity, click their buttons, hand back the
 * results of the activities they start, and then read the server tables through row() and db. Two
 * stores are shared by all tests. One is the server database, where fixture rows are inserted and
 * later removed. The other is the app's local DBAdapter table of payments still to be sent, which
 * localKeys() reads to watch that queue empty. waitFor polls wherever a result arrives after the
 * triggering call returns.
 */
package com.renvovan.mall;

import static com.renvovan.rainbowchat.ClientTestSupport.waitFor;
import static com.renvovan.rainbowchat.ServerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Spinner;

import com.alibaba.fastjson.JSON;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.renvovan.mall.logic.score.DBAdapter;
import com.renvovan.mall.logic.shop.IndicationDotList;
import com.renvovan.mall.score.dto.TokenRechangeHistory;
import com.renvovan.mall.shop.dto.SO;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.launch.LoginActivity;
import com.system39.chat.R;

/** The mall screens (under Robolectric) against the started web app's /mall_post and MariaDB. */
@RunWith(RobolectricTestRunner.class)
public class MallClientTest
{
	/**
	 * Return page named in the express-checkout form; WebPostActivity finishes with OK only when
	 * this page's query carries st=completed, which the tests send as Completed and COMPLETED.
	 */
	private static final String RETURN_URL = ROOT + "paypal/result.jsp";

	@Test
	public void entranceLoadsFeaturedPicsDotsCartBadgeAndBackLogsOut() throws Exception
	{
		String uid = register(uniqueMail(), "pw", null, "1");
		// The local user is set so the Back logout below has someone to clear and to log on the
		// server under this uid.
		MyApplication.getInstance2().getIMClientManager().setLocalUserInfo(new RosterElementEntity().setUser_uid(uid));
		// a third good whose featured picture is not on the server: its item keeps the placeholder
		String id = "t" + System.nanoTime();
		db.update("insert into base_devices(device_id,device_short_name,sale_price,is_valid) values(?,?,?,1)", new Object[] { id, "Test", "1.00" }, true);
		db.update("insert into device_featured(device_id,pic_path,valid) values(?,?,1)", new Object[] { id, "pics/" + id + ".jpg" }, true);
		try
		{
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// A freshly registered user has nothing in the cart, so the count badge starts hidden.
			assertEquals(View.GONE, main.findViewById(R.id.common_mall_main_layout_entrance_header_shop_car_count).getVisibility());
			Gallery gallery = main.findViewById(R.id.common_mall_main_layout_entrance_header_picsGalery);
			IndicationDotList dots = main.findViewById(R.id.common_mall_main_layout_entrance_header_index_indication);
			// Three items are the seeded featured goods plus the one inserted above; the first
			// item counts as loaded once its bitmap is the 64-pixel-wide server picture rather
			// than the placeholder.
			waitFor(() -> gallery.getAdapter().getCount() == 3 && pic(gallery.getChildAt(0)).getWidth() == 64); // pics/d1_featured.jpg
			// One indication dot per gallery item.
			assertEquals(3, dots.getChildCount());
			Bitmap placeholder = ((BitmapDrawable) main.getDrawable(R.drawable.common_mall_default_pic)).getBitmap();
			// A fresh view for position 2 is built, and the looper is idled so its failed download
			// can settle; sameAs compares pixels, so the view must still hold the placeholder
			// bitmap.
			View missing = gallery.getAdapter().getView(2, null, gallery);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertTrue(placeholder.sameAs(pic(missing)));

			gallery.setSelection(2);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a few frames: the gallery lays out and tells its selection
			assertTrue(dots.getChildAt(2).isSelected());
			assertFalse(dots.getChildAt(0).isSelected());

			// Back on the entrance logs out: the screen finishes, the local user info is cleared,
			// LoginActivity starts, and the server later writes an oprlog row of type '5' for this
			// uid, which is why that row is polled for.
			main.onBackPressed();
			assertTrue(main.isFinishing());
			assertNull(MyApplication.getInstance2().getIMClientManager().getLocalUserInfo());
			assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
			waitFor(() -> Arrays.asList("1").equals(row("select count(*) from missu_oprlog where opr_type='5' and user_uid=?", uid)));
		}
		finally
		{
			db.update("delete from device_featured where device_id=?", new Object[] { id }, true);
			db.update("delete from base_devices where device_id=?", new Object[] { id }, true);
		}
	}

	@Test
	public void retryQueueSendsLeftPaymentsAndKeepsRefusedOnes() throws Exception
	{
		String uid = register(uniqueMail(), "pw", null, "0");
		SO so = order(uid);
		// Queued as already paid with a pay key, while the server row from order() still has
		// status 0; only the retry can move sales_so to status 1 with this key.
		so.setOrder_status("1");
		so.setPay_key("RQ-" + so.getOrder_id());
		DBAdapter local = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		local.insert(JSON.toJSONString(so), SO.class.getCanonicalName());
		local.insert(JSON.toJSONString(history(uid, "RQ-H" + uid)), TokenRechangeHistory.class.getCanonicalName());
		// user_uid is NOT NULL in token_rechange_history: the server refuses this one
		String refused = "" + local.insert(JSON.toJSONString(history(null, "RQ-X" + uid)), TokenRechangeHistory.class.getCanonicalName());
		local.close();

		Robolectric.buildActivity(MainActivity.class).setup();
		// Sent rows leave the local table and the refused one stays for a later run, so exactly
		// the refused key must remain.
		waitFor(() -> localKeys().equals(Arrays.asList(refused))); // the timer's first run is 5 s after start
		assertEquals(Arrays.asList("1", "RQ-" + so.getOrder_id()), row("select order_status,pay_key from sales_so where order_id=?", so.getOrder_id()));
		assertEquals(Arrays.asList(uid, "4.99"), row("select user_uid,history_amount from token_rechange_history where pay_key=?", "RQ-H" + uid));
		// Removing the refused row matters because later tests wait for localKeys() to be empty.
		new DBAdapter(RuntimeEnvironment.getApplication()).open().delete(refused);
	}

	@Test
	public void retryTimerStopsWithTheScreen() throws Exception
	{
		// Counts TimerThreads in the whole JVM before and after, so timers left by other tests
		// cancel out. Starting MainActivity must add exactly one, and destroying it must end it;
		// the thread exits after cancel, hence the polling.
		int before = timers();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(before + 1, timers());
		main.pause().stop().destroy();
		waitFor(() -> timers() == before);
	}

	/** Live java.util.Timer threads. */
	private static int timers()
	{
		// Matched by class name because java.util.TimerThread is not public.
		return (int) Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().equals("java.util.TimerThread")).count();
	}

	@Test
	public void payPalButtonRecordsOnlyConfirmedPayments() throws Exception
	{
		String uid = register(uniqueMail(), "pw", null, "1");
		SO so = order(uid);
		CommonPaymentActivity pay = paymentScreen(so, null, CommonPaymentActivity.PAYPAL_PAYMENT_DEVICE);
		// Opening the payment screen starts PayPalService before any button is pressed.
		assertEquals(PayPalService.class.getName(), shadowOf(pay).getNextStartedService().getComponent().getClassName());
		payWithPayPal(pay); // the stand-in answers unpaid
		assertFalse(pay.isFinishing());
		// An unpaid answer leaves the screen open and the order untouched: status 0 and an empty
		// pay_key.
		assertEquals(Arrays.asList("0", ""), row("select order_status,pay_key from sales_so where order_id=?", so.getOrder_id()));

		// Makes the next PaymentActivity return an approved rest_api confirmation; its payment_id
		// must become the order's pay_key.
		PaymentActivity.confirmNextPayment(new JSONObject().put("rest_api", new JSONObject().put("state", "approved").put("payment_id", "PAY-" + uid)));
		payWithPayPal(pay);
		assertTrue(pay.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
		waitFor(() -> Arrays.asList("1", "PAY-" + uid).equals(row("select order_status,pay_key from sales_so where order_id=?", so.getOrder_id())));
		// An empty local queue means the payment record reached the server and was not left for
		// the retry timer.
		waitFor(() -> localKeys().isEmpty());

		CommonPaymentActivity recharge = paymentScreen(null, history(uid, null), CommonPaymentActivity.PAYPAL_PAYMENT_INTEGRAL);
		// Recharges read the adaptive_payment part instead: a COMPLETED status, the pay_key the
		// row is stored under, and a timestamp with a +0000 offset.
		PaymentActivity.confirmNextPayment(new JSONObject().put("adaptive_payment", new JSONObject()
				.put("payment_exec_status", "COMPLETED").put("pay_key", "AP-" + uid).put("timestamp", "2024-05-01T10:20:30+0000")));
		payWithPayPal(recharge);
		assertTrue(recharge.isFinishing());
		waitFor(() -> recharge.getString(R.string.common_mall_recharge_score_pay_success).equals(ShadowToast.getTextOfLatestToast()));
		// The history row gets 4.99 and 50 from history() and the confirmation's timestamp as
		// appender, rewritten to yyyy-MM-dd HH:mm:ss with the same clock time and no offset.
		assertEquals(Arrays.asList(uid, "4.99", "50", "2024-05-01 10:20:30"),
				row("select user_uid,history_amount,history_token,appender from token_rechange_history where pay_key=?", "AP-" + uid));
		waitFor(() -> localKeys().isEmpty());

		// a UTC timestamp (Z) as well
		CommonPaymentActivity utc = paymentScreen(null, history(uid, null), CommonPaymentActivity.PAYPAL_PAYMENT_INTEGRAL);
		PaymentActivity.confirmNextPayment(new JSONObject().put("adaptive_payment", new JSONObject()
				.put("payment_exec_status", "COMPLETED").put("pay_key", "APZ-" + uid).put("timestamp", "2024-05-02T08:00:00Z")));
		payWithPayPal(utc);
		waitFor(() -> Arrays.asList("2024-05-02 08:00:00").equals(row("select appender from token_rechange_history where pay_key=?", "APZ-" + uid)));
	}

	@Test
	@Config(shadows = PostRecordingWebView.class)
	public void expressCheckoutPostsPayPalFormInWebPostScreen() throws Exception
	{
		String uid = register(uniqueMail(), "pw", null, "1");
		CommonPaymentActivity recharge = paymentScreen(null, history(uid, null), CommonPaymentActivity.PAYPAL_PAYMENT_INTEGRAL);
		Map<String, String> form = form(expressCheckout(recharge).intent);
		// For a recharge, item_number joins the uid and the token count with an underscore, custom
		// carries the payment type, and invoice is a generated 20-character value.
		assertEquals(uid + "_50", form.get("item_number"));
		assertEquals("4.99", form.get("amount"));
		assertEquals(CommonPaymentActivity.PAYPAL_PAYMENT_INTEGRAL, form.get("custom"));
		assertEquals(20, form.get("invoice").length());

		SO so = order(uid);
		CommonPaymentActivity pay = paymentScreen(so, null, CommonPaymentActivity.PAYPAL_PAYMENT_DEVICE);
		IntentForResult r = expressCheckout(pay);
		Map<String, String> expected = new HashMap<String, String>();
		// For an order the whole form is fixed: order id as item_number, the 277.00 total, the
		// order's sign as invoice, and RETURN_URL; comparing whole maps also proves no extra
		// fields are posted.
		String[] fields = { "cmd", "_xclick", "business", MyApplication.PAYPAL_BUSINESS_SELLER_MAIL, "item_name", "DEMOSHOP - Shop",
				"item_number", so.getOrder_id(), "amount", "277.00", "currency_code", "USD", "custom", CommonPaymentActivity.PAYPAL_PAYMENT_DEVICE,
				"invoice", so.getSign(), "return", RETURN_URL };
		for (int i = 0; i < fields.length; i += 2)
			expected.put(fields[i], fields[i + 1]);
		assertEquals(expected, form(r.intent));

		// the web-post screen posts the form to the URL; Back goes back, or returns OK on PayPal's "st=completed" return page
		List<String> urlAndData = IntentFactory.parseWebPostActivityIntent(r.intent);
		WebPostActivity web = Robolectric.buildActivity(WebPostActivity.class, r.intent).setup().get();
		WebView view = web.findViewById(R.id.view_web_webview);
		PostRecordingWebView shadow = Shadow.extract(view);
		assertEquals(MyApplication.PAYPAL_EXPRESS_CHECK_OUT_ADDRESS, shadow.postedUrl);
		assertEquals(urlAndData.get(1), new String(shadow.postedData));
		// A return page without st=completed makes Back step through history to the posted page
		// rather than finish.
		shadow.pushEntryToHistory(RETURN_URL + "?tx=1");
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(web.isFinishing());
		assertEquals(shadow.postedUrl, view.getUrl());
		shadow.pushEntryToHistory(RETURN_URL + "?tx=1&st=Completed");
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(web.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		// Feeding that OK result to the payment screen makes it finish with OK as well.
		shadowOf(pay).receiveResult(r.intent, Activity.RESULT_OK, null);
		assertTrue(pay.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());

		// the page's JavaScript "mBack.clickOnAndroid()" does the same
		WebPostActivity web2 = Robolectric.buildActivity(WebPostActivity.class, r.intent).setup().get();
		PostRecordingWebView shadow2 = Shadow.extract(web2.findViewById(R.id.view_web_webview));
		shadow2.pushEntryToHistory(RETURN_URL + "?st=COMPLETED");
		// The page reaches Java through the interface registered as "mBack"; clickOnAndroid must
		// carry @JavascriptInterface or WebView would not expose it to the page, and setAccessible
		// lets reflection call it whatever the class's visibility.
		Object js = shadow2.getJavascriptInterface("mBack");
		Method click = js.getClass().getMethod("clickOnAndroid");
		assertTrue(click.isAnnotationPresent(JavascriptInterface.class));
		click.setAccessible(true);
		click.invoke(js);
		waitFor(web2::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(web2).getResultCode());
	}

	@Test
	public void countrySpinner() throws Exception
	{
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		Spinner spinner = new Spinner(act);
		spinner.setId(View.generateViewId());
		act.setContentView(spinner);
		// createCountrySpinner finds the spinner by id in the activity's content and returns that
		// same view; its adapter is filled later, hence the polling.
		assertSame(spinner, ObjectFactory.createCountrySpinner(act, spinner.getId()));
		waitFor(() -> spinner.getAdapter() != null);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			names.add(spinner.getAdapter().getItem(i).toString());
		assertEquals(Arrays.asList("United States", "China", "United Kingdom"), names);
	}

	/** WebView loads nothing under Robolectric: this records what postUrl posts and puts its URL in the history. */
	@Implements(WebView.class)
	public static class PostRecordingWebView extends ShadowWebView
	{
		/**
		 * Package-private so the test reads them straight from the extracted shadow.
		 */
		String postedUrl;
		byte[] postedData;

		@Implementation
		protected void postUrl(String url, byte[] postData)
		{
			postedUrl = url;
			postedData = postData;
			// Adding the URL to history lets getUrl() and Back behave as if the page had loaded.
			pushEntryToHistory(url);
		}
	}

	/** An unpaid order of 277.00 (sales_so). */
	private static SO order(String uid) throws Exception
	{
		SO so = new SO();
		// nanoTime keeps order ids and signs distinct between calls and runs; the sign later
		// serves as the form's invoice.
		so.setOrder_id("T" + System.nanoTime());
		so.setOrder_total("277.00");
		so.setSign(Long.toHexString(System.nanoTime()));
		// Inserted with order_status 0 (unpaid), so a test can see the client move it to 1.
		db.update("insert into sales_so(order_id,for_user_uid,order_status,order_total,sign,create_time) values(?,?,0,?,?,now())",
				new Object[] { so.getOrder_id(), uid, so.getOrder_total(), so.getSign() }, true);
		return so;
	}

	/** A recharge of 50 tokens for 4.99 USD. */
	private static TokenRechangeHistory history(String uid, String payKey)
	{
		TokenRechangeHistory h = new TokenRechangeHistory();
		h.setUser_uid(uid);
		h.setPay_type("1");
		h.setHistory_currency("0");
		h.setHistory_amount("4.99");
		h.setHistory_token("50");
		// Left null for new recharges; the pay key then comes from the PayPal confirmation.
		h.setPay_key(payKey);
		return h;
	}

	private static CommonPaymentActivity paymentScreen(SO so, TokenRechangeHistory h, String type)
	{
		// The intent carries either an order or a recharge history, with the other null, and type
		// picks the PayPal payment kind.
		return Robolectric.buildActivity(CommonPaymentActivity.class,
				IntentFactory.createPaymentActivityIntent(RuntimeEnvironment.getApplication(), so, h, type)).setup().get();
	}

	/** Clicks the PayPal button, runs the PayPal payment screen it opens and hands its answer back. */
	private static void payWithPayPal(CommonPaymentActivity pay)
	{
		pay.findViewById(R.id.common_payment_paypal_sdk).performClick();
		IntentForResult r = shadowOf(pay).getNextStartedActivityForResult();
		assertEquals(CommonPaymentActivity.PAYPAL_ANDROID_SDK_PAYMENT_RESULT, r.requestCode);
		// Only create() runs; the result is read straight afterwards, so the screen must have set
		// the one configured by confirmNextPayment by then.
		PaymentActivity paypal = Robolectric.buildActivity(PaymentActivity.class, r.intent).create().get();
		shadowOf(pay).receiveResult(r.intent, shadowOf(paypal).getResultCode(), shadowOf(paypal).getResultIntent());
	}

	private static IntentForResult expressCheckout(CommonPaymentActivity pay)
	{
		pay.findViewById(R.id.common_payment_express_checkout).performClick();
		IntentForResult r = shadowOf(pay).getNextStartedActivityForResult();
		assertEquals(CommonPaymentActivity.PAYPAL_EXPRESS_CHECK_OUT_RESULT, r.requestCode);
		assertEquals(WebPostActivity.class.getName(), r.intent.getComponent().getClassName());
		return r;
	}

	/** The form fields the web-post screen is asked to post. */
	private static Map<String, String> form(android.content.Intent webPost) throws Exception
	{
		Map<String, String> m = new HashMap<String, String>();
		// Splits the body on '&' and each pair at its first '=', so a value may itself hold '=';
		// both halves are UTF-8 decoded and a repeated key keeps its last value.
		for (String kv : IntentFactory.parseWebPostActivityIntent(webPost).get(1).split("&"))
			m.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), "UTF-8"), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
		return m;
	}

	/** key_id of each row left in the app's local table. */
	private static List<String> localKeys()
	{
		DBAdapter local = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		List<String> keys = new ArrayList<String>();
		// Column 0 of getAll() is key_id; try-with-resources closes the cursor before the adapter
		// is closed.
		try (Cursor c = local.getAll())
		{
			while (c.moveToNext())
				keys.add(c.getString(0));
		}
		local.close();
		return keys;
	}

	private static Bitmap pic(View galleryItem)
	{
		return ((BitmapDrawable) ((ImageView) galleryItem.findViewById(R.id.common_mall_main_layout_entrance_pic_item_imageView)).getDrawable()).getBitmap();
	}

	private static List<?> row(String sql, String param) throws Exception
	{
		Vector<?> rows = db.queryData(sql, new Object[] { param });
		// Yields the first row as a list of column values, or null when nothing matches, so a
		// missing row fails an equals against Arrays.asList instead of throwing.
		return rows.isEmpty() ? null : (List<?>) rows.get(0);
	}
}
