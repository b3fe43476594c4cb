/*
 * Static helpers for the HTTP logic layer: they read user rows from missu_users, record and count
 * uploaded binary resources, and send mail on a background executor. User lookups start from
 * USER_INFI_BASE_SQL and add a where clause whose values first pass through escapeSqlString. They
 * run the query through the shared LogicProcessor2.db and hand the single returned row to
 * constructRosterElementEntity, which reads the columns by position. Because of that positional
 * mapping, the column order of both SQL templates and the index reads in the row converter must
 * change together. Mail sending returns at once and reports its outcome only through logging.
 */
package com.renvovan.rainbowchat.http.logic;

import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dbpool.DBDepend;
import com.eva.framework.utils.LoggerFactory;
import com.renvovan.rainbowchat.BaseConf;
import com.renvovan.rainbowchat.http.concurrent.MailSendConcurrentExecutor;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.http.util.OutgoingMail;

import java.util.HashMap;

/**
 * 处理的逻辑工具类.
 *
 */
public class LogicUtils
{
	/**
	 * Selects fifteen columns whose order fixes the row indexes 0 to 14 that
	 * constructRosterElementEntity reads; for example, is_online is index 7 and user_phone is
	 * index 14. It ends without a where clause, so callers append their own.
	 */
	public final static String USER_INFI_BASE_SQL = "select \tuser_uid\t"+
			",user_mail\t"+
			",nickname\t"+
			",user_sex\t"+
			",register_time\t"+
			",latest_login_time2\t"+
			",user_psw\t"+
			",is_online\t"+
			",user_avatar_file_name\t"+
			",what_s_up\t"+
			",max_friend\t"+
			",user_desc\t"+
			",user_type   "+
			",user_level   "+
			",user_phone  from missu_users ";
	/** 随机查询用户的SQL模板，占位符{0}~{4}依次为前缀、排除的uid、过滤条件、搜索条件和排序规则 */
	public final static String USER_INFI_RANDOM_SQL = "select {0}\tuser_uid\t"+
			",user_mail\t"+
			",nickname\t"+
			",user_sex\t"+
			",register_time\t"+
			",latest_login_time2\t"+
			",user_psw\t"+
			",is_online\t"+
			",user_avatar_file_name\t"+
			",what_s_up\t"+
			",max_friend\t"+
			",user_desc\t"+
			",user_type   "+
			",user_level   "+
			",user_phone from missu_users where user_status = 1 and user_uid != {1}{2}{3} order by {4}";

	/**
	 * 异步发送邮件.
	 *
	 * @param emailAddr 收信人的邮件地址
	 * @param title 邮件标题
	 * @param content 邮件内容
	 * @param logTag 提交邮件时的辅助说明文字
	 */
	public static void sendMailAsync(final String emailAddr, final String title, final String content, final String logTag)
	{
		// The task is queued on the shared mail executor and this method returns before any SMTP
		// work starts, so the caller never sees the outcome of the send.
		MailSendConcurrentExecutor.getInstance().execute(new Runnable() {

			public void run() {
				HashMap sendResult = null;
				boolean shouldSendAgain = false;
				// The SMTP host, port, SSL flag and sender account are read from BaseConf when the
				// task runs, not when it is submitted.
				OutgoingMail mail = new OutgoingMail(BaseConf.getInstance().getSNS_INVITE_SMTP_SERVER(),
						BaseConf.getInstance().getSNS_INVITE_MASTER_EMAIL_ADDR(),
						BaseConf.getInstance().getSNS_INVITE_MASTER_NICK_NAME(),
						BaseConf.getInstance().getSNS_INVITE_MASTER_EMAIL_NAME(),
						BaseConf.getInstance().getSNS_INVITE_MASTER_EMAIL_PASSWORD(),
						emailAddr,
						title,
						content,
						BaseConf.getInstance().getSNS_INVITE_SMTP_PORT(),
						BaseConf.getInstance().getSNS_INVITE_SMTP_SSL());
				try {
					sendResult = mail.send();
					// The flag is set only when the returned map holds a non-null message entry;
					// if send() returns null, this call throws and the catch block below handles
					// it.
					if (sendResult.get("message") != null)
					{
						shouldSendAgain = true;
					}
				} catch (Exception e) {
					// Any exception is logged at debug level only and leaves the flag false, so
					// the warning branch below reports that outcome.
					LoggerFactory.getLog().debug("[HTTP]异步发送"+logTag+"邮件时出错了，", e);
				}

				// A set flag is logged at debug level as completed, showing the message entry.
				// Every other outcome is logged as a warning with the state entry, or with empty
				// text when the exception came before sendResult was assigned.
				if (shouldSendAgain)
					LoggerFactory.getLog().debug("[HTTP]发送给"+emailAddr+"的"+logTag+"邮件异步发送完成了."+(sendResult != null?sendResult.get("message") : ""));
				else
					LoggerFactory.getLog().warn("[HTTP]发送给"+emailAddr+"的"+logTag+"邮件异步发送失败了！"+(sendResult != null?sendResult.get("state") : ""));
			}
		});
	}

	/**
	 * 保存用户二进制数据（如发送的语音留言、文件等）的记录到DB中.
	 *
	 * @param resTypeFlag 目前仅支持图片和文件2种，图片请传true，否则为false
	 * @throws Exception
	 */
	public static void inserUsersBinary(
			String userUid,
			boolean resTypeFlag,	// 目前仅支持图片和文件2种，图片请传true，否则为false
			String resFileName,
			long resSize) throws Exception
	{
		// 保存到DB
		LogicProcessor2.db.update("INSERT INTO missu_users_binary(user_uid,res_type,res_file_name,res_human_size,res_size,create_time) VALUES(?,?,?,?,?, "+DBDepend.getDefaultDatetimeFunc()+")",
				new Object[]{userUid, resTypeFlag?"0":"1", resFileName, CommonUtils.getConvenientFileSize(resSize, 2), resSize}, false);
	}


	/**
	 * 增加用户二进制数据（如果是语音文件则表示播放次数时）的访问计数器.
	 *
	 * @throws Exception
	 */
	public static void increaseBinaryViewCount(String resFileName) throws Exception
	{
		// Increments view_count on every row with this file name, so rows sharing a name are all
		// counted; a name with no matching row is not an error.
		LogicProcessor2.db.update("update missu_users_binary set view_count=view_count+1 where res_file_name=?",
				new Object[]{resFileName}, false);
	}

	/**
	 * 根据UID查询用户信息.
	 *
	 * @throws Exception
	 */
	public static RosterElementEntity queryFriendInfoByUID(String uid) throws Exception
	{
		// Passing false with a null contact sends the lookup down the uid branch, unless uid
		// itself is null or empty.
		return queryFriendInfo(false, null, uid);
	}

	/**
	 * 根据邮件或手机号查询用户信息.
	 *
	 * @throws Exception
	 */
	public static RosterElementEntity queryFriendInfo(String mailOrPhone) throws Exception
	{
		// Passing true makes the uid argument irrelevant, so a null uid here is harmless.
		return queryFriendInfo(true, mailOrPhone, null);
	}

	/**
	 * 根据指定的帐号信息或UID，查询出用户信息.
	 * 参数byMailOrPhone为true（或uid为空）时按邮件地址或手机号查询，否则按uid查询.
	 *
	 * @param byMailOrPhone 是否按邮件地址或手机号查询
	 * @param mailOrPhone 邮件地址或手机号
	 * @param uid 用户uid
	 * @throws Exception
	 */
	public static RosterElementEntity queryFriendInfo(boolean byMailOrPhone, String mailOrPhone, String uid) throws Exception
	{
		Object[] row;

		StringBuffer sqlBuf = new StringBuffer(USER_INFI_BASE_SQL);

		if(byMailOrPhone || uid == null || uid.equals(""))
		{
			// The same input is matched against both user_mail and user_phone, so it can match
			// more than one row; only the single row returned by querySingleRowItems is used.
			sqlBuf.append(" where ").append("user_mail = '").append(escapeSqlString(mailOrPhone)).append("'").append(" or user_phone='").append(escapeSqlString(mailOrPhone)).append("'");
			row = LogicProcessor2.db.querySingleRowItems(sqlBuf.toString());
		}
		else
		{
			sqlBuf.append(" where ").append("user_uid = '").append(escapeSqlString(uid)).append("'");
			row = LogicProcessor2.db.querySingleRowItems(sqlBuf.toString());
		}

		// Whatever row comes back is mapped by position, and a null row yields null rather than an
		// entity.
		return constructRosterElementEntity(row);
	}
	/**
	 * 构造dto.
	 *
	 * @param row 查询结果行，为null时返回null
	 */
	public static RosterElementEntity constructRosterElementEntity(Object[] row)
	{
		// Index 6, the password column, is skipped, so entities built here carry no password.
		if(row != null)
		{
			RosterElementEntity ree = new RosterElementEntity();
			ree.setUser_uid((String)row[0]);
			ree.setUser_mail((String)row[1]);
			ree.setNickname((String)row[2]);
			ree.setUser_sex((String)row[3]);
			ree.setRegister_time((String)row[4]);
			ree.setLatest_login_time((String)row[5]);
			// Columns 7 and 13 are parsed as integers, so a null or non-numeric is_online or
			// user_level value throws NumberFormatException instead of returning an entity.
			ree.setLiveStatus(Integer.valueOf((String)row[7]));
			ree.setUserAvatarFileName((String)row[8]);
			ree.setWhatsUp((String)row[9]);
			ree.setMaxFriend((String)row[10]);
			ree.setUserDesc((String)row[11]);
			ree.setUserType((String)row[12]);
			ree.setUser_level(Integer.valueOf((String)row[13]));
			ree.setUser_phone((String)row[14]);

			return ree;
		}
		else
			return null;
	}
	public static String queryUserMail(String userUid) throws Exception
	{
		// Returns the single user_mail value for the uid; the uid is escaped before being placed
		// inside quotes.
		return LogicProcessor2.db.querySingleItem("select user_mail from missu_users where user_uid='"+escapeSqlString(userUid)+"'");
	}

	private static String escapeSqlString(String value)
	{
		// Backslashes are doubled first, then single quotes, so it's becomes it''s inside the
		// quoted literal. String.valueOf turns a null argument into the text null, which is then
		// matched literally.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
	}
	public static String[] queryUserFriendCount(String userUid) throws Exception
	{
		// A null uid returns null without touching the database, while an empty uid still runs the
		// query.
		if(userUid==null)
			return null;
		// Subquery a yields max_friend for the user and subquery b counts that user's missu_roster
		// rows; joining on 1=1 pairs them into one row. For example, a limit of "200" with 3
		// roster rows gives {"200","3"}. If the user row does not exist, a is empty and the query
		// returns no row.
		StringBuffer getSql = new StringBuffer()
				.append("select a.max_friend,b.current_friend_count from")
				.append("(")
				.append("\tselect max_friend from missu_users where user_uid='"+escapeSqlString(userUid)+"'")
				.append(") a ")
				.append("left join")
				.append("( ")
				.append("\tselect count(user_uid) as current_friend_count from missu_roster where user_uid='"+escapeSqlString(userUid)+"'")
				.append(") b on 1=1 ");

		// The result is the row in select order: max_friend first, current friend count second.
		return LogicProcessor2.db.querySingleRowItems(getSql.toString());
	}

}
