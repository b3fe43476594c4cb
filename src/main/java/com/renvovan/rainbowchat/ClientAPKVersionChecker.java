/*
 * Decides whether a client build must update by comparing its version number with the one in
 * apk_version.properties. When they differ, it adds the size of the APK file and its download URL.
 * Each property read builds a new PropertyMan from the file at the classpath root, so edits to
 * that file apply on the next check without a restart. The APK file itself is looked up under the
 * directory given to the constructor.
 */
package com.renvovan.rainbowchat;

import com.eva.epc.common.util.PropertyMan;
import com.eva.framework.utils.LoggerFactory;
import com.renvovan.rainbowchat.common.dto.AutoUpdateInfoFromServer;

import java.io.File;
import java.net.URL;

/**
 * 客户端版本检查工具类。
 */
public class ClientAPKVersionChecker
{
	/** （服务端）配置客户端APK名称和版本信息的properties属性文件文件名 */
	public static final String APK_VERSION_PROPERTIES_FILE_NAME = "apk_version.properties";
	
	/** 客户端现时的apk文件名（相对于本类构造方法中指定的目录路径） */
	public static final String PROPERTIES_FIELD_APK$FILE$NAME = "apk_name";
	/** 客户端apk文件的服务器端URL下载地址属性名 */
	public static final String PROPERTIES_FIELD_APK$DOWNLOAD$URL = "apk_url";
	/** 当前客户端允许进入IM的校验码设置 */
	public static final String Login_Check_Code = "Login_Check_Code";
	/** 当前可以登入的客户端的最新版本号 */
	public static final String PROPERTIES_FIELD_VERSION = "version";
	
	/**
	 * 客户端apk文件的物理路径字串（为了本类的目录位置具有一定灵活性，
	 * 这里的值在本类构造方法中可以被初始化成不同的目录路径值）。
	 */
	private String apkDir = "";

	/**
	 * ClientAPKVersionChecker构造方法。
	 * 
	 * @param apkDir 客户端apk文件所在的目录路径
	 */
	public ClientAPKVersionChecker(String apkDir)
	{
		// Joined directly in front of the file name, so it must end with a path separator, e.g.
		// "/data/apk/" plus "app.apk".
		this.apkDir  = apkDir;
	}
	
	/**
	 * 进行（服务端）现有最新版本客户端版本与当前登入的客户端版本的检查，
	 * 以便决定客户端是否需要升级。
	 * 
	 * @param clientAPKVercion 客户端当前版本
	 * @return 返回客户端是否需要升级以及服务端现有最新版本客户端相关的信息
	 * @throws Exception 
	 */
	public AutoUpdateInfoFromServer checkClientAPKVersion(String clientAPKVercion) throws Exception
	{
		// Returned as constructed when no update is needed; its fields are only set below.
		AutoUpdateInfoFromServer auifs = new AutoUpdateInfoFromServer();
		// 读取服务端现时的客户端apk版本信息
		String serverCurrentClientAPKVercion = this.getServerCurrentAPKVer();
		// 比较客户端与服务端版本是否不一致
		boolean needUpdate = isClientNeedUpdate(clientAPKVercion
				, serverCurrentClientAPKVercion);
		
		LoggerFactory.getLog().debug("<客户端版本检查> "
				+"客户端版本："+clientAPKVercion
				+"，服务端版本："+serverCurrentClientAPKVercion
				+"，客户端是否需要更新？"+needUpdate);

		// File size and URL are read only in this branch, so an unchanged client never touches the
		// APK file.
		if(needUpdate)
		{
			// 读取服务端现时的客户端apk文件信息
			Object[] apkFileInfos = this.getServerCurrentAPKInfo();
			// 读取服务端现时的客户端apk版本文件大小
			long serverCurrentAPKFileSize = (Long)apkFileInfos[0];
			// 得到服务端现时的客户端apk文件业务服务器地址URL
			String serverCurrentClientAPKURL = (String)apkFileInfos[1];
			// 将相关apk版本信息设置到返回结果中
			auifs.setNeedUpdate(true);
			auifs.setLatestClientAPKVercionCode(serverCurrentClientAPKVercion);
			auifs.setLatestClientAPKFileSize(serverCurrentAPKFileSize);
			auifs.setLatestClientAPKURL(serverCurrentClientAPKURL);
		}
		return auifs;
	}
	
	/**
	 * 指定的客户端版本与服务端当前版本信息进行比较。
	 * 
	 * @param strClientSideAPKVer 客户端现有的版本号
	 * @param strServerSideAPKVer 服务端现有的版本号
	 * @return true表示两者不等即客户端需要进入升级检查，否则两者无需更新
	 * @throws Exception
	 */
	public boolean isClientNeedUpdate(String strClientSideAPKVer, String strServerSideAPKVer) throws Exception
	{
		// A missing or empty server version is a configuration error and throws, whatever the
		// client sent.
		if(null == strServerSideAPKVer || strServerSideAPKVer.length() == 0)
			throw new RuntimeException("服务端没有设置当前允许的客户端APK版本信息，请前往根目录下查看文件"+APK_VERSION_PROPERTIES_FILE_NAME);
		
		// 服务端现有的版本信息
		int serverSideAPKVer = Integer.parseInt(strServerSideAPKVer);
		
		// A client that sends no version is always told to update.
		if(null == strClientSideAPKVer)
			return true;
		
		// 客户端现有的版本号
		int clientSideAPKVer = Integer.parseInt(strClientSideAPKVer);
	
		// Any difference counts, so a client newer than the server is also told to update. For
		// example, server "12" against client "13" gives true. A non-numeric version throws
		// NumberFormatException from parseInt.
		if(serverSideAPKVer == clientSideAPKVer)
			return false;
		else
			return true;
	}
	
	/**
	 * 读取服务端现时的客户端apk版本信息。
	 * 
	 * @return APK版本号
	 * @throws Exception
	 */
	public String getServerCurrentAPKVer() throws Exception
	{
		return this.getPropertyMan().getProperty(PROPERTIES_FIELD_VERSION);
	}
	
	public PropertyMan getPropertyMan() throws Exception
	{
		// Resolves the classpath root as seen by the loader of PropertyMan; the properties file is
		// expected directly there.
		URL fileURL = PropertyMan.class.getResource("/");
		String apk_packetPath = new File(fileURL.toURI()).getAbsolutePath()+"/";
		String versionPropertyFile = apk_packetPath+APK_VERSION_PROPERTIES_FILE_NAME;
		LoggerFactory.getLog().debug("<客户端版本检查> 配置文件路径："+versionPropertyFile);
		return new PropertyMan(versionPropertyFile);
	}
	
	/**
	 * 读取服务端现时的客户端apk文件信息。
	 * <br>
	 * 返回的数组中有两个元素：
	 * <ol>
	 * <li>服务端现时的客户端apk文件大小</li>
	 * <li>服务端现时的客户端apk文件的业务服务器地址下载URL</li>
	 * </ol>
	 * 
	 * @return 服务端现时的客户端apk文件信息
	 * @throws Exception
	 */
	public Object[] getServerCurrentAPKInfo() throws Exception
	{
		PropertyMan pm = this.getPropertyMan();
		
		String apkFileName = pm.getProperty(PROPERTIES_FIELD_APK$FILE$NAME);
		String apkFilePath = this.apkDir+apkFileName;
		// The download URL is the configured base plus "/" plus the file name. A base that already
		// ends in "/" gives a double slash.
		String downloadURL = pm.getProperty(PROPERTIES_FIELD_APK$DOWNLOAD$URL)+"/"+apkFileName;
		File apkFile = new File(apkFilePath);
		
		// File.length() is 0 for a missing file, so a wrong apk_name or directory shows up here as
		// size 0 rather than an exception.
		LoggerFactory.getLog().debug("<客户端版本检查> apk文件路径："+apkFilePath+"，文件大小："+apkFile.length()+"，下载地址："+downloadURL);
		return new Object[]{apkFile.length(), downloadURL};
	}
	
	public String getCurrentConfig(String configName) throws Exception
	{
		// Reloads the file on each call, so any key in it, such as Login_Check_Code, reflects the
		// current contents.
		PropertyMan pm = this.getPropertyMan();
		return pm.getProperty(configName);
	}
}
