/*
 * Serves token recharge requests: process accepts only dispatcher id 1 and passes the action id to
 * scoreJobDispatcher. That method either inserts one recharge history row or reads history rows
 * and a user's current token count, all through the one static DBShell. The history reads splice
 * the user uid into SQL after escapeSqlValue. They map each result row by position onto a
 * TokenRechangeHistory, so the SELECT column order and the get(index) order must stay in step.
 */
package com.renvovan.mall.score;

import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.Processor;
import com.eva.framework.dbpool.DBDepend;
import com.eva.framework.dbpool.DBShell;
import com.eva.framework.dto.SysActionConst;
import com.eva.framework.utils.EndsExceptionFactory;
import com.renvovan.mall.score.dto.TokenRechangeHistory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * 处理器：用于处理积分业务
 * 
 */
public class ScoreProcessor implements SysActionConst, Processor
{
	/**
	 * One DBShell shared by every instance and by the static helpers, so the static read methods
	 * work without a ScoreProcessor object.
	 */
	private static DBShell db = new DBShell();

	public ScoreProcessor()
	{
	}

	@Override
	public Object process(int job_dispatcher_id, int action_id, Object in_data
			, Object extra, User user) throws Exception
	{
		// Any dispatcher id other than 1 ends in an exception from EndsExceptionFactory, never a
		// null result.
		switch (job_dispatcher_id)
		{
			case 1 : return scoreJobDispatcher(action_id, in_data, extra, user);
			default:
				throw EndsExceptionFactory.INVALID_JOB_DISPATCHER_ID(job_dispatcher_id);
		}
	}
	
	public Object scoreJobDispatcher(int action_id, Object data, Object extra, User user) throws Exception
	{
		String sql = null;
		// sqls and params are parallel: the Object[] at index i in params fills the placeholders
		// of the statement at index i in sqls.
		Vector sqls = new Vector(2);
		Vector params = new Vector(2);
		
		switch (action_id)
		{
			// 添加充值历史
			case 0:
				// Case 0 requires data to be a TokenRechangeHistory, otherwise this cast throws
				// ClassCastException.
				TokenRechangeHistory history = (TokenRechangeHistory)data;				 
				sql = "INSERT INTO token_rechange_history("
					+ "user_uid,history_date,pay_type,history_currency,history_amount,history_token,pay_key,appender,create_time"
					+ ")VALUES(?,?,?,?,?,?,?,?,"+DBDepend.getDefaultDatetimeFunc()+")";
				sqls.add(sql);
				Date historydate = new Date();
				// history_date is the server's current date as yyyy-MM-dd, while create_time comes
				// from the database's own datetime function in the SQL text.
				SimpleDateFormat sdfhistory = new SimpleDateFormat("yyyy-MM-dd");
				// The eight values bind the eight ? placeholders in column order. When appender is
				// empty the caller's IP is used instead, so user must be non-null in that case.
				params.add(new Object[]{
						history.getUser_uid()
						, sdfhistory.format(historydate)
						, history.getPay_type()
						, history.getHistory_currency()
						, history.getHistory_amount()
						, history.getHistory_token()
						, history.getPay_key()
						, CommonUtils.isStringEmpty(history.getAppender()) ? user.getIp() : history.getAppender() //如果没有赋值，则用当前用户ip
				});
				
				// On success the caller-supplied pay_key is handed back as the result; null means
				// update reported failure.
				return db.update(sqls, params, true)?history.getPay_key():null;
				
			// 获取充值历史
			case 5:				
				// String.valueOf turns a null data into the text null, which is then searched as a
				// uid.
				return getRechangeHistory(String.valueOf(data));
				
			// 获取最新的几条充值历史
			case 9:				
				return getRechangeHistoryLimitFive(String.valueOf(data));
				
			// 获取用户当前的token
			case 7:				
				// Case 7 needs an Integer; a String uid here throws ClassCastException.
				return getUserToken((Integer)data);
	
			default:
				throw EndsExceptionFactory.INVALID_ACTION_ID(action_id);
		}
	} 
	
	/**
	 * 转义要拼接进SQL字符串常量的值，防止SQL注入
	 */
	private static String escapeSqlValue(Object value)
	{
		// A null value becomes the text null. On MySQL backslashes are doubled before quotes are
		// doubled, e.g. O\'x becomes O\\'x and then O\\''x.
		String s = String.valueOf(value);
		if(DBShell.isMySQL())
			s = s.replace("\\", "\\\\");
		return s.replace("'", "''");
	}
	
	/**
	 * 获取充值历史
	 * 
	 * @param userUid
	 * @throws Exception
	 */
	public static ArrayList<TokenRechangeHistory> getRechangeHistory(String userUid)throws Exception
	{
		ArrayList<TokenRechangeHistory> list = new ArrayList<TokenRechangeHistory>();
		String sql = "SELECT record_id,user_uid,"
			+ "history_date,pay_type,history_currency,history_amount,history_token,create_time,"
			+ "pay_key,appender FROM token_rechange_history "
			+ "WHERE user_uid = '"+escapeSqlValue(userUid)+"' order by create_time desc";
		// Each row is a Vector in SELECT column order; every cast to String needs the column value
		// to be a String or null.
		Vector<Vector> rsVec = db.queryData(sql);
		
		TokenRechangeHistory history = null;
		int size = rsVec.size();
		// The size check only guards the loop; no rows gives an empty list, never null.
		if(size > 0)
		{
			for(Vector data : rsVec)
			{
				history = new TokenRechangeHistory();
				
				history.setRecord_id((String)data.get(0));
				history.setUser_uid((String)data.get(1));
				
				history.setHistory_date((String)data.get(2));
				history.setPay_type((String)data.get(3));
				history.setHistory_currency((String)data.get(4));
				history.setHistory_amount((String)data.get(5));
				
				history.setHistory_token((String)data.get(6));
				history.setCreate_time((String)data.get(7));
				history.setPay_key((String)data.get(8));
				history.setAppender((String)data.get(9));
				
				list.add(history);
			}
		}
		
		return list;
	}
	
	/**
	 * 获取用户的充值历史
	 * 
	 * @param userUid 用户uid
	 * @return 返回最新的五条数据
	 * @throws Exception
	 */
	public static ArrayList<TokenRechangeHistory> getRechangeHistoryLimitFive(String userUid)throws Exception
	{
		//数据库的产品类型
		boolean isSQLServer = DBShell.isSQLServer();
		boolean isMySQL = DBShell.isMySQL();
		
		// SQL Server gets TOP 5 after SELECT and MySQL gets limit 0,5 after ORDER BY; on any other
		// database neither is added and every row for the user comes back, newest first.
		String sql = "SELECT "
			+ (isSQLServer?"top 5":"") + " record_id,user_uid,"
			+ "history_date,pay_type,history_currency,history_amount,history_token,create_time,"
			+ "pay_key,appender FROM token_rechange_history "
			+ "WHERE user_uid = '"+escapeSqlValue(userUid)+"'"			
			+ " order by create_time desc "
			+ (isMySQL?"limit 0,5":""); //mysql
		
		Vector<Vector> rsVec = db.queryData(sql);
		
		ArrayList<TokenRechangeHistory> list = new ArrayList<TokenRechangeHistory>();
		TokenRechangeHistory history = null;
		int size = rsVec.size();
		if(size > 0)
		{
			for(Vector data : rsVec)
			{
				history = new TokenRechangeHistory();
				
				history.setRecord_id((String)data.get(0));
				history.setUser_uid((String)data.get(1));
				
				history.setHistory_date((String)data.get(2));
				history.setPay_type((String)data.get(3));
				history.setHistory_currency((String)data.get(4));
				history.setHistory_amount((String)data.get(5));
				
				history.setHistory_token((String)data.get(6));
				history.setCreate_time((String)data.get(7));
				history.setPay_key((String)data.get(8));
				history.setAppender((String)data.get(9));
				
				list.add(history);
			}
		}

		return list;
	}
	
	/**
	 * 获取用户当前的token
	 * @param userUid 用户编号
	 * @return 返回用户之前剩余的token
	 * @throws Exception
	 */
	public static Object getUserToken(Integer userUid) throws Exception
	{
		// The Integer uid is turned into text inside quotes, and querySingleItem's result is
		// returned as it comes, with no conversion.
		String sql = "SELECT current_token_count FROM token_user_token WHERE user_uid = '" + userUid + "'";
		return db.querySingleItem(sql);
	}
}
