/*
 * Small static helpers: a circular crop of a bitmap and the current time in milliseconds.
 */
package com.renvovan.rainbowchat.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * 常用工具方法。
 */
public class ToolKits
{
	/** 把图片裁成圆形（以短边为直径，居中）；bitmap为null时返回null */
	public static Bitmap toRound(Context context, Bitmap bitmap)
	{
		if (bitmap == null)
			return null;
		// The diameter is the shorter side, so the longer side is cut equally at both ends.
		int d = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap out = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		android.graphics.Matrix m = new android.graphics.Matrix();
		// Shifts the shader so the crop is centred. A 200x100 bitmap gives d=100 and a shift of
		// (-50, 0).
		m.setTranslate(-(bitmap.getWidth() - d) / 2f, -(bitmap.getHeight() - d) / 2f);
		shader.setLocalMatrix(m);
		paint.setShader(shader);
		// Only pixels inside the circle are drawn; the rest of the ARGB_8888 output stays
		// transparent.
		new Canvas(out).drawCircle(d / 2f, d / 2f, d / 2f, paint);
		return out;
	}

	/** 当前时间（毫秒） */
	public static long getTimeStamp()
	{
		return System.currentTimeMillis();
	}
}
