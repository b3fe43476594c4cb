/*
 * Handles a finished user photo upload after the base servlet has stored the file in the photo
 * directory. It checks the parameters and writes a 245 x 245 JPEG thumbnail prefixed "th_" beside
 * the photo unless one already exists. It then records the photo's name and byte length through
 * LogicUtils. A thumbnail error is only logged, so the record is still written. A missing original
 * file skips both steps and only logs an error.
 */
package com.renvovan.rainbowchat.http.file.u;

import com.eva.epc.common.util.se.ImgEqualScaleAndCutHelper;
import com.eva.framework.utils.LoggerFactory;
import com.renvovan.rainbowchat.BaseConf;
import com.renvovan.rainbowchat.http.logic.LogicUtils;

import java.io.File;
import java.util.HashMap;

/**
 * 用户照片上传处理类。
 *
 */
public class MyPhotoUploder extends UploaderRoot
{
	@Override
    protected String getFileSaveDir()
    {
		return BaseConf.getInstance().getDIR_USER_PHOTO_UPLOAD();
	}

	@Override
	protected void onUploadSucess(HashMap<String, Object> params) throws Exception
	{
		String userUid = (String)params.get("user_uid");
		String fileName = (String)params.get("file_name");
		String token = (String)params.get("token");
		
		// The token is masked as *** so that only its presence reaches the log.
		LoggerFactory.getLog().debug("["+getDebugTAG()+"] 用户"+userUid + "的照片文件" + fileName +"数据上传成功，马上处理其它业务逻辑...(token="+(token == null ? null : "***")+")");
		
		// Both values build the file path and the database row, so a missing one stops here. The
		// exception goes to onUploadFailure through the base class's doPost.
		if(userUid == null || fileName == null)
			throw new Exception("["+getDebugTAG()+"] 无效的参数：userUid="+userUid + ", fileName="+fileName + ".");
		
		// 保存一份缩略图到服务器本地
		String usersPhotoDir = getFileSaveDir();
		
		File bigImgFile = new File(usersPhotoDir + File.separator + fileName);
		if(bigImgFile.exists())
		{
			// 缩略图尺寸：245 x 245px
			File thbImgFile = new File(usersPhotoDir + File.separator + "th_" + fileName);
			// An existing thumbnail is kept as is, so re-uploading the same file name does not
			// redraw it.
			if(!thbImgFile.exists())
			{
				try
				{
					ImgEqualScaleAndCutHelper.saveImageAsJpg(bigImgFile.getAbsolutePath(), thbImgFile.getAbsolutePath(), 245, 245);
				}
				catch (Exception e)
				{
					LoggerFactory.getLog().warn("["+getDebugTAG()+"] 图片缩略图生成（新算法不可靠，需优化？）出错了！",e);
				}
			}
			
			// 将照片文件信息写入数据库
			LogicUtils.inserUsersBinary(userUid, true, fileName, bigImgFile.length());
		}
		else
		{
			LoggerFactory.getLog().error("["+getDebugTAG()+"] 用户"+userUid +"的图片消息文件"+fileName + "为何不存在？(绝对路径="+bigImgFile.getAbsolutePath()+")");
		}
	}

	@Override
	protected void onUploadFailure(Exception e)
	{
		LoggerFactory.getLog().error("["+getDebugTAG()+"] 处理图片消息上传时出错了，"+e.getMessage(), e);
	}

	@Override
	protected String getDebugTAG()
	{
		return "HTTP照片上传";
	}
	
}
