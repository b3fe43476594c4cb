/*
 * Lets the signed-in user replace their avatar. A long press on the avatar view starts an image
 * picker through the parent activity, which must forward its result to onParantActivityResult. The
 * picked image is re-encoded as JPEG and posted as multipart form data on a background task. On
 * success the new file name is recorded and the avatar redrawn; any error gives a failure toast.
 */
package com.renvovan.rainbowchat.logic.more.avatar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 更换当前用户的头像：长按父视图中的头像（main_more_settings_avatarView）选一张图片，选回的图片
 * （由父Activity的onActivityResult转给onParantActivityResult）转为JPEG后上传到/UserAvatarUploader
 * （表单字段user_uid、file_name、token和文件），成功后重新下载显示新头像.
 */
public class ProfileAvatarChangeWrapper
{
	private final static String TAG = ProfileAvatarChangeWrapper.class.getSimpleName();

	/** 选图片的请求码（父Activity自己的请求码须与之不同） */
	public final static int REQUEST_CODE_PICK_IMAGE = 3;

	private final Activity parentActivity;
	private final ImageView avatarView;

	public ProfileAvatarChangeWrapper(Activity parentActivity, View parentView)
	{
		this.parentActivity = parentActivity;
		this.avatarView = (ImageView) parentView.findViewById(R.id.main_more_settings_avatarView);
		avatarView.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				ProfileAvatarChangeWrapper.this.parentActivity.startActivityForResult(
						new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_CODE_PICK_IMAGE);
				return true;
			}
		});
	}

	public void onParantActivityResult(int requestCode, int resultCode, Intent data)
	{
		final RosterElementEntity u = MyApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo();
		// Other request codes, cancelled picks, missing data and a missing signed-in user are all
		// ignored, so the parent can forward every result here.
		if (requestCode != REQUEST_CODE_PICK_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null || u == null)
			return;
		final Uri image = data.getData();
		new AsyncTask<Object, Integer, String>()
		{
			@Override
			protected String doInBackground(Object... params)
			{
				// The name is uid, underscore, current milliseconds and ".jpg", for example
				// 1001_<millis>.jpg. The task returns this name on success and null on any
				// failure.
				String fileName = u.getUser_uid() + "_" + System.currentTimeMillis() + ".jpg";
				try
				{
					return upload(toJpeg(image), u.getUser_uid(), fileName, u.getToken()) ? fileName : null;
				}
				catch (Exception e)
				{
					Log.w(TAG, "头像上传失败：" + e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(String fileName)
			{
				if (fileName != null)
				{
					// Only the in-memory user entity is updated before ShowUserAvatar redraws the
					// view.
					u.setUserAvatarFileName(fileName);
					new ShowUserAvatar(parentActivity, u.getUser_uid(), avatarView, true, 120, 120).showCahedAvatar();
				}
				Toast.makeText(parentActivity, fileName != null ? R.string.user_info_update_success : R.string.user_info_update_failure, Toast.LENGTH_LONG).show();
			}
		}.execute();
	}

	/** 读出选中的图片，转为JPEG */
	private byte[] toJpeg(Uri image) throws Exception
	{
		Bitmap b;
		// The stream is closed before the bitmap is checked. decodeStream returns null for content
		// it cannot decode, and that null is turned into an exception so the task reports failure.
		try (InputStream in = parentActivity.getContentResolver().openInputStream(image))
		{
			b = BitmapFactory.decodeStream(in);
		}
		if (b == null)
			throw new IllegalArgumentException("不是图片：" + image);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality is 90 of 100. Every picked format, PNG included, is re-encoded so it matches the
		// .jpg name and the image/jpeg part type.
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** multipart/form-data上传；服务端答200时为true */
	private static boolean upload(byte[] jpeg, String uid, String fileName, String token) throws Exception
	{
		String boundary = "----avatar" + System.currentTimeMillis();
		HttpURLConnection con = (HttpURLConnection) new URL(MyApplication.AVATAR_UPLOAD_CONTROLLER_URL_ROOT).openConnection();
		con.setConnectTimeout(15000);
		con.setReadTimeout(30000);
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = con.getOutputStream())
		{
			StringBuilder fields = new StringBuilder();
			String[][] values = { { "user_uid", uid }, { "file_name", fileName }, { "token", token } };
			// Each text field becomes "--boundary", CRLF, a Content-Disposition header naming the
			// field, a blank line, the value (null becomes empty) and CRLF.
			for (String[] f : values)
				fields.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(f[0])
						.append("\"\r\n\r\n").append(f[1] == null ? "" : f[1]).append("\r\n");
			fields.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
					.append(fileName).append("\"\r\nContent-Type: image/jpeg\r\n\r\n");
			out.write(fields.toString().getBytes(StandardCharsets.UTF_8));
			out.write(jpeg);
			// The CRLF ends the file part; then the boundary followed by two dashes marks the end
			// of the body.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		// getResponseCode waits for the server's reply. Only status 200 counts as success; I/O
		// errors propagate up to doInBackground.
		return con.getResponseCode() == HttpURLConnection.HTTP_OK;
	}
}
