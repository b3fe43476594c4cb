/*
 * Servlet base for file uploads: GET and POST both end in doPost. doPost hands the request, the
 * subclass's save directory and the size limits to FileUpload.processFileUpload2. It calls
 * onUploadSucess with the result map only when the map's "sucess" entry is true. Any exception
 * from the upload or from onUploadSucess goes to onUploadFailure instead of reaching the
 * container. Subclasses supply the directory, the two callbacks and the log tag.
 */
package com.renvovan.rainbowchat.http.file.u;

import com.eva.framework.httpfile.FileUpload;
import com.eva.framework.utils.LoggerFactory;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 文件上传处理的抽象基类：负责接收上传数据，并将结果通知给子类处理。
 *
 */
public abstract class UploaderRoot extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * upload settings
	 */
	private static final int THRESHOLD_SIZE     = 1024 * 200; // 200KB
	/**
	 * A single file and the whole request share the same cap of 1024 * 5000 = 5,120,000 bytes.
	 */
	private static final int MAX_FILE_SIZE      = 1024 * 5000; // 5000KB
	private static final int MAX_REQUEST_SIZE   = 1024 * 5000; // 5000KB

	/**
	 * 文件保存目录的获得方法，由子类负责实现。
	 */
	protected abstract String getFileSaveDir();

	/**
	 * 上传文件数据成功时的通知回调方法。
	 * 说明：此处通知仅代表文件上传数据服务器成功的事件，但不代表整个业务操作的成功与否（后者由具体业务逻辑
	 * 需要做的事情）。
	 * @param params 文件上传处理的结果（含 user_uid、file_name、token 等参数）
	 * @throws Exception
	 */
	protected abstract void onUploadSucess(HashMap<String, Object> params) throws Exception;

	/**
	 * 上传文件数据失败时的通知回调方法。
	 * @param e 错误异常信息
	 */
	protected abstract void onUploadFailure(Exception e);

	/**
	 * 打印调试日志用。
	 */
	protected abstract String getDebugTAG();
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// GET 请求同样交由 doPost 处理
		doPost(req, resp);
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			LoggerFactory.getLog().debug("[" + getDebugTAG() + "] 正在处理用户的文件上传请求 ...............");
			
			// 调用上传文件的公共方法
			HashMap<String, Object> resultMap = FileUpload.processFileUpload2(request, response, this.getFileSaveDir()
					, THRESHOLD_SIZE, MAX_FILE_SIZE, MAX_REQUEST_SIZE);
			
			// A false value ends the request with neither callback run.
			if((Boolean)resultMap.get("sucess"))
				onUploadSucess(resultMap);
		}
		catch(Exception e)
		{
			// 错误通知
			onUploadFailure(e);
		}
	}
}
