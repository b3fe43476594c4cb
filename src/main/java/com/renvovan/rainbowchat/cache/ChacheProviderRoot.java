/*
 * Defines the shared lazy-loading flow for in-memory caches keyed by string: subclasses supply the
 * map, the tag, the debug flag and the two DB reload methods, while this class provides lookup,
 * removal and debug printing on top of them. get() first calls the synchronized checkForReady(),
 * which runs init() and thus reloadAllFromDB() while cacheReady is false. A subclass must set
 * cacheReady to true after a successful full load, or every lookup reloads again.
 */
package com.renvovan.rainbowchat.cache;

import com.eva.framework.dbpool.DBShell;
import com.eva.framework.utils.LoggerFactory;

import java.util.Map;

/**
 * 本类为高速缓存对外的统一接口（由相应的实现类负责真实的数据获取和缓存功能）。
 * 
 * @param <T> 本高速缓存的原始对象类型
 */
abstract public class ChacheProviderRoot<T> {

	/** 共用的DB操作实例 */
	protected static DBShell db = new DBShell();

	/** 本缓存当前是否已经纳入缓存中（true表示可供正常使用，否则重新构建之） */
	protected boolean cacheReady = false;

	/**
	 * 重新从DB中载入所有缓存钥对数据项。
	 * <b>特别注意</b>：在此方法中会清空先前的所有数据。
	 * 
	 * @see #reloadOneFromDB(String)
	 */
	public abstract void reloadAllFromDB();

	/**
	 * 重新从DB中载入一个缓存钥对数据项。并会覆盖内存中已有的同名缓存项。
	 * 
	 * @param key
	 * @see #reloadAllFromDB()
	 */
	public abstract void reloadOneFromDB(String key);
	
	/** 获得在缓存时使用的TAG */
	protected abstract String getTAG();

	/** 是否调试时要在控制台打印调试信息 */
	protected abstract boolean isDebugable();
	
	/** 获得本缓存真实使用的集合对象 */
	protected abstract Map<String, T> getCachesMap();

	/**
	 * 初始化工作：从DB中重新载入全部缓存数据。
	 * 
	 * @see #checkForReady()
	 */
	public void init() {
		LoggerFactory.getLog().debug(getTAG() + "缓存提供者马上开始init >>>>>>>>>>>");
		reloadAllFromDB();
	}

	/**
	 * 将内部高速缓存清空。
	 * 注意：该操作仅是清空内部缓存中的数据项（实现类为相应的集合对象，只是将之clear()），
	 * 并不会重置该集合对象本身。
	 */
	public void removeAll() {
		getCachesMap().clear();
		// Clearing the flag makes the next get() rebuild the whole cache through checkForReady().
		cacheReady = false;
	}

	/**
	 * 从缓存中删除指定key的缓存数据项。
	 * @param key
	 */
	public void remove(String key) {
		this.getCachesMap().remove(key);
		LoggerFactory.getLog().debug(getTAG() + "已从高速缓存中成功移除key=" + key + "的缓存。");
	}

	/**
	 * 根据key检索缓存中的对象。
	 * <b>注意</b>：如果该方法前没有主动调用init()，它则会自动尝试重新加载全部缓存。
	 * 
	 * @param key
	 * @return
	 * @see #init()
	 * @see #reloadAllFromDB()
	 * @see #checkForReady()
	 */
	public T get(String key) {
		// 第一步：如果全部缓存尚未被初始化，则无论或如何都得赶紧初始化它
		checkForReady();
		
		// 第二步：检索当前key对应的单个缓存数据
		T value = getCachesMap().get(key);

		if(isDebugable()) {
			// 不存在的key得到的value为null，此处不能直接调用toString()
			LoggerFactory.getLog().debug(getTAG() + "已读取完成key" + key + "的缓存数据，信息：" + value);
		}
		
		// Returns null for a key absent from the map; no per-key reload from DB is attempted here.
		return value;
	}

	/**
	 * 保证缓存必须已被的初始化。
	 */
	protected synchronized void checkForReady() {
		// 如果全部缓存尚未被初始化，则赶紧初始化它
		if (!this.cacheReady)
		{
			LoggerFactory.getLog().warn(getTAG() + "全部缓存因故未ready，构建之。。。");
			// This runs while holding this provider's lock, so a concurrent get() waits here and,
			// if the load succeeded, finds cacheReady set and skips its own reload.
			init();
		}
		else
		{
			LoggerFactory.getLog().warn(getTAG() + "全部缓存处于ready状态。");
		}
	}
	
	/**
	 * 遍历输出本缓存数据（仅应用于DEBUG时使用）。
	 */
	public void printForDebug()
    {
		LoggerFactory.getLog().debug(getTAG() + "[DEBUG]***************** 正在打印缓存：");
		
		for (String key : getCachesMap().keySet()) {
    		T c = getCachesMap().get(key);
    		LoggerFactory.getLog().debug(getTAG() + "[DEBUG]\t.... c=" + c.toString());
		}
    }
}
