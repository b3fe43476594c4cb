/*
 * Answers a pre-upload check for a big file identified by its MD5. process accepts only dispatcher
 * id 23 and passes the JSON string to maintainMgrFileJobDispatcher, which handles only action 7.
 * The reply's retCode is "1" when a finished copy exists in missu_big_files. It is "2", with the
 * number of chunk files already present, when the chunk directory from BigFileUploder exists, and
 * "0" otherwise. chunkCount stays -1 unless that directory exists.
 */
package com.renvovan.rainbowchat.http.logic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eva.epc.common.util.RestHashMap;
import com.eva.framework.Processor;
import com.eva.framework.dbpool.DBShell;
import com.eva.framework.dto.SysActionConst;
import com.eva.framework.utils.EndsExceptionFactory;
import com.eva.framework.utils.LoggerFactory;
import com.renvovan.rainbowchat.http.file.u.BigFileUploder;

import java.io.File;
import java.util.Vector;

/**
 * 大文件信息查询相关接口实现类。
 *
 */
public class FileInfoProcessor implements SysActionConst, Processor
{
	public static DBShell db = new DBShell();
	
	@Override
	public Object process(int jobDispatcherId, int actionId, Object obj, Object uiController, User userEntity)
			throws Exception
	{
		// 类型转换
		String jsonObj = (String)obj;
		
		Object returnObj = null;
		switch (jobDispatcherId)
		{
			case 23:
				returnObj = maintainMgrFileJobDispatcher(actionId, jsonObj, uiController, userEntity);
				break;
			default:
				throw EndsExceptionFactory.INVALID_JOB_DISPATCHER_ID(jobDispatcherId);
		}

		// return
		return returnObj;
	}
	
	/**
	 * 文件管理器业务办理请求的任务分配器，专用于文件管理器业务办理请求的任务分发处理。
	 * <p>
	 * 文件管理器所有功能只在此处实现
	 * @throws Exception 
	 */
	public String maintainMgrFileJobDispatcher(int action, Object obj, Object uiController, User userEntity) throws Exception
	{
		switch (action)
		{
			// 查询文件信息
			case 7:
			{
				JSONObject jsonObj = JSONObject.parseObject((String)obj);
				// Lowercasing makes the database lookup and the chunk directory name the same for
				// upper-case and lower-case digests.
				String file_md5 = jsonObj.getString("file_md5").toLowerCase();
				String userUid = jsonObj.getString("user_uid");
				
				String retCode = "0";
				int chunkcount = -1;
				Vector<Vector> vv = db.queryData("select 1 from missu_big_files where res_md5=? and file_status=0", new Object[]{file_md5});
				if(vv.size()>0)
				{
					// 服务器上已存在该文件
					retCode = "1";
				}
				else
				{
					String sDir = BigFileUploder.getChunckFileDir(file_md5, userUid);
					File sFile = new File(sDir);
					
					LoggerFactory.getLog().error("[HTTP大文件信息查询] 要查询的文件分块临时目录："+sFile.getAbsolutePath());
					
					// 已有部分分块上传过，返回已有的分块数
					if(sFile.exists())
					{
						// Every entry in the directory counts as one chunk, so three files give
						// chunkCount "3".
						chunkcount = sFile.listFiles().length;
						retCode = "2";
					}
				}
				
				// chunkCount is sent as a string, for example "-1" when no chunks exist.
				return JSON.toJSONString(RestHashMap.n().p("retCode", retCode).p("chunkCount", chunkcount+""));
			}
		default:
			throw EndsExceptionFactory.INVALID_ACTION_ID(action);
		}
	}
}
