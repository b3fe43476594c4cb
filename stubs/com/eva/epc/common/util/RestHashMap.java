/* Stand-in for the maker's in-house framework (com.eva.epc): a HashMap filled by chained p(k, v). */
package com.eva.epc.common.util;

import java.util.HashMap;

public class RestHashMap<K, V> extends HashMap<K, V>
{
	private static final long serialVersionUID = 1L;

	public static RestHashMap<String, Object> n()
	{
		return new RestHashMap<String, Object>();
	}

	public RestHashMap<K, V> p(K key, V value)
	{
		put(key, value);
		return this;
	}
}
