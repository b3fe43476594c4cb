/*
 * Immutable cache entry pairing a group id with its name, built only through create because there
 * are no setters; toString prints both fields.
 */
package com.renvovan.rainbowchat.cache.dto;

/**
 * 群信息高速缓存中的一个群.
 */
public class GroupInfo4Cache
{
	/** 群id */
	private String gid;
	/** 群名称 */
	private String gname;

	public static GroupInfo4Cache create(String gid, String gname)
	{
		GroupInfo4Cache g = new GroupInfo4Cache();
		g.gid = gid;
		g.gname = gname;
		return g;
	}

	public String getGid()
	{
		return gid;
	}

	public String getGname()
	{
		return gname;
	}

	@Override
	public String toString()
	{
		return "[gid="+gid+", gname="+gname+"]";
	}
}
