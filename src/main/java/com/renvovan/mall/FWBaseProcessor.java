/*
 * Server-side base processor: process serves only JobDispatchConst.GET_DATA, and runs a query only
 * when its whitespace-normalized text matches an allow-listed statement. Static helpers read
 * esys_conf rows into DBConfDTO objects cached per conf_id. getONAuto and getMultiONAuto use that
 * config to decide whether to replace caller-supplied numbers with generated ones. Every static
 * helper uses the static db set by the most recent constructor call, so a processor must be
 * constructed before they are used.
 */
package com.renvovan.mall;

import com.eva.epc.common.util.ESerializable;
import com.eva.framework.Processor;
import com.eva.framework.dbpool.DBShell;
import com.eva.framework.utils.EndsExceptionFactory;
import com.eva.framework.utils.ONHelper;
import com.eva.framework.utils.SNHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 框架级的集成了公共方法的处理器基类。<br>
 * 
 */
public class FWBaseProcessor implements Processor
{
	public interface JobDispatchConst
	{
		// 获取数据
		public static final int GET_DATA = 22;
	}
	
	/**
	 * 预置常量：自动编号。<br>
	 * <br>
	 * 请根据实际业务逻辑自由编辑。
	 * 
	 * FWBaseProcessor中定义的一些共用的方法，处理逻辑也应符合此编号。
	 * 
	 */
	public static final String PREDEFINE_AUTO = "AUTO";
	
	/**
	 * Every constructor overwrites this field, so all static helpers use the DBShell of the most
	 * recently constructed processor.
	 */
	public static DBShell db;
	
	private static String dbConfTableName = "esys_conf";
	
	/**
	 * Entries are added on first read and nothing here removes them, so later changes to an
	 * esys_conf row are not picked up.
	 */
	private static ConcurrentHashMap<String, DBConfDTO> dbConfCache = new ConcurrentHashMap<String, FWBaseProcessor.DBConfDTO>(); 
	
	/** 客户端可通过GET_DATA读取的数据（商城下拉框的（id, 名称）数据项），其它SQL语句一律不执行 */
	private static final List<String> GET_DATA_SQLS = Arrays.asList(
			"select country_id,country_name from sales_country where is_valid=1");
	
	
	public FWBaseProcessor()
	{
		this(new DBShell());
	}
	
	public FWBaseProcessor(DBShell db)
	{
		FWBaseProcessor.db = db;
	}
	
	@Override
	public Object process(int jobDispatcherId, int actionId, Object extra,
			Object data, User fromUser) throws Exception
	{
		switch (jobDispatcherId)
		{
			// 获取数据(执行GET_DATA_SQLS中的SQL语句)
			case JobDispatchConst.GET_DATA :
				// Trims the text and collapses whitespace runs to single spaces, so a statement
				// split over lines still matches; any other difference, including letter case, is
				// rejected.
				String sql = data.toString().trim().replaceAll("\\s+", " ");
				if(!GET_DATA_SQLS.contains(sql))
					throw new IllegalArgumentException("Not allowed: " + data);
				
				return db.queryData(sql);
		}
		
		// Reached for every dispatch id other than GET_DATA.
		throw EndsExceptionFactory.INVALID_JOB_DISPATCHER_ID(jobDispatcherId);
	}
	
	
	/**
	 * 获得数据库配置对象。
	 * 
	 * @param conf_id
	 *            参数ID
	 * @return DB配置对象
	 * @throws Exception
	 */
	public static DBConfDTO getDBConf(String conf_id) throws Exception
	{
		// A cache hit skips the query; only found rows are cached, so an unknown conf_id is
		// queried again on every call and yields null.
		DBConfDTO d = dbConfCache.get(conf_id);
		if(d == null)
		{
			// 获得这个配置项的具体值
			Vector v = db.queryData("select " + ESYS_CONF.conf_val + ","
					+ ESYS_CONF.default_val + "," + ESYS_CONF.other1 + ","
					+ ESYS_CONF.other2 + "," + ESYS_CONF.other3 + " from " + dbConfTableName
					+ " where " + ESYS_CONF.conf_id + "=?", new Object[]
			{ conf_id });
			if(v.size() <= 0)
				return null;
			
			// 将配置记录的初始化转为缓存对象
			Vector vContent = (Vector) v.get(0);
			d = new DBConfDTO();
			d.setConfId(conf_id);
			// Columns are read by position in the select order (conf_val, default_val, other1 to
			// other3), and toString is called on each, so every column must be non-null.
			d.setConfVal(vContent.get(0).toString());
			d.setDefaultVal(vContent.get(1).toString());
			d.setOther1(vContent.get(2).toString());
			d.setOther2(vContent.get(3).toString());
			d.setOther3(vContent.get(4).toString());
			// 加入缓存(利于下次加速访问)
			dbConfCache.put(conf_id, d);
		}
		
		return d;
	}
	
	/**
	 * 判断数据库配置是否为“自动”方式。<br>
	 * 如果数据库配置值为“自动”，则本方法直接自动生成编号返回；否则，原样并返回。<br>
	 * 注：本方法仅用于单个项的自动编号使用，当入库、更新时有多个单据项的编号要求时，
	 * 请用{@link #getMultiONAuto(String, String, String[], int)}。
	 * 
	 * @see #getMultiONAuto(String, String, String[], int);
	 * 
	 * @param conf_id
	 *            配置ID
	 * @param value
	 *            当前传入的原始值（通常页面已改用“自动”默认值，但是某些特殊业务，要求可能不一样，比如入库、转储时是自动，但是调整时要求手工录入）
	 * @return 自动生成的编号 或 原样返回
	 * @throws Exception
	 */
	public static String getONAuto(String conf_id, String prifix, String value)
			throws Exception
	{
		// Wraps the single value in an array and asks for one generated number.
		String[] results = getMultiONAuto(conf_id, prifix, new String[] {value}, 1);

		// When the config row is missing, getMultiONAuto returns the one-element input array, so
		// the caller gets its own value back.
		if(results == null || results.length <= 0)return null;
		
		return results[0];
	}
	
	/**
	 * 判断数据库配置是否为“自动”方式。<br>
	 * 如果数据库配置值为“自动”，则本方法直接自动生成编号返回；否则，原样并返回。<br>
	 * 注：本方法仅用于多个项的自动编号使用，当入库、更新时有多个单据项的编号要求时，请用本方法。
	 * 
	 * @see #getONAuto(String, String, String);
	 * 
	 * @param conf_id  数据库配置id
	 * @param prifix  数据库配置为“自动”时的编号前缀
	 * @param values  当前传入的原始值（通常页面已改用“自动”默认值，但是某些特殊业务，要求可能不一样，比如入库、转储时是自动，但是调整时要求手工录入）
	 * @param autoGenCount  当对应的数据库配置为“自动”时，要自动生成的编号的个数
	 * @return 自动生成的编号 或 原样返回
	 * @throws Exception
	 */
	public static String[] getMultiONAuto(String conf_id, String prifix, String[] values, int autoGenCount)
			throws Exception
	{
		// 获得事务编号的配置详情
		DBConfDTO c = getDBConf(conf_id);
		// An unknown conf_id leaves the values unchanged.
		if(c == null)
			// 没有这个参数，就忽略
			return values;
		
		// Numbers are generated only if conf_val is "AUTO" in any case and the first value is
		// null, blank or equal to default_val; e.g. conf_val "auto" with values {""} triggers
		// generation, while {"X1"} is kept.
		if(c != null 
				&& c.getConfVal().toUpperCase().equals(PREDEFINE_AUTO)
				&& (values == null || values.length == 0 || values[0] == null
						|| values[0].trim().length() == 0 || values[0].equals(c.getDefaultVal())))//只有没有输入
		{
			// 数据库配置：自动编号的类型，以实现统一化的编号。
			// 当前预定义的值为：0：自增（递增数字号），1：日期+个性前缀 + 4位以上编号。
			// 注：请根据需要自行定义值并实现相关代码。
			int ai_type = Integer.parseInt(c.getOther1());
			
			// 自增号
			if(ai_type == 0)
			{
				// 自动生成
				values = SNHelper.getMultiSN(prifix, autoGenCount);
			}
			// 日期+个性前缀 + 4位以上编号
			else if(ai_type == 1)
			{
				// 自动生成
				values = ONHelper.getMultiON(prifix, autoGenCount);
			}
		}
		
		// Returns the generated array of autoGenCount numbers, or the input unchanged when other1
		// parses to neither 0 nor 1; a non-numeric other1 makes parseInt throw.
		return values;
	}
	
	/**
	 * 数据库配置项的库表配置信息。
	 */
	public static interface ESYS_CONF
	{
		/**
		 * Column names used to build the getDBConf query; bz and gen_time are not selected there.
		 */
		String conf_id = "conf_id";
		String conf_val = "conf_val";
		String default_val = "default_val";
		String bz = "bz";
		String gen_time = "gen_time";
		// 特殊配置 
		String other1 = "other1";
		String other2 = "other2";
		String other3 = "other3";
	}

	/**
	 * 框架数据库配置项的对应POJO类。
	 */
	public static class DBConfDTO implements ESerializable
	{
		protected String conf_id;
		protected String conf_val;
		protected String default_val;
		/**
		 * getDBConf never fills bz, so it stays null on cached objects.
		 */
		protected String bz;
		protected String other1;
		protected String other2;
		protected String other3;
		
		public String getDefaultVal()
		{
			return default_val;
		}
		public void setDefaultVal(String default_val)
		{
			this.default_val = default_val;
		}
		public String getConfId()
		{
			return conf_id;
		}
		public String getConfVal()
		{
			return conf_val;
		}
		public void setConfVal(String confVal)
		{
			conf_val = confVal;
		}
		public void setConfId(String confId)
		{
			conf_id = confId;
		}
		public String getOther2()
		{
			return other2;
		}
		public void setOther2(String other2)
		{
			this.other2 = other2;
		}
		public String getOther3()
		{
			return other3;
		}
		public void setOther3(String other3)
		{
			this.other3 = other3;
		}
		public String getOther1()
		{
			return other1;
		}
		public void setOther1(String other1)
		{
			this.other1 = other1;
		}
		public String getBz()
		{
			return bz;
		}
		public void setBz(String bz)
		{
			this.bz = bz;
		}
	}
}
