/*
 * Shows the product passed in the launching Intent: its name as the title, and its name,
 * description and price in one TextView.
 */
package com.renvovan.mall.logic.shop;

import android.os.Bundle;
import android.widget.TextView;

import com.eva.android.widget.BaseActivity;
import com.renvovan.mall.IntentFactory;
import com.renvovan.mall.Utility;
import com.renvovan.mall.shop.dto.Device;

/**
 * 商品详情：商品的名称、说明和售价。
 */
public class GoodDetailActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A missing Device extra makes d null, and the next line then throws.
		Device d = IntentFactory.parseGoodDetailPortalActivityIntent(getIntent());
		setTitle(d.getDevice_name());
		TextView view = new TextView(this);
		view.setText(d.getDevice_name() + "\n" + d.getDevice_desc() + "\n" + Utility.DEFAULT_CURRENCY_TYPE_NAME + d.getSale_price());
		setContentView(view);
	}
}
