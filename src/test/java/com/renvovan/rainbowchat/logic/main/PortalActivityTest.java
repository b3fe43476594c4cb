/*
 * Checks the tabbed main screen a signed-in user lands on. The intent the login screen starts is
 * used to build PortalActivity, which hosts each tab's screen as a child activity through its
 * LocalActivityManager. Each child's decor view is placed in the tab content. A shadow answers the
 * SDK sandbox check that hosting triggers, and pressing back from the portal is expected to sign
 * the user out.
 */
package com.renvovan.rainbowchat.logic.main;

import static com.renvovan.rainbowchat.ClientTestSupport.*;
import static com.renvovan.rainbowchat.ServerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.app.Activity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.TextView;

import com.renvovan.mall.MainActivity;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.alarm.AlarmsActivity;
import com.renvovan.rainbowchat.logic.more.UserActivity;

import net.openmob.mobileimsdk.android.ClientCoreSDK;

/** The main screen a signed-in user lands on: its tabs show the sessions list, "my info" and the mall. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalActivityTest.NoSdkSandbox.class)
public class PortalActivityTest
{
	/** Launching a hosted screen asks the package manager about the SDK sandbox, which Robolectric does not answer. */
	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class NoSdkSandbox
	{
		/**
		 * Always returns false, so every hosted intent is treated as an ordinary activity intent.
		 */
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent)
		{
			return false;
		}
	}

	@After
	public void signOut()
	{
		ClientCoreSDK.getInstance().logout();
	}

	@Test
	public void tabsShowTheirScreensAndBackReachesThem() throws Exception
	{
		String mail = uniqueMail(), uid = register(mail, "pw", null, "1");
		// The nickname is set in the database so the "me" tab can be checked for it.
		db.update("update missu_users set nickname='Ann' where user_uid=?", new Object[] { uid }, true);
		// The portal is built from the exact intent the login screen started.
		PortalActivity portal = Robolectric.buildActivity(PortalActivity.class, shadowOf(signIn(mail, "pw")).getNextStartedActivity()).setup().get();
		assertNotNull(shown(portal, AlarmsActivity.class).findViewById(R.id.main_alarms_list_listView));

		portal.findViewById(R.id.portal_tab_me).performClick();
		assertEquals("Ann", ((TextView) shown(portal, UserActivity.class).findViewById(R.id.user_info_name_text)).getText().toString());

		portal.findViewById(R.id.portal_tab_mall).performClick();
		Gallery goods = shown(portal, MainActivity.class).findViewById(R.id.common_mall_main_layout_entrance_header_picsGalery);
		waitFor(() -> goods.getAdapter().getCount() == 2); // the featured goods from /mall_post

		portal.onBackPressed();
		// Back from the portal clears the signed-in user's info, meaning the user was signed out.
		assertNull(MyApplication.getInstance2().getIMClientManager().getLocalUserInfo());
	}

	/** The open tab's screen, checked to be the given one and to be what the tab content shows. */
	private static Activity shown(PortalActivity portal, Class<?> screen)
	{
		// The tab's child activity, taken from the portal's LocalActivityManager.
		Activity a = portal.getLocalActivityManager().getCurrentActivity();
		assertEquals(screen, a.getClass());
		// Its decor view must be the tab content's first child, i.e. the screen actually shown.
		assertSame(a.getWindow().getDecorView(), ((ViewGroup) portal.findViewById(R.id.portal_content)).getChildAt(0));
		return a;
	}
}
