/* Stand-in for the maker's in-house framework (com.eva.framework.utils): MD5 as 32 hex digits. */
package com.eva.framework.utils;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5Helper
{
	public static String GetMD5_32(String s)
	{
		return DigestUtils.md5Hex(s.getBytes(StandardCharsets.UTF_8));
	}
}
