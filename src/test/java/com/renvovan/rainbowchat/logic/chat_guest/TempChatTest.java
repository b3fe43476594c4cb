/*
 * Exercises the guest (temp) chat screen against a running server. A Robolectric client signs in
 * while a socket ImClient logs in as the other user, or no one does for the offline case. Outgoing
 * messages are read from the ImClient by type 43 and decoded with Gson into MsgBody4Guest.
 * Incoming ones are built by guest() and sent with type 42. Each test then checks the type-8
 * session through session() and the chat rows through lines(), which idles the main looper first.
 */
package com.renvovan.rainbowchat.logic.chat_guest;

import static com.renvovan.rainbowchat.ClientTestSupport.*;
import static com.renvovan.rainbowchat.ServerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.renvovan.rainbowchat.logic.alarm.AlarmsActivity;
import com.renvovan.rainbowchat.logic.alarm.AlarmsProvider.AlarmMessageDto;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TMessageHelper;
import com.renvovan.rainbowchat.ClientTestSupport;

import net.openmob.mobileimsdk.android.ClientCoreSDK;
import net.openmob.mobileimsdk.server.protocal.Protocal;

/** Guest (temp) chat between a Robolectric client signed in to the started server and a socket IM client (or an offline user). */
@RunWith(RobolectricTestRunner.class)
public class TempChatTest
{
	@After
	public void signOut()
	{
		ClientCoreSDK.getInstance().logout();
	}

	@Test
	public void sendTextFromTheScreen() throws Exception
	{
		String me = signIn(), peer = register(uniqueMail(), "pw", null, "1"), friend = register(uniqueMail(), "pw", null, "1");
		// The friend is on the roster, so a guest chat to it must be refused.
		db.update("insert into missu_roster(user_uid,friend_user_uid) values(?,?)", new Object[] { me, friend }, true);
		try (ImClient b = new ImClient())
		{
			assertEquals("0", b.login(peer));
			TempChatActivity chat = open(peer, "Bob");
			// An empty send precedes the real one, and the first forwarded message read must still
			// be "hello B".
			send(chat, "");
			send(chat, "hello B");
			// Forwarded as from the signed-in user to the peer, with ty 0 for text.
			assertEquals(me + "|" + peer + "|hello B|0", body(b.read(43)));
			waitFor(() -> lines(chat).size() == 1);
			// Own lines carry the local label before the text.
			assertEquals("[我: hello B]", lines(chat).toString());
			// The input box is cleared after a send.
			assertEquals("", ((EditText) chat.findViewById(R.id.temp_chat_msgView)).getText().toString());
			// The session takes the peer's nickname as its title. Its unread count stays 0 for an
			// own message.
			assertEquals("Bob|hello B|0|" + peer, session(0));

			// a friend is not messaged here
			TempChatActivity f = open(friend, "Fred");
			send(f, "hi");
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals("Fred已经是您的好友，请直接发起聊天", ShadowToast.getTextOfLatestToast());
			assertTrue(lines(f).isEmpty());
			// The refused send leaves three sessions in the list.
			assertEquals(3, imm().getAlarmsProvider().getAlarmsData().getDataList().size());
		}
	}

	@Test
	public void sendImageAndVoice() throws Exception
	{
		String me = signIn(), peer = register(uniqueMail(), "pw", null, "0");
		try (ImClient b = new ImClient())
		{
			assertEquals("0", b.login(peer));
			TempChatActivity chat = open(peer, "Bob");
			// Sends through the helper without the input box; images go out with ty 1.
			TMessageHelper.sendImageMessageAsync(chat, peer, "Bob", "p1.jpg", Protocal.genFingerPrint(), null);
			assertEquals(me + "|" + peer + "|p1.jpg|1", body(b.read(43)));
			TMessageHelper.sendVoiceMessageAsync(chat, peer, "Bob", "v1.amr", Protocal.genFingerPrint(), null);
			assertEquals(me + "|" + peer + "|v1.amr|2", body(b.read(43)));
			// The voice message (ty 2) leaves the session showing the voice placeholder.
			waitFor(() -> ("Bob|[语音]|0|" + peer).equals(session(0)));
		}
	}

	@Test
	public void receiveKeepsNotifiesAndCountsUnread() throws Exception
	{
		String me = signIn(), peer = register(uniqueMail(), "pw", null, "1");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		try (ImClient b = new ImClient())
		{
			assertEquals("0", b.login(peer));
			b.send("0", guest(peer, me, 0, "hi A"), 42);
			// A text and then an image, both from the peer, with the nickname "Bob" that guest()
			// sets.
			b.send("0", guest(peer, me, 1, "p.jpg"), 42);
			// Messages are kept per peer uid; the wait ends when both are stored.
			waitFor(() -> imm().getMessagesProvider().getMessages(peer).getDataList().size() == 2);
			// The session shows the newest message as the image placeholder, with unread 2.
			assertEquals("Bob|[图片]|2|" + peer, session(0));
			AlarmsActivity sessions = Robolectric.buildActivity(AlarmsActivity.class).setup().get();
			ListView rows = sessions.findViewById(R.id.main_alarms_list_listView);
			assertEquals("2", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.main_alarms_list_item_flagNumView)).getText().toString());
			List<Notification> shown = shadowOf(nm).getAllNotifications();
			// Two messages yield one notification, carrying the latest message.
			assertEquals(1, shown.size());
			assertEquals("Bob: [图片]", shown.get(0).extras.getString(Notification.EXTRA_TITLE) + ": " + shown.get(0).extras.getString(Notification.EXTRA_TEXT));

			// with that chat in front: the message shows there, no new notification, no new unread
			TempChatActivity chat = open(peer, "Bob");
			// Opening the chat lists the stored history, each line prefixed with the peer's
			// nickname.
			assertEquals("[Bob: hi A, Bob: [图片]]", lines(chat).toString());
			b.send("0", guest(peer, me, 0, "in front"), 42);
			waitFor(() -> lines(chat).size() == 3);
			// With the chat in front, the message still updates the session, but the unread count
			// stays at 2.
			assertEquals("Bob|in front|2|" + peer, session(0));
			// The notification still holds the older image text.
			assertEquals("[图片]", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		}
	}

	@Test
	public void toOfflineUserStoredOnServerAndNoConnectionFails() throws Exception
	{
		// This user never logs in to IM, so the server must store the message for later.
		String me = signIn(), offline = register(uniqueMail(), "pw", null, "1");
		TempChatActivity chat = open(offline, "Olga");
		send(chat, "are you there");
		waitFor(() -> lines(chat).size() == 1);
		// No error toast is shown: sending to an offline user succeeds.
		assertNull(ShadowToast.getTextOfLatestToast());
		String sql = "select history_type, history_content, chat_type from missu_offline_history where user_uid=? and friend_user_uid=?";
		// The stored row holds the history type, the text and the chat type; the wait ends when it
		// shows 0, the text and 1.
		waitFor(() -> "[[0, are you there, 1]]".equals(db.queryData(sql, new Object[] { me, offline }).toString()));

		ClientCoreSDK.getInstance().logout();
		send(chat, "lost");
		// Once logged out, a send shows the send-error toast.
		waitFor(() -> chat.getString(R.string.chat_message_send_error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, lines(chat).size());
		// The failed send adds no chat line and leaves the session as it was.
		assertEquals("Olga|are you there|0|" + offline, session(0));
	}

	/** Signs in through the login screen; the user's uid. */
	private static String signIn() throws Exception
	{
		String mail = uniqueMail(), uid = register(mail, "pw", null, "1");
		ClientTestSupport.signIn(mail, "pw");
		return uid;
	}

	private static IMClientManager imm()
	{
		return MyApplication.getInstance2().getIMClientManager();
	}

	private static TempChatActivity open(String uid, String nick)
	{
		// The screen reads the peer from the "uid" and "nickname" extras.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TempChatActivity.class).putExtra("uid", uid).putExtra("nickname", nick);
		return Robolectric.buildActivity(TempChatActivity.class, i).setup().get();
	}

	private static void send(TempChatActivity chat, String text)
	{
		((EditText) chat.findViewById(R.id.temp_chat_msgView)).setText(text);
		chat.findViewById(R.id.temp_chat_sendBtn).performClick();
	}

	private static List<String> lines(TempChatActivity chat)
	{
		// Runs pending main-looper work so messages posted to the list are in the adapter.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = chat.findViewById(R.id.temp_chat_listView);
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			l.add((String) list.getAdapter().getItem(i));
		return l;
	}

	/** The i-th session of the list: title|message|unread|peer uid (a temp chat session). */
	private static String session(int i)
	{
		List<AlarmMessageDto> l = imm().getAlarmsProvider().getAlarmsData().getDataList();
		AlarmMessageDto d = l.size() > i ? l.get(i) : null;
		// Returns null when the index is past the end or the session is not type 8.
		return d == null || d.getMessageType() != 8 ? null : d.getTitle() + "|" + d.getMsgContent() + "|" + d.getFlagNum() + "|" + d.getExtraObj_for_tempChatMessage().getF();
	}

	/** f|t|m|ty of a forwarded temp chat message. */
	private static String body(Protocal p)
	{
		MsgBody4Guest g = new Gson().fromJson(p.getDataContent(), MsgBody4Guest.class);
		return g.getF() + "|" + g.getT() + "|" + g.getM() + "|" + g.getTy();
	}

	private static String guest(String from, String to, int ty, String m)
	{
		// Every incoming body carries the nickname "Bob", which is why sessions and notifications
		// are titled Bob.
		return new Gson().toJson(MsgBody4Guest.constructGuestChatMsgBody(ty, from, "Bob", to, m, 0));
	}
}
