/*
 * Loads one properties file and a few HTML mail templates from the classpath next to this class
 * and hands their values out as strings through one shared instance. The constructor reads the
 * properties file once; every plain getter goes through getPropertyUTF, which re-decodes the
 * stored text as UTF-8 and returns null on failure. Each template is read on first use, kept in a
 * field, and filled by MessageFormat in the public mail-content methods. Callers get strings only,
 * so paths, ports and timeouts are parsed by whoever uses them.
 */
package com.renvovan.rainbowchat;

import com.eva.epc.common.file.FileHelper;
import com.eva.epc.common.util.Platform;
import com.eva.epc.common.util.PropertyMan;
import com.eva.framework.utils.LoggerFactory;

import java.net.URI;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * RainbowChat（彩虹即时通讯）的基础配置文件（主要用于邮件发送等功能）。
 * 
 * @see Class#getResource(String)
 *
 */
public class BaseConf
{
	private static final String TAG = BaseConf.class.getSimpleName();
	
	/**
	 * Created on the first getInstance call and then reused, so the properties file is read only
	 * once per class load.
	 */
	private static BaseConf instance = null;
	
	private PropertyMan pm = null;
	
	// 邮件内容模版
	private String SNS_INVITE_MAIL_CONTENT_TEMPLATE = null;
	// 邮件内容模版
	private String SNS_RESPONSE_FOR_FORGOTPSW_TEMPLATE = null;
	// 邮件内容模版
	private String SNS_RESPONSE_FOR_FORGOTPSW_ERROR_TEMPLATE = null;
	
	/**
	 * Builds the file path from the classpath resource URL, and every getter depends on the
	 * PropertyMan this creates.
	 */
	public BaseConf()
	{
		// 读取配置（邮件发送服务器等核心信息）
		String propertyFileName = URI.create(BaseConf.class.getResource("base_conf.properties").toString()).getPath();
		// On Windows the URI path looks like "/C:/app/base_conf.properties"; dropping the first
		// character gives "C:/app/base_conf.properties".
		if(Platform.isWindows())
		{
			// 如果是windows开发环境下：去掉路径中的"/"
			propertyFileName = propertyFileName.substring(1);
		}
		LoggerFactory.getLog().debug("["+TAG+"] RainbowChat的核心配置文件路径："+propertyFileName);
		pm = new PropertyMan(propertyFileName);
	}
	
	/**
	 * Returns the shared instance, building it on first call.
	 */
	public static BaseConf getInstance()
	{
		if(instance == null)
			instance = new BaseConf();
		return instance;
	}
	
	/**
	 * 以UTF-8指定的编码方式将"指定key"的配置值解析出来（当然，前提是该配置文件是以UTF-8编码保存的）。
	 * 
	 * @param key 要解析的配置key
	 * @return 既key指定的配置值
	 */
	public String getPropertyUTF(String key)
	{
		// Stays null if reading or re-decoding throws, so a failed or absent key comes back as
		// null after an error log.
		String desKey = null;
		try
		{
			desKey = pm.getProperty(key);
			// Turns each char of the loaded value back into one byte and decodes the bytes as
			// UTF-8. For example, "中" stored as the three UTF-8 bytes E4 B8 AD and read as three
			// separate chars becomes "中" again.
			desKey = new String(desKey.getBytes("ISO-8859-1"), "utf-8");
		} 
		catch (Exception e)
		{
			LoggerFactory.getLog().error("["+TAG+"] RainbowChat的配置项："+key + " 读取失败，请检查您的配置文件路径是否放置正确！", e);
		}
		return desKey;
	}
	
	/**
	 * 返回在群聊邀请时所使用的邮件发送服务器地址。
	 * 
	 * @return 服务器地址
	 */
	public String getSNS_INVITE_SMTP_SERVER()
	{
		return getPropertyUTF("SNS_INVITE_SMTP_SERVER");
	}
	
	/**
	 * 返回在群聊邀请时所使用的邮件发送服务端口号。
	 * 
	 * @return 端口号
	 */
	public String getSNS_INVITE_SMTP_PORT()
	{
		return getPropertyUTF("SNS_INVITE_SMTP_PORT");
	}
	
	
	/**
	 * 指示群聊邀请时所使用的邮件发送服务器是否是SSL方式。
	 * 
	 * @return true表示服务器需要用SSL的方式来接入，否则不需要
	 */
	public boolean getSNS_INVITE_SMTP_SSL()
	{
		// Boolean.valueOf gives true only for "true" in any letter case; a null or other value
		// gives false.
		return Boolean.valueOf(getPropertyUTF("SNS_INVITE_SMTP_SSL"));
	}
	
	/**
	 * 返回在群聊邀请时所使用的邮件地址。
	 * 
	 * @return email地址
	 */
	public String getSNS_INVITE_MASTER_EMAIL_ADDR()
	{
		return getPropertyUTF("SNS_INVITE_MASTER_EMAIL_ADDR");
	}
	
	/**
	 * 返回在群聊邀请时所使用的邮件的发件人名称。
	 * 
	 * @return 发件人名称
	 */
	public String getSNS_INVITE_MASTER_EMAIL_NAME()
	{
		return getPropertyUTF("SNS_INVITE_MASTER_EMAIL_NAME");
	}
	
	/**
	 * 返回用于登录群聊邀请时所使用的邮件地址的邮箱密码。
	 * 
	 * @return 邮箱密码
	 */
	public String getSNS_INVITE_MASTER_EMAIL_PASSWORD()
	{
		return getPropertyUTF("SNS_INVITE_MASTER_EMAIL_PASSWORD");
	}
	
	/**
	 * 返回"SA管理员"的昵称。
	 * 
	 * @return "SA管理员"的昵称
	 */
	public String getSNS_INVITE_MASTER_NICK_NAME()
	{
		return getPropertyUTF("SNS_INVITE_MASTER_NICK_NAME");
	}
	
	/**
	 * RainbowChat组织群聊邀请发送邮件时的邮件主题。
	 * 
	 * @return 邮件主题
	 */
	public String getSNS_INVITE_MAIL_SUBJECT()
	{
		return getPropertyUTF("SNS_INVITE_MAIL_SUBJECT");
	}
	
	/**
	 * RainbowChat在忘记密码时用于告知正确邮箱地址的邮件的主题。
	 * 
	 * @return 正确邮箱地址的邮件的主题文本
	 */
	public String getSNS_RESPONSE_FORGOT_PSW_MAIL_SUBJECT()
	{
		return getPropertyUTF("SNS_RESPONSE_FORGOT_PSW_MAIL_SUBJECT");
	}
	
	/**
	 * RainbowChat在忘记密码时用于告知错误邮箱地址的邮件的主题。
	 * 
	 * @return 错误邮箱地址的邮件的主题文本
	 */
	public String getSNS_RESPONSE_FORGOT_PSW_ERROR_MAIL_SUBJECT()
	{
		return getPropertyUTF("SNS_RESPONSE_FORGOT_PSW_ERROR_MAIL_SUBJECT");
	}
	
	/**
	 * RainbowChat群聊邀请发送邮件时的模版。
	 * <br>
	 * 该模版内的"maxInviteNumber, YauthToken, loginName"等被"{}"限区的变量，将被后面的代码自动替换为实际内容。
	 * 
	 * @return 邮件内容模版
	 */
	private String getSNS_INVITE_MAIL_CONTENT_TEMPLATE()
	{
		try
		{
			// Reads the template only while the cached field is null. A failed read logs a warning
			// and leaves the field null, so the next call tries again.
			if(null == SNS_INVITE_MAIL_CONTENT_TEMPLATE)
				SNS_INVITE_MAIL_CONTENT_TEMPLATE = FileHelper.readStringFromFile2(
						BaseConf.class.getResource("invite_template.html").toURI(), "utf-8");
		}
		catch(Exception e)
		{
			LoggerFactory.getLog().warn(e.getMessage(), e);
		}
		return SNS_INVITE_MAIL_CONTENT_TEMPLATE;
	}
	
	/**
	 * 返回RainbowChat群聊邀请邮件可以使用的实际内容。
	 * 
	 * @return 邮件内容
	 */
	public String getSNS_INVITE_MAIL_CONTENT(String maxInviteNumber, String YauthToken, String loginName)
	{
		// The template's {0}, {1} and {2} receive maxInviteNumber, YauthToken and loginName in
		// that order. Returns null when the template could not be loaded.
		String template = getSNS_INVITE_MAIL_CONTENT_TEMPLATE();
		if(template != null)
		{
			// MessageFormat treats single quotes as quoting, so a literal apostrophe in the
			// template must be written as two.
			return MessageFormat.format(template, maxInviteNumber
					, YauthToken
					, loginName);
		}
		return null;
	}
	
	/**
	 * RainbowChat忘记密码时在邮箱地址正确的情况下，发送给用户的邮件内容模版。
	 * <br>
	 * 该模版内的"userLoginName, nowDate, linkURL, newPassword, contectUs, icpKey"等被"{}"限区的变量，将被后面的代码自动替换为实际内容。
	 * 
	 * @return 忘记密码的邮件回复的内容模版
	 */
	private String getSNS_RESPONSE_FOR_FORGOTPSW_TEMPLATE()
	{
		try
		{
			// Same lazy caching as the invite template, but read through the overload that takes
			// no charset name.
			if(null == SNS_RESPONSE_FOR_FORGOTPSW_TEMPLATE)
				SNS_RESPONSE_FOR_FORGOTPSW_TEMPLATE = FileHelper.readStringFromFile2(
						BaseConf.class.getResource("response_for_forgotpsw_template.html").toURI());
		}
		catch(Exception e)
		{
			LoggerFactory.getLog().warn(e.getMessage(), e);
		}
		return SNS_RESPONSE_FOR_FORGOTPSW_TEMPLATE;
	}
	
	/**
	 * 返回RainbowChat忘记密码时在邮箱地址正确的情况下，发送给用户的邮件内容。
	 * <br>
	 * 该模版内的"userLoginName, nowDate, linkURL, newPassword, contectUs, icpKey"等被"{}"限区的变量，将被后面的代码自动替换为实际内容。
	 * 
	 * @return 忘记密码的邮件回复的内容
	 */
	public String getSNS_RESPONSE_FOR_FORGOTPSW_TEMPLATE(
	    		  String userLoginName
				, String linkURL
				, String newPassword
				, String contectUs
				, String icpKey)
	{
		// Placeholders map as {0} login name, {1} current time, {2} link, {3} new password, {4}
		// contact text, {5} icpKey.
		String template = getSNS_RESPONSE_FOR_FORGOTPSW_TEMPLATE();
		if(template != null)
		{
			// The time is formatted as year-month-day hour:minute:second in the JVM default time
			// zone at the moment of the call.
			return MessageFormat.format(template, userLoginName
					, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date())
					, linkURL
					, newPassword
					, contectUs
					, icpKey);
		}
		return null;
	}
	
	/**
	 * RainbowChat忘记密码时在邮箱地址错误的情况下，发送给用户的邮件内容模版。
	 * <br>
	 * 该模版内的"nowDate, forgotMailAddress"等2个被"{}"限区的变量，将被后面的代码自动替换为实际内容。
	 * 
	 * @return 忘记密码的邮件回复的内容模版
	 */
	private String getSNS_RESPONSE_FOR_FORGOTPSW_ERROR_TEMPLATE()
	{
		try
		{
			if(null == SNS_RESPONSE_FOR_FORGOTPSW_ERROR_TEMPLATE)
				SNS_RESPONSE_FOR_FORGOTPSW_ERROR_TEMPLATE = FileHelper.readStringFromFile2(
						BaseConf.class.getResource("response_for_forgotpsw_error_template.html").toURI());
		}
		catch(Exception e)
		{
			LoggerFactory.getLog().warn(e.getMessage(), e);
		}
		return SNS_RESPONSE_FOR_FORGOTPSW_ERROR_TEMPLATE;
	}
	
	/**
	 * 返回RainbowChat忘记密码时在邮箱地址错误的情况下，发送给用户的邮件内容。
	 * <br>
	 * 该模版内的"nowDate, forgotMailAddress"等2个被"{}"限区的变量，将被后面的代码自动替换为实际内容。
	 * 
	 * @return 忘记密码的邮件回复的内容
	 */
	public String getSNS_RESPONSE_FOR_FORGOTPSW_ERROR_TEMPLATE(String forgotMailAddress)
	{
		// Here {0} is the current time and {1} is the mail address that was entered.
		String template = getSNS_RESPONSE_FOR_FORGOTPSW_ERROR_TEMPLATE();
		if(template != null)
		{
			return MessageFormat.format(template, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date())
					, forgotMailAddress);
		}
		return null;
	}
	
	/**
	 * 用户头像保存在服务端的目录路径。
	 */
	public String getDIR_USER_AVATAR_UPLOAD()
	{
		// Directory settings come back exactly as written in the file; any trailing separator that
		// callers need must be in the value.
		return getPropertyUTF("DIR_USER_AVATAR_UPLOAD");
	}
	
	
	/**
	 * 群组avatar头像保存在服务端的目录路径。
	 */
	public String getDIR_USER_AVATARGROUP_DIR()
	{
		return getPropertyUTF("DIR_USER_AVATARGROUP_DIR");
	}
	
	
	/** 图片文件的上传存放路径：该路径存放的是客户端尚未接收的图片（客户端成功接收文件后，本路径里的文件就可以删除了）*/
	public String getDIR_USER_IMAGE_UPLOAD_UNREAD()
	{
		return getPropertyUTF("DIR_USER_IMAGE_UPLOAD_UNREAD");
	}
	
	/** 图片文件的上传存放路径：该路径存放的是客户端已经接收的图片（服务端就应该延迟删除这路径里的文件）*/
	public String getDIR_USER_IMAGE_UPLOAD_READ()
	{
		return getPropertyUTF("DIR_USER_IMAGE_UPLOAD_READ");
	}
	
	/** 图片文件上传在服务端的保存时间 */
	public String getDIR_USER_IMAGE_UPLOAD_TIMEOUT()
	{
		// Timeout and interval values are returned as strings, and their units depend on how the
		// caller parses them.
		return getPropertyUTF("DIR_USER_IMAGE_UPLOAD_TIMEOUT");
	}
	
	/** 语音文件的上传存放路径：该路径存放的是客户端尚未接收的语音（客户端成功接收文件后，本路径里的文件就可以删除了）*/
	public String getDIR_USER_VOICE_UPLOAD_UNREAD()
	{
		return getPropertyUTF("DIR_USER_VOICE_UPLOAD_UNREAD");
	}
	
	/** 语音文件的上传存放路径：该路径存放的是客户端已经接收的语音（服务端就应该延迟删除这路径里的文件）*/
	public String getDIR_USER_VOICE_UPLOAD_READ()
	{
		return getPropertyUTF("DIR_USER_VOICE_UPLOAD_READ");
	}
	
	/** 语音文件上传在服务端的保存时间 */
	public String getDIR_USER_VOICE_UPLOAD_TIMEOUT()
	{
		return getPropertyUTF("DIR_USER_VOICE_UPLOAD_TIMEOUT");
	}
	
	/** 大文件的上传存放路径 */
	public String getDIR_USER_BIGFILE_UPLOAD()
	{
		return getPropertyUTF("DIR_USER_BIGFILE_UPLOAD");
	}
	
	/** 图片和语音自动恢复定时任务的执行间隔 */
	public String getAUTO_TIMING_RESTORE_IMG_AND_VOICE_INTERVAL()
	{
		return getPropertyUTF("AUTO_TIMING_RESTORE_IMG_AND_VOICE_INTERVAL");
	}
	
	/** 图片和语音在自动恢复定时任务中多久可以被恢复的超时时间 */
	public String getAUTO_TIMING_RESTORE_IMG_AND_VOICE_TIMEOUT()
	{
		return getPropertyUTF("AUTO_TIMING_RESTORE_IMG_AND_VOICE_TIMEOUT");
	}
	
	/** 摇一摇-上传头像 */
	public String getDIR_USER_PHOTO_UPLOAD()
	{
		return getPropertyUTF("DIR_USER_PHOTO_UPLOAD");
	}
	
	/** 摇一摇-上传语音*/
	public String getDIR_USER_PVOICE_UPLOAD()
	{
		return getPropertyUTF("DIR_USER_PVOICE_UPLOAD");
	}
	
}
