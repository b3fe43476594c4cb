/*
 * A serializable token top-up record whose fields are all strings with plain getters and setters.
 * IntentFactory puts it into the payment screen's Intent, which requires it to be Serializable.
 */
package com.renvovan.mall.score.dto;

import java.io.Serializable;

/**
 * token充值记录. All values are carried as Strings.
 */
public class TokenRechangeHistory implements Serializable
{
	private String record_id;
	private String user_uid;
	/**
	 * history_date and create_time are plain text, so no date format is enforced here.
	 */
	private String history_date;
	private String pay_type;
	private String history_currency;
	/**
	 * The amount and token count are also text. Callers must parse them before any arithmetic, and
	 * parsing fails there on null or empty values.
	 */
	private String history_amount;
	private String history_token;
	private String create_time;
	/**
	 * pay_key is stored and returned unchanged; nothing here creates or checks it.
	 */
	private String pay_key;
	private String appender;

	public String getRecord_id()
	{
		return record_id;
	}

	public void setRecord_id(String record_id)
	{
		this.record_id = record_id;
	}

	public String getUser_uid()
	{
		return user_uid;
	}

	public void setUser_uid(String user_uid)
	{
		this.user_uid = user_uid;
	}

	public String getHistory_date()
	{
		return history_date;
	}

	public void setHistory_date(String history_date)
	{
		this.history_date = history_date;
	}

	public String getPay_type()
	{
		return pay_type;
	}

	public void setPay_type(String pay_type)
	{
		this.pay_type = pay_type;
	}

	public String getHistory_currency()
	{
		return history_currency;
	}

	public void setHistory_currency(String history_currency)
	{
		this.history_currency = history_currency;
	}

	public String getHistory_amount()
	{
		return history_amount;
	}

	public void setHistory_amount(String history_amount)
	{
		this.history_amount = history_amount;
	}

	public String getHistory_token()
	{
		return history_token;
	}

	public void setHistory_token(String history_token)
	{
		this.history_token = history_token;
	}

	public String getCreate_time()
	{
		return create_time;
	}

	public void setCreate_time(String create_time)
	{
		this.create_time = create_time;
	}

	public String getPay_key()
	{
		return pay_key;
	}

	public void setPay_key(String pay_key)
	{
		this.pay_key = pay_key;
	}

	public String getAppender()
	{
		return appender;
	}

	public void setAppender(String appender)
	{
		this.appender = appender;
	}
}
