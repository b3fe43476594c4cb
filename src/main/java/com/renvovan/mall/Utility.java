/*
 * Mall helpers: a currency sign, a default product picture, and form encoding for web POST bodies.
 */
package com.renvovan.mall;

import com.system39.chat.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 商城的工具方法。
 */
public class Utility
{
	/** 默认的币种符号（币种"0"） */
	public static String DEFAULT_CURRENCY_TYPE_NAME = "＄";

	/** 商品的默认预览图 */
	public static int getDefaultGoodPreviewIconRes(String goodName)
	{
		// goodName is not used, so every product gets the same drawable.
		return R.drawable.common_mall_default_pic;
	}

	/** 把表单数据转成application/x-www-form-urlencoded文本：k1=v1&k2=v2（值为null时为空） */
	public static String convertMap2String(Map<?, ?> map)
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			for (Map.Entry<?, ?> e : map.entrySet())
			{
				if (sb.length() > 0)
					sb.append('&');
				// Keys and values are URL-encoded as UTF-8, so {"a b": "x&y", "c": null} becomes
				// "a+b=x%26y&c=". Pair order follows the map's iteration order.
				sb.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
					.append(e.getValue() == null ? "" : URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
			}
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
		return sb.toString();
	}
}
