/* Stand-in for the maker's in-house framework (com.eva.epc): small file helpers. */
package com.eva.epc.common.file;

import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileHelper
{
	public static String readStringFromFile2(URI uri, String charset) throws Exception
	{
		return new String(Files.readAllBytes(new File(uri).toPath()), charset);
	}

	public static String readStringFromFile2(URI uri) throws Exception
	{
		return new String(Files.readAllBytes(new File(uri).toPath()), Charset.defaultCharset());
	}

	public static boolean copyFile(String src, String dest)
	{
		try
		{
			File d = new File(dest);
			if (d.getParentFile() != null)
				d.getParentFile().mkdirs();
			Files.copy(new File(src).toPath(), d.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static boolean deleteFile(String path)
	{
		return new File(path).delete();
	}
}
