/*
 * Caches group membership as a two-level map: group id to a map of member uid to
 * GroupMember4Cache, covering only groups with g_status=1 in group_base. reloadAllFromDB() clears
 * everything and rebuilds the nested maps from one query over group_members, marking the cache
 * ready only when it completes. reloadOneFromDB() rebuilds a single group's member map through
 * GroupChatProcessor.queryGroupMemberList() and swaps it in whole. get(gid) from the base class
 * returns the inner map, which callers then look up by uid, and printForDebug is overridden to
 * walk both levels.
 */
package com.renvovan.rainbowchat.cache;

import com.eva.framework.utils.LoggerFactory;
import com.renvovan.rainbowchat.cache.dto.GroupMember4Cache;
import com.renvovan.rainbowchat.http.logic.GroupChatProcessor;

import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 群组成员关系缓存提供者。
 * <p>
 * 本类容器的结构采用 < gid, members> 缓存的方式。
 */
public class GroupsMembersCacheProvider extends ChacheProviderRoot<ConcurrentHashMap<String, GroupMember4Cache>>
{
	/**
	 * Controls the per-row logging in reloadAllFromDB(); logging in get() follows isDebugable()
	 * instead.
	 */
	public static boolean DEBUG = true;

	private final static String TAG = "【群成员高速缓存】";

	/** 本类可能存在多线程环境，所以使用ConcurrentHashMap是必要的，群id ———— 该群的成员（uid ———— 成员信息） */
	private ConcurrentHashMap<String, ConcurrentHashMap<String, GroupMember4Cache>> groupsMembers = new ConcurrentHashMap<String, ConcurrentHashMap<String, GroupMember4Cache>>();

    /** 本类的单例 */
    private static GroupsMembersCacheProvider instance = null;

	/**
     * 构造方法goes here.
     */
	private GroupsMembersCacheProvider() {
    }

	/**
	 * 获得本类的单例对象。
	 * 
	 * @return GroupsMembersCacheProvider
	 */
	public static GroupsMembersCacheProvider getInstance() {
		if (instance == null)
			instance = new GroupsMembersCacheProvider();

		return instance;
	}

	@Override
	protected String getTAG() {
		return TAG;
	}

	@Override
	protected boolean isDebugable() {
		// Uses UsersInfoCacheProvider's DEBUG flag rather than the one declared here.
		return UsersInfoCacheProvider.DEBUG;
	}

	@Override
	public void reloadAllFromDB()
	{
		LoggerFactory.getLog().debug(TAG + "-----------------------------START---------------------------");
		LoggerFactory.getLog().debug(TAG + "全部群组缓存从DB载入 【START】");
		long initStart = System.currentTimeMillis();

		// 清空原先的全部缓存数据
		this.removeAll();

		// 构建全部分组的SQL语句
		StringBuilder group_members_sql = new StringBuilder()
				.append("select a.g_id,a.user_uid from group_members a ")
				.append(" where EXISTS (select 1 from group_base b where a.g_id=b.g_id and b.g_status=1) ")
				.append(" order by a.g_id");

		// 从数据库查询并填充缓存
		try
		{
			// On an exception the catch logs it and cacheReady stays false, so the next get()
			// triggers another full reload.
			Vector<Vector> vector = db.queryData(group_members_sql.toString());
			for (Vector v : vector) {
				
				int i = 0;
				String gid = (String)v.get(i++);
				String uid = (String)v.get(i++);

				
				// 调试信息
				if (DEBUG)
					LoggerFactory.getLog().debug(TAG + " ...正在解析gid="	+ gid + ", uid="+ uid);

				
				// 根据群组ID取出该群成员列表
				ConcurrentHashMap<String, GroupMember4Cache> group_members = this.groupsMembers.get(gid);
				// The first row seen for a gid creates its inner map, so rows
				// (g1,u1),(g1,u2),(g2,u1) give {g1:{u1,u2}, g2:{u1}}. Because each row looks up
				// its own group, this grouping does not depend on the order by. Groups without
				// members get no entry, so get() returns null for them.
				if(group_members == null)
				{
					group_members = new ConcurrentHashMap<String, GroupMember4Cache>();
					this.groupsMembers.put(gid, group_members);
				}
				// user_uid加进去，表示这个用户属于这个群
				group_members.put(uid, GroupMember4Cache.create(uid));
			}

			this.cacheReady = true;

			LoggerFactory.getLog().debug(TAG + "全部群组缓存从DB载入完成，共解析" + vector.size()+ "行原始数据，最终缓存群组数：" + this.groupsMembers.size()
						+ "，耗时：" + (System.currentTimeMillis() - initStart) + " 毫秒。");
		} 
		catch (Exception e) {
			LoggerFactory.getLog().warn(TAG + e.getMessage(), e);
		}

		LoggerFactory.getLog().debug(TAG + "全部群组缓存从DB载入 【END】");
		LoggerFactory.getLog().debug(TAG + "-----------------------------END----------------------------");
	}

	@Override
	public void reloadOneFromDB(String key)
	{
		LoggerFactory.getLog().debug(TAG + "-----------------------------START---------------------------");
		LoggerFactory.getLog().debug(TAG + "从DB重新载入群组" + key + "的缓存 【START】");
        long start = System.currentTimeMillis();

        try
        {
			// 复用GroupChatProcessor中查询群成员列表的方法
			ArrayList<GroupMember4Cache> group_members = GroupChatProcessor.queryGroupMemberList(key);
			
			ConcurrentHashMap<String, GroupMember4Cache> group_members_map = new ConcurrentHashMap<String, GroupMember4Cache>();
			for(GroupMember4Cache member : group_members)
			{
				group_members_map.put(member.getUser_uid(), member);
			}
			
			// Replacing the whole inner map means readers still holding the old map keep seeing
			// the old members. An empty result stores an empty map rather than removing the group,
			// and a failed query leaves the previous entry untouched.
			this.groupsMembers.put(key, group_members_map);
			
			LoggerFactory.getLog().debug(TAG + "群组" + key + "缓存从DB载入完成，共解析" + group_members.size() + "行原始数据，耗时："
					+ (System.currentTimeMillis() - start) + " 毫秒。");
		} 
        catch (Exception e) {
			LoggerFactory.getLog().warn(TAG + e.getMessage(), e);
		}

		LoggerFactory.getLog().debug(TAG + "从DB重新载入群组" + key + "的缓存 【END】");
		LoggerFactory.getLog().debug(TAG + "-----------------------------END----------------------------");
	}

	@Override
	protected Map<String, ConcurrentHashMap<String, GroupMember4Cache>> getCachesMap()
	{
		return this.groupsMembers;
	}

	@Override
	public void printForDebug()
    {
		for(String key : this.groupsMembers.keySet())
        {
			LoggerFactory.getLog().debug(TAG + "[DEBUG]***************** 正在打印群" + key + "的成员：");
			// The group may be removed between keySet() and get(); in that case the null branch
			// below reports it.
			this.printForDebug(key, this.groupsMembers.get(key));
        }
    }
	
	/**
	 * Logs each member of one group's map, or a missing-list message when the map is null, e.g.
	 * for a gid not in the cache.
	 */
	public void printForDebug(String gid, ConcurrentHashMap<String, GroupMember4Cache> group_members)
	{
		if(group_members != null)
		{
			for(String user_uid : group_members.keySet())
			{
				GroupMember4Cache c = group_members.get(user_uid);
				LoggerFactory.getLog().debug(TAG + "[DEBUG]........ 群" + gid + "中的成员有：" + c.toString());
			}
		}
		else
		{
			LoggerFactory.getLog().debug(TAG + "[DEBUG]!!!!!!!! 群" + gid + "的成员列表不存在！");
		}
	}

}
