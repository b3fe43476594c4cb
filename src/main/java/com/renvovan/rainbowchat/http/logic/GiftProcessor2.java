/*
 * Serves the gift and score features. process accepts only dispatcher id 21 and forwards the JSON
 * string to maintainGiftAndScoreJobDispatcher. The dispatcher reads or changes balances in
 * token_user_token and gifts in missu_gifts_mine. Buying writes a consume record, puts the gift
 * into the receiver's bag and subtracts its price from the buyer. Cashing in turns every gift in
 * the user's bag into score. Both write paths collect statements and parameters at matching
 * indexes and submit them in one update call. queryScore treats a user without a balance row as
 * holding 0.
 */
package com.renvovan.rainbowchat.http.logic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.Processor;
import com.eva.framework.dbpool.DBDepend;
import com.eva.framework.dbpool.DBShell;
import com.eva.framework.dto.SysActionConst;
import com.eva.framework.utils.EndsExceptionFactory;
import com.eva.framework.utils.LoggerFactory;
import com.eva.framework.utils.SNHelper;
import com.renvovan.rainbowchat.http.logic.dto.GiftProcessResult;

import java.util.Vector;

public class GiftProcessor2 implements SysActionConst, Processor
{
	/**
	 * Used for the list queries of actions 22 to 24. Balances and all writes go through
	 * LogicProcessor2.db instead.
	 */
	public static DBShell db = new DBShell();
	
	@Override
	public Object process(int jobDispatcherId, int actionId, Object obj, Object uiController, User userEntity)
			throws Exception
	{
		// 类型转换
		String jsonObj = (String)obj;
		
		Object returnObj = null;
		switch (jobDispatcherId)
		{
			case 21:
				returnObj = maintainGiftAndScoreJobDispatcher(actionId, jsonObj, uiController, userEntity);
				break;
			default:
				throw EndsExceptionFactory.INVALID_JOB_DISPATCHER_ID(jobDispatcherId);
		}

		// return
		return returnObj;
	}
	
	/**
	 * 积分和礼物模块（含购买、转送、兑现等业务办理请求）业务办理请求的任务分配器，
	 * 专用于积分和礼物模块（含购买、转送、兑现等业务办理请求）的任务分发处理。
	 * 各请求依次办理，购买时余额的检查与扣减之间不会插入另一笔扣减。
	 */
	public synchronized Object maintainGiftAndScoreJobDispatcher(int action, String obj, Object uiController, User userEntity) throws Exception
	{
		// The two vectors stay in step: the n-th SQL string runs with the n-th parameter array.
		// Only actions 8 and 9 fill them.
		Vector sqlList = new Vector(2), paramList = new Vector(2);
		
		// 根据actionId决定进入不同的代码分支进行处理
		switch (action) 
		{
			// 查询用户的积分
			case 7:
			{
				// A user with no balance row yields "0".
				return String.valueOf(queryScore(JSONObject.parseObject(obj).getString("user_uid")));
			}
			
			// 购买礼物并送给对方
			case 8:
			{
				// 类型转换
				String _obj = (String)obj;
				
				GiftProcessResult gpr = new GiftProcessResult();
				
				JSONObject jsonObj = JSONObject.parseObject(_obj);
				String src_uid = jsonObj.getString("src_uid");
				String dest_uid = jsonObj.getString("dest_uid");
				String gift_ident = jsonObj.getString("gift_ident");
				
				String sprice = LogicProcessor2.db.querySingleItem("select price from missu_gifts where gift_ident=?", new Object[]{gift_ident});
				// An unknown gift_ident ends with code 1 before any balance is read.
				if(sprice == null)
				{
					// 无此礼物
					gpr.setResultCode(1);
					return JSON.toJSONString(gpr);
				}
				
				int price = CommonUtils.getIntValue(sprice);
				int m_score = queryScore(src_uid);
				
				// The balance set here is the one before the purchase and is not changed later,
				// even on success.
				gpr.setResultValue(String.valueOf(m_score));
				
				// Equal price and balance is allowed. With a balance of 100, a gift priced 100 is
				// bought and leaves 0, while one priced 101 returns code 2.
				if(price > m_score)
				{
					// 余额不足
					gpr.setResultCode(2);
					return JSON.toJSONString(gpr);
				}
				else
				{
					try
					{
						// 将消息插入消费记录
						String consume_id = SNHelper.getSN("missu_gifts_consume_id");  
						// consume_id links this consume row to the bag row added next, through
						// src_consume_id.
						sqlList.add("INSERT INTO missu_gifts_consume(consume_id,user_uid,mis_user_uid,gift_ident,amount,consume_time2,consume_time) "
								+ "VALUES(?,?,?,?,?,?," + DBDepend.getDefaultDatetimeFunc() + ")");
						// The time is stored twice: as milliseconds in consume_time2 and through
						// the database's current-time function in consume_time.
						paramList.add(new Object[]{consume_id, src_uid, dest_uid, gift_ident, price, System.currentTimeMillis()});
						
						// 将礼物转到用户的礼物背包中
						sqlList.add("INSERT INTO missu_gifts_mine(user_uid,from_user_uid,get_time2,src_consume_id,gift_ident,get_time) "
								+ "VALUES(?,?,?,?,?," + DBDepend.getDefaultDatetimeFunc() + ")");
						paramList.add(new Object[]{dest_uid, src_uid, System.currentTimeMillis(), consume_id, gift_ident});

						// 更新用户的积分账户
						sqlList.add("update token_user_token set current_token_count=current_token_count-? where user_uid=?");
						paramList.add(new Object[]{price, src_uid});
						
						// db.update
						LogicProcessor2.db.update(sqlList, paramList, true);
						
						gpr.setResultCode(0);
					}
					catch(Exception e)
					{
						// 如果提交出错（是可以在此catch中进一步地区分事务中的步骤来返回具体的错误信息的）
						LoggerFactory.getLog().warn("[HTTP]用户"+src_uid+"购买礼物"+gift_ident+"时出错了："+e.getMessage(), e);
						gpr.setResultCode(3);
					}
					return JSON.toJSONString(gpr);
				}
			}
			
			// 礼物兑现
			case 9:
			{ 
				GiftProcessResult gpr = new GiftProcessResult();
				
				// 类型转换
				String _obj = (String)obj;
				JSONObject jsonObj = JSONObject.parseObject(_obj);
				String src_uid = jsonObj.getString("src_uid");
				
				// Without src_uid the whole cash-in is skipped and only the score lookup below
				// runs.
				if(src_uid != null)
				{
					// 查询此用户的所有礼物背包，进行兑现操作
					Vector<Vector> vv = LogicProcessor2.db.queryData("select a.my_gift_rec_id,a.from_user_uid, a.get_time, a.get_time2, a.gift_ident, b.price "
							+ "from missu_gifts_mine a join missu_gifts b on a.gift_ident=b.gift_ident "
							+ "where a.user_uid=?", new Object[]{src_uid});
					// An empty bag adds no statements and setResultCode is not called.
					if(vv.size() > 0)
					{
						int total = 0;
						
						// 新产生一个兑现记录
						String jifen_chg_id = SNHelper.getSN("missu_gifts_to_jifen_id");  
						// The header row starts at jifen_amount 0. Its total is added by a later
						// statement in the same batch, because the sum is known only after the
						// loop.
						sqlList.add("INSERT INTO missu_gifts_to_jifen(rec_id,user_uid,jifen_amount,charge_time2,charge_time) "
									+ "VALUES(?,?,?,?," + DBDepend.getDefaultDatetimeFunc() + ")");
						paramList.add(new Object[]{jifen_chg_id, src_uid, "0", System.currentTimeMillis()});
						
						// sql
						for(Vector v : vv)
						{
							String my_gift_rec_id = (String) v.get(0);
							String from_user_uid = (String) v.get(1);
							String get_time = (String) v.get(2);
							String get_time2 = (String) v.get(3);
							String gift_ident = (String) v.get(4);
							String price = (String) v.get(5);
							
							// Each price comes from missu_gifts at query time, so gifts are cashed
							// in at their current price. For example, bag rows priced 10 and 30
							// give a total of 40.
							total += CommonUtils.getIntValue(price);
							
							// 新增积分充值明细记录
							sqlList.add("INSERT INTO missu_gifts_to_jifendetail(rec_id,from_user_uid,gift_ident,jifen_amount, get_time, get_time2) "+
		                    		"VALUES(?,?,?,?,?,?)");
							paramList.add(new Object[]{jifen_chg_id, from_user_uid, gift_ident, price, get_time, get_time2});
							
							// 删除用户提现的礼物背包中的所有礼物（因为已经兑成积分了）
							sqlList.add("DELETE FROM missu_gifts_mine where my_gift_rec_id=?");
							// Each bag row is deleted by its own id, so only the rows read above
							// are removed.
							paramList.add(new Object[]{my_gift_rec_id});
						}
						
						// 更新兑现记录
						sqlList.add("update missu_gifts_to_jifen set jifen_amount=jifen_amount+? where rec_id=?");
						paramList.add(new Object[]{total, jifen_chg_id});
						
						// The balance row is updated if present and otherwise created with total
						// as its first value. This existence check runs before and outside the
						// batch.
						if(LogicProcessor2.db.queryData("select 1 from token_user_token where user_uid=?", new Object[]{src_uid}).size() > 0)
						{
							// 更新用户的积分
							sqlList.add("update token_user_token set current_token_count=current_token_count+? where user_uid=?");
							paramList.add(new Object[]{total, src_uid});
						}
						else
						{
							sqlList.add("INSERT INTO token_user_token(user_uid, current_token_count) values(?,?)");
							paramList.add(new Object[]{src_uid, total});
						}

						// 提交事务
						LogicProcessor2.db.update(sqlList, paramList, true);
						
						gpr.setResultCode(0);
					}
				}
				
				// 查询语句
				gpr.setResultValue(String.valueOf(queryScore(src_uid)));
				
				return JSON.toJSONString(gpr);
			}
			
			// 查询某个用户收到的某种礼物的列表
			case 22:
			{
				// 类型转换
				String _obj = (String)obj;
				
				JSONObject jsonObj = JSONObject.parseObject(_obj);
				String user_uid = jsonObj.getString("local_uid");
				// These keys differ from the other actions: local_uid and gif_ident.
				String gift_ident = jsonObj.getString("gif_ident");
				
				String sql_where_all_clause = "\twhere user_uid=? and gift_ident=? ";

				// Left joins keep bag rows whose sender or gift is missing, with nulls in those
				// columns. Rows come newest first by get_time2.
				String sql = "select a.my_gift_rec_id,a.user_uid,a.from_user_uid,a.get_time "
						+ "\t,a.get_time2,a.src_consume_id,a.gift_ident "
						+ "\t,b.nickname,c.price,c.res_drawable_id from ("
						+ "\tselect my_gift_rec_id,user_uid,from_user_uid,get_time,get_time2,src_consume_id,gift_ident "
						+ "\tfrom missu_gifts_mine "
						+ sql_where_all_clause
						+ ") a left join missu_users b on a.from_user_uid=b.user_uid"
						+ " left join missu_gifts c on a.gift_ident=c.gift_ident "
						+ "order by a.get_time2 desc ";
				
				return JSON.toJSONString(db.queryData(sql, new Object[]{user_uid, gift_ident}));
			}
			
			// 查询某个用户的礼物背包列表
			case 23:
			{
				// 类型转换
				String _obj = (String)obj;
				
				JSONObject jsonObj = JSONObject.parseObject(_obj);
				String user_uid = jsonObj.getString("local_uid");
				
				String sql_where_all_clause = "\twhere user_uid=?";
				
				// Bag rows are grouped per gift_ident with their count as quantity, so three rows
				// of one gift give one row with quantity 3. The inner join drops gifts absent from
				// missu_gifts.
				String sql = "select a.gift_ident,b.gift_name,b.price,b.res_drawable_id,a.quantity from ("
						+ "\tselect gift_ident,count(*) as quantity "
						+ "\t\tfrom missu_gifts_mine "
						+ sql_where_all_clause
						+ "\tgroup by gift_ident ) a join missu_gifts b "
						+ "on a.gift_ident=b.gift_ident order by b.price asc";
				
				return JSON.toJSONString(db.queryData(sql, new Object[]{user_uid}));
			}
			
			// 查询所有有效的系统礼物
			case 24:
			{
				// Only gifts with is_valid=1 are listed, cheapest first.
				String sql = "select gift_ident,gift_name,price,res_drawable_id,res_dialogue from missu_gifts where is_valid=1 order by price asc";
				return JSON.toJSONString(db.queryData(sql));
			}
			
			default:
			{
				// 非法的参数：无效的actionId值
				throw EndsExceptionFactory.INVALID_ACTION_ID(action);
			}
		}
	}
	
	private int queryScore(String user_uid) throws Exception
	{
		String m_score_s = LogicProcessor2.db.querySingleItem("select current_token_count from token_user_token where user_uid=?", new Object[]{user_uid});
		// A missing row gives 0, so new users and unknown ids read as having no score.
		if(m_score_s == null)
			return 0;
		int m_score = CommonUtils.getIntValue(m_score_s);
		
		return m_score;
	}
}
