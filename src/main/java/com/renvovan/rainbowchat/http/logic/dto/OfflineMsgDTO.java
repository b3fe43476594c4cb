/*
 * A plain bean carrying one offline message's chat type, message type, sender, content, group
 * details and sender level. It also holds static helpers that turn millisecond timestamps into
 * display text. convertTimstampToDefaultTimeZone parses the timestamp string through getDateTime
 * into a Date, then formats it with getTimeString in the JVM default time zone.
 * getTimeStringAutoShort picks a short label, such as the time of day, yesterday or a date,
 * depending on how far a Date lies from now. Formatting failures come back as empty text rather
 * than exceptions.
 */
package com.renvovan.rainbowchat.http.logic.dto;

import com.eva.epc.common.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * 离线消息的DTO/JavaBean.
 */
public class OfflineMsgDTO
{
	/** 会话类型 **/
	protected String chat_type;

	/** 消息类型 */
	protected int msg_type;
	
	/** 自已的uid */
	protected String user_uid;
	
	/** 自已的昵称 */
	protected String nickName = null;

	protected String friend_user_uid;

	protected String msg_content;

	/**
	 * Holds a millisecond timestamp as text, which getHistoryTime2ForDefaultTimeZone formats for
	 * display.
	 */
	protected String history_time2;

	/** 群聊id **/
	protected String group_id;

	/** 群名称 **/
	protected String group_name;

	/** 用户等级 */
	protected int user_level;
	
	public String getUser_uid()
	{
		return user_uid;
	}
	
	public void setUser_uid(String user_uid)
	{
		this.user_uid = user_uid;
	}
	
	public String getNickName()
	{
		return nickName;
	}
	
	public void setNickName(String nickName)
	{
		this.nickName = nickName;
	}

	public String getFriend_user_uid()
	{
		return friend_user_uid;
	}

	public void setFriend_user_uid(String friend_user_uid)
	{
		this.friend_user_uid = friend_user_uid;
	}

	public int getMsg_type() {
		return msg_type;
	}

	public void setMsg_type(int msg_type) {
		this.msg_type = msg_type;
	}

	public String getMsg_content()
	{
		return msg_content;
	}

	public void setMsg_content(String msg_content)
	{
		this.msg_content = msg_content;
	}

	public String getHistory_time2()
	{
		return history_time2;
	}
	
	public void setHistory_time2(String history_time2)
	{
		this.history_time2 = history_time2;
	}

	/**
	 * Formats history_time2 with the pattern MM-dd HH:mm in the server's default zone; a null
	 * history_time2 gives an empty string.
	 */
	public String getHistoryTime2ForDefaultTimeZone()
	{
		return convertTimstampToDefaultTimeZone(history_time2, "MM-dd HH:mm");
	}


	public String getChat_type()
	{
		return chat_type;
	}

	public void setChat_type(String chat_type)
	{
		this.chat_type = chat_type;
	}
	
	public String getGroup_id()
	{
		return group_id;
	}

	public void setGroup_id(String group_id)
	{
		this.group_id = group_id;
	}

	public String getGroup_name()
	{
		return group_name;
	}

	public void setGroup_name(String group_name)
	{
		this.group_name = group_name;
	}

	public int getUser_level() {
		return user_level;
	}

	public void setUser_level(int user_level) {
		this.user_level = user_level;
	}

	/**
	 * Used for logging; every field, including msg_content, is printed as is.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("OfflineMsgDTO[");
		sb.append("chat_type=").append(chat_type);
		sb.append(", msg_type").append(msg_type);
		sb.append(", user_uid=").append(user_uid);
		sb.append(", nickName=").append(nickName);
		sb.append(", friend_user_uid=").append(friend_user_uid);
		sb.append(", msg_content=").append(msg_content);
		sb.append(", history_time2=").append(history_time2);
		sb.append(", group_id=").append(group_id);
		sb.append(", group_name=").append(group_name);
		sb.append(",user_level=").append(String.valueOf(user_level));
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * 将毫秒时间戳按默认时区格式化，时间戳为null时返回空字符串.
	 * 
	 * @param timestamp 毫秒时间戳
	 * @param dataFormat 格式
	 */
	public static String convertTimstampToDefaultTimeZone(String timestamp, String dataFormat)
	{
		// Only a null timestamp short-circuits; any other input goes through
		// CommonUtils.getLongValue, whose handling of unparsable text decides the resulting Date.
		return timestamp == null?"":getTimeString(getDateTime(timestamp), dataFormat);
	}
	
	/**
	 * 按默认时区格式化时间，出错时返回空字符串.
	 * 
	 * @param date 时间
	 * @param dataFormat 格式
	 */
	public static String getTimeString(Date date, String dataFormat)
	{
		try
		{
			// A new formatter is built on every call, so this static method never shares one
			// SimpleDateFormat instance between threads.
			SimpleDateFormat sdf = new SimpleDateFormat(dataFormat);
			sdf.setTimeZone(TimeZone.getDefault());
			return sdf.format(date);
		}
		catch (Exception e)
		{
		}
		// Reached only when the pattern is invalid or formatting throws, for example on a null
		// date, so callers get an empty string instead of an exception.
		return "";
	}
	
	/**
	 * 将毫秒时间戳字符串转为Date.
	 * 
	 * @param dateTime_timestamp 毫秒时间戳
	 */
	public static Date getDateTime(String dateTime_timestamp)
	{
		return getDateTime(CommonUtils.getLongValue(dateTime_timestamp));
	}
	
	/**
	 * 将毫秒时间戳转为Date.
	 * 
	 * @param dateTime_timestamp 毫秒时间戳
	 */
	public static Date getDateTime(long dateTime_timestamp)
	{
		// The value is milliseconds since the epoch, so 0 maps to the epoch instant itself.
		return new Date(dateTime_timestamp);
	}
	
	/**
	 * 按与当前时间的远近返回简短的时间显示文字.
	 * 
	 * @param tiemstamp 要显示的时间
	 */
	public static String getTimeStringAutoShort(Date tiemstamp)
	{
		// Every path below assigns this, and any exception turns it into an empty string.
		String rets = null;
		try
		{
			// 获得当前的时间
			GregorianCalendar currCalendar = new GregorianCalendar();
			// Both calendars use the default time zone, so today, yesterday and year boundaries
			// follow the server's local clock.
			currCalendar.setTime(new Date());

			int currYear = currCalendar.get(Calendar.YEAR);
			int currMonth = currCalendar.get(Calendar.MONTH);		// 注意：Calendar.MONTH的值是0~11
			int currDay = currCalendar.get(Calendar.DAY_OF_MONTH);// 注意：Calendar.DAY_OF_MONTH的值是1~31

			// 获得传进来的时间
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(tiemstamp);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			// 两个时间的时间差，单位：毫秒
			long diff_t = currCalendar.getTimeInMillis() - calendar.getTimeInMillis();
			
			// 年不同，直接显示年月日时分
			if (currYear != year)
			{
				// The calendar year is compared first, so a time from a previous year always shows
				// the full yy/M/d HH:mm form, even if it is only minutes old.
				rets = getTimeString(tiemstamp, "yy/M/d HH:mm");
			}
			// 同年同月同天，直接显示时分
			else if (currYear == year && currMonth == month && currDay == day)
			{
				// On the same calendar day, a difference under 60000 ms shows 刚刚, and so does any
				// future time, whose difference is negative; otherwise the hour and minute are
				// shown.
				if (diff_t < (60 * 1000))// 不足1分钟
					rets = "刚刚";
				else
					rets = getTimeString(tiemstamp, "HH:mm");
			}
			// 同年，相差24~48小时，昨天
			else if (diff_t/(3600 * 1000) >= 24 && diff_t/(3600 * 1000) < 48)
			{
				// This branch and the next use elapsed whole hours, not calendar days. A time 30
				// hours back gives 30, which falls within 24 to 47 and reads 昨天, while a different
				// day less than 24 hours back falls through to M/d.
				rets = "昨天";
			}
			// 同年，相差48~72小时，前天
			else if (diff_t/(3600 * 1000) >= 48 && diff_t/(3600 * 1000) < 72)
			{
				// Elapsed times of 48 to 71 whole hours read 前天; for example, 50 hours back gives
				// 50.
				rets = "前天";
			}
			// 同年，显示月日
			else
			{
				// Remaining same-year times, such as 80 hours back or a different day under 24
				// hours back, show month/day without leading zeros.
				rets = getTimeString(tiemstamp, "M/d");
			}
		}
		catch (Exception e)
		{
			// The error goes to standard error rather than the logger, and the label becomes empty
			// text.
			System.err.println("【DEBUG-getTimeStringAutoShort】计算出错："+e.getMessage()+" 【NO】");
			rets = "";
		}
		return rets;
	}
}
