/* Stand-in for the maker's in-house framework (com.eva.framework.utils): serial numbers, unique per
 * key, kept in the table esys_sn so that they survive a restart. */
package com.eva.framework.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import com.eva.framework.dbpool.DBShell;

public class SNHelper
{
	/** Reserves count numbers for the key and returns the first of them. */
	static synchronized long next(String key, int count) throws Exception
	{
		try (Connection c = new DBShell().getConnection())
		{
			c.setAutoCommit(false);
			try (PreparedStatement ins = c.prepareStatement("insert ignore into esys_sn(sn_key,sn_value) values(?,0)");
				 PreparedStatement upd = c.prepareStatement("update esys_sn set sn_value=sn_value+? where sn_key=?");
				 PreparedStatement sel = c.prepareStatement("select sn_value from esys_sn where sn_key=?"))
			{
				ins.setString(1, key);
				ins.executeUpdate();
				upd.setInt(1, count);
				upd.setString(2, key);
				upd.executeUpdate();
				sel.setString(1, key);
				try (ResultSet rs = sel.executeQuery())
				{
					rs.next();
					long last = rs.getLong(1);
					c.commit();
					return last - count + 1;
				}
			}
			catch (Exception e)
			{
				c.rollback();
				throw e;
			}
		}
	}

	public static String getSN(String key) throws Exception
	{
		return String.valueOf(next(key, 1));
	}

	public static String[] getMultiSN(String key, int count) throws Exception
	{
		long first = next(key, count);
		String[] sns = new String[count];
		for (int i = 0; i < count; i++)
			sns[i] = String.valueOf(first + i);
		return sns;
	}
}
