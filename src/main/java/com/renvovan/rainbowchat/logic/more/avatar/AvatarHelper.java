/*
 * Derives the avatar cache directory and download URLs, and pops up a dialog that shows a user's
 * full-size avatar through ShowUserAvatar.
 */
package com.renvovan.rainbowchat.logic.more.avatar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import com.renvovan.rainbowchat.MyApplication;

/**
 * 用户头像：本地缓存目录、从服务端下载的地址.
 */
public class AvatarHelper
{
	/** 头像的本地缓存目录（应用缓存目录下的avatar/，带末尾/） */
	public static String getUserAvatarSavedDirHasSlash(Context context)
	{
		// The trailing slash lets callers append a file name directly.
		return context.getCacheDir().getAbsolutePath() + "/avatar/";
	}

	/** 用户头像的下载地址（/UserAvatarDownloader，action=ad） */
	public static String getUserAvatarDownloadURL(Context context, String uid)
	{
		// The uid is appended without URL encoding, so it must already be URL-safe.
		return MyApplication.AVATAR_DOWNLOAD_CONTROLLER_URL_ROOT + "?action=ad&user_uid=" + uid;
	}

	/**
	 * 在对话框中显示用户头像的原图（点击关闭）：有本地缓存时用缓存，否则从服务端下载（同ShowUserAvatar）.
	 *
	 * @param onDismiss 对话框关闭时的回调，可为null
	 */
	public static void showAvatarImage(Activity activity, String uid, DialogInterface.OnDismissListener onDismiss)
	{
		final Dialog dialog = new Dialog(activity);
		ImageView view = new ImageView(activity);
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.setOnDismissListener(onDismiss);
		// ShowUserAvatar fills the view before the dialog is shown. Tapping the image dismisses
		// the dialog, which then runs onDismiss.
		new ShowUserAvatar(activity, uid, view, false, 0, 0).showCahedAvatar();
		dialog.show();
	}
}
