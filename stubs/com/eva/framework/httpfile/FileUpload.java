/* Stand-in for the maker's in-house framework (com.eva.framework.httpfile): parses a multipart upload
 * with commons-fileupload, saves the file part in the given directory under the form field
 * file_name (or the part's own name; it must stay inside the directory) and returns the form fields with "sucess". */
package com.eva.framework.httpfile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class FileUpload
{
	public static HashMap<String, Object> processFileUpload2(HttpServletRequest req, HttpServletResponse resp, String saveDir
			, int sizeThreshold, int maxFileSize, int maxRequestSize) throws Exception
	{
		HashMap<String, Object> ret = new HashMap<String, Object>();
		ret.put("sucess", false);
		if (!ServletFileUpload.isMultipartContent(req))
			throw new IllegalArgumentException("not a multipart request");

		DiskFileItemFactory factory = new DiskFileItemFactory();
		factory.setSizeThreshold(sizeThreshold);
		factory.setRepository(new File(System.getProperty("java.io.tmpdir")));
		ServletFileUpload upload = new ServletFileUpload(factory);
		upload.setFileSizeMax(maxFileSize);
		upload.setSizeMax(maxRequestSize);
		upload.setHeaderEncoding("UTF-8");

		List<FileItem> files = new ArrayList<FileItem>();
		for (FileItem item : upload.parseRequest(req))
		{
			if (item.isFormField())
				ret.put(item.getFieldName(), item.getString("UTF-8"));
			else
				files.add(item);
		}
		new File(saveDir).mkdirs();
		for (FileItem item : files)
		{
			String name = (String) ret.get("file_name");
			if (name == null)
			{
				name = new File(item.getName()).getName();
				ret.put("file_name", name);
			}
			File dest = new File(saveDir, name);
			if (!dest.getCanonicalPath().startsWith(new File(saveDir).getCanonicalPath() + File.separator))
				throw new IllegalArgumentException("file_name outside " + saveDir + ": " + name);
			item.write(dest);
		}
		ret.put("sucess", !files.isEmpty());
		return ret;
	}
}
