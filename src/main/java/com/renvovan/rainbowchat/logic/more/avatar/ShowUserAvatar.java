/*
 * Shows a user's avatar in an ImageView through AsyncBitmapLoader, which is given AvatarHelper's
 * avatar save directory and the user's download URL. Construction only stores the arguments.
 * showCahedAvatar does the work and can be called again with the same settings.
 */
package com.renvovan.rainbowchat.logic.more.avatar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.eva.android.widget.AsyncBitmapLoader;

/**
 * 在ImageView中显示用户头像：本地缓存目录中有时用缓存，否则从服务端下载（并缓存）后显示；
 * 用户没有头像时ImageView不变.
 */
public class ShowUserAvatar
{
	private final Activity activity;
	private final String uid;
	private final ImageView view;
	/** true时不用本地缓存，总是重新下载（头像换过后） */
	private final boolean enforceDownload;
	private final int width;
	private final int height;

	public ShowUserAvatar(Activity activity, String uid, ImageView view, boolean enforceDownload, int width, int height)
	{
		this.activity = activity;
		this.uid = uid;
		this.view = view;
		this.enforceDownload = enforceDownload;
		this.width = width;
		this.height = height;
	}

	public void showCahedAvatar()
	{
		// A bitmap returned at once is set right away below. Otherwise the callback sets the
		// ImageView it is handed when loading ends. enforceDownload, width and height go to the
		// loader unchanged.
		Bitmap b = new AsyncBitmapLoader(AvatarHelper.getUserAvatarSavedDirHasSlash(activity)).loadBitmap(view
				, AvatarHelper.getUserAvatarDownloadURL(activity, uid), null, new AsyncBitmapLoader.ImageCallBack()
		{
			@Override
			public void imageLoad(ImageView imageView, Bitmap bitmap)
			{
				imageView.setImageBitmap(bitmap);
			}
		}, null, width, height, enforceDownload);
		// A null return leaves the view as it was until the callback runs.
		if (b != null)
			view.setImageBitmap(b);
	}
}
