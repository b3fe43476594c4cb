/*
 * A serializable order line that names one product and colour by id, with quantity, unit price,
 * line amount and a review flag as strings. SO holds a list of these.
 */
package com.renvovan.mall.shop.dto;

import java.io.Serializable;

/**
 * 订单明细（一种商品）. All values are carried as Strings.
 */
public class SODetail implements Serializable
{
	/**
	 * Comment has a field with the same name and type.
	 */
	private String so_detail_id;
	private String order_id;
	private String device_id;
	private String color_id;
	/**
	 * Quantity, price and amount are independent strings. Nothing here checks that the amount
	 * equals quantity times price, for example 2 at "9.50" against "19.00".
	 */
	private String purchase_quantity;
	private String purchase_price;
	private String purchase_amount;
	/**
	 * is_evaluate is text, so callers compare it as a string; its values are not defined here.
	 */
	private String is_evaluate;
	private String appender;

	public String getSo_detail_id()
	{
		return so_detail_id;
	}

	public void setSo_detail_id(String so_detail_id)
	{
		this.so_detail_id = so_detail_id;
	}

	public String getOrder_id()
	{
		return order_id;
	}

	public void setOrder_id(String order_id)
	{
		this.order_id = order_id;
	}

	public String getDevice_id()
	{
		return device_id;
	}

	public void setDevice_id(String device_id)
	{
		this.device_id = device_id;
	}

	public String getColor_id()
	{
		return color_id;
	}

	public void setColor_id(String color_id)
	{
		this.color_id = color_id;
	}

	public String getPurchase_quantity()
	{
		return purchase_quantity;
	}

	public void setPurchase_quantity(String purchase_quantity)
	{
		this.purchase_quantity = purchase_quantity;
	}

	public String getPurchase_price()
	{
		return purchase_price;
	}

	public void setPurchase_price(String purchase_price)
	{
		this.purchase_price = purchase_price;
	}

	public String getPurchase_amount()
	{
		return purchase_amount;
	}

	public void setPurchase_amount(String purchase_amount)
	{
		this.purchase_amount = purchase_amount;
	}

	public String getIs_evaluate()
	{
		return is_evaluate;
	}

	public void setIs_evaluate(String is_evaluate)
	{
		this.is_evaluate = is_evaluate;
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
