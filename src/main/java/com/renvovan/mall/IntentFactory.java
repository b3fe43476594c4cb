/*
 * Builds and reads the Intents for the payment, web-POST and product-detail screens. The extra
 * keys are private, so each create method and its parse method always agree. The payment and
 * web-POST parsers return their extras as lists in a fixed order, and callers pick values by
 * position.
 */
package com.renvovan.mall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.renvovan.mall.logic.shop.GoodDetailActivity;
import com.renvovan.mall.score.dto.TokenRechangeHistory;
import com.renvovan.mall.shop.dto.Device;
import com.renvovan.mall.shop.dto.SO;

import java.util.ArrayList;

/**
 * 商城各界面的Intent构造与解析。
 */
public class IntentFactory
{
	/**
	 * Each key is used only by one create/parse pair, so renaming a key changes both sides at
	 * once.
	 */
	private static final String EXTRA_SO = "__so__";
	private static final String EXTRA_HISTORY = "__history__";
	private static final String EXTRA_PAYMENT_TYPE = "__payment_type__";
	private static final String EXTRA_URL = "__url__";
	private static final String EXTRA_DATA = "__data__";
	private static final String EXTRA_DEVICE = "__device__";

	/**
	 * 打开支付界面：type为CommonPaymentActivity.PAYPAL_PAYMENT_DEVICE（实物订单so）
	 * 或PAYPAL_PAYMENT_INTEGRAL（积分充值history）。
	 */
	public static Intent createPaymentActivityIntent(Context context, SO so, TokenRechangeHistory history, String type)
	{
		// Either so or history may be null; a null extra comes back as null in the matching slot
		// of parsePaymentActivityIntent.
		return new Intent(context, CommonPaymentActivity.class)
				.putExtra(EXTRA_SO, so)
				.putExtra(EXTRA_HISTORY, history)
				.putExtra(EXTRA_PAYMENT_TYPE, type);
	}

	/** 返回[SO或null, TokenRechangeHistory或null, 支付类型] */
	public static ArrayList parsePaymentActivityIntent(Intent intent)
	{
		// The list is raw-typed, so callers must cast each slot: index 0 to SO, index 1 to
		// TokenRechangeHistory, index 2 to String.
		ArrayList<Object> ret = new ArrayList<Object>();
		ret.add(intent.getSerializableExtra(EXTRA_SO));
		ret.add(intent.getSerializableExtra(EXTRA_HISTORY));
		ret.add(intent.getStringExtra(EXTRA_PAYMENT_TYPE));
		return ret;
	}

	/** 打开网页POST界面：在WebView中把data（表单数据）POST到url */
	public static Intent createWebPostActivityIntent(Activity context, String url, String data)
	{
		return new Intent(context, WebPostActivity.class).putExtra(EXTRA_URL, url).putExtra(EXTRA_DATA, data);
	}

	/** 返回[url, data] */
	public static ArrayList<String> parseWebPostActivityIntent(Intent intent)
	{
		ArrayList<String> ret = new ArrayList<String>();
		ret.add(intent.getStringExtra(EXTRA_URL));
		ret.add(intent.getStringExtra(EXTRA_DATA));
		return ret;
	}

	/** 打开商品详情界面 */
	public static Intent createGoodDetailPortalActivityIntent(Activity context, Device device)
	{
		return new Intent(context, GoodDetailActivity.class).putExtra(EXTRA_DEVICE, device);
	}

	public static Device parseGoodDetailPortalActivityIntent(Intent intent)
	{
		// The cast holds only for an Intent made by createGoodDetailPortalActivityIntent; if the
		// extra is missing, this returns null.
		return (Device) intent.getSerializableExtra(EXTRA_DEVICE);
	}
}
