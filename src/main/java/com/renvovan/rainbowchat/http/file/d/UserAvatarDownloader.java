/*
 * Sends a user's current avatar only when the client's cached copy is missing or out of date. Only
 * action "ad" is handled. The current avatar file name is read from missu_users for the given
 * user_uid, and the client's cached name is compared against it. A download happens only when the
 * client forces it, sends no cached name, or sends a different one. Errors are logged and
 * swallowed, so the client sees an empty response rather than an error.
 */
package com.renvovan.rainbowchat.http.file.d;

import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.httpfile.FileDownload;
import com.eva.framework.utils.LoggerFactory;
import com.renvovan.rainbowchat.BaseConf;
import com.renvovan.rainbowchat.http.logic.LogicProcessor2;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// 彩虹IM客户端通过HTTP下载用户头像的HTTP服务端代码实现
public class UserAvatarDownloader extends HttpServlet implements Servlet
{
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		LoggerFactory.getLog().debug("[HTTP]下载头像：你传过来的参数action="+req.getParameter("action")+",user_uid="+req.getParameter("user_uid")+",user_local_cached_avatar="+req.getParameter("user_local_cached_avatar")+",enforceDawnload="+req.getParameter("enforceDawnload")+",[---- "+req.getContextPath()+"-"+req.getRequestURL()+"]");
		
		String action = req.getParameter("action");
		
		if("ad".equals(action))
		{
			String user_uid = req.getParameter("user_uid");
			String user_local_cached_avatar = req.getParameter("user_local_cached_avatar");
			String enforceDawnload = req.getParameter("enforceDawnload");
			// Only "1" forces a download; any other value, or none, lets the cache check decide.
			boolean isEnforceDawnload = enforceDawnload != null && enforceDawnload.equals("1");
			
			this.processAvatarDownload(resp, user_uid, user_local_cached_avatar, isEnforceDawnload);
		}
		else
		{
			LoggerFactory.getLog().warn("[HTTP]无效的action="+action);
		}
	}
	
	/**
	 * 用户头像下载处理.  
	 * 只有在要求强制下载、本地无缓存或本地缓存的头像文件名与服务器上的不一致时才下载，
	 * 否则认为本地缓存已是最新的。
	 */
	private void processAvatarDownload(HttpServletResponse resp, String user_uid, String user_local_cached_avatar, boolean enforceDawnload) throws IOException
	{
		try
		{
			// 转义引号和反斜杠，防止SQL注入
			String safeUserUid = (user_uid == null ? null : user_uid.replace("\\", "\\\\").replace("'", "''"));
			// The stored avatar name doubles as the version marker; a null or blank result means
			// the user has no avatar, and nothing is sent.
			String avatarCurrentFileName = LogicProcessor2.db.querySingleItem("Select user_avatar_file_name from missu_users where user_uid='"+safeUserUid+"'");
			
			if(CommonUtils.isStringEmpty(avatarCurrentFileName, true))
			{
				LoggerFactory.getLog().warn("[HTTP]对不起,用户【"+user_uid+"】的头像(avatarCurrentFileName="+avatarCurrentFileName+")不存在！");
			}
			else
			{
				// The client's name is lowercased before comparing, e.g. cached "A1.jpg" matches a
				// stored "a1.jpg" and skips the download, while a stored "a2.jpg" triggers one.
				if(enforceDawnload == true
						|| user_local_cached_avatar == null
						|| user_local_cached_avatar.toLowerCase().equals(avatarCurrentFileName) == false)
				{
					LoggerFactory.getLog().debug("[HTTP]用户【"+user_uid+"】缓存在本地的头像"+user_local_cached_avatar+"(null表示用户本地无缓存)需要更新，下载立即开始 ......");
										
					// The file goes out under its stored name, which the client can send back as
					// user_local_cached_avatar on the next request.
					FileDownload.download(resp, BaseConf.getInstance().getDIR_USER_AVATAR_UPLOAD()+avatarCurrentFileName, avatarCurrentFileName);
				}
				else
				{
					LoggerFactory.getLog().debug("[HTTP]用户【"+user_uid+"】缓存在本地的头像"+avatarCurrentFileName+"已是最新的，无需下载.");
				}
			}
		}
		catch(Exception e)
		{
			// Unlike BinaryDownloader, exceptions are not rethrown here, so a failed lookup or
			// download ends with a log line only.
			LoggerFactory.getLog().warn("[HTTP]用户【"+user_uid+"】的头像文件不存在，本次下载已提前结束("+e.getMessage()+")");
		}
	}
}
