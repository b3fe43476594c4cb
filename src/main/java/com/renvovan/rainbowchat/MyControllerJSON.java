/*
 * Receives JSON requests over HTTP, routes each one by processor ID, and writes a JSON reply.
 * recieveFromClient decodes the UTF-8 request body into a DataFromClient. dispatch then handles
 * login, update check, config lookup and logout itself, and hands every other ID to one of five
 * processor objects shared by all requests. sendToClient serializes the resulting DataFromServer
 * back with Gson. Both login paths end in setUserEntity, which writes login data to missu_users
 * and then reloads the user's cache entry, and login, logout and version outcomes are recorded in
 * missu_oprlog through addOperateLog.
 */
package com.renvovan.rainbowchat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eva.epc.common.util.CommonUtils;
import com.eva.epc.common.util.RestHashMap;
import com.eva.framework.HttpController;
import com.eva.framework.Processor;
import com.eva.framework.dbpool.DBDepend;
import com.eva.framework.dbpool.DBShell;
import com.eva.framework.dto.DataFromClient;
import com.eva.framework.dto.DataFromServer;
import com.eva.framework.dto.LoginInfo2;
import com.eva.framework.dto.LogoutInfo;
import com.eva.framework.utils.EndsExceptionFactory;
import com.eva.framework.utils.LoggerFactory;
import com.google.gson.Gson;
import com.renvovan.rainbowchat.CaiPiao39.CaiPiao39Helper;
import com.renvovan.rainbowchat.CaiPiao39.GetDataDto;
import com.renvovan.rainbowchat.CaiPiao39.UserInfoDataDto;
import com.renvovan.rainbowchat.cache.UsersInfoCacheProvider;
import com.renvovan.rainbowchat.common.dto.AutoUpdateInfoFromServer;
import com.renvovan.rainbowchat.common.dto.cnst.MyProcessorConst;
import com.renvovan.rainbowchat.common.dto.cnst.OperateLog;
import com.renvovan.rainbowchat.http.logic.FileInfoProcessor;
import com.renvovan.rainbowchat.http.logic.GiftProcessor2;
import com.renvovan.rainbowchat.http.logic.GroupChatProcessor;
import com.renvovan.rainbowchat.http.logic.IMAdminProcessor;
import com.renvovan.rainbowchat.http.logic.LogicProcessor2;
import com.renvovan.rainbowchat.http.logic.LogicUtils;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.http.util.ip.IPSeeker;
import com.renvovan.rainbowchat.http.util.ip._Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * REST(JSON)接口协议解析核心类。
 * dispatch(DataFromClient client) 按处理器ID将请求分派到对应的处理器。
 */
public class MyControllerJSON extends HttpController
{
	private static final long serialVersionUID = 1L;
	
	// 版本检查器
	private ClientAPKVersionChecker clientAPKVersionChecker = null;
	
	// 礼品系统的处理器
	private GiftProcessor2 giftProcessor = new GiftProcessor2();
		
	// 基础逻辑的处理器
	private LogicProcessor2 logicProcessor = new LogicProcessor2();
	
	// IM后台的处理器
	private IMAdminProcessor adminProcessor = new IMAdminProcessor();

	// 附件和图片的处理器
	private FileInfoProcessor fileInfoProcessor = new FileInfoProcessor();

	/**
	 * The five processors are built once with the servlet and shared by every request; dispatch
	 * picks one of them by processor ID.
	 */
	private GroupChatProcessor groupChatProcessor = new GroupChatProcessor();
	
	
	/**
	 * Returns the reply body for one request, normally a JSON string. Before any branch runs,
	 * newData and oldData must each be null or a String, because every branch treats them as JSON
	 * text; anything else is logged as fatal and thrown as a RuntimeException.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected Object dispatch(DataFromClient client, HttpServletRequest req, HttpServletResponse resp) throws Exception
	{
		// 取出本次请求的处理器ID
		int processorId = client.getProcessorId();
		
		LoggerFactory.getLog().debug("〖 [HTTP][客户端类型:"+printOS(client.getDevice())
				+"] 捕获REST【接口"+printRestNum(processorId, client.getJobDispatchId(), client.getActionId())+"】的请求，安全token=" + client.getToken() + " 〗");
		
		//** Rest要求客户端发过来的数据必须是JSON文本 **//
		if((client.getNewData() != null && !(client.getNewData() instanceof String))
				|| (client.getOldData() != null && !(client.getOldData() instanceof String)))
		{
			String errStr = "[HTTP]Rest框架要求客户端发过来的数据必须是JSON文本！而现在拿到的是：newData=" 
									+ (client.getNewData() != null?client.getNewData().getClass().getName():"")
									+ ", oldData=" 
									+ (client.getOldData() != null?client.getOldData().getClass().getName():"");

			LoggerFactory.getLog().fatal(errStr);
			throw new RuntimeException(errStr);
		}
		
		// **【注】 本分支代码修改时务必小心，不然将影响IM登陆
		
 		// 登陆认证时的处理分支
		if(processorId == MyProcessorConst.PROCESSOR_LOGIN$CHECKUPDATE_4A)
		{
			// 手机上通过登陆按钮发过来的登陆请求
			LoginInfo2 info = JSON.parseObject((String) client.getNewData(), LoginInfo2.class);
			// Login-with-update-check branch: all login fields come from the LoginInfo2 parsed out
			// of newData.
			String userID = info.getLoginName();
			String clientVersion = info.getClientVersion();
			String deviceInfo = info.getDeviceInfo();
			
			// 检查程序版本
			LoggerFactory.getLog().debug("[HTTP]<版本检查START> ..................用户："+userID);
			// The version check runs first, and its result is always put in the reply as
			// update_info. The login check below still runs whether or not an update is needed: an
			// outdated version only adds an operation log entry, and a client version of "-1"
			// skips even that.
			AutoUpdateInfoFromServer upver = getClientAPKVersionChecker().checkClientAPKVersion(clientVersion);
			if(upver.isNeedUpdate() && !"-1".equals(info.getClientVersion()))
			{
				addOperateLog(new OperateLog("1",userID,deviceInfo));
				LoggerFactory.getLog().debug("[HTTP]<版本检查END> "+userID+"需首先更新程序版本(手机当前版本："+clientVersion+"，需要更新到版本："+upver.getLatestClientAPKVercionCode()+")，更新信息将立即返回给客户端，RETURN.");
			}
			
			// 检查登陆授权
			LoggerFactory.getLog().debug("[HTTP]<登陆时：登陆验证START> "+userID+"，接下来将进入真正的登陆验证流程.");
			// authrizationLogin returns null when no active account matches the name and encrypted
			// password; that null decides which operation type is logged and whether authed_info
			// is sent.
			RosterElementEntity elem = authrizationLogin(info, req.getRemoteHost());
			
 			if(elem == null)
			{
				LoggerFactory.getLog().debug("[HTTP]<登陆时：登陆验证END> "+userID+"的账号无效或登陆密码不正确(在其它手机修改过？).");
				
				// 登陆认证失败时，方便后期对总体登陆趋势进行统计
				addOperateLog(new OperateLog("2",userID,deviceInfo));
			}
			else
			{				
				// 登陆认证成功时，方便后期对总体登陆趋势进行统计
				addOperateLog(new OperateLog("3",userID,deviceInfo));
			}
			
			// 返回时需包含正在统计的所有信息
			// 1, 最新版本的更新信息
			// 2, 真正的通过或失败的登陆认证信息
			RestHashMap<String, Object> map = RestHashMap.n().p("update_info", JSON.toJSONString(upver));
			// Each value in the map is itself a JSON string, so the client receives JSON nested
			// inside string fields; authed_info is left out when login fails.
			if(elem != null)
				map.p("authed_info", JSON.toJSONString(elem));
			// An authenticated user whose userType is "-2" still receives authed_info, plus a
			// check_info message saying login is restricted.
			if (elem!=null&& "-2".equals(elem.getUserType())) {
				map.p("check_info","您已被限制登录!");
			}
			
			return JSON.toJSONString(map);
		}
		else if(processorId == MyProcessorConst.PROCESSOR_CHECK_UPDATE_4A) // 立即对客户端当前的APK最新安装包文件进行更新检查
		{
			// With no newData the reply is a default AutoUpdateInfoFromServer; otherwise newData
			// is taken as the client's version string and checked.
			AutoUpdateInfoFromServer upver = new AutoUpdateInfoFromServer();
			
			if(client.getNewData() != null)
			{
				String newData = (String)client.getNewData();
				upver = getClientAPKVersionChecker().checkClientAPKVersion(newData);
			}
			
			return JSON.toJSONString(upver); // 加定制信息返回
		}
		else if (processorId == MyProcessorConst.PROCESSOR_Config_Forget) {
			// 从config/config.json中读取客户端请求的配置项
		    String realPath = getServletContext().getRealPath("/") + File.separator;
		    // Config branch: newData names a key in config/config.json under the web application's
		    // root directory. The reply is that key's value, or an empty string when the file is
		    // missing, is a directory, or lacks the key.
		    String path = realPath+"config/config.json";
			LoggerFactory.getLog().debug("配置文件:"+path);
            File file = new File(path+"");
		    if (file.exists()&&!file.isDirectory()) {
				// The whole file is read in 1024-byte chunks into memory and decoded as UTF-8 only
				// after the last chunk, so multi-byte characters split across chunks stay intact.
				InputStream in = new FileInputStream(path);  
		        byte[] buf = new byte[1024];
		        int len;
		        ByteArrayOutputStream bout = new ByteArrayOutputStream();
		        while ((len = in.read(buf)) != -1) {
		                bout.write(buf, 0, len);
		        }
		        in.close();  
		        String json = bout.toString("utf-8").trim();
		        // A leading '?' left after trimming is dropped before the text is parsed as a JSON
		        // object.
		        if (json.startsWith("?")) {
		        	json = json.substring(1);
				}
		        LoggerFactory.getLog().debug("配置文件数据:"+json);
		        JSONObject config = JSON.parseObject(json);
           	    // The file is read and parsed again on every request, so edits to config.json show
           	    // up in the next reply.
           	    if (config.containsKey(client.getNewData())) {
					return config.get(client.getNewData());
				}
			}
		    return "";
		}
		else if(processorId == MyProcessorConst.PROCESSOR_LOGIN_4ALL )
		{
			// 手机上通过登陆按钮发过来的登陆请求
			LoginInfo2 info = JSON.parseObject((String) client.getNewData(), LoginInfo2.class);
			// General login branch: same authentication and operation logging as the branch above,
			// but with no version check. The reply is the RosterElementEntity itself as JSON, or
			// the serialization of null when login fails.
			String userID = info.getLoginName();
			String deviceInfo = info.getDeviceInfo();
			
			// 检查登陆授权
			LoggerFactory.getLog().debug("[HTTP]<登陆时：通用登陆验证START> "+userID+"，接下来将进入真正的登陆验证流程.");
			RosterElementEntity elem = authrizationLogin(info, req.getRemoteHost());
			
 			if(elem == null)
			{
				LoggerFactory.getLog().debug("[HTTP]<登陆时：通用登陆验证END> "+userID+"的账号无效或登陆密码不正确(在其它手机修改过？).");
				
				// 登陆认证失败时，方便后期对总体登陆趋势进行统计
				addOperateLog(new OperateLog("2",userID,deviceInfo));
			}
			else
			{				
				// 登陆认证成功时，方便后期对总体登陆趋势进行统计
				addOperateLog(new OperateLog("3",userID,deviceInfo));
			}
			
			return JSON.toJSONString(elem); // 无加定制信息返回
		}
		// 注销登陆的处理分支
		else if(processorId == -2)
		{
			// 注销登陆
			authrizationLogout(JSON.parseObject((String) client.getNewData(), LogoutInfo.class), req.getRemoteHost());
			
			// Logout returns no body.
			return null;
		}
		else
		{
			//** 取出本次请求的token */
			String token = client.getToken();
			
			Processor processor = null; // 它是用于存放本次请求的路由处理器
			
 			//** 这里是根据路由ID分发到对应的IM工作处理器。
			//** 如果您在该位置上需要对IM请求再次进行任何请求的目标拦截
			//** （比如进行安全校验或缓存加速处理等），
			//** 建议您在调用logicProcessor.process方法的前后位置上添加拦截代码实现之。
			if (MyProcessorConst.PROCESSOR_LOGIC == processorId)
				processor = logicProcessor;
			else if (MyProcessorConst.PROCESSOR_ADMIN == processorId)
				processor = adminProcessor;
			else if (MyProcessorConst.PROCESSOR_FILE == processorId){
				processor = fileInfoProcessor;
			}else if (MyProcessorConst.PROCESSOR_GROUP_CHAT == processorId){
				processor = groupChatProcessor;
			}else if (MyProcessorConst.PROCESSOR_GIFT == processorId){//礼品
				processor = giftProcessor;
			} else
				throw EndsExceptionFactory.INVALID_PROCESSOR_ID(processorId); // 参数有效，但未有对应的路由实现类时，抛出接口参数错误

			// Base URL built from scheme, server name, port and context path, always ending in a
			// slash; it is passed only to LogicProcessor2.
			String baseUrl = req.getScheme()+"://"+req.getServerName()+":"+req.getServerPort()+req.getContextPath()+"/";
			
			//** 将真正的请求动作交由processor处理，并将执行返回结果返回
 			Object retObj = null;
			
			// 取访问者的身份等信息
			Processor.User currentUser = new Processor.User();
			// Only the remote host is filled into the User handed to the processor; the token read
			// above is not passed on.
			currentUser.setIp(req.getRemoteHost());   // IP
			
			//** 对LogicProcessor2，oldData参数与baseUrl一起传入
			Object[] oldDataWithBaseUrl = {baseUrl, client.getOldData()}; // 这里将baseUrl传给了process处理层
			
 			if(processor != null)
			{
				// LogicProcessor2 receives oldData wrapped as {baseUrl, oldData}, so its oldData
				// argument is a two-element Object array rather than the raw JSON text; the other
				// processors get oldData unchanged.
				retObj = (processor instanceof LogicProcessor2) ?
						processor.process(client.getJobDispatchId(), client.getActionId(), client.getNewData(), oldDataWithBaseUrl, currentUser):
							processor.process(client.getJobDispatchId(), client.getActionId(), client.getNewData(), client.getOldData(), currentUser);
				
			 				
 				if(retObj != null)
 				{
 					// A non-null result must already be JSON text and any other type is logged and
 					// thrown; a null result is returned as is.
 					if(!(retObj instanceof String))
					{
						String errStr = "[HTTP]Rest框架中processor处理完成的返回值必须是JSON文本哦！(retObj="+retObj.getClass().getName()+")";
	 					LoggerFactory.getLog().fatal(errStr);

						throw new RuntimeException(errStr);
					}
				}
			}
			
			//******************************************************************
			//*** 最终处理的结果将在这里返回给客户端
			//******************************************************************		
			return retObj;
		}
	}
	
	private ClientAPKVersionChecker getClientAPKVersionChecker()
	{
		// The checker is created on first use with the web application's root path and then reused
		// for all later requests.
		if(clientAPKVersionChecker == null)
			clientAPKVersionChecker = new ClientAPKVersionChecker(getServletContext().getRealPath("/") + File.separator);
		return clientAPKVersionChecker;
	}
	
	protected String getDownUrl() {
		return "111";
	}
	
	/**
	 * 写入操作日志 
	 *
	 */
	public static void addOperateLog(OperateLog log) throws Exception{
		// The SQL and its single parameter row are passed as parallel vectors, and opr_time is
		// filled by the database's current-time function rather than a Java value.
		Vector<String> sqls = new Vector<String>();
		Vector<Object[]> params = new Vector<Object[]>();		
		sqls.add("INSERT INTO missu_oprlog(user_uid,opr_type,opr_desc,opr_content,opr_bz,opr_time) VALUES (?,?,?,?,?,"+DBDepend.getDefaultDatetimeFunc()+")");
		params.add(new Object[]{
				log.getUser_uid(),
				log.getOpr_type(),
				log.getOpr_desc(),
				log.getOpr_content(),
				log.getOpr_bz()
		});
		LogicProcessor2.db.update(sqls, params, true);
			
	}
	
	/**
	 * Login through CaiPiao39Helper.Login. The active local account is looked up by user_mail
	 * first, and whether it exists is passed to the helper as the new-user flag. A reply code
	 * other than 1, or an empty backData, returns null, and any exception from the helper is
	 * printed and rethrown.
	 */
	public static RosterElementEntity authrizationLogin39(LoginInfo2 info, String regIP) throws Exception{
		String userMail = info.getLoginName();
		String userPwd = info.getLoginPsw();
		//login处理
		CaiPiao39Helper helper = new CaiPiao39Helper();
		String sql = LogicUtils.USER_INFI_BASE_SQL + " where user_status = 1 " + // 1=正常账号
				"  and user_mail='"+escapeSqlValue(userMail)+"'";
		String[] one = LogicProcessor2.db.querySingleRowItems(sql);
		RosterElementEntity userEntity = LogicUtils.constructRosterElementEntity(one);
		boolean isNewUser = userEntity==null;  // 账号无效 
		GetDataDto<UserInfoDataDto> dto = null;
		try {
			dto = helper.Login(info, isNewUser);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		if(dto.getCode()!=1||dto.getBackData()==null){
			return null;
		}
		// First successful login with no local row: insert the user with the encrypted password,
		// fetch the generated user_uid by mail, and save the avatar under that uid. The original
		// query is then run again so userEntity reflects the new row.
		if(userEntity ==null) {
			// 注册账号
			Vector<String> sqls = new Vector<String>(2);
			Vector<Object[]> params = new Vector<Object[]>(2);			
			
			DBShell db = new DBShell();
			UserInfoDataDto userInfo = dto.getBackData();
			// A missing or empty nickname falls back to the login name.
			if(userInfo.getNickName()==null||userInfo.getNickName().equals("")){
				userInfo.setNickName(info.getLoginName());
			}
			sqls.add("INSERT INTO missu_users(user_mail,nickname,user_psw,user_sex,register_ip,user_regieon,register_time) VALUES(?,?,?,?,?,?,"+DBDepend.getDefaultDatetimeFunc()+")");
			params.add(new Object[]{
					info.getLoginName(),userInfo.getNickName(),CommonUtils.encyptPassword(info.getLoginPsw(),""),userInfo.getSex(),regIP,_Utils.checkChinaArea(IPSeeker.getInstance().getCountry(regIP))
			});
			
			db.update(sqls, params, true);
			String userUid = db.querySingleItem("user_uid", "missu_users", "user_mail='"+escapeSqlValue(info.getLoginName())+"'");
			String avatarFileName = helper.SavaImg(userUid, userInfo.getUserPhoto());
			String updateSql="update missu_users set user_avatar_file_name=? where user_uid=?";
			LogicProcessor2.db.update(updateSql, new Object[] {avatarFileName, userUid}, true);
			one = LogicProcessor2.db.querySingleRowItems(sql);
			userEntity = LogicUtils.constructRosterElementEntity(one);
		}
		else if(!one[6].toLowerCase().equals(CommonUtils.encyptPassword(userPwd,"").toLowerCase())) {
			// 本地保存的密码与本次登陆密码不一致时，同步更新本地密码
			LogicProcessor2.db.update("update missu_users set user_psw=? where user_mail=?", new Object[]{CommonUtils.encyptPassword(userPwd,""), userMail}, false);
		}
		// For an existing row whose stored password (column 6, compared case-insensitively with
		// the encrypted login password) differed, the stored password has just been replaced, so
		// authrizationLogin accepts the same password later. Every successful path then goes
		// through setUserEntity.
		if (userEntity!=null) {
			userEntity = setUserEntity(info, regIP, userEntity);
		}
		return userEntity;
	}
	
	/**
	 * Finishes a successful login for either login path and returns the same entity with extra
	 * fields set. For iOS logins it first clears ios_device_token on every other account holding
	 * this device token, so after the update below at most one row carries it; the cache entries
	 * of those accounts are reloaded to match.
	 */
	private static RosterElementEntity setUserEntity(LoginInfo2 info, String regIP,RosterElementEntity userEntity)throws Exception {
		// 处理当前用户之前因iOS登陆情况可能造成的以前的ios设备和以前 的账号之间的ios_device_token唯一对应规则被破坏的问题，必须破坏多余的关系
		// 因为用户可以在一个ios设备上登陆多个账号（只能单个usr_id在线），这使得唯一规则被破坏了，这将造成异地推送时无法判定该发给哪个uid
		// 以下逻辑就是用来强制删除用户以前可能存在的“异地登陆/异地推送”的关系的
		String iosDeviceToken = null;
		if(info.isIOS())
		{
			iosDeviceToken = info.getDeviceID(); // 记录本次登陆用户使用的ios设备deviceToken
			
			LoggerFactory.getLog().debug("【iOS登陆特殊处理】当前账号"+info.getLoginName()
				+"是从iOS设备登陆的（deviceToken="+iosDeviceToken+"） 》》》");
			
			// An empty token, as CommonUtils.isStringEmpty judges it, skips the cleanup but is
			// still written to this user's row below.
			if(!CommonUtils.isStringEmpty(iosDeviceToken, true))
			{
				Vector<Vector<String>> data = LogicProcessor2.db.queryData("select user_uid from missu_users where ios_device_token='"+escapeSqlValue(iosDeviceToken)+"' and user_uid<>'"+escapeSqlValue(userEntity.getUser_uid())+"'");
				// 当本设备上的存在多个账号时
				if(data.size() > 0)
				{
					LoggerFactory.getLog().debug("【iOS登陆特殊处理】已查到共"+data.size()+"个账号"+Arrays.toString(data.toArray())
						+" 登陆该ios设备（deviceToken="+iosDeviceToken+"），马上设置这些账号的ios_device_token=null .......");
					
					// Clearing by token value also clears it on the current user's row; the final
					// update below writes it back for this user only.
					LogicProcessor2.db.update("update missu_users set ios_device_token=null where ios_device_token=?", new Object[]{iosDeviceToken}, false);
					
					// 以下完成对缓存数据的同步更新
					for (Vector<String> row : data) {
						String uid = row.get(0);
						UsersInfoCacheProvider.getInstance().reloadOneFromDB(uid);
					}
				}
				else
				{
					LoggerFactory.getLog().debug("【iOS登陆特殊处理】没有查到在此设备上登陆过的其它账号（deviceToken="+iosDeviceToken+"），继续进行其它逻辑.");
				}
			}
		}
		
		// 更新用户的最近一次登录时间
		LogicProcessor2.db.update("update missu_users set latest_login_time="+DBDepend.getDefaultDatetimeFunc()+",latest_login_time2=?, latest_login_ip=?, ios_device_token=? where user_uid=?"
				, (new Object[]{Long.valueOf(System.currentTimeMillis()),regIP,iosDeviceToken, userEntity.getUser_uid()}), false);
		
		// 兼容android
		userEntity.setMustVersion4A("110");
		// Non-iOS logins reach the update above with iosDeviceToken null, so logging in from
		// Android or Web clears this user's stored iOS token. latest_login_time comes from the
		// database clock and latest_login_time2 from System.currentTimeMillis.
		userEntity.setMustVersionDesc4A("This version includes important updates, you must complete update before login!");
		
		//兼容用户表缺少的字段
		userEntity.setToken("N/A");
		
		// 更新用户的缓存中对应用户的信息对象
		UsersInfoCacheProvider.getInstance().reloadOneFromDB(userEntity.getUser_uid());
		// The cache reload runs after the database update, so the reloaded entry carries the new
		// login time, IP and token; the returned entity is the caller's object with the fields set
		// here, not the reloaded one.
		return userEntity;
	}
	/**
	 * 客户端登录时逻辑验证处理.
	 * */
	public static RosterElementEntity authrizationLogin(LoginInfo2 info, String regIP)
			throws Exception
	{
		// The login name is matched against both user_mail and user_phone, and the password is
		// compared in encrypted form inside the query. A wrong password therefore yields no row
		// and a null result, with no separate check.
		String userMail = info.getLoginName();

		// 判断当前用户名是否真实用户以及登录密码是否正确
		String sql = LogicUtils.USER_INFI_BASE_SQL + " where user_status = 1\t" + // 1=正常账号
				"and ( user_mail='"+escapeSqlValue(userMail)+"' or  user_phone='"+escapeSqlValue(userMail)+"')   and user_psw='"+escapeSqlValue(CommonUtils.encyptPassword(info.getLoginPsw(),""))+"'";
		String[] one = LogicProcessor2.db.querySingleRowItems(sql);		
		
		RosterElementEntity userEntity = LogicUtils.constructRosterElementEntity(one);
		
		// 设置当前用户的应用程序和数据库相关信息
		// 特别指出：如果用户登陆密码不匹配，将执行到本行代码时，由于上一行代码中where条件不满足，userEntity值势必为null
		if (userEntity != null)
	 		userEntity = setUserEntity(info, regIP, userEntity);
		
		return userEntity;
	}

	/**
	 * Doubles each backslash and each single quote so the value can sit inside a single-quoted SQL
	 * literal; for example O'Neil becomes O''Neil. Null stays null.
	 */
	private static String escapeSqlValue(String value)
	{
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	private static void authrizationLogout(LogoutInfo info, String regIP)
			throws Exception
	{
		// Only iOS clients have their ios_device_token cleared and cache entry reloaded; every
		// client type gets an operation log entry.
		LoggerFactory.getLog().debug("[HTTP]<注销登陆> 由uid="+info.getUid()+"[客户端类型："+info.getOsType()+"] 的账号发出的注销登陆请求 ...");

		// 如果是iOS手机注销账号，则不再继续保持ios推送关系
		if(info.isIOS())
		{			
			LogicProcessor2.db.update("update missu_users set ios_device_token=null where user_uid=?", new Object[]{info.getUid()}, false);
			UsersInfoCacheProvider.getInstance().reloadOneFromDB(info.getUid());
		}
		
		// 记录用户退出日志
		addOperateLog(new OperateLog("5",info.getUid(),info.getDeviceInfo())); 
	}

	@Override
	protected void sendToClient(HttpServletResponse resp, DataFromServer dataFromServer) throws IOException {
		//** 以下代码的作用就是将服务端数据返回给客户端 */
		String json = new Gson().toJson(dataFromServer);
		// The whole DataFromServer is serialized with Gson and written as UTF-8 bytes; the stream
		// is closed afterwards, so nothing more can be written to this response.
		byte[] jsonBytes = json.getBytes("UTF-8");
		OutputStream out = resp.getOutputStream();
		out.write(jsonBytes);
		out.flush();
		out.close();
		LoggerFactory.getLog().debug("【<== 处理完成-返回JSON结果】:"+json);
	}

	@Override
	protected DataFromClient recieveFromClient(HttpServletRequest req) throws IOException, ClassNotFoundException {
		// 取post过来的json数据
		InputStream in = req.getInputStream();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		// The body is read one byte at a time until end of stream and decoded as UTF-8 only after
		// all bytes are collected.
		int oneByte=0;
		while((oneByte = in.read()) != -1)
			bout.write(oneByte);
		
		in.close();
		byte[] clientData = bout.toByteArray();	
		bout.close();
		
		// The case-insensitive pattern matches any key ending in psw, including the
		// backslash-escaped form inside nested JSON strings, and replaces its value up to the next
		// quote or backslash. So "loginPsw":"abc" is logged as "loginPsw":"***".
		String json = new String(clientData, "UTF-8"); // 约定统一使用UTF-8传输数据
		// 密码（loginPsw、user_psw、old_psw等）不写入日志
		LoggerFactory.getLog().debug("【==> 收到接口请求-数据原型】:" + json.replaceAll("(?i)(psw\\\\*\"\\s*:\\s*\\\\*\")[^\"\\\\]*", "$1***"));
		
		return new Gson().fromJson(json, DataFromClient.class);
	}
	/**
	 * Formats the three route numbers as a dash-joined tag, skipping any that are zero or
	 * negative: (1008, 1, 7) gives 1008-1-7, (1008, 0, 7) gives 1008-7, and all zeros give an
	 * empty string.
	 */
	private static String printRestNum(int restBig, int restMiddle, int restSmall)
	{
		String result = "";
		if(restBig > 0)  result += (""+restBig);
		if(restMiddle > 0)  result += ("-"+restMiddle);
		if(restSmall > 0)  result += ("-"+restSmall);
		
		return result;
	}
	
	// 为了方便输出，该方法只可在本类内部使用
	private static String printOS(int os)
	{
		if(0 == os)
			return "Android";
		else if(1 == os)
			return "iOS";
		else if(2 == os)
			return "Web";
		// Any device code other than 0, 1 or 2 is logged as 未知.
		return "未知";
	}
}
