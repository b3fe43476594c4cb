/*
 * Runs the portal sign-in in this JVM while a PortalStandIn answers the HTTP calls it makes. The
 * class-level setup copies apk_version.properties, sets the JVM-wide proxy once and creates the
 * avatar directory; the teardown clears the proxy again. Each test gets its own PortalStandIn,
 * started before it and stopped after it, so users put with putUser never carry over between
 * tests. The checks cover three cases: a first sign-in that creates a local user from the portal
 * profile, a later sign-in that syncs the password, and the signed LoginTest request that depends
 * on the portal answering.
 */
package com.renvovan.rainbowchat;

import static com.renvovan.rainbowchat.ServerTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.eva.epc.common.util.PropertyMan;
import com.eva.framework.dto.LoginInfo2;
import com.renvovan.rainbowchat.CaiPiao39.CaiPiao39Helper;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;

import portal.PortalStandIn;

/**
 * Portal sign-in (MyControllerJSON.authrizationLogin39, CaiPiao39Helper) against the portal stand-in and MariaDB.
 * Nothing in the program calls authrizationLogin39 (no processor id or servlet leads to it), so the test calls the
 * public method itself, in this JVM, with the proxy settings the server JVM gets from the jetty plugin.
 */
public class PortalLoginTest
{
	/**
	 * Holds the users the sign-in code reads over HTTP; it is replaced for every test by
	 * startPortal.
	 */
	private PortalStandIn portal;

	@BeforeClass
	public static void proxy() throws Exception
	{
		// ClientAPKVersionChecker reads apk_version.properties at the first class path root: WEB-INF/classes in
		// the web app, target/test-classes in this JVM
		File root = new File(PropertyMan.class.getResource("/").toURI());
		try (InputStream in = PropertyMan.class.getResourceAsStream("/apk_version.properties"))
		{
			Files.copy(in, new File(root, "apk_version.properties").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// HttpURLConnection reads these system properties, so plain-HTTP calls made in this JVM by
		// the sign-in code are routed to PortalStandIn.PORT until noProxy runs.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(PortalStandIn.PORT));
		// the server's avatar directory, as a deployment has it
		new File(BaseConf.getInstance().getDIR_USER_AVATAR_UPLOAD()).mkdirs();
	}

	@AfterClass
	public static void noProxy()
	{
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Before
	public void startPortal() throws Exception
	{
		portal = new PortalStandIn(PortalStandIn.PORT);
		portal.start();
	}

	@After
	public void stopPortal()
	{
		portal.stop();
	}

	@Test
	public void firstSignInRegistersPortalUser() throws Exception
	{
		String login = uniqueMail();
		portal.putUser(login, "pw1", "小明", "0", "head_" + login + ".jpg");
		// A login unknown to missu_users creates a row from the nickname, sex and head image that
		// the portal returns for it.
		RosterElementEntity e = MyControllerJSON.authrizationLogin39(info(login, "pw1"), "127.0.0.1");

		assertEquals("小明", e.getNickname());
		String[] row = db.querySingleRowItems("select nickname,user_sex,user_psw,user_avatar_file_name from missu_users where user_mail='" + login + "'");
		assertEquals("小明", row[0]);
		assertEquals("0", row[1]);
		// The stored password is the MD5 hex of the portal password, not its plain text.
		assertEquals(DigestUtils.md5Hex("pw1"), row[2]);
		// The avatar file name begins with the new uid and an underscore. For example, uid 400123
		// gives a name starting "400123_".
		assertEquals(e.getUser_uid() + "_", row[3].substring(0, e.getUser_uid().length() + 1));
		String dir = BaseConf.getInstance().getDIR_USER_AVATAR_UPLOAD();
		// Both the avatar and its th_ thumbnail must land non-empty in the avatar upload directory
		// that proxy() created.
		assertTrue(new File(dir + row[3]).length() > 0);
		assertTrue(new File(dir + "th_" + row[3]).length() > 0);
	}

	@Test
	public void laterSignInSyncsPasswordOrFails() throws Exception
	{
		String login = uniqueMail();
		portal.putUser(login, "old", "小红", "1", "h.jpg");
		String uid = MyControllerJSON.authrizationLogin39(info(login, "old"), "127.0.0.1").getUser_uid();

		// Changing the portal password and signing in again keeps the same uid, and user_psw is
		// rewritten to the MD5 of the new password.
		portal.putUser(login, "new", "小红", "1", "h.jpg");
		assertEquals(uid, MyControllerJSON.authrizationLogin39(info(login, "new"), "127.0.0.1").getUser_uid());
		assertEquals(DigestUtils.md5Hex("new"), db.querySingleItem("select user_psw from missu_users where user_uid=" + uid));

		// The portal now rejects the old password, so the sign-in returns null, and no second row
		// has been created for the mail.
		assertNull(MyControllerJSON.authrizationLogin39(info(login, "old"), "127.0.0.1"));
		assertEquals("1", db.querySingleItem("select count(*) from missu_users where user_mail='" + login + "'"));
	}

	@Test
	public void loginTestSignedRequest() throws Exception
	{
		CaiPiao39Helper helper = new CaiPiao39Helper();
		assertTrue(helper.LoginTest(info("any", "any")));
		// With the portal stopped the signed request gets no answer, and LoginTest reports false
		// instead of throwing.
		portal.stop();
		assertFalse(helper.LoginTest(info("any", "any")));
	}

	private static LoginInfo2 info(String login, String psw)
	{
		LoginInfo2 i = new LoginInfo2();
		i.setLoginName(login);
		i.setLoginPsw(psw);
		return i;
	}
}
