/*
 * Handles a finished voice-introduction upload once the base servlet has stored the file. It
 * validates user_uid and file_name, then records the file's name and byte length through
 * LogicUtils with the flag false, where the photo handler passes true. No other processing is done
 * on the file. A file missing from the voice directory is only logged.
 */
package com.renvovan.rainbowchat.http.file.u;

import com.eva.framework.utils.LoggerFactory;
import com.renvovan.rainbowchat.BaseConf;
import com.renvovan.rainbowchat.http.logic.LogicUtils;

import java.io.File;
import java.util.HashMap;

/**
 * 用户语音介绍上传处理类。
 *
 */
public class MyVoiceUploader extends UploaderRoot
{
	@Override
	protected String getFileSaveDir()
	{
		return BaseConf.getInstance().getDIR_USER_PVOICE_UPLOAD();
	}

	@Override
	protected void onUploadSucess(HashMap<String, Object> params) throws Exception
	{
		String userUid = (String)params.get("user_uid");
		String fileName = (String)params.get("file_name");
		String token = (String)params.get("token");
		
		// 输出日志
		LoggerFactory.getLog().debug("["+getDebugTAG()+"] 用户"+userUid + "的语音介绍文件" + fileName +"数据上传成功，马上处理其它业务逻辑...(token="+(token == null ? null : "***")+")");
		
		// A null value throws, and the base servlet's doPost routes the exception to
		// onUploadFailure.
		if(userUid == null || fileName == null)
			throw new Exception("["+getDebugTAG()+"] 无效的参数：userUid="+userUid + ", fileName="+fileName + ".");
		
		String dirForUserProfileVoice = getFileSaveDir();
		File voiceFile = new File(dirForUserProfileVoice + File.separator + fileName);
		
		// Only a file present on disk is recorded, since its length is stored along with its name.
		if(voiceFile.exists())
		{
			// 将语音文件信息写入数据库
			LogicUtils.inserUsersBinary(userUid, false, fileName, voiceFile.length());
		}
		else
		{
			LoggerFactory.getLog().error("["+getDebugTAG()+"] 用户"+userUid + "的语音介绍文件" + fileName +"为何不存在？(绝对路径="+voiceFile.getAbsolutePath()+")");
		}
	}

	@Override
	protected void onUploadFailure(Exception e)
	{
		LoggerFactory.getLog().error("["+getDebugTAG()+"] 处理语音介绍文件上传时出错了，"+e.getMessage(), e);
	}

	@Override
	protected String getDebugTAG()
	{
		return "HTTP语音介绍";
	}
}
