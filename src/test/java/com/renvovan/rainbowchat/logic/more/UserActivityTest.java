/*
 * Tests the "My info" screen against a running server and database. A user is registered and
 * signed in, and UserActivity is opened. Values are then seeded straight into the database or
 * entered through the screen's dialogs. Each edit dialog is found as the latest dialog and saved
 * by its labelled button. Results are checked on screen after the asynchronous round trip and,
 * where it matters, back in the missu_users row. Photos, voices and the avatar are checked through
 * the screens and pickers they start, with image files written to disk so the shown width
 * identifies the image.
 */
package com.renvovan.rainbowchat.logic.more;

import static com.renvovan.rainbowchat.ClientTestSupport.*;
import static com.renvovan.rainbowchat.ServerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.ThreadLocalRandom;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eva.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.profile.PhotosViewActivity;

import net.openmob.mobileimsdk.android.ClientCoreSDK;

/** "My info" (UserActivity) of a user signed in to the started server: what it shows, each edit, the password, photos/voices and the avatar. */
@RunWith(RobolectricTestRunner.class)
public class UserActivityTest
{
	/**
	 * Avatar directory; uploads are expected here together with a "th_" copy.
	 */
	private static final String AVATARS = "/tmp/rainbowchat_files/avatar/";

	@After
	public void signOut()
	{
		ClientCoreSDK.getInstance().logout();
	}

	@Test
	public void showsProfileAvatarAndCounts() throws Exception
	{
		// A random phone number keeps repeated runs from colliding.
		String mail = uniqueMail(), phone = phone(), uid = register(mail, "pw", phone, "1"), avatar = uid + "_a.png";
		image(AVATARS + avatar, 60, 40);
		db.update("update missu_users set nickname='Ann', what_s_up='busy', user_avatar_file_name=? where user_uid=?", new Object[] { avatar, uid }, true);
		// Two rows with res_type 0 and one with res_type 1, which the screen counts as 2 photos
		// and 1 voice.
		db.update("insert into missu_users_binary(user_uid,res_type,res_file_name) values(?,0,'p1'),(?,0,'p2'),(?,1,'v1')", new Object[] { uid, uid, uid }, true);
		UserActivity act = open(mail);
		// The view with the email id shows the phone number, which the phone edit below also
		// relies on.
		assertEquals("Ann|" + mail + "|" + phone + "|男|busy|" + act.getString(R.string.user_info_other_caption_hint),
				String.join("|", text(act, R.id.user_info_name_text), text(act, R.id.user_info_uid_text), text(act, R.id.user_info_email_text),
						text(act, R.id.user_info_sex_text), text(act, R.id.user_info_update_whatsup_text), text(act, R.id.user_info_update_othercaption_text)));
		// The counts arrive asynchronously, so the test waits for them.
		waitFor(() -> "2".equals(text(act, R.id.user_info_photos_count)) && "1".equals(text(act, R.id.user_info_voices_count)));
		waitFor(() -> width(act.findViewById(R.id.main_more_settings_avatarView)) == 60);
	}

	@Test
	public void editsAreSavedAndShown() throws Exception
	{
		String mail = uniqueMail(), uid = register(mail, "pw", null, "1"), taken = phone();
		// A second user owns this number, so binding it must be refused.
		register(uniqueMail(), "pw", taken, "0");
		UserActivity act = open(mail);

		edit(act, R.id.user_info_nick_nameBtn, R.id.user_info_update_user_nicknameView, "");
		// An empty nickname is refused at once, with a validation toast.
		assertEquals(act.getString(R.string.user_info_update_nick_name_validate), ShadowToast.getTextOfLatestToast());
		edit(act, R.id.user_info_nick_nameBtn, R.id.user_info_update_user_nicknameView, "Neo");
		waitFor(() -> "Neo".equals(text(act, R.id.user_info_name_text)));

		edit(act, R.id.user_info_phoneBtn, R.id.user_info_update_user_nicknameView, "");
		assertEquals("手机号码不能为空！", ShadowToast.getTextOfLatestToast());
		edit(act, R.id.user_info_phoneBtn, R.id.user_info_update_user_nicknameView, "12345678901");
		// A malformed number is rejected locally, before any request is made.
		assertEquals("请输入正确的手机号码！", ShadowToast.getTextOfLatestToast());
		edit(act, R.id.user_info_phoneBtn, R.id.user_info_update_user_nicknameView, taken);
		// A taken number is refused by the server. showedToast is used because another toast may
		// follow.
		waitFor(() -> ShadowToast.showedToast("手机号码已绑定！"));
		String mine = phone();
		edit(act, R.id.user_info_phoneBtn, R.id.user_info_update_user_nicknameView, mine);
		waitFor(() -> mine.equals(text(act, R.id.user_info_email_text)));

		act.findViewById(R.id.user_info_sexBtn).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.user_info_update_gender_female).performClick();
		click(d, act.getString(R.string.general_save));
		// The choice is confirmed only once the screen shows the female label.
		waitFor(() -> act.getString(R.string.user_info_sex_female).equals(text(act, R.id.user_info_sex_text)));

		edit(act, R.id.user_info_what_s_up_btn, R.id.user_info_update_whatsupView, "hello");
		waitFor(() -> "hello".equals(text(act, R.id.user_info_update_whatsup_text)));
		edit(act, R.id.user_info_other_captionBtn, R.id.user_info_update_othercaptionView, "about me");
		waitFor(() -> "about me".equals(text(act, R.id.user_info_update_othercaption_text)));

		// Every edit reached the database, and choosing female stored user_sex as "0".
		assertArrayEquals(new String[] { "Neo", mine, "0", "hello", "about me" },
				db.querySingleRowItems("select nickname,user_phone,user_sex,what_s_up,user_desc from missu_users where user_uid=" + uid));
	}

	@Test
	public void editsAreSavedWhenNothingIsStored() throws Exception
	{
		String mail = uniqueMail(), uid = register(mail, "pw", null, "1"), mine = phone();
		UserActivity act = open(mail);
		// a profile that came with no phone, what's-up or caption at all
		RosterElementEntity me = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
		// Clears the local profile values so the edits are made with nothing stored before.
		me.setUser_phone(null);
		me.setWhatsUp(null);
		me.setUserDesc(null);
		edit(act, R.id.user_info_phoneBtn, R.id.user_info_update_user_nicknameView, mine);
		waitFor(() -> mine.equals(text(act, R.id.user_info_email_text)));
		edit(act, R.id.user_info_what_s_up_btn, R.id.user_info_update_whatsupView, "hello");
		waitFor(() -> "hello".equals(text(act, R.id.user_info_update_whatsup_text)));
		edit(act, R.id.user_info_other_captionBtn, R.id.user_info_update_othercaptionView, "about me");
		waitFor(() -> "about me".equals(text(act, R.id.user_info_update_othercaption_text)));
		assertArrayEquals(new String[] { mine, "hello", "about me" },
				db.querySingleRowItems("select user_phone,what_s_up,user_desc from missu_users where user_uid=" + uid));
	}

	@Test
	public void changePassword() throws Exception
	{
		String mail = uniqueMail(), uid = register(mail, "pw", null, "0");
		UserActivity act = open(mail);
		act.findViewById(R.id.user_info_update_psw_btn).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// The password dialog's three fields; psw() reads the error shown on one of them.
		int old = R.id.user_info_update_user_psw_old_psw, psw = R.id.user_info_update_user_psw_new_psw, repeat = R.id.user_info_update_user_psw_repeat_new_psw;
		// The checks run in order: old password missing, new missing, repeat missing, mismatch,
		// length, then old equal to new. Each error lands on its own field.
		assertEquals(act.getString(R.string.user_info_update_user_psw_invalid_hint1), psw(d, "", "", "", old));
		assertEquals(act.getString(R.string.user_info_update_user_psw_invalid_hint2), psw(d, "pw", "", "", psw));
		assertEquals(act.getString(R.string.user_info_update_user_psw_invalid_hint3), psw(d, "pw", "secret1", "", repeat));
		assertEquals(act.getString(R.string.user_info_update_user_psw_new_psw_not_equal), psw(d, "pw", "secret1", "secret2", repeat));
		assertEquals(act.getString(R.string.user_info_update_user_psw_length), psw(d, "pw", "short", "short", psw));
		assertEquals(act.getString(R.string.user_info_update_user_psw_old_equal_new), psw(d, "secret1", "secret1", "secret1", psw));
		// Local validation failures keep the dialog open.
		assertTrue(d.isShowing());

		// A wrong old password passes the local checks and closes the dialog, then the server
		// rejects it with a toast.
		psw(d, "wrong", "secret1", "secret1", 0);
		assertFalse(d.isShowing());
		String wrong = act.getString(R.string.user_info_update_user_psw_old_psw_false);
		waitFor(() -> wrong.equals(ShadowToast.getTextOfLatestToast()));
		act.findViewById(R.id.user_info_update_psw_btn).performClick();
		psw(ShadowDialog.getLatestDialog(), "pw", "secret1", "secret1", 0);
		String ok = act.getString(R.string.user_info_update_success);
		waitFor(() -> ok.equals(ShadowToast.getTextOfLatestToast()));
		// The stored password must equal encyptPassword of the new one with an empty second
		// argument.
		assertEquals(CommonUtils.encyptPassword("secret1", ""), db.querySingleItem("select user_psw from missu_users where user_uid=" + uid));
	}

	@Test
	public void photosVoicesAndAvatar() throws Exception
	{
		String mail = uniqueMail(), uid = register(mail, "pw", null, "1");
		UserActivity act = open(mail);
		// Inserted after the screen opened, so the counts below come from the list screens' own
		// queries.
		db.update("insert into missu_users_binary(user_uid,res_type,res_file_name,res_human_size) values(?,0,'p1.jpg','1K'),(?,0,'p2.jpg','2K'),(?,1,'v1.amr','3K')",
				new Object[] { uid, uid, uid }, true);
		// Each row shows the file name with its size in parentheses, followed by the count
		// returned to "My info".
		assertEquals("p1.jpg (1K)|p2.jpg (2K)|2", list(act, R.id.user_info_photosBtn));
		assertEquals("2", text(act, R.id.user_info_photos_count));
		assertEquals("v1.amr (3K)|1", list(act, R.id.user_info_profilevoicesBtn));
		assertEquals("1", text(act, R.id.user_info_voices_count));

		// a picked picture (long press on the avatar) is uploaded and shown; a tap shows it whole
		ImageView avatar = act.findViewById(R.id.main_more_settings_avatarView);
		avatar.performLongClick();
		IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
		// A long press starts a content picker for a result.
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		File picked = new File(System.getProperty("java.io.tmpdir"), uid + "_pick.png");
		// Writes a 600×300 image as the picked file.
		image(picked.getPath(), 600, 300);
		shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The shown avatar is expected to be 300 wide.
		waitFor(() -> width(avatar) == 300);
		String name = db.querySingleItem("select user_avatar_file_name from missu_users where user_uid=" + uid);
		// The upload is stored under a .jpg name, with both the full file and its "th_" copy on
		// disk.
		assertTrue(name.endsWith(".jpg") && new File(AVATARS + name).isFile() && new File(AVATARS + "th_" + name).isFile());
		avatar.performClick();
		ImageView whole = (ImageView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		// A tap opens a dialog showing the full-size 600-wide picture.
		waitFor(() -> width(whole) == 600);
	}

	/** Signs in through the login screen, then opens "My info". */
	private static UserActivity open(String mail) throws Exception
	{
		signIn(mail, "pw");
		// setup() drives the screen through create, start and resume, so its views are bound.
		return Robolectric.buildActivity(UserActivity.class).setup().get();
	}

	/** Taps the button, puts the value in the dialog's field and saves. */
	private static void edit(Activity act, int button, int field, String value)
	{
		act.findViewById(button).performClick();
		// The dialog opened by the button is taken as the latest dialog shown.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(field)).setText(value);
		click(d, act.getString(R.string.general_save));
	}

	/** Fills the password dialog and saves; the error then shown on the given field. */
	private static String psw(Dialog d, String old, String psw, String repeat, int field)
	{
		// Every error is cleared before saving, so the returned error comes from this attempt
		// only.
		int[] ids = { R.id.user_info_update_user_psw_old_psw, R.id.user_info_update_user_psw_new_psw, R.id.user_info_update_user_psw_repeat_new_psw };
		String[] values = { old, psw, repeat };
		for (int i = 0; i < 3; i++)
		{
			((EditText) d.findViewById(ids[i])).setText(values[i]);
			((EditText) d.findViewById(ids[i])).setError(null);
		}
		click(d, d.getContext().getString(R.string.general_save));
		// A field of 0 means no error is expected and returns null.
		return field == 0 ? null : String.valueOf(((EditText) d.findViewById(field)).getError());
	}

	/** Opens the photos/voices list by its button: its rows and the count it returns, which goes back to "My info". */
	private static String list(UserActivity act, int button) throws Exception
	{
		act.findViewById(button).performClick();
		IntentForResult next = shadowOf(act).getNextStartedActivityForResult();
		@SuppressWarnings("unchecked")
		Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName()), next.intent).setup().get();
		assertTrue(screen instanceof PhotosViewActivity);
		// The list screen sets RESULT_OK once its rows are loaded.
		waitFor(() -> shadowOf(screen).getResultCode() == Activity.RESULT_OK);
		ListView l = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			rows.append(l.getAdapter().getItem(i)).append('|');
		screen.finish();
		// Hands the screen's result to "My info", as when returning from it, and the looper idle
		// applies it.
		shadowOf(act).receiveResult(next.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		// The count comes from the "__current_count_" extra, or -1 when it is missing.
		return rows.toString() + shadowOf(screen).getResultIntent().getIntExtra("__current_count_", -1);
	}

	private static void click(Dialog d, String label)
	{
		// Buttons are found by their label, since dialog buttons are looked up by text.
		find(d.getWindow().getDecorView(), label).performClick();
	}

	private static View find(View v, String label)
	{
		if (v instanceof Button && label.equals(((Button) v).getText().toString()))
			return v;
		// Depth-first over the view tree. The first matching button wins, and null comes back when
		// none matches.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			View f = find(((ViewGroup) v).getChildAt(i), label);
			if (f != null)
				return f;
		}
		return null;
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String phone()
	{
		// "138" followed by eight zero-padded digits; for example, a random 42 gives
		// "13800000042".
		return "138" + String.format("%08d", ThreadLocalRandom.current().nextInt(100000000));
	}

	private static int width(ImageView v)
	{
		// Returns -1 until a bitmap is set, so a wait on a width also waits for loading.
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : -1;
	}

	private static void image(String path, int w, int h) throws Exception
	{
		new File(path).getParentFile().mkdirs();
		// Always writes PNG, even when the path names another format.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", new File(path));
	}
}
