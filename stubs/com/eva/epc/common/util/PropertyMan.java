/* Stand-in for the maker's in-house framework (com.eva.epc): reads a .properties file. */
package com.eva.epc.common.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyMan
{
	private final Properties props = new Properties();

	public PropertyMan(String filePath)
	{
		try (InputStream in = new FileInputStream(filePath))
		{
			props.load(in);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public String getProperty(String key)
	{
		return props.getProperty(key);
	}
}
