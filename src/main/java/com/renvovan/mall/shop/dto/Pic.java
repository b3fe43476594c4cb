/*
 * A serializable picture of one product colour, kept in Color's list. Only its path can be read
 * back; the colour id, picture id and description have setters only.
 */
package com.renvovan.mall.shop.dto;

import java.io.Serializable;

/**
 * 商品颜色的一张展示图. All values are carried as Strings.
 */
public class Pic implements Serializable
{
	private String color_id;
	private String pic_id;
	private String pic_desc;
	private String pic_path;

	public void setColor_id(String color_id)
	{
		this.color_id = color_id;
	}

	public void setPic_id(String pic_id)
	{
		this.pic_id = pic_id;
	}

	public void setPic_desc(String pic_desc)
	{
		this.pic_desc = pic_desc;
	}

	public String getPic_path()
	{
		return pic_path;
	}

	public void setPic_path(String pic_path)
	{
		this.pic_path = pic_path;
	}
}
