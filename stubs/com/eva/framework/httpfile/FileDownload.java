/* Stand-in for the maker's in-house framework (com.eva.framework.httpfile): streams a file to the
 * HTTP response as an attachment. */
package com.eva.framework.httpfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.nio.file.Files;

import javax.servlet.http.HttpServletResponse;

public class FileDownload
{
	public static void download(HttpServletResponse resp, String absPath, String fileName) throws Exception
	{
		File f = new File(absPath);
		if (!f.isFile())
			throw new FileNotFoundException(absPath);
		resp.setContentType("application/octet-stream");
		resp.setHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode(fileName, "UTF-8"));
		resp.setContentLengthLong(f.length());
		Files.copy(f.toPath(), resp.getOutputStream());
		resp.getOutputStream().flush();
	}
}
