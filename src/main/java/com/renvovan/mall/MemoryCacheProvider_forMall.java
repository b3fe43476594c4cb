/*
 * Caches arrays of IdName per integer key, loading them by sending a select statement to the
 * server through MallGlobal. One process-wide instance is created lazily. Each getInstance call
 * replaces its stored context with the application context, which the loader uses to reach the
 * host. Both methods are synchronized, so one slow server read blocks every other caller of
 * getCachableComboItems.
 */
package com.renvovan.mall;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.eva.epc.common.dto.IdName;
import com.eva.framework.dto.DataFromClient;
import com.eva.framework.dto.DataFromServer;

import java.util.HashMap;
import java.util.Vector;

/**
 * 商城的内存缓存：下拉框等用的（id, 名称）数据项，从服务端读取（0-22：执行查询SQL）后按key保存在内存中。
 */
public class MemoryCacheProvider_forMall
{
	private static MemoryCacheProvider_forMall instance = null;

	private final HashMap<Integer, IdName[]> comboItems = new HashMap<Integer, IdName[]>();
	private Context context;

	public static synchronized MemoryCacheProvider_forMall getInstance(Activity context)
	{
		if (instance == null)
			instance = new MemoryCacheProvider_forMall();
		// Only the application context is kept, so the cache does not keep the calling Activity
		// alive.
		instance.context = context.getApplicationContext();
		return instance;
	}

	/**
	 * 表table中的（id, 名称）数据项：fields为"id字段,名称字段"，where和order为条件和排序（可为空）。
	 * useCache为true时，已按key缓存的数据项直接返回；否则从服务端读取并按key缓存。读取失败时返回null。
	 * 须在后台线程中调用。
	 */
	@SuppressWarnings("unchecked")
	public synchronized IdName[] getCachableComboItems(int key, String table, String fields, String where, String order, boolean useCache)
	{
		IdName[] items = comboItems.get(key);
		if (useCache && items != null)
			return items;

		// For example, fields "id,name", table "t", a blank where and order "name" give "select
		// id,name from t order by name".
		String sql = "select " + fields + " from " + table
				+ (where == null || where.trim().length() == 0 ? "" : " where " + where)
				+ (order == null || order.trim().length() == 0 ? "" : " order by " + order);
		DataFromServer r = MallGlobal.getMallProviderInstance(context).getRobotimeMall()
				.sendObjToServer(DataFromClient.n().setProcessorId(0).setJobDispatchId(FWBaseProcessor.JobDispatchConst.GET_DATA).setOldData(sql));
		if (r == null || !r.isSuccess())
		{
			Log.w(MemoryCacheProvider_forMall.class.getSimpleName(), "读取" + table + "失败：" + (r == null ? null : r.getReturnValue()));
			return null;
		}

		// Each returned row needs at least two columns: column 0 becomes the id and column 1 the
		// name. A failed read returns early and leaves any earlier array for this key in the
		// cache.
		Vector<Vector<String>> rows = (Vector<Vector<String>>) r.getReturnValue();
		items = new IdName[rows.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = new IdName(rows.get(i).get(0), rows.get(i).get(1));
		comboItems.put(key, items);
		return items;
	}
}
