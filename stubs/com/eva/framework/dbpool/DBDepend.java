/* Stand-in for the maker's in-house framework (com.eva.framework.dbpool): SQL pieces that depend on
 * the database type. */
package com.eva.framework.dbpool;

public class DBDepend
{
	public static String getDefaultDatetimeFunc()
	{
		return DBShell.isSQLServer() ? "getdate()" : "now()";
	}

	public static String getNVLFunc(String expr, String fallback)
	{
		return (DBShell.isSQLServer() ? "isnull(" : "ifnull(") + expr + "," + fallback + ")";
	}
}
