/*
 * Serves shop orders and the catalog through two Processor entry points. The outer class takes
 * dispatcher id 1: it creates an order, marks it paid, lists a user's orders, lists order lines
 * and adds a review. The nested NoNeedAuthed class takes dispatcher id 2: it lists valid devices
 * with their feature, colors with pictures, and reviews. Writes queue statements and parameter
 * arrays in parallel Vectors and send them in one db.update call; reads splice escaped values into
 * SQL and map rows by column position onto dto objects. Listing orders calls getSODetails and
 * getSOConsigneeInfo for every order, two extra queries per order.
 */
package com.renvovan.mall.shop;

import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.Processor;
import com.eva.framework.dbpool.DBDepend;
import com.eva.framework.dbpool.DBShell;
import com.eva.framework.dto.SysActionConst;
import com.eva.framework.utils.EndsExceptionFactory;
import com.eva.framework.utils.ONHelper;
import com.eva.framework.utils.SNHelper;
import com.renvovan.mall.shop.dto.Color;
import com.renvovan.mall.shop.dto.Comment;
import com.renvovan.mall.shop.dto.Device;
import com.renvovan.mall.shop.dto.Feature;
import com.renvovan.mall.shop.dto.Pic;
import com.renvovan.mall.shop.dto.SO;
import com.renvovan.mall.shop.dto.SOConsigneeInfo;
import com.renvovan.mall.shop.dto.SODetail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * 处理器：用于处理电子商城的业务
 * 
 */
public class ShopProcessor implements SysActionConst, Processor
{
	/**
	 * Shared by instances and the static helpers of the outer class; NoNeedAuthed keeps its own
	 * DBShell.
	 */
	private static DBShell db = new DBShell();

	public ShopProcessor()
	{
	}

	@Override
	public Object process(int job_dispatcher_id, int action_id, Object in_data
			, Object extra, User user) throws Exception
	{
		// Only dispatcher id 1 is accepted here; id 2 belongs to NoNeedAuthed.
		switch (job_dispatcher_id)
		{
			case 1 : return goodsMgrJobDispatcher(action_id, in_data, extra, user);
			default:
				throw EndsExceptionFactory.INVALID_JOB_DISPATCHER_ID(job_dispatcher_id);
		}
	}
	
	public Object goodsMgrJobDispatcher(int action_id, Object data, Object extra, User user) throws Exception
	{
		String sql = null;
		// sqls and params stay parallel: the parameter array at index i binds the statement at
		// index i.
		Vector sqls = new Vector(2);
		Vector params = new Vector(2);
		
		switch (action_id)
		{
			// 新增订单
			case 0:
				// Case 0 requires an SO carrying its detail list and consignee info.
				SO so = (SO)data;

				//填充订单编号
				String order_id = ONHelper.getON("sales_so_order_id");
				// The new order id is set on so before any statement is built, so the header,
				// every detail row and the consignee row share it; so keeps this id even if the
				// insert fails.
				so.setOrder_id(order_id);				
				 
				//####插入订单主信息表
				Date date = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				// This 20-character random sign is stored with the order, and case 1 only updates
				// a row whose sign matches, so the caller must keep the sign from the returned SO.
				String sign = CommonUtils.getRandomStr2(20);
				
				sql = "INSERT INTO sales_so("
					+ "order_id,order_type,for_user_uid,order_date,order_status,pay_type,"
					+ "order_currency,order_amount,transfer_id,fare_amount,order_total,pay_time,appender,sign,create_time"
					+ ")VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,"+DBDepend.getDefaultDatetimeFunc()+")";
				sqls.add(sql);
				// Fourteen values bind fourteen placeholders; order_date is today's server date as
				// yyyy-MM-dd, and create_time comes from the database function.
				params.add(new Object[]{
						order_id
						, so.getOrder_type()
						, so.getFor_user_uid()
						, sdf.format(date)
						, so.getOrder_status()
						, so.getPay_type()
						, so.getOrder_currency()
						, so.getOrder_amount()
						, so.getTransfer_id()
						, so.getFare_amount()
						, so.getOrder_total()
						, so.getPay_time()
						, so.getAppender()
						, sign
				});
				
				
				//####插入本订单下面的所有菜品信息表
				ArrayList<SODetail> soDetailAL = so.getSoDetails();
				// Each detail adds one statement and one parameter array, each with a fresh id
				// from SNHelper; with two details sqls ends as header, detail, detail, consignee.
				// getSoDetails must not return null or the loop throws NullPointerException.
				for(SODetail detail : soDetailAL)
				{
					sql = "INSERT INTO sales_so_detail("
						+ "so_detail_id,order_id,device_id,color_id,purchase_quantity,purchase_price,purchase_amount,appender"
						+ ")VALUES(?,?,?,?,?,?,?,?)";
					sqls.add(sql);
					params.add(new Object[]{
							SNHelper.getSN("sales_so_detail_id")
							, order_id
							, detail.getDevice_id()
							, detail.getColor_id()
							, detail.getPurchase_quantity()
							, detail.getPurchase_price()
							, detail.getPurchase_amount()
							, detail.getAppender()
					});
				}
				
				//####插入本订单下面的送货信息表
				SOConsigneeInfo soConsigneeInfo = so.getSoConsigneeInfo();
				// getSoConsigneeInfo must be non-null, as its getters are called directly below.
				sql = "INSERT INTO sales_so_consignee_info(order_id,"
					+ "consignee_surname,consignee_name,country_of_consignee,city_of_consignee,"
					+ "addr_of_consignee,code_of_consignee,mail_of_consignee,phone_of_consignee,appender"
					+ ") VALUES(?,?,?,?,?,?,?,?,?,?)";
				sqls.add(sql);
				params.add(new Object[]{
						order_id
						, soConsigneeInfo.getConsignee_surname()
						, soConsigneeInfo.getConsignee_name()
						, soConsigneeInfo.getCountry_of_consignee()
						, soConsigneeInfo.getCity_of_consignee()
						
						, soConsigneeInfo.getAddr_of_consignee()
						, soConsigneeInfo.getCode_of_consignee()
						, soConsigneeInfo.getMail_of_consignee()
						, soConsigneeInfo.getPhone_of_consignee()
						
						, soConsigneeInfo.getAppender()
				});
				
				// Header, detail and consignee inserts all go in this one call.
				boolean bRet = db.update(sqls, params, true);
				
				if(bRet)
				{
					//回填签名字段
					so.setSign(sign);
					
					return so;
				}
				else
					return null;
				
			// 更新订单（支付状态）
			case 1:
				// Case 1 expects an SO with order_status, pay_key, order_id and sign set.
				so = (SO)data;
								 
				// The WHERE clause only matches an order still at status 0 with the matching sign,
				// so a repeated payment call finds no row; pay_time is set by the database
				// function.
				sql = "UPDATE sales_so SET order_status=?,pay_time="+DBDepend.getDefaultDatetimeFunc()+",pay_key=?"
					+ " WHERE order_id=? and order_status=0 and sign=?";
				
				sqls.add(sql);
				params.add(new Object[]{
						so.getOrder_status()
						, so.getPay_key()
						, so.getOrder_id()
						, so.getSign()
				});
				
				return db.update(sqls, params, true);
				
			// 查询用户的订单列表
			case 8:	
                // data is the user uid, escaped after String.valueOf; orders come back newest
                // first by create_time.
                sql = "SELECT order_id,order_type,"
				+ "for_user_uid,order_date,order_status,pay_type," 
				+ "order_currency,order_amount,transfer_id,fare_amount," 
				+ "order_total,create_time,pay_time,appender,sign FROM sales_so "
				+ "WHERE for_user_uid = '"+escapeSqlValue(data)+"' order by create_time desc";
                
                Vector<Vector> solistV = db.queryData(sql);
				
	            ArrayList<SO> soAL =  new ArrayList<SO>();
				SO soi = null;
				int size = solistV.size();
				if(size > 0)
				{
					for(Vector row : solistV)
					{
						soi = new SO();
						// Columns are read by position in the SELECT order; each must be a String
						// or null for the casts.
						soi.setOrder_id((String)row.get(0));
		                soi.setOrder_type((String)row.get(1));
		                soi.setFor_user_uid((String)row.get(2));
		                soi.setOrder_date((String)row.get(3));
		                soi.setOrder_status((String)row.get(4));
		                soi.setPay_type((String)row.get(5));
		                soi.setOrder_currency((String)row.get(6));
		                soi.setOrder_amount((String)row.get(7));
		                soi.setTransfer_id((String)row.get(8));
		                soi.setFare_amount((String)row.get(9));
		                soi.setOrder_total((String)row.get(10));
		                soi.setCreate_time((String)row.get(11));
		                soi.setPay_time((String)row.get(12));
		                soi.setAppender((String)row.get(13));
		                soi.setSign((String)row.get(14));
		                // Both lookups use the order id just read, adding two queries per order
		                // row.
		                soi.setSoDetails(getSODetails(soi.getOrder_id()));
		                soi.setSoConsigneeInfo(getSOConsigneeInfo(soi.getOrder_id()));
		                soAL.add(soi);
					}									
				}
				
				return soAL;		
			// 查询订单明细
			case 22:	
                // Case 22 takes an order id; a null data is searched as the text null.
                return getSODetails(String.valueOf(data)); 
                
                
			// 新增评价
			case 9:	
				// Case 9 requires a Comment; its so_detail_id is used by both statements.
				Comment comment = (Comment)data;
				
				//#将评价添加进评价表
				sql = "INSERT INTO device_evaluate(device_id,for_user_uid,so_detail_id,eva_content,eva_score)"
					+ " VALUES(?,?,?,?,?)";
				sqls.add(sql);
				
				//#修改订单详细表里的状态，改为已评价
				sql = "UPDATE sales_so_detail SET is_evaluate=1 WHERE so_detail_id=?";				
				sqls.add(sql);
								
				//#对应sqls的参数值 #填充表device_evaluate的数据
				params.add(new Object[]{
						comment.getDevice_id()
						, comment.getFor_user_uid()
						, comment.getSo_detail_id()
						, comment.getEva_content()
						, comment.getEva_score()						
				});
				
				//#对应sqls的参数值 #然后修改sales_so_detail表的is_evaluate状态为1：已完成评价
				params.add(new Object[]{
						comment.getSo_detail_id()
				});
				
			    // The review insert and the is_evaluate=1 update are sent together in one call.
			    return db.update(sqls, params, true);
	
			default:
				throw EndsExceptionFactory.INVALID_ACTION_ID(action_id);
		}
	} 
	
	/**
	 * 转义要拼接进SQL字符串常量的值，防止SQL注入
	 */
	private static String escapeSqlValue(Object value)
	{
		// A null value becomes the text null; backslashes are doubled only on MySQL, and before
		// the quotes.
		String s = String.valueOf(value);
		if(DBShell.isMySQL())
			s = s.replace("\\", "\\\\");
		return s.replace("'", "''");
	}
	
	/**
	 * 获取一个订单下的所有菜品
	 * 
	 * @param soOrderId
	 * @throws Exception
	 */
	public static ArrayList<SODetail> getSODetails(String soOrderId)throws Exception
	{
		ArrayList<SODetail> list = new ArrayList<SODetail>();
		// The SELECT reads is_evaluate but not purchase_amount, so details built here leave
		// purchase amount unset.
		String sql = "SELECT so_detail_id,order_id,device_id,color_id,purchase_quantity,purchase_price,"
			+ "is_evaluate,appender FROM sales_so_detail "
			+ "WHERE order_id = '"+escapeSqlValue(soOrderId)+"'";

		Vector<Vector> rsVec = db.queryData(sql);
		
		SODetail detail = null;
		// No matching rows gives an empty list, never null.
		int size = rsVec.size();
		if(size > 0)
		{
			for(Vector data : rsVec)
			{
				detail = new SODetail();
				detail.setSo_detail_id((String)data.get(0));
				detail.setOrder_id((String)data.get(1));
				detail.setDevice_id((String)data.get(2));
				detail.setColor_id((String)data.get(3));
				detail.setPurchase_quantity((String)data.get(4));
				detail.setPurchase_price((String)data.get(5));
				detail.setIs_evaluate((String)data.get(6));
				detail.setAppender((String)data.get(7));
				
				list.add(detail);
			}
		}
		
		return list;
	}
	
	/**
	 * 获取用户的订单下的送货信息
	 * 
	 * @param soOrderId 订单编号
	 * @throws Exception
	 */
	public static SOConsigneeInfo getSOConsigneeInfo(String soOrderId)throws Exception
	{
		String sql = "SELECT order_id,consignee_surname,consignee_name,country_of_consignee,city_of_consignee,"
			+ "addr_of_consignee,code_of_consignee,mail_of_consignee,phone_of_consignee,appender "
			+ "FROM sales_so_consignee_info WHERE order_id = '"+escapeSqlValue(soOrderId)+"'";
		
		Vector<Vector> rsVec = db.queryData(sql);
		// The returned object is never null: with no row its fields stay unset, and with several
		// rows each overwrites the same object so the last row wins.
		SOConsigneeInfo soConsigneeInfo = new SOConsigneeInfo();
		for(Vector data : rsVec)
		{
			soConsigneeInfo.setOrder_id((String)data.get(0));
			soConsigneeInfo.setConsignee_surname((String)data.get(1));
			soConsigneeInfo.setConsignee_name((String)data.get(2));
			soConsigneeInfo.setCountry_of_consignee((String)data.get(3));
			soConsigneeInfo.setCity_of_consignee((String)data.get(4));
			
			soConsigneeInfo.setAddr_of_consignee((String)data.get(5));
			soConsigneeInfo.setCode_of_consignee((String)data.get(6));
			soConsigneeInfo.setMail_of_consignee((String)data.get(7));
			soConsigneeInfo.setPhone_of_consignee((String)data.get(8));
			
			soConsigneeInfo.setAppender((String)data.get(9));
		}

		return soConsigneeInfo;
	}	
	
	/**
	 * 处理器：用于处理电子商城中无需认证的业务
	 * 
	 */
	public static class NoNeedAuthed implements SysActionConst, Processor
	{
		/**
		 * A separate DBShell for this nested class and its static getFeature.
		 */
		private static DBShell db = new DBShell();

		public NoNeedAuthed()
		{
		}

		@Override
		public Object process(int job_dispatcher_id, int action_id, Object in_data
				, Object extra, User user) throws Exception
		{
			// Only dispatcher id 2 is accepted here.
			switch (job_dispatcher_id)
			{
				case 2 : 
					return goodsMgrJobDispatcher(action_id, in_data, extra, user);
				default:
					throw EndsExceptionFactory.INVALID_JOB_DISPATCHER_ID(job_dispatcher_id);
			}
		}
		
		public Object goodsMgrJobDispatcher(int action_id, Object data, Object extra, User user) throws Exception
		{
			Vector sqls = new Vector(2);
			Vector params = new Vector(2);
			String sql = null;
			switch (action_id)
			{
				// 查询所有有效的菜品
				case 5:
	                // Case 5 lists only rows with is_valid=1, and runs one getFeature query per
	                // device.
	                sql = "select device_id,"
	                    + "device_name,device_short_name,for_sex,reference_price,"
					    + "sale_price,sale_currency_type,device_basic_info,"
					    + "device_sale_info,device_detail_url,device_desc from base_devices "
					    + "where is_valid=1";
	                
	                Vector<Vector> dbVec = db.queryData(sql);
	                ArrayList<Device> dbAL = new ArrayList<Device>();
	                Device device = null;
	                if(dbVec.size() > 0)
					{
						for(Vector row : dbVec)
						{
							device = new Device();
							device.setDevice_id((String)row.get(0));
							device.setDevice_name((String)row.get(1));
							device.setDevice_short_name((String)row.get(2));
							device.setFor_sex((String)row.get(3));
							device.setReference_price((String)row.get(4));
							device.setSale_price((String)row.get(5));
							device.setSale_currency_type((String)row.get(6));
							device.setDevice_basic_info((String)row.get(7));
							device.setDevice_sale_info((String)row.get(8));
							device.setDevice_detail_url((String)row.get(9));
							device.setDevice_desc((String)row.get(10));
							
							//处理特色数据
							device.setFeature(getFeature(device.getDevice_id()));
							
							dbAL.add(device);
						}
					}
	                
	                return dbAL;
	                
				// 查询菜品的颜色及展示图
				case 7:
					// Case 7 requires a String device id. It runs one query for the colors plus
					// one per color for pictures, so n colors cost n+1 queries.
					String device_id = (String)data;
					//查询指定菜品的菜品颜色列表
					sql = "select color_id,color_desc from device_colors where device_id='"+escapeSqlValue(device_id)+"'";
	                dbVec = db.queryData(sql);
	                ArrayList<Color> cAL = new ArrayList<Color>();
	                Color c = null;
					if(dbVec.size() > 0)
					{
						for(Vector row : dbVec)
						{
							String colorId = (String)row.get(0);
							String colorDesc = (String)row.get(1);
							
							c = new Color();
							// device_id comes from the request, not from the row, since the color
							// query does not select it.
							c.setDevice_id(device_id);
							c.setColor_id(colorId);
							c.setColor_desc(colorDesc);
							
							//!!!!!! add all  corlor' pics to this color
							//查询指定颜色的菜品展示图
							sql = "select pic_id,pic_desc,pic_path from device_pics where color_id='"+escapeSqlValue(colorId)+"'";
							Vector<Vector> dbVec2 = db.queryData(sql);
							if(dbVec2.size() > 0)
							{
								for(Vector picRow : dbVec2)
								{
									String picId = (String)picRow.get(0);
									String picDesc = (String)picRow.get(1);
									String picPath = (String)picRow.get(2);
									
									Pic pic = new Pic();
									pic.setColor_id(colorId);
									pic.setPic_id(picId);
									pic.setPic_desc(picDesc);
									pic.setPic_path(picPath);
									
									//保存颜色图
									c.getPicsOfColor().add(pic);
								}
							}
							
							//第1轮 保存给定菜品的 所有颜色
							cAL.add(c);
						}
					}
	                
	                return cAL;
	                
	                  
	                // 查询菜品的评价
	                case 9:
						// Case 9 requires a String device id; there is no ORDER BY, so reviews
						// come in whatever order the database returns.
						String commentDeviceId = (String)data;
						//查询指定菜品的评价
						sql = "select eva_id,for_user_uid,so_detail_id,eva_content,eva_time,eva_score from"
							+ " device_evaluate where device_id='"+escapeSqlValue(commentDeviceId)+"'";
		                dbVec = db.queryData(sql);
		                ArrayList<Comment> commentAL = new ArrayList<Comment>();
		                Comment comment = null;
						if(dbVec.size() > 0)
						{
							for(Vector row : dbVec)
							{
								comment = new Comment();
								comment.setEva_id((String)row.get(0));
								comment.setFor_user_uid((String)row.get(1));
								comment.setSo_detail_id((String)row.get(2));
								comment.setEva_content((String)row.get(3));
								
								comment.setEva_time((String)row.get(4));
								comment.setEva_score((String)row.get(5));
								// device_id comes from the request because the SELECT does not
								// read it.
								comment.setDevice_id(commentDeviceId);
								
								commentAL.add(comment);
							}
						}
		                
		                return commentAL;
		
				default:
					throw EndsExceptionFactory.INVALID_ACTION_ID(action_id);
			}
		} 
		
		/**
		 * 获取特色菜品的图片等信息
		 * 
		 * @param deviceId 菜品
		 */
		public static Feature getFeature(String deviceId)throws Exception
		{
			// Only featured rows with valid=1 for this device are read.
			String sql = "select device_id,pic_path,pic_desc from device_featured where valid=1"
					    + " and device_id='"+escapeSqlValue(deviceId)+"'";
			
			Vector<Vector> rsVec = db.queryData(sql);
			Feature feature = null;
			int size = rsVec.size();
			if(size > 0)
			{
				// Each row replaces feature, so with several rows the last one is returned and
				// with none the result is null.
				for(Vector row : rsVec)
				{
					feature = new Feature();
					feature.setDevice_id((String)row.get(0));
					feature.setPic_path((String)row.get(1));
					feature.setPic_desc((String)row.get(2));
				}
			}
				
			return feature;
		}
	}
}
