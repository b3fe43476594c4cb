/* Stand-in for the maker's in-house framework (com.eva.framework.utils): order numbers, the date
 * (yyyyMMdd) followed by a serial of at least 4 digits that is unique per key (see SNHelper). */
package com.eva.framework.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ONHelper
{
	public static String getON(String key) throws Exception
	{
		return getMultiON(key, 1)[0];
	}

	public static String[] getMultiON(String key, int count) throws Exception
	{
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		long first = SNHelper.next(key, count);
		String[] ons = new String[count];
		for (int i = 0; i < count; i++)
			ons[i] = day + String.format("%04d", first + i);
		return ons;
	}
}
