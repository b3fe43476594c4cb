/*
 * Keeps active groups (g_status=1) from group_base in memory, keyed by g_id, as GroupInfo4Cache
 * objects built from the g_id and g_name columns. reloadAllFromDB() clears the map, runs one query
 * for all active groups and marks the cache ready only when the query and parsing finish.
 * reloadOneFromDB() re-queries one group and either replaces its entry or drops it when the group
 * is no longer found. Both use constructSQL() for the query and parseObjectFromVector() for each
 * row, and the base class get() triggers the full load lazily.
 */
package com.renvovan.rainbowchat.cache;

import com.eva.framework.utils.LoggerFactory;
import com.renvovan.rainbowchat.cache.dto.GroupInfo4Cache;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本类为群基本信息缓存提供者。
 */
public class GroupsInfoCacheProvider extends ChacheProviderRoot<GroupInfo4Cache> {

    /**
     * Controls the per-row parse logging in both reload methods; debug output in the inherited
     * get() follows isDebugable() instead.
     */
    public static boolean DEBUG = true;

    private final static String TAG = "【群信息高速缓存】";

    /** 本类可能存在多线程环境，所以使用ConcurrentHashMap是必要的 */
    private ConcurrentHashMap<String, GroupInfo4Cache> groupsInfo = new ConcurrentHashMap<String, GroupInfo4Cache>();

    /** 本类的单例 */
    private static GroupsInfoCacheProvider instance = null;

    /**
     * 构造方法goes here.
     */
    private GroupsInfoCacheProvider() {

    }


    /**
     * 获得本类的单例对象。
     *
     * @return GroupsInfoCacheProvider
     */
    public static GroupsInfoCacheProvider getInstance() {
        if (instance == null)
            instance = new GroupsInfoCacheProvider();

        return instance;
    }

    /**
     * 构造用以从DB中获取对应数据项的SQL语句。
     *
     * @param gid 本参数为null时，即表示获取所有数据项的SQL，否则为获取单个数据项的SQL
     * @return 用以从DB中获取对应数据项的SQL语句
     */
    private String constructSQL(String gid) {
        StringBuilder sb = new StringBuilder();
        sb.append("select g_id,g_name from group_base where g_status=1");
        if (gid != null)
            // 单引号需转义，防止SQL注入
            sb.append(" and g_id='" + gid.replace("'", "''") + "'");
        return sb.toString();
    }

    @Override
    protected String getTAG() {
        return TAG;
    }

    @Override
    protected boolean isDebugable() {
        // Reads the DEBUG flag of UsersInfoCacheProvider, not this class's DEBUG field.
        return UsersInfoCacheProvider.DEBUG;
    }

    @Override
    public void reloadAllFromDB() {
        LoggerFactory.getLog().debug(TAG + "-----------------------------START---------------------------");
        LoggerFactory.getLog().debug(TAG + "全部群信息缓存从DB载入 【START】");
        long initStart = System.currentTimeMillis();

        // 第一步：全部缓存数据清空
        this.removeAll();

        // 第二步：从数据库查询群信息并填充缓存
        try
        {
            // If this query or a row's parse throws, the catch below logs it and cacheReady stays
            // false from removeAll(), so the map may be left partly filled and the next get() runs
            // a full reload again.
            Vector<Vector> vector = db.queryData(constructSQL(null));
            for (Vector v : vector) {
                GroupInfo4Cache g = parseObjectFromVector(v);
                if(DEBUG)
                    LoggerFactory.getLog().debug(TAG + " ...正在解析g=" + g.toString());
                // Keyed by the parsed g_id, which is the first selected column.
                this.groupsInfo.put(g.getGid(), g);
            }

            this.cacheReady = true;

            LoggerFactory.getLog().debug(TAG + "全部群信息缓存从DB载入完成，共解析" + vector.size()
                    + "行原始数据，最终缓存数：" + this.groupsInfo.size()
                    + "，耗时：" + (System.currentTimeMillis() - initStart) + " 毫秒。");
        }
        catch (Exception e) {
            LoggerFactory.getLog().warn(TAG + e.getMessage(), e);
        }

        LoggerFactory.getLog().debug(TAG + "全部群信息缓存从DB载入 【END】");
        LoggerFactory.getLog().debug(TAG + "-----------------------------END----------------------------");
    }

    @Override
    public void reloadOneFromDB(String key) {
        LoggerFactory.getLog().debug(TAG + "-----------------------------START---------------------------");
        LoggerFactory.getLog().debug(TAG + "群" + key + "的基本信息缓存从DB载入 【START】");
        long start = System.currentTimeMillis();

        // 第一步：从数据库查询群信息并填充缓存
        try
        {
            Vector<Vector> vector = db.queryData(constructSQL(key));

            // 找到了当前名字对应数据项
            if (vector.size() > 0) {
                GroupInfo4Cache g = parseObjectFromVector(vector.get(0));
                if(DEBUG)
                    LoggerFactory.getLog().debug(TAG + "\t...正在解析g=" + g.toString());
                // Stored under the requested key, which equals g_id because the query filtered on
                // it; cacheReady is left unchanged here.
                this.groupsInfo.put(key, g);
            }
            // 没有找到则删除对应项
            else {
                // A group that is missing or no longer has g_status=1 is dropped, so get() stops
                // returning its old data.
                remove(key);
                if(DEBUG)
                    LoggerFactory.getLog().debug(TAG + "\t...数据库中没有查到群" + key + "的群信息数据.【NO】");
            }

            LoggerFactory.getLog().debug(TAG + "群" + key + "的基本信息缓存从DB载入完成，耗时："
                    + (System.currentTimeMillis() - start) + " 毫秒。");
        }
        catch (Exception e) {
            LoggerFactory.getLog().warn(TAG + e.getMessage(), e);
        }

        LoggerFactory.getLog().debug(TAG + "群" + key + "的基本信息缓存从DB载入 【END】");
        LoggerFactory.getLog().debug(TAG + "-----------------------------END----------------------------");
    }

    @Override
    protected Map<String, GroupInfo4Cache> getCachesMap() {
        return this.groupsInfo;
    }

    /**
     * 将一个从DB中查询出来的原始对象解析成本缓存自己需要的对象。
     *
     * @param row 从DB中一次queryData()返回的一行数据
     * @return 本缓存中原始对象（本例为群信息）
     */
    private GroupInfo4Cache parseObjectFromVector(Vector row) {
        int i = 0;
        // Java evaluates arguments left to right, so i++ reads index 0 (g_id) then index 1
        // (g_name), matching the select column order.
        return GroupInfo4Cache.create(
                (String) row.get(i++),
                (String) row.get(i++)
        );
    }

}
