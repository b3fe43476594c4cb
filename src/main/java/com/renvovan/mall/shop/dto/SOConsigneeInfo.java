/*
 * A serializable delivery record for one order, joined to SO by order_id. It holds the recipient's
 * name, location and contact details as strings with plain getters and setters.
 */
package com.renvovan.mall.shop.dto;

import java.io.Serializable;

/**
 * 订单的收货信息. All values are carried as Strings.
 */
public class SOConsigneeInfo implements Serializable
{
	/**
	 * This repeats the owning SO's id; nothing here keeps the two in step when either one changes.
	 */
	private String order_id;
	/**
	 * Surname and given name are separate fields, so code that shows a full name must join them
	 * itself.
	 */
	private String consignee_surname;
	private String consignee_name;
	private String country_of_consignee;
	private String city_of_consignee;
	private String addr_of_consignee;
	private String code_of_consignee;
	/**
	 * Nothing here checks the format of the mail address or phone number.
	 */
	private String mail_of_consignee;
	/**
	 * Because the phone number is text, leading zeros and a plus sign are kept.
	 */
	private String phone_of_consignee;
	private String appender;

	public String getOrder_id()
	{
		return order_id;
	}

	public void setOrder_id(String order_id)
	{
		this.order_id = order_id;
	}

	public String getConsignee_surname()
	{
		return consignee_surname;
	}

	public void setConsignee_surname(String consignee_surname)
	{
		this.consignee_surname = consignee_surname;
	}

	public String getConsignee_name()
	{
		return consignee_name;
	}

	public void setConsignee_name(String consignee_name)
	{
		this.consignee_name = consignee_name;
	}

	public String getCountry_of_consignee()
	{
		return country_of_consignee;
	}

	public void setCountry_of_consignee(String country_of_consignee)
	{
		this.country_of_consignee = country_of_consignee;
	}

	public String getCity_of_consignee()
	{
		return city_of_consignee;
	}

	public void setCity_of_consignee(String city_of_consignee)
	{
		this.city_of_consignee = city_of_consignee;
	}

	public String getAddr_of_consignee()
	{
		return addr_of_consignee;
	}

	public void setAddr_of_consignee(String addr_of_consignee)
	{
		this.addr_of_consignee = addr_of_consignee;
	}

	public String getCode_of_consignee()
	{
		return code_of_consignee;
	}

	public void setCode_of_consignee(String code_of_consignee)
	{
		this.code_of_consignee = code_of_consignee;
	}

	public String getMail_of_consignee()
	{
		return mail_of_consignee;
	}

	public void setMail_of_consignee(String mail_of_consignee)
	{
		this.mail_of_consignee = mail_of_consignee;
	}

	public String getPhone_of_consignee()
	{
		return phone_of_consignee;
	}

	public void setPhone_of_consignee(String phone_of_consignee)
	{
		this.phone_of_consignee = phone_of_consignee;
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
