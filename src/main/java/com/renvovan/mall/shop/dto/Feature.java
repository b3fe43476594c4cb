/*
 * A serializable highlight picture for one product, identified by the product id, with the picture
 * path and a description as strings.
 */
package com.renvovan.mall.shop.dto;

import java.io.Serializable;

/**
 * 特色商品的展示图. All values are carried as Strings.
 */
public class Feature implements Serializable
{
	private String device_id;
	private String pic_path;
	private String pic_desc;

	public String getDevice_id()
	{
		return device_id;
	}

	public void setDevice_id(String device_id)
	{
		this.device_id = device_id;
	}

	public String getPic_path()
	{
		return pic_path;
	}

	public void setPic_path(String pic_path)
	{
		this.pic_path = pic_path;
	}

	public String getPic_desc()
	{
		return pic_desc;
	}

	public void setPic_desc(String pic_desc)
	{
		this.pic_desc = pic_desc;
	}
}
