/*
 * Periodically moves image and voice files out of their unread directories into matching timeout
 * directories once their age since last modification reaches a configured timeout. A
 * javax.swing.Timer calls actionPerformed at the configured interval. That handler processes the
 * image directories first and the voice directories second, both through tryRestoreTimeoutFiles.
 * That method copies each old file to the target directory and then deletes the original. The
 * constructor only builds the timer, so nothing runs until start is called.
 */
package com.renvovan.rainbowchat.http.file;

import com.eva.epc.common.file.FileHelper;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.utils.LoggerFactory;
import com.renvovan.rainbowchat.BaseConf;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Timer;

/**
 * 定时把已过期的离线图片和语音文件从未读目录转储到过期目录。
 */
public class TimmingRestoreImgAndVoice implements ActionListener
{
	// 单例模式所使用的（懒汉式）单例对象
	private static TimmingRestoreImgAndVoice instance = null;
	
	/** 定时器 */
	private Timer timer;
	
	
	
	
	/**
	 * 构造器，按配置的时间间隔创建定时器。
	 */
	public TimmingRestoreImgAndVoice()
	{
		// The interval comes from configuration, with 3600000 ms (one hour) passed as the
		// fallback. A Swing Timer repeats by default, and its first firing also waits one full
		// interval, so nothing is moved at the moment start is called.
		this.timer = new Timer(CommonUtils.getIntValue(BaseConf.getInstance().getAUTO_TIMING_RESTORE_IMG_AND_VOICE_INTERVAL(), 3600000), this);
	}
	
	public static TimmingRestoreImgAndVoice getInstance()
	{
		if(instance == null)
			instance = new TimmingRestoreImgAndVoice();
		
		return instance;
	}
	
	/**
	 * 响应定时器到达触发时的动作。
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		LoggerFactory.getLog().debug("[HTTP]======= 【1/2】图片和语音过期文件转储处理[开始] =======");
		
		// 时间统计开始
		long startTime = System.currentTimeMillis();
		
		// 尝试转储过期的离线图片
		tryRestoreTimeoutFiles(BaseConf.getInstance().getDIR_USER_IMAGE_UPLOAD_UNREAD(), BaseConf.getInstance().getDIR_USER_IMAGE_UPLOAD_TIMEOUT());
		
		// 尝试转储过期的离线语音
		tryRestoreTimeoutFiles(BaseConf.getInstance().getDIR_USER_VOICE_UPLOAD_UNREAD(), BaseConf.getInstance().getDIR_USER_VOICE_UPLOAD_TIMEOUT());
		
		// 时间统计结束
		long endTime = System.currentTimeMillis();
		LoggerFactory.getLog().debug("[HTTP]======= 【2/2】图片和语音过期文件转储处理[完成] ,[耗时："+(endTime - startTime)+"毫秒]");
	}
	
	/**
	 * 尝试把指定目录下的过期文件转储到目标目录之下.
	 * 
	 * @param dir 要清理的源目录
	 * @param targetDir 转储后的文件的目标目录
	 */
	private void tryRestoreTimeoutFiles(String dir, String targetDir)
	{
		// One exception ends the scan of this whole directory. The files not yet reached wait for
		// the next tick.
		try
		{
			// 获得源目录
			File srcDir = new File(dir);
			
			// 检查源目录，如果存在则开始处理
			if(srcDir.exists())
			{
				// 获得源目录下的所有子文件清单
				File[] fileList = srcDir.listFiles();
				// 如果有文件才需要处理哦
				if(fileList!=null && fileList.length>0)
				{
					// 遍历所有子文件
					for(File file : fileList)
					{
						// 确保是文件而非目录哦
						if(file.isFile() && file.exists())
						{
							// 计算这个文件的离上次修改时间间隔有多长（毫秒时间间隔）
							long ageMillis = System.currentTimeMillis() - file.lastModified();
							
							// 获得配置的最大生存期（毫秒时间间隔）
							String timeoutTime = BaseConf.getInstance().getAUTO_TIMING_RESTORE_IMG_AND_VOICE_TIMEOUT();
							
							// 如果当前文件已经生存期已经超期，则需要被转储到目标目录
							if(ageMillis >= CommonUtils.getIntValue(timeoutTime))
							{
								// Example: a file modified two hours ago has an ageMillis of about
								// 7200000, which meets a 3600000 timeout, so it is moved. The
								// target path is targetDir joined directly to the file name, so
								// targetDir must end with a path separator. If copyFile throws,
								// control jumps to the catch before deleteFile runs, and the
								// original stays in place.
								LoggerFactory.getLog().debug("[HTTP]文件"+file.getAbsolutePath()+"距今已"+ageMillis+"毫秒(超过了最大生存期"+timeoutTime+")了，即将被转储！");
								
								// 开始转储这个文件
								FileHelper.copyFile(file.getAbsolutePath(), targetDir+file.getName());
								// 上面拷贝完成文件后，就可以把源文件删除了
								FileHelper.deleteFile(file.getAbsolutePath());
							}
							// 否则就是本文件尚未到达过期时间，本次不需要做任何转储处理
							else
							{
								LoggerFactory.getLog().debug("[HTTP]文件"+file.getAbsolutePath()+"距今只有"+ageMillis+"毫秒(没有超过最大生存期"+timeoutTime+")，无需被转储.");
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			LoggerFactory.getLog().warn("[HTTP]转储目录"+dir+"下的文件时出错了，"+e.getMessage(), e);
		}
	}
	
	/** 
	 * 启动定时器
	 */
	public void start()
	{
		// Stopping a running timer first makes a repeated start restart the countdown from the
		// full interval.
		if(this.isRunning())
		{
			this.stop();
		}
		
		this.timer.start();
	}
	
	public boolean isRunning()
	{
		return this.timer.isRunning();
	}
	
	/**
	 * 停止定时器
	 */
	public void stop()
	{
		this.timer.stop();
	}

}
