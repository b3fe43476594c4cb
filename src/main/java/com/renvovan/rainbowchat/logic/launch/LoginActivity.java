/*
 * Drives sign-in, sign-out and exit. A click validates the fields and runs LoginTask off the main
 * thread; it authenticates over HTTP, logs in to the IM SDK, and returns either the user entity or
 * a message string. onPostExecute then stores the user and opens PortalActivity, or shows the
 * message as a toast. The static doLogout and systemExit helpers serve other screens, and both
 * clear the stored user.
 */
package com.renvovan.rainbowchat.logic.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eva.android.widget.BaseActivity;
import com.eva.android.widget.WidgetUtils;
import com.eva.framework.dto.DataFromServer;
import com.eva.framework.dto.LoginInfo2;
import com.eva.framework.dto.LogoutInfo;
import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.main.PortalActivity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.util.Observer;

import net.openmob.mobileimsdk.android.ClientCoreSDK;

/**
 * 登录界面（应用的启动界面）：登录名、密码、登录按钮。
 * 登录（1009）成功后记下当前用户、登录IM服务器，然后打开主界面（PortalActivity）。
 */
public class LoginActivity extends BaseActivity
{
	private EditText loginNameView;
	private EditText passwordView;
	private Button loginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_form);

		loginNameView = (EditText) findViewById(R.id.login_form_loginNameView);
		passwordView = (EditText) findViewById(R.id.login_form_passwordView);
		loginButton = (Button) findViewById(R.id.login_form_loginBtn);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogin();
			}
		});
	}

	private void doLogin()
	{
		// Only the login name is trimmed; the password is sent exactly as typed, spaces included.
		String loginName = loginNameView.getText().toString().trim();
		String password = passwordView.getText().toString();
		if (loginName.length() == 0 || password.length() == 0)
		{
			WidgetUtils.showToast(this, getString(R.string.login_form_empty_hint), WidgetUtils.ToastType.WARN);
			return;
		}

		LoginInfo2 info = new LoginInfo2();
		info.setLoginName(loginName);
		info.setLoginPsw(password);
		info.setClientVersion(getClientVersion());
		info.setDeviceInfo(Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
		// The button stays disabled until onPostExecute re-enables it, so a double tap cannot
		// start a second login task.
		loginButton.setEnabled(false);
		new LoginTask().execute(info);
	}

	private String getClientVersion()
	{
		try
		{
			return String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "-1";
		}
	}

	/** 后台登录：1009认证，成功后登录IM服务器。结果为登录用户，或要提示的信息（String）。 */
	private class LoginTask extends AsyncTask<LoginInfo2, Integer, Object>
	{
		@Override
		protected Object doInBackground(LoginInfo2... params)
		{
			// Runs on a worker thread. Every failure path returns a display string, so
			// onPostExecute can branch on the type of the result alone.
			DataFromServer r = HttpRestHelper.submitLoginToServer(params[0]);
			if (r == null || !r.isSuccess())
				return getString(R.string.login_form_server_error);

			JSONObject ret = JSON.parseObject((String) r.getReturnValue());
			// A check_info message from the server takes priority and is shown as is. After that,
			// a missing authed_info means wrong credentials.
			if (ret.getString("check_info") != null)
				return ret.getString("check_info");
			String authed = ret.getString("authed_info");
			if (authed == null)
				return getString(R.string.login_form_psw_error);

			RosterElementEntity u = JSON.parseObject(authed, RosterElementEntity.class);
			// The IM login uses the uid and token from the HTTP reply. Any nonzero result is
			// treated as failure, and the user is then never stored.
			if (ClientCoreSDK.getInstance().login(u.getUser_uid(), u.getToken()) != 0)
				return getString(R.string.login_form_im_error);
			return u;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			loginButton.setEnabled(true);
			if (result instanceof RosterElementEntity)
			{
				// The user is stored only after both logins succeed. finish removes the login
				// screen, so Back from the portal does not come back here.
				MyApplication.getInstance(LoginActivity.this).getIMClientManager().setLocalUserInfo((RosterElementEntity) result);
				startActivity(new Intent(LoginActivity.this, PortalActivity.class));
				finish();
			}
			else
				WidgetUtils.showToast(LoginActivity.this, (String) result, WidgetUtils.ToastType.WARN);
		}
	}

	/**
	 * 注销登录：通知服务端（-2）并退出IM（后台进行，完成后回调afterLogout，可为null），
	 * 清空当前用户，回到登录界面；needFinish为true时同时关闭activity。
	 */
	public static void doLogout(Activity activity, boolean needFinish, final Observer afterLogout)
	{
		IMClientManager imm = MyApplication.getInstance(activity).getIMClientManager();
		RosterElementEntity u = imm.getLocalUserInfo();
		final LogoutInfo info = new LogoutInfo();
		// With no stored user the uid stays null and the server call below is skipped, but the IM
		// logout still runs.
		info.setUid(u == null ? null : u.getUser_uid());
		info.setDeviceInfo(Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
		// Network work runs on its own thread, and afterLogout is called on that thread, not the
		// main thread, with null arguments.
		new Thread("logout") {
			@Override
			public void run() {
				if (info.getUid() != null)
					HttpRestHelper.submitLogoutToServer(info);
				ClientCoreSDK.getInstance().logout();
				if (afterLogout != null)
					afterLogout.update(null, null);
			}
		}.start();
		// The user is cleared at once, before the background logout finishes, so the new login
		// screen starts with no user.
		imm.setLocalUserInfo(null);

		// CLEAR_TASK together with NEW_TASK empties the current task, leaving LoginActivity as its
		// only screen.
		activity.startActivity(new Intent(activity, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
		if (needFinish)
			activity.finish();
	}

	/** 退出系统：退出IM（不在主线程上做网络操作，最多等2秒）、清空当前用户；killProcess为true时结束本进程。 */
	public static void systemExit(Context context, boolean killProcess)
	{
		Thread t = new Thread("exit") {
			@Override
			public void run() {
				ClientCoreSDK.getInstance().logout();
			}
		};
		t.start();
		try
		{
			// Waits at most 2000 ms. If the logout is still running, the user is cleared anyway,
			// and killProcess may end the thread.
			t.join(2000);
		}
		catch (InterruptedException e)
		{
		}
		MyApplication.getInstance(context).getIMClientManager().setLocalUserInfo(null);
		if (killProcess)
			Process.killProcess(Process.myPid());
	}
}
