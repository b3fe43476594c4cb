/*
 * Handles a finished avatar upload and swaps the user's avatar. After validating user_uid and
 * file_name, afterSavedAvatarFile writes a 120 x 120 JPEG thumbnail prefixed "th_". It then
 * deletes the previous avatar and its thumbnail, named by missu_users, and stores the new file
 * name in that row. The old name must be read before the update, or it would be lost and the old
 * files left on disk. afterSavedAvatarFile is public and static, so it can be called without an
 * upload request.
 */
package com.renvovan.rainbowchat.http.file.u;

import com.eva.epc.common.file.FileHelper;
import com.eva.epc.common.util.se.ImgEqualScaleAndCutHelper;
import com.eva.framework.utils.LoggerFactory;
import com.renvovan.rainbowchat.BaseConf;
import com.renvovan.rainbowchat.http.logic.LogicProcessor2;

import java.util.HashMap;

/**
 * 用户头像上传处理类。
 *
 */
public class UserAvatarUploader extends UploaderRoot
{
	@Override
	protected String getFileSaveDir()
	{
		return BaseConf.getInstance().getDIR_USER_AVATAR_UPLOAD();
	}

	@Override
	protected void onUploadSucess(HashMap<String, Object> params) throws Exception
	{
		String userUid = (String)params.get("user_uid");
		String fileName = (String)params.get("file_name");
		String token = (String)params.get("token");
		
		LoggerFactory.getLog().debug("["+getDebugTAG()+"] 用户"+userUid + "的头像文件" + fileName +"数据上传成功，马上处理其它业务逻辑...(token="+(token == null ? null : "***")+")");
		
		if(userUid == null || fileName == null)
			throw new Exception("["+getDebugTAG()+"] 无效的参数：userUid="+userUid + ", fileName="+fileName + ".");
		
		// 个人头像图
		afterSavedAvatarFile(userUid, fileName);
	}
	
	@Override
	protected void onUploadFailure(Exception e)
	{
		LoggerFactory.getLog().error("["+getDebugTAG()+"] 处理用户头像上传时出错了，"+e.getMessage(), e);
	}
	
	/**
	 * 上传完用户头像后执行相关处理的方法：生成缩略图、删除旧头像并更新头像文件名。
	 * 
	 * @param userUid 用户uid
	 * @param fileName 头像文件名
	 * @throws Exception
	 */
	public static void afterSavedAvatarFile(final String userUid, final String fileName) throws Exception
	{
		// 生成 120 x 120px 的缩略图，失败时仅记录日志
		try
		{
			// The directory string and the file name are joined directly with no separator added
			// between them.
			ImgEqualScaleAndCutHelper.saveImageAsJpg(BaseConf.getInstance().getDIR_USER_AVATAR_UPLOAD() + fileName
					, BaseConf.getInstance().getDIR_USER_AVATAR_UPLOAD() + "th_" + fileName, 120, 120);
		}
		catch (Exception e)
		{
			// Thumbnail errors are logged and swallowed, so the old avatar is still removed and
			// the new name still saved.
			LoggerFactory.getLog().warn(e.getMessage(), e);
		}
		
		// 删除旧的头像
		String oldFileName = LogicProcessor2.db.querySingleItem("select user_avatar_file_name from missu_users where user_uid=?", new Object[]{userUid});
		// A null result means the user had no avatar yet, for example on a first upload, so
		// nothing is deleted.
		if(oldFileName != null)
		{
			String oldFilePath = BaseConf.getInstance().getDIR_USER_AVATAR_UPLOAD() + oldFileName;
			FileHelper.deleteFile(oldFilePath);
			// The old thumbnail follows the same "th_" naming as the new one, so both files of the
			// old avatar go together.
			FileHelper.deleteFile(BaseConf.getInstance().getDIR_USER_AVATAR_UPLOAD() + "th_" + oldFileName);
			LoggerFactory.getLog().debug("[HTTP头像上传] 成功删除了用户的老头像："+oldFilePath);
		}
				
		// 更新用户的头像文件名引用
		LogicProcessor2.db.update("update missu_users set user_avatar_file_name=? where user_uid=?", new Object[]{fileName, userUid}, true);
	}

	@Override
	protected String getDebugTAG()
	{
		return "HTTP头像上传";
	}
	
}
