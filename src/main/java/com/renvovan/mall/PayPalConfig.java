/*
 * Creates the Intents that start the PayPal SDK's service and its payment screen. The payment
 * screen gets one sale-type PayPalPayment built from the given amount, currency and description.
 */
package com.renvovan.mall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;

import java.math.BigDecimal;

/**
 * PayPal Android SDK的调用：PayPal服务和PayPal支付界面的Intent。
 */
public class PayPalConfig
{
	public static Intent getPayPalServiceIntent(Context context)
	{
		return new Intent(context, PayPalService.class);
	}

	/**
	 * 打开PayPal支付界面（startActivityForResult），支付amount（currency币种），invoice为支付说明。
	 */
	public static Intent getPayPayActivityIntent(Activity context, String amount, String currency, String invoice)
	{
		// amount must be a plain decimal string such as "12.50"; anything else makes new
		// BigDecimal throw NumberFormatException.
		PayPalPayment payment = new PayPalPayment(new BigDecimal(amount), currency, invoice, PayPalPayment.PAYMENT_INTENT_SALE);
		return new Intent(context, PaymentActivity.class).putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
	}
}
