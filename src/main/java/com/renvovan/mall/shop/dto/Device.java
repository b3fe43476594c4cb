/*
 * A serializable product, as received in the goods list and passed to the detail screen as an
 * Intent extra. All plain fields are strings. Several have setters only, so their values are
 * filled in but never read back through this class.
 */
package com.renvovan.mall.shop.dto;

import java.io.Serializable;

/**
 * 商品. Its plain values are Strings.
 */
public class Device implements Serializable
{
	private String device_id;
	private String device_name;
	private String device_short_name;
	private String for_sex;
	private String reference_price;
	/**
	 * The detail screen shows this value as is after the default currency sign, so it must already
	 * be display-ready text.
	 */
	private String sale_price;
	/**
	 * There is no getter for this field, so the detail screen cannot use it and always shows the
	 * default sign.
	 */
	private String sale_currency_type;
	private String device_basic_info;
	private String device_sale_info;
	private String device_detail_url;
	private String device_desc;
	/** 特色展示信息（无则为null） */
	private Feature feature;

	public String getDevice_id()
	{
		return device_id;
	}

	public void setDevice_id(String device_id)
	{
		this.device_id = device_id;
	}

	public String getDevice_name()
	{
		return device_name;
	}

	public void setDevice_name(String device_name)
	{
		this.device_name = device_name;
	}

	public String getDevice_short_name()
	{
		return device_short_name;
	}

	public void setDevice_short_name(String device_short_name)
	{
		this.device_short_name = device_short_name;
	}

	public void setFor_sex(String for_sex)
	{
		this.for_sex = for_sex;
	}

	public void setReference_price(String reference_price)
	{
		this.reference_price = reference_price;
	}

	public String getSale_price()
	{
		return sale_price;
	}

	public void setSale_price(String sale_price)
	{
		this.sale_price = sale_price;
	}

	public void setSale_currency_type(String sale_currency_type)
	{
		this.sale_currency_type = sale_currency_type;
	}

	public void setDevice_basic_info(String device_basic_info)
	{
		this.device_basic_info = device_basic_info;
	}

	public void setDevice_sale_info(String device_sale_info)
	{
		this.device_sale_info = device_sale_info;
	}

	public void setDevice_detail_url(String device_detail_url)
	{
		this.device_detail_url = device_detail_url;
	}

	public String getDevice_desc()
	{
		return device_desc;
	}

	public void setDevice_desc(String device_desc)
	{
		this.device_desc = device_desc;
	}

	public Feature getFeature()
	{
		return feature;
	}

	public void setFeature(Feature feature)
	{
		this.feature = feature;
	}
}
