/*
 * Holds the products put in the cart and reports how many there are.
 */
package com.renvovan.mall.logic.shop;

import com.renvovan.mall.shop.dto.Device;

import java.util.ArrayList;

/**
 * 购物车：放入购物车的商品。
 */
public class ShopCarProvider
{
	private final ArrayList<Device> goods = new ArrayList<Device>();

	/** 购物车中的商品数 */
	public int getGoodsCount()
	{
		return goods.size();
	}
}
