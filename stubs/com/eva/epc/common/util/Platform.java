/* Stand-in for the maker's in-house framework (com.eva.epc): which OS the program runs on. */
package com.eva.epc.common.util;

public class Platform
{
	public static boolean isWindows()
	{
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}
}
