/*
 * A serializable product review linked to a product, a user and an order line through string ids,
 * with plain getters and setters.
 */
package com.renvovan.mall.shop.dto;

import java.io.Serializable;

/**
 * 商品评价. All values are carried as Strings.
 */
public class Comment implements Serializable
{
	private String eva_id;
	private String device_id;
	private String for_user_uid;
	private String so_detail_id;
	private String eva_content;
	/**
	 * The score is text; nothing here checks its range or that it parses as a number.
	 */
	private String eva_score;
	/**
	 * The review time is also text, so sorting by it only works if every value uses the same
	 * format.
	 */
	private String eva_time;

	public String getEva_id()
	{
		return eva_id;
	}

	public void setEva_id(String eva_id)
	{
		this.eva_id = eva_id;
	}

	public String getDevice_id()
	{
		return device_id;
	}

	public void setDevice_id(String device_id)
	{
		this.device_id = device_id;
	}

	public String getFor_user_uid()
	{
		return for_user_uid;
	}

	public void setFor_user_uid(String for_user_uid)
	{
		this.for_user_uid = for_user_uid;
	}

	public String getSo_detail_id()
	{
		return so_detail_id;
	}

	public void setSo_detail_id(String so_detail_id)
	{
		this.so_detail_id = so_detail_id;
	}

	public String getEva_content()
	{
		return eva_content;
	}

	public void setEva_content(String eva_content)
	{
		this.eva_content = eva_content;
	}

	public String getEva_score()
	{
		return eva_score;
	}

	public void setEva_score(String eva_score)
	{
		this.eva_score = eva_score;
	}

	public String getEva_time()
	{
		return eva_time;
	}

	public void setEva_time(String eva_time)
	{
		this.eva_time = eva_time;
	}
}
