/*
 * Streams a stored binary file back to the client, choosing the source directory from BaseConf by
 * the "action" parameter (chat image, chat voice, photo, voice preview, group avatar). All actions
 * share processBinaryDownload, which joins directory and file name and hands them to
 * FileDownload.download. For image and voice downloads with need_dump=1, the file (plus its "th_"
 * thumbnail for images) is then copied to the matching "read" folder, and the originals are
 * deleted. Photo and voice-preview downloads also raise a view count through LogicUtils. Failures
 * other than IOException are rethrown as IOException.
 */
package com.renvovan.rainbowchat.http.file.d;

import com.eva.epc.common.file.FileHelper;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.httpfile.FileDownload;
import com.eva.framework.utils.LoggerFactory;
import com.renvovan.rainbowchat.BaseConf;
import com.renvovan.rainbowchat.http.file.u.BigFileUploder;
import com.renvovan.rainbowchat.http.logic.LogicUtils;

import java.io.File;
import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// 彩虹IM客户端通过HTTP下载2进制文件的HTTP服务端代码实现
public class BinaryDownloader extends HttpServlet implements Servlet
{
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		// The raw parameters are logged before any validation, so rejected file names still appear
		// in the debug log.
		LoggerFactory.getLog().debug("[HTTP][BINARY_DOWN]下载2进制：你传过来的参数action="+req.getParameter("action")+",user_uid="+req.getParameter("user_uid")+",file_name="+req.getParameter("file_name")+",need_dump="+req.getParameter("need_dump")+",[---- "+req.getContextPath()+"-"+req.getRequestURL()+"]");
		
		String action = req.getParameter("action");
		String user_uid = req.getParameter("user_uid");
		String file_name = req.getParameter("file_name");
		// 文件名不能带目录成分：只能下载（和移动）各目录下的文件
		if(file_name != null && !file_name.isEmpty() && !BigFileUploder.isPlainFileName(file_name))
			throw new ServletException("[HTTP]无效的file_name="+file_name);
		// 下载后是否需要把文件从“未读”文件夹移到“已读”文件夹
		String needDumpStr = req.getParameter("need_dump");
		// Only the exact string "1" turns dumping on; a missing value, "true" or "01" all leave it
		// false.
		boolean needDump = false;
		if (needDumpStr != null)
		{
			needDump = "1".equals(needDumpStr);
		}
		
		if("image_d".equals(action))
		{			
			try
			{
				// 图片可从“未读”文件夹下载
				this.processBinaryDownload(resp, user_uid, BaseConf.getInstance().getDIR_USER_IMAGE_UPLOAD_UNREAD(), file_name);
				// 需要立即把图片原图和缩略图移到“已读”文件夹
				if(needDump)
				{
					// Paths are plain string concatenation, so the configured directories are
					// expected to end with a separator.
					String binarySrcPath = BaseConf.getInstance().getDIR_USER_IMAGE_UPLOAD_UNREAD()+file_name;
					// The thumbnail sits beside the original with a "th_" prefix, e.g. "a.jpg" has
					// thumbnail "th_a.jpg".
					String binarySrcPath_tn = BaseConf.getInstance().getDIR_USER_IMAGE_UPLOAD_UNREAD()+"th_"+file_name;

					File moveToReadDir = new File(BaseConf.getInstance().getDIR_USER_IMAGE_UPLOAD_READ());
					// The read folder is created on demand so that the copy below has a target
					// directory.
					if(!moveToReadDir.exists())	moveToReadDir.mkdirs();
					
					boolean copyBigSuccess = FileHelper.copyFile(binarySrcPath, 
							BaseConf.getInstance().getDIR_USER_IMAGE_UPLOAD_READ()+file_name);
					boolean copyThumbSuccess = FileHelper.copyFile(binarySrcPath_tn, 
							BaseConf.getInstance().getDIR_USER_IMAGE_UPLOAD_READ()+"th_"+file_name);
					// Originals are deleted only when both copies succeed; if either copy fails,
					// both stay in the unread folder and a later need_dump request can move them
					// again.
					if(copyBigSuccess && copyThumbSuccess)
					{
						FileHelper.deleteFile(binarySrcPath);
						FileHelper.deleteFile(binarySrcPath_tn);
					}
				}
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				// Non-IO exceptions are converted so that service keeps its declared throws
				// clause.
				throw new IOException(e.getMessage(), e.getCause());
			} 
		}
		else if("voice_d".equals(action))
		{
			try
			{
				// 语音可从“未读”文件夹下载
				this.processBinaryDownload(resp, user_uid, BaseConf.getInstance().getDIR_USER_VOICE_UPLOAD_UNREAD(), file_name);
				// 需要立即把语音移到“已读”文件夹
				if(needDump)
				{
					String binarySrcPath = BaseConf.getInstance().getDIR_USER_VOICE_UPLOAD_UNREAD()+file_name;

					File moveToReadDir = new File(BaseConf.getInstance().getDIR_USER_VOICE_UPLOAD_READ());
					if(!moveToReadDir.exists())	moveToReadDir.mkdirs();
					
					boolean copyBigSuccess = FileHelper.copyFile(binarySrcPath, 
							BaseConf.getInstance().getDIR_USER_VOICE_UPLOAD_READ()+file_name);
					if(copyBigSuccess)
					{
						FileHelper.deleteFile(binarySrcPath);
					}
				}
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new IOException(e.getMessage(), e.getCause());
			} 
		}
		
		// 【以下为2进制文件预览相关】
		
		else if("photo_d".equals(action))
		{
			try
			{
				// Photos come from a single folder with no unread/read split, so nothing is moved
				// afterwards.
				this.processBinaryDownload(resp, user_uid, BaseConf.getInstance().getDIR_USER_PHOTO_UPLOAD(), file_name);
				
				// 缩略图的下载不计入查看次数
				boolean isTH = file_name.startsWith("th_");
				// The view count is only reached when processBinaryDownload returns normally,
				// because a failed download throws before this point.
				if(!isTH)
				{
					LogicUtils.increaseBinaryViewCount(file_name);
				}
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new IOException(e.getMessage(), e.getCause());
			} 
		}
		else if("pvoice_d".equals(action))
		{
			try
			{
				this.processBinaryDownload(resp, user_uid, BaseConf.getInstance().getDIR_USER_PVOICE_UPLOAD(), file_name);
			
				// Unlike photos, every voice preview request is counted, with no "th_" exemption.
				LogicUtils.increaseBinaryViewCount(file_name);
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new IOException(e.getMessage(), e.getCause());
			} 
		}
		else if("gavartar_d".equals(action))
		{
			try
			{
				this.processBinaryDownload(resp, user_uid, BaseConf.getInstance().getDIR_USER_AVATARGROUP_DIR(), file_name);
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new IOException(e.getMessage(), e.getCause());
			} 
		}
		else
		{
			// An unknown or missing action only logs a warning and leaves the response empty.
			LoggerFactory.getLog().warn("[HTTP]无效的action="+action);
		}
	}
	
	// 2进制文件下载的封装
	private void processBinaryDownload(HttpServletResponse resp, String user_uid, String forDir, String forFile_name) throws IOException
	{
		try
		{
			// A blank file name is not treated as an error: it is logged and nothing is written to
			// the response.
			if(!CommonUtils.isStringEmpty(forFile_name, true))
			{
				LoggerFactory.getLog().debug("[HTTP]用户【"+user_uid+"】要下载的2进制文件 "+forFile_name+"将立即开始处理过程 ......");
				// The third argument is the name under which the client receives the file, which
				// is the bare name without the directory.
				FileDownload.download(resp, forDir+forFile_name, forFile_name);
			}
			else
			{
				LoggerFactory.getLog().warn("[HTTP]对不起,用户【"+user_uid+"】要下载的2进制(file_name="+forFile_name+")不存在！");
			}
		}
		catch(Exception e)
		{
			// Any failure, including a missing file, is logged and rethrown so that service skips
			// the move and view-count steps.
			LoggerFactory.getLog().warn("[HTTP]用户【"+user_uid+"】的下载的2进制文件不存在，本次下次已提前结束("+e.getMessage()+")");
			throw new IOException(e.getMessage(), e);
		}
	}
}
