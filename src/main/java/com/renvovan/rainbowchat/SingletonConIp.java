/*
 * Reads the HTTP root address and IM server IP once from client_conf.properties, and gives every
 * caller the same values through a lazily created, synchronized singleton.
 */
package com.renvovan.rainbowchat;

import java.io.InputStream;
import java.util.Properties;

/**
 * 客户端连接的服务器地址：HTTP根地址(host:port)和IM服务器IP，初值读自client_conf.properties，
 * 可在运行时更改（更改后调用MyApplication.InitUrl()和InitImServer()使之生效）。
 */
public class SingletonConIp
{
	private static SingletonConIp instance = null;

	private String root_url;
	private String server_ip;

	private SingletonConIp()
	{
		Properties p = new Properties();
		// The resource name is relative, so it is looked up in this class's package. A missing
		// file makes load fail, which surfaces from getInstance as IllegalStateException; instance
		// then stays null, so a later call tries again.
		try (InputStream in = SingletonConIp.class.getResourceAsStream("client_conf.properties"))
		{
			p.load(in);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("client_conf.properties not readable from the class path", e);
		}
		// A key absent from the file makes its getter return null.
		root_url = p.getProperty("root_url");
		server_ip = p.getProperty("server_ip");
	}

	public static synchronized SingletonConIp getInstance()
	{
		if (instance == null)
			instance = new SingletonConIp();
		return instance;
	}

	public String getRoot_url()
	{
		return root_url;
	}

	public String getServer_ip()
	{
		return server_ip;
	}
}
