/* Stand-in for the maker's in-house framework (com.eva.epc): small string and number helpers. */
package com.eva.epc.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;

public class CommonUtils
{
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/** The stored form of a password: MD5 (hex) of the password followed by the salt. */
	public static String encyptPassword(String password, String salt)
	{
		String s = (password == null ? "" : password) + (salt == null ? "" : salt);
		return DigestUtils.md5Hex(s.getBytes(StandardCharsets.UTF_8));
	}

	public static boolean isStringEmpty(String s)
	{
		return isStringEmpty(s, false);
	}

	public static boolean isStringEmpty(String s, boolean trim)
	{
		return s == null || (trim ? s.trim() : s).length() == 0;
	}

	public static boolean isEmail(String s)
	{
		return s != null && EMAIL.matcher(s).matches();
	}

	public static String getRandomStr2(int length)
	{
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		return sb.toString();
	}

	public static int getIntValue(String s)
	{
		return getIntValue(s, 0);
	}

	public static int getIntValue(String s, int defaultValue)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	public static long getLongValue(String s)
	{
		try
		{
			return Long.parseLong(s.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/** e.g. 1536 bytes with 2 decimals gives "1.5KB". */
	public static String getConvenientFileSize(long size, int decimals)
	{
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		BigDecimal v = BigDecimal.valueOf(size);
		int u = 0;
		while (v.compareTo(BigDecimal.valueOf(1024)) >= 0 && u < units.length - 1)
		{
			v = v.divide(BigDecimal.valueOf(1024));
			u++;
		}
		return v.setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + units[u];
	}

	public static String truncString(String s, int maxLength, String suffix)
	{
		if (s == null || s.length() <= maxLength)
			return s;
		return s.substring(0, maxLength) + (suffix == null ? "" : suffix);
	}
}
