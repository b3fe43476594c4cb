/* Stand-in for the maker's in-house framework (com.eva.framework.dbpool): plain JDBC access.
 * The connection comes from db.properties on the class path (url, user, password).
 * Every cell is read as a String ("" for NULL); update(..., true) runs all statements in one transaction.
 * update(...) answers whether the statements touched (matched) any row. */
package com.eva.framework.dbpool;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

public class DBShell
{
	public enum DBType { mySql, sqlServer }

	public static DBType DB_TYPE = DBType.mySql;

	private static Properties conf;

	public static boolean isMySQL()
	{
		return DB_TYPE == DBType.mySql;
	}

	public static boolean isSQLServer()
	{
		return DB_TYPE == DBType.sqlServer;
	}

	private static synchronized Properties getConf()
	{
		if (conf == null)
		{
			Properties p = new Properties();
			try (InputStream in = DBShell.class.getResourceAsStream("/db.properties"))
			{
				p.load(in);
				// The driver is registered from DBShell's own class loader, so DriverManager lets DBShell use it
				// also when that loader is not the one it first found drivers with (Robolectric's sandbox in the tests).
				Class.forName("org.mariadb.jdbc.Driver", true, DBShell.class.getClassLoader());
			}
			catch (Exception e)
			{
				throw new IllegalStateException("db.properties not readable from the class path", e);
			}
			conf = p;
		}
		return conf;
	}

	public Connection getConnection() throws SQLException
	{
		Properties p = getConf();
		return DriverManager.getConnection(p.getProperty("url"), p.getProperty("user"), p.getProperty("password"));
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException
	{
		if (params != null)
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
	}

	/** Rows as Vectors of String cells. */
	@SuppressWarnings("rawtypes")
	public Vector queryData(String sql) throws Exception
	{
		return queryData(sql, null);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Vector queryData(String sql, Object[] params) throws Exception
	{
		Vector rows = new Vector();
		try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql))
		{
			bind(ps, params);
			try (ResultSet rs = ps.executeQuery())
			{
				int n = rs.getMetaData().getColumnCount();
				while (rs.next())
				{
					Vector<String> row = new Vector<String>(n);
					for (int i = 1; i <= n; i++)
						row.add(rs.getString(i) == null ? "" : rs.getString(i));
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/** The cells of the first row, or null when there is none. */
	public String[] querySingleRowItems(String sql) throws Exception
	{
		return querySingleRowItems(sql, null);
	}

	public String[] querySingleRowItems(String sql, Object[] params) throws Exception
	{
		Vector<?> rows = queryData(sql, params);
		if (rows.isEmpty())
			return null;
		return ((Vector<?>) rows.get(0)).toArray(new String[0]);
	}

	/** The first cell of the first row, or null when there is none. */
	public String querySingleItem(String sql) throws Exception
	{
		return querySingleItem(sql, null);
	}

	public String querySingleItem(String sql, Object[] params) throws Exception
	{
		String[] row = querySingleRowItems(sql, params);
		return row == null || row.length == 0 ? null : row[0];
	}

	public String querySingleItem(String column, String table, String where) throws Exception
	{
		return querySingleItem("select " + column + " from " + table + (where == null ? "" : " where " + where));
	}

	public boolean update(String sql, Object[] params, boolean inTransaction) throws Exception
	{
		Vector<String> sqls = new Vector<String>();
		Vector<Object[]> ps = new Vector<Object[]>();
		sqls.add(sql);
		ps.add(params);
		return update(sqls, ps, inTransaction);
	}

	/** Runs the statements in order; with inTransaction they all take effect or none does. True when any row was touched. */
	@SuppressWarnings("rawtypes")
	public boolean update(Vector sqls, Vector params, boolean inTransaction) throws Exception
	{
		try (Connection c = getConnection())
		{
			c.setAutoCommit(!inTransaction);
			int rows = 0;
			try
			{
				for (int i = 0; i < sqls.size(); i++)
				{
					try (PreparedStatement ps = c.prepareStatement((String) sqls.get(i)))
					{
						bind(ps, params == null || i >= params.size() ? null : (Object[]) params.get(i));
						rows += ps.executeUpdate();
					}
				}
				if (inTransaction)
					c.commit();
				return rows > 0;
			}
			catch (Exception e)
			{
				if (inTransaction)
					c.rollback();
				throw e;
			}
		}
	}
}
