/*
 * Finds the country of an IPv4 address by scanning ranges read once from ip_ranges.txt into
 * memory. getInstance builds the list on first use. getCountry turns the address and each range
 * bound into numbers and compares them. A missing or unreadable file leaves the list empty, so
 * every lookup then returns an empty string.
 */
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
			 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				// Blank lines, comment lines and lines with fewer than three fields are skipped; a
				// fourth field becomes area, and further fields are ignored.
				String[] fields = line.trim().split("\\s+");
				if (fields.length < 3 || fields[0].startsWith("#"))
					continue;
				IPEntry entry = new IPEntry();
				entry.beginIp = fields[0];
				entry.endIp = fields[1];
				entry.country = fields[2];
				entry.area = fields.length > 3 ? fields[3] : "";
				entries.add(entry);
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
		// An unparsable address gives -1 and skips the scan; ranges are tried in file order and
		// the first one containing the address wins.
		long ipValue = toLong(ip);
		if (ipValue >= 0)
			for (IPEntry entry : entries)
				if (toLong(entry.beginIp) <= ipValue && ipValue <= toLong(entry.endIp))
					return entry.country;
		return "";
	}

	private static long toLong(String ip)
	{
		try
		{
			String[] parts = ip.trim().split("\\.");
			if (parts.length != 4)
				return -1;
			long ipValue = 0;
			for (String part : parts)
				ipValue = (ipValue << 8) | (Integer.parseInt(part) & 0xff);
			return ipValue;
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}
