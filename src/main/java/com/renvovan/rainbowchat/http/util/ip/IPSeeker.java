package com.renvovan.rainbowchat.http.util.ip;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.eva.framework.utils.LoggerFactory;

/**
 * IP定位：从类路径上的ip_ranges.txt（每行：开始IP 结束IP 国家 [地区]）查出IP所在的国家/地区。
 */
public class IPSeeker
{
	private static IPSeeker instance = null;

	private final List<IPEntry> entries = new ArrayList<IPEntry>();

	private IPSeeker()
	{
		try (InputStream in = IPSeeker.class.getResourceAsStream("ip_ranges.txt");
			 BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = r.readLine()) != null)
			{
				String[] f = line.trim().split("\\s+");
				if (f.length < 3 || f[0].startsWith("#"))
					continue;
				IPEntry e = new IPEntry();
				e.beginIp = f[0];
				e.endIp = f[1];
				e.country = f[2];
				e.area = f.length > 3 ? f[3] : "";
				entries.add(e);
			}
		}
		catch (Exception e)
		{
			LoggerFactory.getLog().warn("[IPSeeker] IP数据文件读取失败", e);
		}
	}

	public static synchronized IPSeeker getInstance()
	{
		if (instance == null)
			instance = new IPSeeker();
		return instance;
	}

	/** IP所在的国家，查不到时返回""。 */
	public String getCountry(String ip)
	{
		long v = toLong(ip);
		if (v >= 0)
			for (IPEntry e : entries)
				if (toLong(e.beginIp) <= v && v <= toLong(e.endIp))
					return e.country;
		return "";
	}

	private static long toLong(String ip)
	{
		try
		{
			String[] p = ip.trim().split("\\.");
			if (p.length != 4)
				return -1;
			long v = 0;
			for (String s : p)
				v = (v << 8) | (Integer.parseInt(s) & 0xff);
			return v;
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}
