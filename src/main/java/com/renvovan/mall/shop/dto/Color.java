/*
 * A serializable colour option of a product together with the pictures shown for it. Only the
 * picture list can be read back; the other fields have setters only.
 */
package com.renvovan.mall.shop.dto;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 商品的一种颜色及其展示图. Its plain values are Strings.
 */
public class Color implements Serializable
{
	private String device_id;
	private String color_id;
	private String color_desc;
	/** 本颜色的展示图（构造后即非null） */
	private ArrayList<Pic> picsOfColor = new ArrayList<Pic>();

	public void setDevice_id(String device_id)
	{
		this.device_id = device_id;
	}

	public void setColor_id(String color_id)
	{
		this.color_id = color_id;
	}

	public void setColor_desc(String color_desc)
	{
		this.color_desc = color_desc;
	}

	public ArrayList<Pic> getPicsOfColor()
	{
		return picsOfColor;
	}
}
