/*
 * Drives the sessions list screen under Robolectric against a running server and database. Each
 * test first signs a fresh user in through the login screen. It then seeds sessions, either
 * through the shared AlarmsProvider or over a socket IM client, opens AlarmsActivity and reads the
 * rows back through the list adapters. The provider is reached through the IMClientManager
 * singleton, so sessions added before a screen is built show in it. Setting the local user info
 * again makes the next provider read its sessions back from SQLite. Avatar files are written to
 * disk, so the loaded bitmap width tells which image a row shows.
 */
package com.renvovan.rainbowchat.logic.alarm;

import static com.renvovan.rainbowchat.ClientTestSupport.*;
import static com.renvovan.rainbowchat.ServerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.renvovan.rainbowchat.logic.alarm.AlarmsProvider.AlarmMessageDto;
import com.renvovan.rainbowchat.ClientTestSupport;
import com.renvovan.rainbowchat.logic.launch.LoginActivity;
import com.renvovan.rainbowchat.logic.main.PortalActivity;
import com.renvovan.rainbowchat.utils.BroadcastToolKits;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

import net.openmob.mobileimsdk.android.ClientCoreSDK;

/** The sessions list (AlarmsActivity) of a user signed in to the started server: rows, taps, long-press menu, offline banner, group avatar reset. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsActivityTest
{
	/**
	 * Directory the avatar and group-avatar image files are written under. The row icons are
	 * expected to load them from here.
	 */
	private static final String FILES = "/tmp/rainbowchat_files/";
	/**
	 * Per-instance clock base. Session timestamps are offsets from it, and tap() increments it so
	 * each session it adds is strictly the newest. It also makes the group id unique per test
	 * instance.
	 */
	private long time = System.currentTimeMillis();

	@After
	public void signOut()
	{
		// The IM SDK is a singleton, so logging out after every test keeps one test's connection
		// from carrying into the next.
		ClientCoreSDK.getInstance().logout();
	}

	@Test
	public void listShowsSessionsKeptInSqliteAndGroupAvatarReset() throws Exception
	{
		signIn();
		// The peer's avatar name includes its uid, so the file is distinct per user. The group id
		// takes its digits from the clock base.
		String peer = register(uniqueMail(), "pw", null, "1"), avatar = "a" + peer + ".png", gid = "g" + time;
		// A 60-pixel-wide avatar, so that a width of 60 later proves the peer's own file was
		// loaded.
		image(FILES + "avatar/" + avatar, 60, 40, "png");
		db.update("update missu_users set user_avatar_file_name=? where user_uid=?", new Object[] { avatar, peer }, true);
		// The 30-pixel group avatar becomes the cached copy. It is replaced with a 50-pixel file
		// further down to show the cache is kept until reset.
		image(FILES + "avatar_group/" + gid + ".jpg", 30, 30, "jpg");
		AlarmsActivity act = open();

		// Mutes the group through the per-group preference key, which is why the group row must
		// show the silent icon.
		act.getSharedPreferences(PreferencesToolkits.PREFS_NAME, 0).edit().putBoolean("group_msg_tone_" + gid, false).commit();
		AlarmsProvider p = provider();
		p.addAlarm(act, new AlarmMessageDto(1, "Requests", "x asks", time - 9000, "1", null));
		p.addAlarm(act, new AlarmMessageDto(9, "Team", "hi all", time - 5000, "0", gid));
		p.addAlarm(act, new AlarmMessageDto(4, "Bob", "hello", time, "3", user(peer, avatar)));
		// Sessions are inserted newest first, so after three adds the list is Bob, Team, Requests.
		// Index 2 is therefore the request session, and pinning it moves it to the pinned list and
		// to the top of the main list.
		p.setAlwaysTop(act, true, p.getAlarmsData().getDataList().get(2));

		// a new provider (as after signing in again) reads the sessions back from SQLite
		imm().setLocalUserInfo(imm().getLocalUserInfo());
		// The screen is rebuilt so that it binds to the reloaded provider rather than the one
		// filled above.
		act = open();
		ListView list = act.findViewById(R.id.main_alarms_list_listView), pinned = act.findViewById(R.id.main_alarms_supper);
		// Three sessions were added, yet the reloaded list holds five rows.
		assertEquals(5, list.getAdapter().getCount());
		View r0 = row(list, 0), r1 = row(list, 1), r2 = row(list, 2);
		// Row 0 is the pinned request session, with its unread count of 1 and the pin icon
		// visible.
		assertEquals("Requests|x asks|" + hhmm(time - 9000) + "|1|VISIBLE", texts(r0));
		assertEquals(R.drawable.main_alarms_sns_addfriendrequest_message_icon, shadowOf(icon(r0).getDrawable()).getCreatedFromResId());
		assertEquals("Bob|hello|" + hhmm(time) + "|3|GONE", texts(r1));
		// A flag of "0" hides the unread count view, so the Team row reads GONE in that slot.
		assertEquals("Team|hi all|" + hhmm(time - 5000) + "|GONE|GONE", texts(r2));
		assertEquals(View.VISIBLE, r2.findViewById(R.id.main_alarms_list_item_silentIconView).getVisibility());
		assertEquals(View.GONE, r1.findViewById(R.id.main_alarms_list_item_silentIconView).getVisibility());
		// the muted group's row view, reused for the chat, shows no mute icon
		assertEquals(View.GONE, list.getAdapter().getView(1, r2, list).findViewById(R.id.main_alarms_list_item_silentIconView).getVisibility());
		assertNotNull(((ImageView) r0.findViewById(R.id.main_alarms_list_item_alwayTopIconView)).getDrawable());
		// Icons load asynchronously. The wait ends only when the peer's 60-wide avatar and the
		// 30-wide group avatar have both arrived.
		waitFor(() -> width(icon(r1)) == 60 && width(icon(row(list, 2))) == 30);
		assertEquals(1, pinned.getAdapter().getCount());
		// The pinned list's copy of the same session shows the same texts but hides the unread
		// count.
		assertEquals("Requests|x asks|" + hhmm(time - 9000) + "|GONE|VISIBLE", texts(row(pinned, 0)));

		// the group's avatar changes on the server: the cached one shows until the reset broadcast
		image(FILES + "avatar_group/" + gid + ".jpg", 50, 50, "jpg");
		// The file on disk is now 50 wide, but the row still shows 30 because the cached bitmap is
		// reused.
		assertEquals(30, width(icon(row(list, 2))));
		// The broadcast names the group through the gid extra and is limited to this package.
		act.sendBroadcast(new Intent(BroadcastToolKits.BROADCAST_RESET_GROUP_AVATAR_CACHE).putExtra("gid", gid).setPackage(act.getPackageName()));
		// Delivers the queued broadcast on the main looper before a new row is built.
		shadowOf(Looper.getMainLooper()).idle();
		// A fresh row view is taken after the reset so its icon loads again. The wait below then
		// expects the 50-wide replacement.
		ImageView after = icon(row(list, 2));
		waitFor(() -> width(after) == 50);
	}

	@Test
	public void rowTapsOpenTheirScreens() throws Exception
	{
		String me = signIn();
		String friend = register(uniqueMail(), "pw", null, "1"), stranger = register(uniqueMail(), "pw", null, "0"), guest = register(uniqueMail(), "pw", null, "1");
		// Only the friend and the guest are raised to level 1. The stranger keeps the level it
		// registered with, and its chat tap below is refused with a toast.
		db.update("update missu_users set user_level=1 where user_uid in (?,?)", new Object[] { friend, guest }, true);
		db.update("insert into missu_roster(user_uid,friend_user_uid) values(?,?)", new Object[] { me, friend }, true);
		// A pending request from the stranger, which the reminders screen opened by the type-1 tap
		// must list.
		db.update("insert into missu_friendreq(user_uid,be_user_uid,be_desc) values(?,?,?)", new Object[] { stranger, me, "be my friend" }, true);
		AlarmsActivity act = open();

		// A type-4 tap on a roster friend opens a screen whose only content view shows the
		// friend's uid.
		assertEquals(friend, text(tap(act, 4, user(friend, null))));
		MsgBody4Guest g = new MsgBody4Guest();
		g.setF(guest);
		g.setNickName("Guest");
		// A type-8 tap opens the guest chat, titled with the nickname followed by the uid in
		// parentheses.
		assertEquals("Guest (" + guest + ")", ((TextView) tap(act, 8, g).findViewById(R.id.temp_chat_titleView)).getText().toString());
		assertNull(tap(act, 4, user(stranger, null)));
		assertEquals("您无权限私聊！", ShadowToast.getTextOfLatestToast());
		assertTrue(text(tap(act, 2, user(stranger, null).setNickname("Rex"))).startsWith("Rex\n" + stranger));
		// tap() always titles the session "Team", so the type-9 screen shows that title with the
		// group id "g7".
		assertEquals("Team (g7)", text(tap(act, 9, "g7")));
		Activity reminders = tap(act, 1, null);
		// The reminders list fills in asynchronously. The wait ends when its text closes with the
		// request description.
		waitFor(() -> text(reminders).endsWith(": be my friend"));
		assertEquals(act.getString(R.string.help_title), text(tap(act, 6, null)));
		Activity web = tap(act, 7, null);
		// A type-7 tap opens a WebView loaded with the English Q&A address.
		assertEquals(MyApplication.RBCHAT_QNA_EN_URL, shadowOf((WebView) content(web)).getLastLoadedUrl());
		for (String qna : new String[] { MyApplication.RBCHAT_QNA_EN_URL, MyApplication.RBCHAT_QNA_CN_URL })
			assertTrue(qna, new String(new URL(qna).openStream().readAllBytes(), "UTF-8").contains("<h3>RainbowChat"));
		// A type-3 tap starts nothing and only shows a toast.
		assertNull(tap(act, 3, null));
		assertEquals("Temporarily do not have this function.", ShadowToast.getTextOfLatestToast());

		act.getCustomeTitleBar().getRightGeneralButton().performClick();
		// The title bar's right button starts the find-friend screen, identified by its title
		// text.
		assertEquals(act.getString(R.string.find_friend_title), text(start(shadowOf(act).getNextStartedActivity())));
	}

	@Test
	public void longPressPinReadDelete() throws Exception
	{
		signIn();
		AlarmsActivity act = open();
		AlarmsProvider p = provider();
		p.addAlarm(act, new AlarmMessageDto(6, "Help", "how to", time - 1000, "0", null));
		p.addAlarm(act, new AlarmMessageDto(4, "Bob", "hi", time, "2", user("400001", null)));
		// Index 0 is the chat with Bob, the newest session added.
		AlarmMessageDto chat = p.getAlarmsData().getDataList().get(0);

		// The chat's menu offers pin, mark read and delete; item 0 pins it, and it becomes the
		// only pinned session.
		menu(act, 0, "置顶聊天|设为已读|删除", 0);
		assertEquals(Arrays.asList(chat), p.getAlarmsSupperData().getDataList());
		// Once pinned, the first item turns into unpin, and item 1 clears the unread count to "0".
		menu(act, 0, "取消置顶|设为已读|删除", 1);
		assertEquals("0", chat.getFlagNum());
		// After the read, item 1 turns into mark unread and sets the count back to "1".
		menu(act, 0, "取消置顶|设为未读|删除", 1);
		assertEquals("1", chat.getFlagNum());
		menu(act, 0, "取消置顶|设为已读|删除", 0);
		assertTrue(p.getAlarmsSupperData().getDataList().isEmpty());

		// Row 1 is the Help session, whose menu holds only delete, and delete is refused with a
		// toast.
		menu(act, 1, "删除", 0);
		assertEquals(act.getString(R.string.main_alarms_list_view_cant_delete_systemdefine), ShadowToast.getTextOfLatestToast());
		// Deleting the chat through item 2 leaves two rows in the main list.
		menu(act, 0, "置顶聊天|设为已读|删除", 2);
		assertEquals(2, ((ListView) act.findViewById(R.id.main_alarms_list_listView)).getAdapter().getCount());

		// Setting the user info again replaces the provider. The reload then shows the deletion
		// persisted in SQLite, with Help first.
		imm().setLocalUserInfo(imm().getLocalUserInfo());
		provider().loadDatasOnce();
		assertEquals(2, provider().getAlarmsData().getDataList().size());
		assertEquals("Help", provider().getAlarmsData().getDataList().get(0).getTitle());
	}

	@Test
	public void sessionsArriveOverImWithHelpAndQna() throws Exception
	{
		String me = signIn(), mail = uniqueMail(), peer = register(mail, "pw", null, "1");
		// Member list for the group created through REST below: the peer as owner and the
		// signed-in user.
		JSONArray members = new JSONArray().fluentAdd(new JSONObject().fluentPut("user_uid", peer).fluentPut("nickname", mail))
				.fluentAdd(new JSONObject().fluentPut("user_uid", me).fluentPut("nickname", "me"));
		try (ImClient b = new ImClient())
		{
			// A login result of "0" means the socket client is signed in as the peer.
			assertEquals("0", b.login(peer));
			// An image chat message (ty 1) from the peer, expected as a type-4 session with the
			// image placeholder text.
			b.send(me, new JSONObject().fluentPut("f", peer).fluentPut("t", me).fluentPut("m", "p.jpg").fluentPut("ty", 1).toJSONString(), 2);
			// A friend request from the peer, expected as the type-1 session with the peer's mail
			// in its text.
			b.send("0", new JSONObject().fluentPut("localUserUid", peer).fluentPut("friendUserUid", me).fluentPut("desc", "hi").toJSONString(), 5);
			// Expected to become the type-2 session from the peer listed in the set below.
			b.send("0", new JSONObject().fluentPut("localUserUid", peer).fluentPut("srcUserUid", me).fluentPut("localUserNickName", mail).toJSONString(), 9);
			// Creates the group and parses returnValue, so the group's g_id and g_name can be
			// matched against the session.
			JSONObject g = JSON.parseObject(rest(1016, 24, 7, new JSONObject().fluentPut("owner_uid", peer).fluentPut("owner_nickname", mail)
					.fluentPut("members", members.toJSONString()).toJSONString(), null).getString("returnValue"));
			// The new group first appears as a type-9 session with a null message and unread 1.
			waitFor(() -> sessions().contains("9|" + g.getString("g_name") + "|null|1|" + g.getString("g_id")));
			// A group text message (cy 2) must replace the null message and raise the unread count
			// to 2.
			b.send("0", new JSONObject().fluentPut("f", peer).fluentPut("t", g.getString("g_id")).fluentPut("m", "大家好").fluentPut("ty", 0)
					.fluentPut("cy", 2).toJSONString(), 44);
			// The six sessions expected in any order, including the two system rows with unread 0.
			Set<String> expected = new HashSet<String>(Arrays.asList("4|" + mail + "|[图片]|1|" + peer, "1|好友请求|" + mail + " 请求加你为好友|1|null"
					, "2|" + mail + "|拒绝了你的好友请求|1|" + peer, "9|" + g.getString("g_name") + "|大家好|2|" + g.getString("g_id")
					, "6|帮助|使用帮助|0|null", "7|常见问题|常见问题解答|0|null"));
			waitFor(() -> expected.equals(sessions()));
		}
		AlarmsActivity act = open();
		// Rows 4 and 5 are the two system rows. Their menus offer only delete, and each refuses it
		// with the same toast.
		for (int row = 4; row < 6; row++)
		{
			menu(act, row, "删除", 0);
			assertEquals(act.getString(R.string.main_alarms_list_view_cant_delete_systemdefine), ShadowToast.getTextOfLatestToast());
		}
		// Both refused deletes leave all six sessions in place.
		assertEquals(6, sessions().size());
	}

	@Test
	public void offlineBannerFollowsImConnection() throws Exception
	{
		signIn();
		AlarmsActivity act = open();
		View banner = act.findViewById(R.id.main_alarms_list_netFaildRL);
		assertEquals(View.GONE, banner.getVisibility());
		// The user info is kept so the test can log in again with the same uid and token.
		RosterElementEntity u = imm().getLocalUserInfo();
		ClientCoreSDK.getInstance().logout();
		// Logging out drops the IM connection, and the banner appears once the screen is told.
		waitFor(() -> banner.getVisibility() == View.VISIBLE);
		// A login result of 0 is success. After it the banner must hide again.
		assertEquals(0, ClientCoreSDK.getInstance().login(u.getUser_uid(), u.getToken()));
		waitFor(() -> banner.getVisibility() == View.GONE);

		banner.performClick();
		// Tapping the banner opens the system settings screen.
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());
	}

	/** Signs in through the login screen; the user's uid. */
	private static String signIn() throws Exception
	{
		String mail = uniqueMail(), uid = register(mail, "pw", null, "1");
		LoginActivity login = ClientTestSupport.signIn(mail, "pw");
		// A successful sign-in moves the login screen on to PortalActivity.
		assertEquals(PortalActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		return uid;
	}

	private static IMClientManager imm()
	{
		// The singleton holding the signed-in user and the sessions provider.
		return MyApplication.getInstance2().getIMClientManager();
	}

	private static AlarmsProvider provider()
	{
		return imm().getAlarmsProvider();
	}

	private static AlarmsActivity open()
	{
		// setup() drives the activity through create, start and resume, so its views are bound.
		return Robolectric.buildActivity(AlarmsActivity.class).setup().get();
	}

	/** type|title|message|unread|peer uid or group id of each session */
	private static Set<String> sessions()
	{
		// A set, so arrival order does not matter. Chat sessions reduce their RosterElementEntity
		// to the uid, and other extras appear as they are (a group id string or null).
		Set<String> s = new HashSet<String>();
		for (AlarmMessageDto d : provider().getAlarmsData().getDataList())
		{
			Object x = d.getExtraObj();
			s.add(d.getMessageType() + "|" + d.getTitle() + "|" + d.getMsgContent() + "|" + d.getFlagNum() + "|"
					+ (x instanceof RosterElementEntity ? ((RosterElementEntity) x).getUser_uid() : x));
		}
		return s;
	}

	private static RosterElementEntity user(String uid, String avatar)
	{
		RosterElementEntity u = new RosterElementEntity().setUser_uid(uid);
		u.setUserAvatarFileName(avatar);
		return u;
	}

	/** Adds a session of the type as the newest (the first row) and taps it: the screen it started, or null. */
	private Activity tap(AlarmsActivity act, int type, Object extra) throws Exception
	{
		// Title "Team" and unread "0" are fixed. ++time makes the session the newest, so it is row
		// 0.
		provider().addAlarm(act, new AlarmMessageDto(type, "Team", "m", ++time, "0", extra));
		((ListView) act.findViewById(R.id.main_alarms_list_listView)).performItemClick(null, 0, 0);
		// getNextStartedActivity consumes the started intent, so null means this tap started
		// nothing.
		Intent next = shadowOf(act).getNextStartedActivity();
		return next == null ? null : start(next);
	}

	@SuppressWarnings("unchecked")
	private static Activity start(Intent intent) throws Exception
	{
		// Builds the activity class named by the intent's component, passing the intent itself so
		// its extras reach the screen.
		return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	/** Long-presses the row, checks the menu's items, picks one. */
	private static void menu(AlarmsActivity act, int row, String items, int pick)
	{
		ListView list = act.findViewById(R.id.main_alarms_list_listView);
		// Calls the long-press listener directly with a null view, as only the position matters.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
		CharSequence[] shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		assertEquals(items, String.join("|", shown));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pick);
	}

	private static View content(Activity a)
	{
		// The first child of the content frame, i.e. the root view the screen set.
		return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static String text(Activity a)
	{
		return ((TextView) content(a)).getText().toString();
	}

	private static View row(ListView list, int i)
	{
		// A null convertView makes the adapter build a fresh row each time.
		return list.getAdapter().getView(i, null, list);
	}

	private static ImageView icon(View row)
	{
		return row.findViewById(R.id.main_alarms_list_item_iconView);
	}

	/** title|message|date|unread count (or GONE)|pin icon visibility */
	private static String texts(View row)
	{
		// Builds the string described above; a hidden count view reads GONE instead of its text.
		TextView flag = row.findViewById(R.id.main_alarms_list_item_flagNumView);
		return ((TextView) row.findViewById(R.id.main_alarms_list_item_titleView)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.main_alarms_list_item_msgView)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.main_alarms_list_item_dateView)).getText() + "|"
				+ (flag.getVisibility() == View.VISIBLE ? flag.getText() : "GONE") + "|"
				+ (row.findViewById(R.id.main_alarms_list_item_alwayTopIconView).getVisibility() == View.VISIBLE ? "VISIBLE" : "GONE");
	}

	private static String hhmm(long t)
	{
		// Local hours and minutes. The expected dates assume same-day timestamps are shown this
		// way.
		return new SimpleDateFormat("HH:mm").format(new Date(t));
	}

	private static int width(ImageView v)
	{
		// Returns -1 until a bitmap is set, so a wait on a width also waits for loading.
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : -1;
	}

	private static void image(String path, int w, int h, String format) throws Exception
	{
		new File(path).getParentFile().mkdirs();
		// Writes a blank RGB image of the given size, creating its directories first.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), format, new File(path));
	}
}
