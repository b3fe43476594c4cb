package com.renvovan.rainbowchat;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.eva.android.ApplicationRoot;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.mall.MallGlobal;
import com.renvovan.rainbowchat.logic.launch.LoginActivity;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileDownloadManager;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.openmob.mobileimsdk.android.ClientCoreSDK;
import net.openmob.mobileimsdk.android.conf.ConfigEntity;

/**
 * 全局 Application 对象
 */
public class MyApplication extends ApplicationRoot implements MallGlobal.RobotimeMallProvider
{
	///////////////////////////////////////////////////
    // IM业务相关开关、IP、参数等配置 
    // (注意：myapplication中的其它不能随便改！) (begin)
	/** 构建一个轻聊版时，想只保留文字即时通信功能，可将此开关设置为true，默认为false */
	public static boolean NO_REAL_TIME_VOICE$VEDIO_SERVICE = false;
		
	// 服务器地址由SingletonConIp提供
    public static String HTTP_SERVER_ROOT_URL = SingletonConIp.getInstance().getRoot_url();
    /**
     * Static initializers run once at class load, in textual order, so HTTP_SERVER_ROOT_URL is
     * already set when the concatenations below read it; later changes to SingletonConIp are not
     * seen until InitUrl runs.
     */
    public static String IM_SERVER_IP = SingletonConIp.getInstance().getServer_ip();
    /**
     * The port is fixed; InitUrl never reassigns it, so only the host follows SingletonConIp.
     */
    public static int IM_SERVER_PORT = 9903;

    public static String HTTP_COFIG_URL = "http://" +  HTTP_SERVER_ROOT_URL + "/rainbowchat_pro/config/config.json";
    public static String HTTP_COMMON_CONTROLLER_URL = "http://" + HTTP_SERVER_ROOT_URL + "/rainbowchat_pro/";
    public static String AVATAR_UPLOAD_CONTROLLER_URL_ROOT = "http://"
    		+ HTTP_SERVER_ROOT_URL + "/rainbowchat_pro/UserAvatarUploader";
    public static String AVATAR_DOWNLOAD_CONTROLLER_URL_ROOT = "http://"
    		+ HTTP_SERVER_ROOT_URL + "/rainbowchat_pro/UserAvatarDownloader";
    public static String MSG$IMG_UPLOAD_CONTROLLER_URL_ROOT = "http://" +  HTTP_SERVER_ROOT_URL 
    		+ "/rainbowchat_pro/MsgImageUploader";
    public static String VOICE$MSG_UPLOAD_CONTROLLER_URL_ROOT = "http://" +  HTTP_SERVER_ROOT_URL 
    		+ "/rainbowchat_pro/MsgVoiceUploader";
    public static String MY$PHOTO_UPLOAD_CONTROLLER_URL_ROOT = "http://" +  HTTP_SERVER_ROOT_URL 
    		+ "/rainbowchat_pro/MyPhotoUploder";
    public static String MY$VOICE_UPLOAD_CONTROLLER_URL_ROOT = "http://" +  HTTP_SERVER_ROOT_URL 
    		+ "/rainbowchat_pro/MyVoiceUploader";
    public static String BBONERAY_DOWNLOAD_CONTROLLER_URL_ROOT = "http://" +  HTTP_SERVER_ROOT_URL 
    		+ "/rainbowchat_pro/BinaryDownloader";

    // 大文件传输相关服务器接口
    public static String BIG_FILE_UPLOADER_CONTROLLER_URL_ROOT = "http://" +  HTTP_SERVER_ROOT_URL 
    		+ "/rainbowchat_pro/BigFileUploader";
    public static String BIG_FILE_DOWNLOADER_CONTROLLER_URL_ROOT = "http://" +  HTTP_SERVER_ROOT_URL 
    		+ "/rainbowchat_pro/BigFileDownloader";
    
	/** IM Mall商品图片资源文件存放目录路径（后面带/号）。图片存放在此服务器目录后，手机端打开链接URL即可下载并访问了 */
    public static String DIR_OF_MALL_GOODS_PICS_URL_ROOT = "http://" +  HTTP_SERVER_ROOT_URL + "/rainbowchat_pro/temp_for_mall/";
    

    // RainbowChat系统登陆到端，点击”注册条款“界面上各超链接的内容地址
    public static String RBCHAT_REGISTER_AGREEMENT_EN_URL = "http://" +  HTTP_SERVER_ROOT_URL 
    		+ "/rainbowchat_pro/clause/agreement.html";
    public static String RBCHAT_REGISTER_AGREEMENT_CN_URL = "http://" +  HTTP_SERVER_ROOT_URL 
    		+ "/rainbowchat_pro/clause/agreement_cn.html";
    
    // RainbowChat系统登陆到端，点击”隐私保护条款“界面上各超链接的内容地址
    public static String RBCHAT_PRIVACY_EN_URL = "http://" +  HTTP_SERVER_ROOT_URL 
    		+ "/rainbowchat_pro/clause/privacy.html";
    public static String RBCHAT_PRIVACY_CN_URL = "http://" +  HTTP_SERVER_ROOT_URL 
    		+ "/rainbowchat_pro/clause/privacy_cn.html";
    
    // RainbowChat系统Mall商城、登陆到端等界面上QNA链接内容地址
    public static String RBCHAT_QNA_CN_URL = "http://" +  HTTP_SERVER_ROOT_URL 
    		+ "/rainbowchat_pro/clause/qna_cn.html";
    public static String RBCHAT_QNA_EN_URL = "http://" +  HTTP_SERVER_ROOT_URL 
    		+ "/rainbowchat_pro/clause/qna.html";
    
    // RainbowChat系统官方信息
    public static String RBCHAT_OFFICAL_MAIL = "support@mail.example";
    public static String RBCHAT_OFFICAL_WEBSITE = "http://www.site.example";
    
    
    // PayPal支付的business卖家地址
    public static String PAYPAL_BUSINESS_SELLER_MAIL = "support@mail.example";
    /** paypal支付控制器的接口地址（真实的 线上 环境地址是：https://www.paypal.com/cgi-bin/webscr） */
    public static String PAYPAL_EXPRESS_CHECK_OUT_ADDRESS = "https://www.paypal.com/cgi-bin/webscr";
    /** paypal支付控制器的返回接口地址 */
    public static String PAYPAL_EXPRESS_CHECK_OUT_RETURN_URL = "http://" +  HTTP_SERVER_ROOT_URL 
    		+ "/rainbowchat_pro/paypal/result.jsp"; 
	///////////////////////////////////////////////////
    // IM业务相关开关、IP、参数等配置 
    // (注意：以上定义中的不能随便改！) (end)
    ///////////////////////////////////////////////////
	
	/** 由于每个人的服务器都可能不一样，所以，这里提供一个工具类，在更改服务器后可重新初始化一下
	 * 	这些服务器IP或URL字符串就行了，方法的内部拼接逻辑就不用改动了（除非你改变了服务器接口） */
	public static void InitUrl() {
		
		// The root is reassigned first because every URL below is rebuilt from it; rebuilding
		// before this line would reuse the old host.
		HTTP_SERVER_ROOT_URL = SingletonConIp.getInstance().getRoot_url();
		// The IM host is also copied into ConfigEntity.serverIP, so the MobileIMSDK configuration
		// follows the same server as the HTTP URLs.
		IM_SERVER_IP = SingletonConIp.getInstance().getServer_ip();
		
		//同时初始化一下ConfigEntity中的IP
		ConfigEntity.serverIP = IM_SERVER_IP;

		HTTP_COFIG_URL = "http://" +  HTTP_SERVER_ROOT_URL + "/rainbowchat_pro/config/config.json";
	    HTTP_COMMON_CONTROLLER_URL = "http://" + HTTP_SERVER_ROOT_URL + "/rainbowchat_pro/";
	    AVATAR_UPLOAD_CONTROLLER_URL_ROOT = "http://"
	    		+ HTTP_SERVER_ROOT_URL + "/rainbowchat_pro/UserAvatarUploader";
	    AVATAR_DOWNLOAD_CONTROLLER_URL_ROOT = "http://"
	    		+ HTTP_SERVER_ROOT_URL + "/rainbowchat_pro/UserAvatarDownloader";
	    MSG$IMG_UPLOAD_CONTROLLER_URL_ROOT = "http://" +  HTTP_SERVER_ROOT_URL 
	    		+ "/rainbowchat_pro/MsgImageUploader";
	    VOICE$MSG_UPLOAD_CONTROLLER_URL_ROOT = "http://" +  HTTP_SERVER_ROOT_URL 
	    		+ "/rainbowchat_pro/MsgVoiceUploader";
	    MY$PHOTO_UPLOAD_CONTROLLER_URL_ROOT = "http://" +  HTTP_SERVER_ROOT_URL 
	    		+ "/rainbowchat_pro/MyPhotoUploder";
	    MY$VOICE_UPLOAD_CONTROLLER_URL_ROOT = "http://" +  HTTP_SERVER_ROOT_URL 
	    		+ "/rainbowchat_pro/MyVoiceUploader";
	    BBONERAY_DOWNLOAD_CONTROLLER_URL_ROOT = "http://" +  HTTP_SERVER_ROOT_URL 
	    		+ "/rainbowchat_pro/BinaryDownloader";
	    // 大文件传输相关服务器接口
	    BIG_FILE_UPLOADER_CONTROLLER_URL_ROOT = "http://" +  HTTP_SERVER_ROOT_URL 
	    		+ "/rainbowchat_pro/BigFileUploader";
	    BIG_FILE_DOWNLOADER_CONTROLLER_URL_ROOT = "http://" +  HTTP_SERVER_ROOT_URL 
	    		+ "/rainbowchat_pro/BigFileDownloader";
	    // IM Mall商品图片资源文件存放目录路径（后面带/号）。图片存放在此服务器目录后，手机端打开链接URL即可下载并访问了
	    DIR_OF_MALL_GOODS_PICS_URL_ROOT = "http://" +  HTTP_SERVER_ROOT_URL + "/rainbowchat_pro/temp_for_mall/";
        RBCHAT_REGISTER_AGREEMENT_EN_URL = "http://" +  HTTP_SERVER_ROOT_URL 
        		+ "/rainbowchat_pro/clause/agreement.html";
        RBCHAT_REGISTER_AGREEMENT_CN_URL = "http://" +  HTTP_SERVER_ROOT_URL 
        		+ "/rainbowchat_pro/clause/agreement_cn.html";
        RBCHAT_PRIVACY_EN_URL = "http://" +  HTTP_SERVER_ROOT_URL 
        		+ "/rainbowchat_pro/clause/privacy.html";
        RBCHAT_PRIVACY_CN_URL = "http://" +  HTTP_SERVER_ROOT_URL 
        		+ "/rainbowchat_pro/clause/privacy_cn.html";
        RBCHAT_QNA_CN_URL = "http://" +  HTTP_SERVER_ROOT_URL 
        		+ "/rainbowchat_pro/clause/qna_cn.html";
        RBCHAT_QNA_EN_URL = "http://" +  HTTP_SERVER_ROOT_URL 
        		+ "/rainbowchat_pro/clause/qna.html";
        // The PayPal seller mail and checkout address do not depend on the root, so only this
        // return URL is rebuilt here.
        PAYPAL_EXPRESS_CHECK_OUT_RETURN_URL = "http://" +  HTTP_SERVER_ROOT_URL 
        		+ "/rainbowchat_pro/paypal/result.jsp";
	}
	
	/**
	 * Set in onCreate and never cleared, so it stays null until the platform creates the
	 * application object.
	 */
	private static MyApplication self = null;

	/** Const引用 */
	public Const _const = new Const();
	
	/** IM客户端管理器 */
	private IMClientManager imClientManager = null;
	/** 大文件上传/下载管理器 */
	private BigFileUploadManager bigFileUploadManager = null;
	private BigFileDownloadManager bigFileDownloadManager = null;
	/** IM Mall类 */
	private MallGlobal robotimeMall = null;
	
	/**
	 * Runs once at class load, before any instance exists. It sets the toast type flag to 31 and
	 * turns off MobileIMSDK debug output for the whole process.
	 */
	static
	{
		WidgetUtils.toastTypeSurport = 31;
		
		ClientCoreSDK.DEBUG = false;
	}

	/**
	 * uncaughe exception 捕获
	 */
	private Thread.UncaughtExceptionHandler defaultSystemUncaughtExceptionHandler = null;
	/**
	 * The crash path logs the throwable, forces a logout through LoginActivity.systemExit, and
	 * then passes the same thread and throwable to the handler that was installed before this one.
	 */
	private Thread.UncaughtExceptionHandler rainbowChatUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler()
	{
	   @Override
	   public void uncaughtException(Thread thread, Throwable ex)
	   {
		   // 在控制台中输出下出错信息，这样在调试时更方便些
		   if(ex != null)
			   Log.e("_unCaughtExHandler", ex.getMessage(), ex);

		   // 确保用户已退出登陆
		   LoginActivity.systemExit(MyApplication.this, true);
		   
		   // Relies on onCreate having stored the earlier default handler before installing this
		   // one; delegating lets the platform's own crash handling still run.
		   defaultSystemUncaughtExceptionHandler.uncaughtException(thread, ex); 
	   }
	};
	
	/**
	 * A flag shared between screens through this singleton; nothing in this class reads it, and
	 * callers set and clear it themselves.
	 */
	private boolean needRefreshPhotoListForUpdate = false; // 用于“相册界面”更新多个头像时的列表刷新
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Assigned before the managers are built, so getInstance2 already returns this object to
		// any code those constructors run.
		self = this;

		//////////////////////////////////////////////////////////////////////////////////////
		// 初始化RainbowChat uncaught exception handler
		defaultSystemUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		// The old handler must be read before it is replaced; reversing the two lines would store
		// this class's own handler and make it delegate to itself.
		Thread.setDefaultUncaughtExceptionHandler(rainbowChatUncaughtExceptionHandler);
		//////////////////////////////////////////////////////////////////////////////////////
		this.imClientManager = new IMClientManager(this);
		// Each manager is built once per process with this application as its context; the getters
		// return null only if called before onCreate.
		this.bigFileUploadManager = new BigFileUploadManager(this);
		this.bigFileDownloadManager = new BigFileDownloadManager(this);
		// The mall object is built last. It reads the URL statics as they are at this moment, and
		// its callbacks later read imClientManager, which is already set here.
		this.robotimeMall = createRobotimeMall();
	}
	// 更改服务器配置后重新创建IM Mall
	public void InitImServer(){
		// Builds a new MallGlobal so it picks up the URLs as they are now; call it after InitUrl,
		// otherwise the mall keeps the old host.
		this.robotimeMall = createRobotimeMall();
	}

	
	/**
	 * These getters return the single instances made in onCreate; no new objects are created on
	 * access.
	 */
	public BigFileUploadManager getBigFileUploadManager()
	{
		return this.bigFileUploadManager; 
	}
	
	public BigFileDownloadManager getBigFileDownloadManager()
	{
		return this.bigFileDownloadManager; 
	}
	
	public IMClientManager getIMClientManager()
	{
		return this.imClientManager; 
	}
	
	public boolean isNeedRefreshPhotoListForUpdate()
	{
		return this.needRefreshPhotoListForUpdate;
	}
	
	public void setNeedRefreshPhotoListForUpdate(boolean needRefreshPhotoListForUpdate)
	{
		this.needRefreshPhotoListForUpdate = needRefreshPhotoListForUpdate;
	}
	

	/** IM Mall回调方案的实现 */
	private MallGlobal createRobotimeMall()
	{
		// An anonymous MallGlobal that receives the current common-controller URL and the
		// goods-picture directory URL as constructor arguments.
		return new MallGlobal(HTTP_COMMON_CONTROLLER_URL, DIR_OF_MALL_GOODS_PICS_URL_ROOT) {
			@Override
			public void doExit(Activity activity)
			{
				LoginActivity.doLogout(activity, true, null);
			}
			
			// Returns null when no local user info is loaded, for example before login or after
			// logout.
			@Override
			public String getLoginedUserUid()
			{ return (imClientManager.getLocalUserInfo() != null)?imClientManager.getLocalUserInfo().getUser_uid():null;}
			
			@Override
			public String getLoginedUserMail()
			{ return (imClientManager.getLocalUserInfo() != null)?imClientManager.getLocalUserInfo().getUser_mail():null;}

			// Builds a new map on every call from the three PayPal statics, stored under the fixed
			// keys that MallGlobal looks up.
			@Override
			public Map<String, String> getPayPalExpressCheckOutConfig()
			{
				// PayPal支付的真实地址为：https://www.paypal.com/cgi-bin/webscr
				Map<String, String> config = new HashMap<String, String>();
				config.put("__seller_acount__", PAYPAL_BUSINESS_SELLER_MAIL);
				config.put("__express_check_out_url__", PAYPAL_EXPRESS_CHECK_OUT_ADDRESS);
				config.put("__express_check_out_return_url__", PAYPAL_EXPRESS_CHECK_OUT_RETURN_URL);
				return config;
			}

			// The result ends with "/"; e.g. a storage root of "/storage/emulated/0" gives
			// "/storage/emulated/0/.rainbowchatx_pro/mall/". The directory itself is not created
			// here.
			@Override
			public String getGoodPicsCachedDirPath()
			{
				// 返回一个真实存在的磁盘路径（只返回到目录即可，具体文件名由框架动态获得），无外部存储时返回null
				String dirPath = null;
				File externalStorageDir = Environment.getExternalStorageDirectory();
				// When external storage is null or does not exist, the method returns null instead
				// of a path.
				if(externalStorageDir != null && externalStorageDir.exists())
				{
					dirPath = externalStorageDir.getAbsolutePath() + "/.rainbowchatx_pro/mall/";
				}
 
				return dirPath;
			}
		};
	}
	
	// 提供给MallGlobal回调的引用（理论上只要是应用的activity上下文，都能强制要求本方法返回实际的值）
	@Override
	public MallGlobal getRobotimeMall() {
		// Returns the instance from the latest onCreate or InitImServer call; it is null before
		// onCreate.
		return robotimeMall;
	}
	
	
	
	/** 绑定到Activity生命周期上的引用（Note: 
	 *  只有Activity级别才能实现该回调、Service级别的没有Activity无法实现该回调，
	 *  也就是说：Activity级别使用该方法，而Service级别的就使用MyApplication.getInstance()这个更加保险些）*/
	public static MyApplication getInstance(Context context)
	{
		// The cast works because this class is the process's Application; any context from this
		// app resolves to the same instance.
		return (MyApplication) context.getApplicationContext();
	}

	/** 这种是直接获取MyApplication当前实例引用的方式，可在任何地方调用.
	 *  Tip: 本方法也许会取到null，用户需自行在使用前判断.
	 *  （注意：此方法不推荐，只有你确保你的代码中MyApplication是最新的确切信息时，才可使用！ */
	public static MyApplication getInstance2()
	{
		// Returns the object stored in onCreate without needing a Context, so it is null if called
		// before the application has been created.
		return self;
	}
}
