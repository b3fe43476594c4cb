/*
 * Holds one IP location lookup result as public fields: an address range from beginIp to endIp,
 * with its country and area text.
 */
package com.renvovan.rainbowchat.http.util.ip;

/**
 * facade对象，封装IP定位的查询结果。本类没有任何实在的业务逻辑，只是为外部提供便利的按需查询。
 */
public class IPEntry {
	/**
	 * 地区信息。
	 */
    public String area;
   
    /**
     * 国家信息。
     */
    public String country;
   
    /**
     * 结束IP。
     */
    public String endIp;
   
    /**
     * 开始IP。
     */
    public String beginIp;

    /**
     * All fields start as empty strings rather than null.
     */
    public IPEntry() {
    	area = "";
    	country = "";
    	endIp = "";
    	beginIp = "";
    }
}
