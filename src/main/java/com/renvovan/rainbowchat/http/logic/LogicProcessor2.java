/*
 * Serves the app's HTTP logic requests by turning an (intent, scene) pair into SQL reads and
 * writes on the shared static DBShell and returning mostly JSON strings. process picks one
 * dispatcher by intent, and that dispatcher picks a case by scene, so each request runs exactly
 * one case. Requests cover registration and profile edits, the friend roster, invitations and
 * password-reset mail, offline friend requests and messages, friend removal, and the user's
 * uploaded photo and voice files. Most values are put into SQL text through sqlLiteral, while
 * multi-row writes are built as parallel lists of statements and parameter arrays. Registration
 * and profile edits also tell the user cache to reload the changed user.
 */
package com.renvovan.rainbowchat.http.logic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eva.epc.common.file.FileHelper;
import com.eva.epc.common.util.CommonUtils;
import com.eva.epc.common.util.RestHashMap;
import com.eva.framework.Processor;
import com.eva.framework.dbpool.DBDepend;
import com.eva.framework.dbpool.DBShell;
import com.eva.framework.dto.SysActionConst;
import com.eva.framework.utils.EndsExceptionFactory;
import com.eva.framework.utils.LoggerFactory;
import com.renvovan.rainbowchat.BaseConf;
import com.renvovan.rainbowchat.cache.UsersInfoCacheProvider;
import com.renvovan.rainbowchat.http.file.u.BigFileUploder;
import com.renvovan.rainbowchat.http.logic.dto.OfflineMsgDTO;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.UserRegisterDTO;
import com.renvovan.rainbowchat.http.util.ip.IPSeeker;
import com.renvovan.rainbowchat.http.util.ip._Utils;
import com.renvovan.rainbowchat.im.impl.ChatServerEventListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 通用http逻辑数据接口服务端处理类。
 *
 */
public class LogicProcessor2 implements SysActionConst, Processor {

	// 该处理类用到的数据库操作类
	public static DBShell db = new DBShell();
	
	@Override
	public Object process(int intent, int scene, Object para, Object obj, User u) throws Exception {
		// Every dispatcher receives the payload as a String, so para must be a String or null;
		// anything else fails here with a ClassCastException before any dispatch.
		String paraStr = (String)para;

		// 初始化返回值
		Object result = null;

		// 调用本类对应的业务分发方法（返回值格式为JSON格式）
		switch (intent) {

		// 若是业务action ==【注册/个人资料管理】
		case 1:
			result = maintainRegisterJobDispatcher(scene, paraStr, obj, u);
			break;
		// 若是业务action == 【好友列表】
		case 2:
			result = maintainRosterMgrJobDispatcher(scene, paraStr, obj, u);
			break;
		// 若是业务action == 【社交功能】
		case 3:
			result = maintainSNSJobDispatcher(scene, paraStr, obj, u);
			break;
		// 若是业务action == 【离线好友请求/离线消息】
		case 4:
			result = maintainGetOfflineAddFriendsReqJobDispatcher(scene, paraStr, obj, u);
			break;
		// 若是业务action == 【删除好友】
		case 5:
			result = maintainDeleteFriendJobDispatcher(scene, paraStr, obj, u);
			break;
		// 若是业务action==【维护用户个人资源的通用入口】
		case 10:
			result = maintainMgrProfileJobDispatcher(scene, paraStr, obj, u);
			break;
		// 否则是无效的业务action
		default:
			// Unknown intents are rejected by throwing instead of returning null, so the caller
			// never gets an empty result for a bad route.
			throw EndsExceptionFactory.INVALID_JOB_DISPATCHER_ID(intent);
		}

		return result;   // 返回：处理结果
	}

	/**
	 * 注册及个人资料修改相关的方法。
	 *
	 * @param jobCode 业务处理子action
	 * @param para    参数
	 * @param obj    附加参数
	 * @param u    http接口调用的用户环境对象
	 * @return 处理结果字符串
	 * @throws Exception 异常
	 */
	public String maintainRegisterJobDispatcher(int jobCode, Object para, Object obj, User u) throws Exception {
		String returnValue = null;

		// sqlList and sqlParValues are parallel: entry i of sqlParValues fills the ? marks of
		// statement i, so both must always be added to together.
		Vector<String> sqlList = new Vector<String>(2);
		Vector<Object[]> sqlParValues = new Vector<Object[]>(2);

		switch (jobCode) {
			// 注册业务action
			case 7: {
				// Every outcome of this case is wrapped as {"new_uid": value}, including the error
				// codes; for example, a phone that is already registered yields
				// {"new_uid":"-1x39"}, not a bare code.
				UserRegisterDTO bean = JSON.parseObject((String)para, UserRegisterDTO.class);
				// 检查电话是否已存在（手机号不能重复）
				String dupPhoneSQL = "SELECT user_uid FROM missu_users WHERE user_phone = "+sqlLiteral(bean.getUser_phone());
				String dupPhoneValue = db.querySingleItem(dupPhoneSQL);
				// 检查邮件是否已存在（注册邮箱不能重复）
				String dupMailSQL = "SELECT user_uid FROM missu_users WHERE user_mail = "+sqlLiteral(bean.getUser_mail());
				String dupMailValue = db.querySingleItem(dupMailSQL);
				// The phone check comes first, so when both the phone and the mail are taken the
				// client sees only the phone code -1x39.
				if(!CommonUtils.isStringEmpty(dupPhoneValue)) {
					returnValue = "-1x39"; // 手机号已被注册
				} else if(!CommonUtils.isStringEmpty(dupMailValue)) {
					returnValue = "-1x29"; // 邮箱已被注册
				} else if(CommonUtils.isStringEmpty(dupPhoneValue) && CommonUtils.isStringEmpty(dupMailValue)) {// 电话和邮箱都不存在就允许注册

					// register_time comes from the database's own datetime function and not from a
					// bound parameter, so the server clock of the database decides the value.
					sqlList.add("INSERT INTO missu_users(user_mail,nickname,user_psw,user_sex,register_ip,user_regieon,register_time,user_phone) "
							+ "VALUES(?,?,?,?,?,?,"+DBDepend.getDefaultDatetimeFunc()+",?)");

					// The order of the values must match the column list above; nickname is filled
					// with the mail address, the password is stored only after encyptPassword, and
					// the region is derived from the caller's IP through IPSeeker.
					sqlParValues.add(new Object[]{bean.getUser_mail(),bean.getUser_mail(),CommonUtils.encyptPassword(bean.getUser_psw(),""),bean.getUser_sex(),u.getIp(),_Utils.checkChinaArea(IPSeeker.getInstance().getCountry(u.getIp())),bean.getUser_phone()});
					// The new uid is then read back by mail, which assumes the mail is unique;
					// that is why the duplicate-mail check above must run before the insert.
					db.update(sqlList, sqlParValues, true);

					// 返回后台UID
					returnValue = db.querySingleItem("user_uid", "missu_users", "user_mail="+sqlLiteral(bean.getUser_mail()));

					// 个人成功注册后，将最新的用户信息通知服务器端的本地缓存
					UsersInfoCacheProvider.getInstance().reloadOneFromDB(returnValue);
				}else {
					// 其它情况均表示检测过程出错，则统一返回这个错误码
					returnValue = "0";
				}
				// 生成返回值（其中包含了注册成功的后台uid）
				returnValue = JSON.toJSONString(RestHashMap.n().p("new_uid", returnValue));
			} break;

			// 修改昵称
			case 8: {
				JSONObject jso = JSONObject.parseObject((String)para);
				boolean result = false;
				if(jso.containsKey("phone")){ // 修改昵称同时修改电话
					// 检查电话是否已存在（手机号不能重复）
					String dupPhoneSQL = "select user_phone FROM missu_users where user_phone=" + sqlLiteral(jso.getString("phone").trim()) + " and user_uid!=" + sqlLiteral(jso.getString("uid"));
					// The duplicate check skips the caller's own uid, so saving an unchanged phone
					// is not reported as taken.
					String dupPhoneValue = db.querySingleItem(dupPhoneSQL);
					// Any row found means another user owns the phone; break then leaves
					// returnValue as "-1x1" and skips both the update and the cache reload.
					if(dupPhoneValue!=null) {
						result = false;
						returnValue = "-1x1"; // 手机号已被注册
						break;
					}else {
						sqlList.add("UPDATE missu_users SET nickname=?,user_sex=?,user_phone=? WHERE user_uid=?");
						sqlParValues.add(new Object[]{
								jso.getString("nickName")
								,jso.getString("sex")
								,jso.get("phone")
								,jso.getString("uid")});
					}
				}else{
					sqlList.add("UPDATE missu_users SET nickname=?,user_sex=? WHERE user_uid=?");
					sqlParValues.add(new Object[]{
							jso.getString("nickName")
							,jso.getString("sex")
							,jso.getString("uid")});
				}

				// The cache reload runs after the update whatever its result, so a failed update
				// still refreshes the cached user from the database.
				result = db.update(sqlList, sqlParValues, true);

				// 个人资料被成功更新后，将最新的用户信息通知服务器端的本地缓存
				UsersInfoCacheProvider.getInstance().reloadOneFromDB(jso.getString("uid"));
				returnValue = result ? "1" : "0";
			} break;

			// 修改密码
			case 9: {
				JSONObject jso = JSONObject.parseObject((String)para);
				// "0" is the default answer for an unknown uid or an empty stored password, and
				// also when the update reports failure.
				returnValue = "0";

				// 查询用户原来正确的密码
				String oldPsw = db.querySingleItem("SELECT user_psw FROM missu_users WHERE user_uid = "+sqlLiteral(jso.getString("uid")));

				// Passwords are compared as encyptPassword output, so the plain old_psw is hashed
				// the same way as the stored value before equals.
				if(!CommonUtils.isStringEmpty(oldPsw)){
					// 如果前台传过来的旧密码和后台存储的密码一致，就允许修改为新的密码
					if(oldPsw.equals(CommonUtils.encyptPassword(jso.getString("old_psw"),""))){
						// The extra user_psw condition makes the row change only while the stored
						// hash still equals the old one, so a password changed in the meantime is
						// not overwritten.
						sqlList.add("UPDATE missu_users SET user_psw=? WHERE user_uid=? AND user_psw=?");
						sqlParValues.add(new Object[]{CommonUtils.encyptPassword(jso.getString("psw"),""), jso.getString("uid"), CommonUtils.encyptPassword(jso.getString("old_psw"),"")});
						returnValue = db.update(sqlList, sqlParValues, true) ? "1" : "0";
					}else {
						returnValue = "2"; // 表示原密码对不上
					}
				}
				// Unlike the other cases, this one returns the bare code ("1", "0" or "2"), not
				// JSON, and does not reload the user cache.
				return returnValue;
			}

			// 修改个人介绍
			case 24:{
				JSONObject jso = JSONObject.parseObject((String)para);

				sqlList.add("UPDATE missu_users SET user_desc=? WHERE user_uid=?");
				sqlParValues.add(new Object[]{jso.getString("user_desc"),jso.getString("uid")});

				returnValue = db.update(sqlList, sqlParValues, true) ? "1" : "0";
			}break;

			// 修改签名
			case 22: {
				// The request key is whats_up while the column is what_s_up; keep both names as
				// they are when changing either side.
				JSONObject jso = JSONObject.parseObject((String)para);

				sqlList.add("UPDATE missu_users SET what_s_up=? WHERE user_uid=?");
				sqlParValues.add(new Object[]{jso.getString("whats_up"),jso.getString("uid")});

				returnValue = db.update(sqlList, sqlParValues, true) ? "1" : "0";
			}break;

			default:
				// Unknown scene codes throw, so each dispatcher returns only for the cases it
				// lists.
				throw EndsExceptionFactory.INVALID_ACTION_ID(jobCode);
		}

		return returnValue;
	}

	/**
	 * 获取好友列表相关的方法。
	 * 注意：本方法没有对登录安全性进行验证。
	 *
	 * @param jobCode 业务处理子action
	 * @param para    参数
	 * @param obj    附加参数
	 * @param u    http接口调用的用户环境对象
	 * @return 好友列表的json数据格式字符串
	 * @throws Exception 异常
	 */
	public String maintainRosterMgrJobDispatcher(int jobCode, Object para, Object obj, User u) throws Exception {
		String returnValue = null;

		Vector<String> sqlList = new Vector<String>(2);
		Vector<Object[]> sqlParValues = new Vector<Object[]>(2);

		switch (jobCode) {
			// 获得指定用户的好友列表的业务action
			case 7: {
				// The payload here is the plain uid string, not JSON.
				String user_uid = (String)para; // 参数（数据库中的user_uid，而非登录名）

				List<RosterElementEntity> roster = new ArrayList<RosterElementEntity>();

				// SQL语法说明：
				// a.user_uid = 本次请求的user_uid参数值（即要获取好友信息的那个用户）;
				// a.friend_user_uid = 好友的UID;
				// b = 用于关联好友用户信息的表；
				List<Vector> friendsRR = db.queryData("select a.friend_user_uid,b.user_mail,b.nickname"
					+ "		,b.user_sex,b.user_avatar_file_name,b.what_s_up "
					+ "\tfrom missu_roster a "
					+ "\tleft join missu_users c on a.user_uid = c.user_uid "
					+ "\tleft join missu_users b on a.friend_user_uid = b.user_uid "
					+ "\twhere a.user_uid="+sqlLiteral(user_uid));

					// 数据处理
					for(Vector row : friendsRR) {
					// 取出数据库返回的每一行数据

					String oFriendUid = (String)row.get(0);	//好友的UID用户id
					// Column positions follow the select list: 0 friend uid, 1 mail, 2 nickname, 3
					// sex, 4 avatar file name, 5 signature; reordering the select means changing
					// these indexes.
					String oFriendMail = (String)row.get(1);	//从【用户信息表记录】中取出对应好友的最新基本信息
					String oFriendNickName = (String)row.get(2);
					String oFriendSex = (String)row.get(3);
					String oFriendAvatar = (String)row.get(4);
					String oUserSign = (String)row.get(5);

					// Live status is set only when the online-user manager reports the friend as
					// online, so offline friends keep the entity's default status.
					RosterElementEntity ree = new RosterElementEntity();
					ChatServerEventListener.getInstance().getLiverUsersMgr().printLiveUsers();
					// 到在线用户列表中判断该好友是否在线
					if(ChatServerEventListener.getInstance().getLiverUsersMgr().isOnline(oFriendUid))
					{
					ree.setLiveStatus(RosterElementEntity.LIVE_STATUS_ONLINE);	// 设置好友为在线状态（0=离线，1=在线）
					}
					ree.setUser_uid(oFriendUid);
					ree.setUser_mail(oFriendMail);
					ree.setNickname(oFriendNickName);
					ree.setUser_sex(oFriendSex);
					ree.setUserAvatarFileName(oFriendAvatar);
					ree.setWhatsUp(oUserSign);

					roster.add(ree);
					}	// end 遍历单个好友

				// A user with no roster rows gets the empty JSON array "[]", not null.
				returnValue = JSON.toJSONString(roster);
			} break;

			default:
				throw EndsExceptionFactory.INVALID_ACTION_ID(jobCode);
		}

		return returnValue;
	}

	/**
	 * 社交功能相关的方法。
	 *
	 * @param jobCode 业务处理子action
	 * @param para    参数
	 * @param obj    附加参数（Object数组，第1个元素为重置密码链接的前缀）
	 * @param u    http接口调用的用户环境对象
	 * @return 处理结果字符串
	 * @throws Exception 异常
	 */
	public String maintainSNSJobDispatcher(int jobCode, Object para, Object obj, User u) throws Exception {
		String returnValue = null;
		// obj is read as an Object[] with at least two elements before the switch, so every scene
		// here, even ones that never use it, fails with a cast or index exception if that shape is
		// not met.
		Object[] objArr = (Object[])obj;
		Object extraArg = objArr[1];
		// 以键值对方式临时存储参数的键值对
		Vector<String> sqlList = new Vector<String>();
		Vector<Object[]> sqlParValues = new Vector<Object[]>();
		switch (jobCode) {
			// 邀请好友
			case 7: {
				// 参数：用户名(邮箱地址)和昵称
				JSONObject jso = JSONObject.parseObject((String)para);
				// 邀请邮件中的收件人的邮箱地址
				String receiveMail = jso.getString("receiver_mail");
				// The inviter's nickname, mail and uid fill the mail body template, and the
				// nickname also fills the subject pattern through MessageFormat.
				String local_nickname = jso.getString("local_nickname");
				String local_mail = jso.getString("local_mail");
				String local_uid = jso.getString("local_uid");
				// 从BaseConf中获取sns邀请人时的邀请邮件内容模板
				String html = BaseConf.getInstance().getSNS_INVITE_MAIL_CONTENT(local_nickname, local_mail, local_uid);
				// 异步发送邀请邮件
				LogicUtils.sendMailAsync(receiveMail, MessageFormat.format(BaseConf.getInstance().getSNS_INVITE_MAIL_SUBJECT(), local_nickname),html,"邀请朋友");

				// 邮件异步发送，直接返回null
				return null;
			}
			// 查询好友信息
			case 8: {
				JSONObject jso = JSONObject.parseObject((String)para);
				// use_mail "1" makes the lookup go by friend_mail; any other value, or a missing
				// key, selects the lookup by friend_uid.
				return JSON.toJSONString(LogicUtils.queryFriendInfo("1".equals(jso.getString("use_mail")), jso.getString("friend_mail"), jso.getString("friend_uid")));
			}

			// 忘记密码
			case 9: {
				String loginNameOrMail = (String)para;

				// The single argument may be a login name or a mail address; a null result selects
				// the error-mail branch below.
				RosterElementEntity afi = LogicUtils.queryFriendInfo(loginNameOrMail);
				String respText = null;
				String respTextTitle = null;

				if(afi == null) {
					// 取响应体的内容模板
					respText = BaseConf.getInstance().getSNS_RESPONSE_FOR_FORGOTPSW_ERROR_TEMPLATE(loginNameOrMail);
					// For an unknown user, the error mail is sent to the submitted string itself,
					// so it reaches someone only when that string is a mail address.
					respTextTitle = BaseConf.getInstance().getSNS_RESPONSE_FORGOT_PSW_ERROR_MAIL_SUBJECT();
				}
				else {
					// 本次“忘记密码”的校验码
					String verificationCode = CommonUtils.getRandomStr2(8);

					// The random 8-character code and its time are stored against the found user's
					// mail, so the reset page can later match the code it receives in the link.
					sqlList.add("UPDATE missu_users SET verification_code=?, verification_time="+DBDepend.getDefaultDatetimeFunc()+" WHERE user_mail=?");
					sqlParValues.add(new Object[]{verificationCode, afi.getUser_mail()});

					// The third argument differs from the profile updates (false, not true), and
					// the code goes on to send the mail without checking this result.
					db.update(sqlList, sqlParValues, false);

					// 生成重置密码的页面链接
					String toURL = objArr[0] + "view/redirectToForget.jsp?loginName="+afi.getUser_uid()+"&verificationCode="+verificationCode;

					// 取响应体的内容模板并替换
					respText = BaseConf.getInstance().getSNS_RESPONSE_FOR_FORGOTPSW_TEMPLATE(afi.getNickname(), afi.getUser_uid(), afi.getUser_mail(), verificationCode, toURL);
					// objArr[0] is the link prefix, so it is expected to end with a path
					// separator; the link carries the uid as loginName plus the code.
					respTextTitle = BaseConf.getInstance().getSNS_RESPONSE_FORGOT_PSW_MAIL_SUBJECT();
				}

				// 异步发送“忘记密码”邮件
				LogicUtils.sendMailAsync(afi == null ? loginNameOrMail : afi.getUser_mail(), respTextTitle,respText,"忘记密码");

				// 邮件异步发送，无需返回结果数据
				return null;
			}

			// 猜你在找
			case 23: {
				JSONObject jso = JSONObject.parseObject((String)para);

				// 随机查出最多10个除自己以外的用户（可按性别和在线状态过滤）
				String sqlWhat = "";
				// 判断当前数据库实现是否为SQLSERVER，若是则返回TOP条件（来定义一次返回多少数据）
				if(DBShell.isSQLServer()){
					// The five arguments fill the pattern's placeholders in order: row-limit
					// prefix, the caller's uid to exclude, the optional sex filter, the optional
					// online filter, and the ORDER BY expression; "-1" for a condition means no
					// filter.
					sqlWhat = MessageFormat.format(LogicUtils.USER_INFI_RANDOM_SQL,
							"top 10", sqlLiteral(jso.getString("local_uid")), jso.getString("sex_condition").equals("-1") ? "" : (" and user_sex="+ sqlLiteral(jso.getString("sex_condition"))), jso.getString("online_condition").equals("-1") ? "" : (" and is_online="+ sqlLiteral(jso.getString("online_condition"))), "newid()");
				}else if(DBShell.isMySQL()){
					// MySQL puts the limit at the end of the ORDER BY expression ("rand() limit
					// 0,10"), so the row-limit prefix is empty here.
					sqlWhat = MessageFormat.format(LogicUtils.USER_INFI_RANDOM_SQL,
						"", sqlLiteral(jso.getString("local_uid")), jso.getString("sex_condition").equals("-1") ? "" : (" and user_sex="+ sqlLiteral(jso.getString("sex_condition"))), jso.getString("online_condition").equals("-1") ? "" : (" and is_online="+ sqlLiteral(jso.getString("online_condition"))), "rand() limit 0,10");
				}

				Vector<Vector> models = null;

				models = db.queryData(sqlWhat);

				List<RosterElementEntity> users = new ArrayList<RosterElementEntity>();

				if(models.size() > 0) {
					for(Vector row : models){
						// Each row is turned into an array and mapped by
						// constructRosterElementEntity, so the column order of
						// USER_INFI_RANDOM_SQL must match what that method expects.
						RosterElementEntity ree = LogicUtils.constructRosterElementEntity(row.toArray());
						users.add(ree);
					}
				}
				// 序列化返回列表
				returnValue = JSON.toJSONString(users);
			} break;

			default:
				throw EndsExceptionFactory.INVALID_ACTION_ID(jobCode);
		}

		// 返回值
		return returnValue;
	}

	/**
	 * 取离线时未处理的好友请求列表及离线期间收到的聊天信息。
	 *
	 * @param jobCode 业务处理子action
	 * @param para    参数
	 * @param obj    附加参数
	 * @param u    http接口调用的用户环境对象
	 * @return 结果列表的json数据格式字符串
	 * @throws Exception 异常
	 */
	public String maintainGetOfflineAddFriendsReqJobDispatcher(int jobCode, Object para, Object obj, User u) throws Exception {
		String returnValue = null;
		switch (jobCode) {
			// 取离线时未处理的好友请求列表
			case 7: {
				List<RosterElementEntity> users = new ArrayList<RosterElementEntity>();

				String queryFriendUID = (String)para;

				StringBuffer sqlBuf = new StringBuffer();
				// Rows are requests whose be_user_uid is the queried user, meaning requests sent
				// to that user, listed newest first by be_time.
				sqlBuf.append("select a.user_uid,a.be_timestamp,a.be_desc "
						+ " from missu_friendreq a ")
					.append("join missu_users b on a.be_user_uid=b.user_uid ")
					.append("where b.user_uid="+sqlLiteral(queryFriendUID)+" order by a.be_time desc");
				Vector<Vector> models = db.queryData(sqlBuf.toString());
				if(models.size() > 0) {
					for(Vector row : models) {
						// Column 0 is the sender's uid, 1 the request timestamp and 2 the attached
						// message.
						String friend_user_uid = (String)row.get(0);
						String be_timestamp = (String)row.get(1);
						String be_desc = (String)row.get(2);
						// Senders whose info cannot be found are dropped, so the list can be
						// shorter than the number of stored requests.
						RosterElementEntity ree = LogicUtils.queryFriendInfoByUID(friend_user_uid);
						// 请求者信息查不到时跳过
						if(ree != null){
							ree.setEx1(be_desc);// 本次好友请求申请中的附言
							ree.setEx10(be_timestamp);
							users.add(ree);
						}
					}
				}
				// 序列化返回列表
				returnValue = JSON.toJSONString(users);
			}break;

			// 取离线期间收到的聊天信息
			case 8: {
				List<OfflineMsgDTO> msgs = new ArrayList<OfflineMsgDTO>();

				JSONObject jso = JSONObject.parseObject((String)para);
				String queryUserUID = jso.getString("user_uid");
				String query_from_user_uid = jso.getString("from_user_uid");

				StringBuffer sqlBuf = new StringBuffer();
				// Only rows with diabled=0 addressed to user_uid are read; when from_user_uid is
				// given, they are further limited to that one sender.
				sqlBuf.append("select "
						+ "	a.user_uid   ,b.nickname"
						+ "	,a.friend_user_uid	,a.history_type"
						+ "	,a.history_content	,a.history_time2"
						+ "	,a.chat_type	,a.group_id"
						+ "	,d.g_name   ,b.user_level   ,a.history_id "
						+ "from missu_offline_history a "
						+ " left join missu_users b on a.user_uid = b.user_uid "
						+ " left join group_base d on a.group_id = d.g_id "
						+ " where  a.diabled=0 and a.friend_user_uid = "+sqlLiteral(queryUserUID)+(query_from_user_uid==null?"":(" and a.user_uid="+sqlLiteral(query_from_user_uid))));

				// 查询当前user未取的离线消息
				Vector<Vector> models = db.queryData(sqlBuf.toString());
				if(models.size() > 0) {
					for(Vector row : models) {
						OfflineMsgDTO dto = new OfflineMsgDTO();
						dto.setUser_uid((String)row.get(0));
						dto.setNickName((String)row.get(1));
						dto.setFriend_user_uid((String)row.get(2));
						// history_type and a non-empty user_level must be numeric strings, or
						// Integer.valueOf throws and the whole request fails before any row is
						// marked as read.
						dto.setMsg_type(Integer.valueOf((String)row.get(3)));
						dto.setMsg_content((String)row.get(4));
						dto.setHistory_time2((String)row.get(5));
						dto.setChat_type((String)row.get(6));
						dto.setGroup_id((String)row.get(7));
						dto.setGroup_name((String)row.get(8));
						String msgLevel = (String)row.get(9);
						// An empty user_level becomes 0; for example "" gives level 0 and "3"
						// gives level 3.
						dto.setUser_level(Integer.valueOf("".equals(msgLevel) ? "0":msgLevel));
						msgs.add(dto);
					}
				}

				// A separate pair of lists is used so that the marking statements are not mixed
				// with anything else.
				Vector<String> sqlList2 = new Vector<String>();
				Vector<Object[]> sqlParValues2 = new Vector<Object[]>();

				// 将这里请求过的离线聊天记录标记为弃用状态（查询之后新到的留待下次再取）
				for(Vector row : models) {
					// One update per fetched row, keyed by history_id, so messages stored after
					// the select above keep diabled=0 and are returned by the next fetch.
					sqlList2.add("update missu_offline_history set diabled=1 "
							+" , get_time="+DBDepend.getDefaultDatetimeFunc()+" where history_id = ?");
					// Index 10 is a.history_id, the last column of the select.
					sqlParValues2.add(new Object[]{row.get(10)});
				}

				db.update(sqlList2, sqlParValues2, false);// 此处未进行结果值的验证

				// 序列化返回列表
				returnValue = JSON.toJSONString(msgs);
				// The full JSON payload, message contents included, is written to the debug log.
				LoggerFactory.getLog().debug("当前登陆获取的消息有："+returnValue);
			}break;

			default:
				throw EndsExceptionFactory.INVALID_ACTION_ID(jobCode);
		}

		// 返回值
		return returnValue;
	}

	/**
	 * 删除好友功能。
	 *
	 * @param jobCode 业务处理子action
	 * @param para    参数
	 * @param obj    附加参数
	 * @param u    http接口调用的用户环境对象
	 * @return null
	 * @throws Exception 异常
	 */
	public String maintainDeleteFriendJobDispatcher(int jobCode, String para, Object obj, User u) throws Exception {
		// 返回值不需要给请求者，固设置为null
		String returnValue = null;
		switch (jobCode) {
			// 删除好友
			case 7: {
				JSONObject jso = JSONObject.parseObject(para);

				String local_uid = jso.getString("local_uid");		// 当前登陆用户的uid
				String friend_uid = jso.getString("friend_uid");	// 要被删除的好友的uid

				Vector<String> sqlList = new Vector<String>();
				Vector<Object[]> sqlParValues = new Vector<Object[]>();

				// 双向删除好友关系
				sqlList.add("delete from missu_roster where user_uid=? and friend_user_uid=?");
				// Both directions are deleted in one call, local→friend and friend→local, so
				// neither user keeps the other in their roster.
				sqlParValues.add(new Object[]{local_uid, friend_uid});
				sqlList.add("delete from missu_roster where user_uid=? and friend_user_uid=?");
				sqlParValues.add(new Object[]{friend_uid, local_uid});

				// Any failure here is only logged at debug level and swallowed, so the caller
				// always gets null whether or not rows were removed.
				try {
					db.update(sqlList, sqlParValues, true);
				}catch(Exception e) {
					// 异常时仅记录debug日志，不影响正常返回
					LoggerFactory.getLog().debug("[HTTP]在为用户"+ local_uid +"删除好友"+friend_uid+"时进入了非正常路径（\""+e.getMessage()+"\"），原因可能是已提前被对方从好友列表中删除。（本行log出现不影响正常逻辑，请忽略之）");
				}
			} break;

			default:
				throw EndsExceptionFactory.INVALID_ACTION_ID(jobCode);
		}

		return returnValue;
	}

	/**
	 * 维护用户个人资源的删除和查询的通用入口。
	 *
	 * @param jobCode 业务处理子action
	 * @param param    参数
	 * @param context    附加参数
	 * @param u    http接口调用的用户环境对象
	 * @return 处理结果（json字符串或null）
	 * @throws Exception 异常
	 */
	public Object maintainMgrProfileJobDispatcher(int jobCode, String param, Object context, User u) throws Exception {
		Object returnValue = null;

		switch (jobCode) {
			// 删除指定用户的指定类型资源
			case 7: {
				// JSON参数：{resourceId:"", fileName:"", resType:"0=图片 1=语音"}
				JSONObject jso = JSONObject.parseObject(param);
				// resourceId identifies the index row in missu_users_binary, while fileName names
				// the physical file; the two are not checked against each other.
				final String resourceId = jso.getString("resourceId");
				final String fileName = jso.getString("fileName");
				// "0"=图片 "1"=语音
				final String resType = jso.getString("resType");
				// 物理文件本地存储的目录
				String realPhysicalFilePath = null;

				// A blank resourceId stops the request before any file is touched.
				if(CommonUtils.isStringEmpty(resourceId, true)) {
					throw new IllegalArgumentException("[HTTP]无效的参数, resource_id=null!");
				}
				else {
					// 定义要删除的物理文件的存储路径
					if("0".equals(resType)) {
						// 资源类型：图片
						realPhysicalFilePath = BaseConf.getInstance().getDIR_USER_PHOTO_UPLOAD();
					}else if("1".equals(resType)){
						// 资源类型：语音
						realPhysicalFilePath = BaseConf.getInstance().getDIR_USER_PVOICE_UPLOAD();
					}else {
						// Only "0" (photo) and "1" (voice) map to a directory; any other resType
						// throws before anything is deleted.
						throw new IllegalArgumentException("[HTTP]无效的参数, resType="+resType);
					}


					// 文件名不能带目录成分，只能删除该目录下的文件
					if(!BigFileUploder.isPlainFileName(fileName)) {
						// isPlainFileName must accept the name before it is joined to the
						// directory, so only files directly inside the chosen upload directory can
						// be deleted.
						throw new IllegalArgumentException("[HTTP]无效的参数, fileName="+fileName);
					}

					// 删除物理文件
					boolean fileRemoveOk = FileHelper.deleteFile(realPhysicalFilePath + fileName);

					// 图片类资源还需删除缩略图文件
					if("0".equals(resType)) {
						// Photos also have a "th_"-prefixed file in the same directory; its
						// deletion result is ignored.
						FileHelper.deleteFile(realPhysicalFilePath + "th_" + fileName);
					}

					// The index row is removed only when the main file was deleted, so a failed
					// file deletion leaves the database row in place and the method still returns
					// null.
					if(fileRemoveOk) {
						LoggerFactory.getLog().debug("[HTTP]成功删除了用户的个人资料资源文件："+(realPhysicalFilePath + fileName));

						// 删除资源文件成功后，再删除资源索引信息
						db.update("delete from missu_users_binary where resource_id=?", new Object[]{resourceId}, false);
					}
				}
			} break;

			// 按资源类型统计指定用户的资源数量
			case 8:
			{
				// JSON参数：{user_uid:""}
				JSONObject jso = JSONObject.parseObject(param);
				final String user_uid = jso.getString("user_uid");

				// Counts are grouped per type, so the JSON is an array of [count, res_type] rows,
				// one row for each of types 0 and 1 that has files; a type with no files has no
				// row at all.
				String sql	= "select count(*), res_type from missu_users_binary where user_uid="+sqlLiteral(user_uid)+" and res_type in(0,1) group by res_type";
				Vector<Vector> vicData	= db.queryData(sql);
				returnValue = JSON.toJSONString(vicData);
			}
			break;

			// 获得指定用户指定类型的资源列表
			case 9:
			{
				// JSON参数：{user_uid:"", res_type:""}
				JSONObject jso = JSONObject.parseObject(param);
				String user_uid = jso.getString("user_uid");
				String res_type = jso.getString("res_type");

				// Rows are returned newest first, as arrays in the select's column order, not as
				// named objects.
				String sql = "select resource_id,res_file_name,res_human_size,res_size,view_count,create_time from missu_users_binary where user_uid="+sqlLiteral(user_uid)+" and res_type="+sqlLiteral(res_type)+" order by create_time desc";
				Vector<Vector> vicData = db.queryData(sql);
				returnValue = JSON.toJSONString(vicData);
			}
			break;

			// 个人资料中最新照片默认显示4个的服务
			case 22:
			{
				// JSON参数：{user_uid:""}
				JSONObject jso = JSONObject.parseObject(param);
				String user_uid = jso.getString("user_uid");

				// SQL Server limits the rows with "top 4" after select and MySQL with "limit 0,4"
				// after ORDER BY; on any other database neither is added and all photos are
				// returned.
				boolean isSQLServer = DBShell.isSQLServer();
				boolean isMySQL = DBShell.isMySQL();

				String sql= new StringBuilder()
					.append("select ").append(isSQLServer ? "top 4":"")
					.append(" res_file_name")
					.append(" from missu_users_binary")
					.append(" where user_uid="+sqlLiteral(user_uid)+" and res_type=0")
					.append(" order by create_time desc ").append(isMySQL ? "limit 0,4":"")
					.toString();

				Vector<Vector> vicData	= db.queryData(sql);
				returnValue = JSON.toJSONString(vicData);
			}
			break;

			default:
				throw EndsExceptionFactory.INVALID_ACTION_ID(jobCode);
		}

		return returnValue;
	}

	/**
	 * 将值转为SQL字符串字面量（含引号及转义），null时返回NULL。
	 *
	 * @param value 值
	 * @return SQL字面量
	 */
	private static String sqlLiteral(Object value) {
		// null becomes the unquoted keyword NULL, so a comparison such as "user_uid=NULL" matches
		// no rows.
		if(value == null) {
			return "NULL";
		}
		String v = value.toString();
		// Backslashes are doubled only for MySQL; for example a\b becomes 'a\\b' there but stays
		// 'a\b' elsewhere.
		if(DBShell.isMySQL()) {
			v = v.replace("\\", "\\\\");
		}
		// Single quotes are doubled inside the quotes, so O'Brien becomes 'O''Brien'.
		return "'" + v.replace("'", "''") + "'";
	}
}
