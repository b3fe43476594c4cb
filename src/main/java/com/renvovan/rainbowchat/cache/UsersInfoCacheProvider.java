/*
 * Keeps an in-memory map from user uid to cached user info, built from the columns user_uid,
 * nickname and ios_device_token of users whose user_status is 1. reloadAllFromDB calls removeAll,
 * runs one query for every such user and parses each row into the map. reloadOneFromDB re-queries
 * a single uid and either replaces its entry or removes it when no row comes back. constructSQL
 * and parseObjectFromVector share one fixed column order. The base class reaches the map, the
 * debug flag and the log tag through the three overridden getters.
 */
package com.renvovan.rainbowchat.cache;

import com.eva.framework.utils.LoggerFactory;
import com.renvovan.rainbowchat.cache.dto.UserInfo4Cache;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 用户资料信息高速缓存Provider类实现。
 * <p>
 * 此类实现了将数据库中所有符合条件的用户信息读入高速缓存（内存），以空间换时间的方式提升访问用户信息的性能。
 * 注：使用时需要注意的地方是，对于在线数量特别高或者用户信息数据表记录特别多的场合，此缓存并不适合，因为它会占用过多
 * 的服务端内存（但如果只缓存如昵称和token等这样的字段还是可以接受的）。
 *
 */
public class UsersInfoCacheProvider extends ChacheProviderRoot<UserInfo4Cache>
{
	/** 所有用户信息缓存哈希表 */
	private ConcurrentHashMap<String, UserInfo4Cache> usersInfo = new ConcurrentHashMap<String, UserInfo4Cache>();
	
	/** 单例模式中的被自己实例化的单例对象（懒汉版本） */
	private static UsersInfoCacheProvider instance = null;
	
	/** 是否开启调试信息的打印 */
	public static boolean DEBUG = true;
	
	/** 调试信息上下文TAG常量 */
	private final static String TAG = "【用户信息高速缓存】";
	
	/**
	 * 私有构造器，目的是为了实现单例模式
	 */
	private UsersInfoCacheProvider()
	{
		super();
	}
	
	@Override
	public void reloadAllFromDB()
	{
		LoggerFactory.getLog().debug(TAG+"-----------------------------START---------------------------");
		LoggerFactory.getLog().debug(TAG+"全部用户信息缓存从DB载入 【START】");
		
		// 解析开始时间
		long genTimeStart = System.currentTimeMillis();
		
		// removeAll runs before the query, so anything it discards is not put back if the query
		// below fails.
		removeAll();
		
		try
		{
			// With a null uid, constructSQL adds no uid filter. Each element of the result is
			// itself a Vector, and parseObjectFromVector reads its first three elements.
			Vector<?> dbData = this.db.queryData(constructSQL(null));
			
			// 遍历所有原始数据行
			for(Object row : dbData)
			{
				// 把当前原始数据行解析为java格式的对象
				UserInfo4Cache userInfo = parseObjectFromVector((Vector<?>)row);
				
				if(UsersInfoCacheProvider.DEBUG)
					LoggerFactory.getLog().debug(TAG+" ...正在解析u="+userInfo.toString());
				
				// 以用户uid为key放入缓存哈希表
				usersInfo.put(userInfo.getUid(),  userInfo);
			}
			
			// 标识缓存已经完成加载
			this.cacheReady = true;
			// 计时结束
			long genTimeEnd = System.currentTimeMillis();
			
			// The two counts can differ: rows that share a uid collapse into one entry, because a
			// later put overwrites an earlier one.
			LoggerFactory.getLog().debug(TAG+"全部用户信息缓存从DB载入完成，共解析"+dbData.size()+"行原始数据，最终缓存数："+usersInfo.size()+"，耗时："+(genTimeEnd - genTimeStart)+" 毫秒。");
		}
		catch(Exception e)
		{
			// Failures are only logged. cacheReady is set only after the loop completes, so a load
			// that throws does not set it here.
			LoggerFactory.getLog().warn(TAG+e.getMessage(), e);
		}
		
		LoggerFactory.getLog().debug(TAG+"全部用户信息缓存从DB载入 【END】");
		LoggerFactory.getLog().debug(TAG+"-----------------------------END----------------------------");
	}
	
	@Override
	public void reloadOneFromDB(String userUid)
	{
		LoggerFactory.getLog().debug(TAG+"-----------------------------START---------------------------");
		LoggerFactory.getLog().debug(TAG+"用户"+userUid+"的用户信息缓存从DB载入 【START】");
		
		// 解析开始时间
		long genTimeStart = System.currentTimeMillis();
		
		try
		{
			// 查询1条记录的表数据（此处参数userUid不为null哦，否则本任务就是reloadAll了）
			Vector<?> dbData = this.db.queryData(constructSQL(userUid));
			
			// An empty result means no row has this uid with user_status 1. The else branch then
			// drops any stale entry instead of keeping it.
			if(dbData.size() > 0)
			{
				// 把当前原始数据行解析为java格式的对象（注意：此处取0号元素哦，因为正常情况下只有一条记录）
				UserInfo4Cache userInfo = parseObjectFromVector((Vector<?>)dbData.get(0));
				
				if(UsersInfoCacheProvider.DEBUG)
					LoggerFactory.getLog().debug(TAG+"\t...正在解析u="+userInfo.toString());
				
				// 以用户uid为key放入缓存哈希表
				usersInfo.put(userUid, userInfo);
			}
			else
			{
				remove(userUid);
				
				if(UsersInfoCacheProvider.DEBUG)
					LoggerFactory.getLog().debug(TAG+"\t...数据库中没有查到用户"+userUid+"的用户信息数据.【NO】");
			}
			
			// 计时结束
			long genTimeEnd = System.currentTimeMillis();
			
			LoggerFactory.getLog().debug(TAG+"用户"+userUid+"的用户信息缓存从DB载入完成，耗时："+(genTimeEnd - genTimeStart)+" 毫秒。");
		}
		catch(Exception e)
		{
			LoggerFactory.getLog().warn(TAG+e.getMessage(), e);
		}
		
		LoggerFactory.getLog().debug(TAG+"用户"+userUid+"的用户信息缓存从DB载入 【END】");
		LoggerFactory.getLog().debug(TAG+"-----------------------------END----------------------------");
	}

	@Override
	protected Map<String, UserInfo4Cache> getCachesMap()
	{
		// Returns the live map rather than a copy, so the base class works on the same entries the
		// reload methods fill.
		return this.usersInfo;
	}
	
	@Override
	protected boolean isDebugable()
	{
		return UsersInfoCacheProvider.DEBUG;
	}
	
	@Override
	protected String getTAG()
	{
		return TAG;
	}
	
	/**
	 * 把从数据库查询到的原始数据解析为java对象。
	 * 注意：查询时的字段顺序需要与此处一致哦。
	 * 
	 * @param dbData
	 * @return
	 */
	private UserInfo4Cache parseObjectFromVector(Vector<?> dbData)
	{
		// Positions 0, 1 and 2 follow the select order in constructSQL and are cast to String. If
		// a column type or the order changes, this cast fails or fields land in the wrong place.
		return UserInfo4Cache.create(
				(String)dbData.get(0),
				(String)dbData.get(1),
				(String)dbData.get(2)
		);
	}
	
	/**
	 * 构造用户信息高速缓存在初次加载或刷新时需要的SQL语句（即从数据库取全部或某个用户信息字段的SQL语句）。
	 * 注意：如果此处查询的字段有变化哦，则相对应地更改parseObjectFromVector(Vector)方法，因为它
	 * 需要与此处的SQL信息（比如字段顺序等）一致。
	 * 
	 * @param userUid	指定刷新哪个用户，为空则更新所有用户
	 * @return
	 * @see #parseObjectFromVector(Vector)
	 */
	private String constructSQL(String userUid)
	{
		StringBuilder sql = new StringBuilder();
		
		// 注意sql语句字段的顺序必须和parseObjectFromVector方法中数据库数据解析保持一致哦！
		sql.append("select user_uid,nickname,ios_device_token");
		sql.append(" from missu_users");
		sql.append(" where user_status=1");
		// With a uid, the value is quoted after backslashes and single quotes are doubled; for
		// example, O'Neil becomes 'O''Neil'. With null, every active user is selected.
		if(userUid != null)
		{
			// 以字符串字面量形式拼入并转义，防止SQL注入
			sql.append(" and user_uid='"+userUid.replace("\\", "\\\\").replace("'", "''")+"'");
		}
		
		return sql.toString();
	}

	/***
	 * 构造一个用户信息高速缓存实现类的单例对象。
	 * 
	 * @return
	 */
	public static UsersInfoCacheProvider getInstance()
	{
		if(instance == null)
			instance = new UsersInfoCacheProvider();
		return instance;
	}

}
