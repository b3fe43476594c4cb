package com.renvovan.rainbowchat;

import static com.renvovan.rainbowchat.ClientTestSupport.*;
import static com.renvovan.rainbowchat.ServerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.URL;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;

import com.renvovan.mall.MallGlobal;
import com.renvovan.rainbowchat.logic.alarm.AlarmsActivity;
import com.renvovan.rainbowchat.logic.launch.LoginActivity;
import com.renvovan.rainbowchat.logic.main.PortalActivity;

import net.openmob.mobileimsdk.android.ClientCoreSDK;
import net.openmob.mobileimsdk.android.conf.ConfigEntity;

/** The Android client (under Robolectric) against the started web app, IM server and MariaDB: app start, sign-in, logout. */
@RunWith(RobolectricTestRunner.class)
public class ClientLoginTest
{
	@After
	public void signOut()
	{
		ClientCoreSDK.getInstance().logout();
	}

	@Test
	public void appStartAndServerSetting() throws Exception
	{
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		assertNotNull(app.getIMClientManager());
		assertNotNull(app.getBigFileUploadManager());
		assertNotNull(app.getBigFileDownloadManager());
		assertEquals("http://127.0.0.1:8080/rainbowchat_pro/", MyApplication.HTTP_COMMON_CONTROLLER_URL);
		assertEquals("127.0.0.1", ConfigEntity.serverIP);
		assertEquals("http://127.0.0.1:8080/rainbowchat_pro/temp_for_mall/", MallGlobal.getMallProviderInstance(app).getRobotimeMall().GOODS_PIC_HTTP_ROOT_URL());

		SingletonConIp.getInstance().setRoot_url("localhost:8080");
		SingletonConIp.getInstance().setServer_ip("localhost");
		try
		{
			MyApplication.InitUrl();
			app.InitImServer();
			assertEquals("localhost", ConfigEntity.serverIP);
			assertEquals("http://localhost:8080/rainbowchat_pro/UserAvatarUploader", MyApplication.AVATAR_UPLOAD_CONTROLLER_URL_ROOT);
			assertEquals("http://localhost:8080/rainbowchat_pro/temp_for_mall/", MallGlobal.getMallProviderInstance(app).getRobotimeMall().GOODS_PIC_HTTP_ROOT_URL());
			assertTrue(new String(new URL(MyApplication.HTTP_COFIG_URL).openStream().readAllBytes()).contains("service_phone"));
		}
		finally
		{
			SingletonConIp.getInstance().setRoot_url("127.0.0.1:8080");
			SingletonConIp.getInstance().setServer_ip("127.0.0.1");
			MyApplication.InitUrl();
			app.InitImServer();
		}
	}

	@Test
	public void signInFromLoginScreen() throws Exception
	{
		String mail = uniqueMail();
		String uid = register(mail, "pw1", null, "1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

		login.findViewById(R.id.login_form_loginBtn).performClick();
		assertEquals(login.getString(R.string.login_form_empty_hint), ShadowToast.getTextOfLatestToast());

		type(login, mail, "wrong");
		waitFor(() -> login.getString(R.string.login_form_psw_error).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(ClientCoreSDK.getInstance().isConnectedToServer());

		type(login, mail, "pw1");
		waitFor(login::isFinishing);
		assertEquals(PortalActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(uid, MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid());
		assertTrue(ClientCoreSDK.getInstance().isConnectedToServer());
		waitFor(() -> "1".equals(cell("select is_online from missu_users where user_uid=?", uid)));
	}

	@Test
	public void backOnSessionsListLogsOut() throws Exception
	{
		String mail = uniqueMail();
		String uid = register(mail, "pw2", null, "0");
		signIn(mail, "pw2");
		waitFor(() -> "1".equals(cell("select is_online from missu_users where user_uid=?", uid)));

		// Back on the sessions list logs out.
		AlarmsActivity sessions = Robolectric.buildActivity(AlarmsActivity.class).setup().get();
		sessions.onBackPressed();
		assertNull(MyApplication.getInstance2().getIMClientManager().getLocalUserInfo());
		assertTrue(sessions.isFinishing());
		Intent next = shadowOf(sessions).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		waitFor(() -> "1".equals(cell("select count(*) from missu_oprlog where opr_type='5' and user_uid=?", uid)));
		waitFor(() -> "0".equals(cell("select is_online from missu_users where user_uid=?", uid)));
	}

	private static String cell(String sql, String param) throws Exception
	{
		Vector<?> rows = db.queryData(sql, new Object[] { param });
		return rows.isEmpty() ? null : (String) ((Vector<?>) rows.get(0)).get(0);
	}
}
