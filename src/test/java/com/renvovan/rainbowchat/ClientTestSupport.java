/*
 * Helpers that let Robolectric tests wait for background work on the client and sign in through
 * the real login form, shared by the client tests through static import.
 */
package com.renvovan.rainbowchat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import android.os.Looper;
import android.widget.EditText;

import com.renvovan.rainbowchat.logic.launch.LoginActivity;

/** The Android client under Robolectric: waiting for background work and signing in through the login screen. */
public class ClientTestSupport
{
	/** Runs the main looper until the condition holds (10 s at most). */
	public static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Checks the condition before each round, so a condition that already holds returns
		// without idling. The looper is idled at most 200 times with 50 ms sleeps in between.
		for (int i = 0; i < 200 && !condition.call(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Evaluates the condition once more, so one that turned true after the last sleep still
		// passes, while a timeout fails as an assertion error.
		assertTrue(condition.call());
	}

	/** Types the login name and password into the login screen and presses its button. */
	public static void type(LoginActivity login, String name, String psw)
	{
		((EditText) login.findViewById(R.id.login_form_loginNameView)).setText(name);
		((EditText) login.findViewById(R.id.login_form_passwordView)).setText(psw);
		login.findViewById(R.id.login_form_loginBtn).performClick();
	}

	/** Signs a registered user in through the login screen; the login screen, finished. */
	public static LoginActivity signIn(String mail, String psw) throws Exception
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The login screen finishes only once the server has accepted the sign-in, so waiting on
		// isFinishing waits for the whole login round trip.
		type(login, mail, psw);
		waitFor(login::isFinishing);
		return login;
	}
}
