/* Stand-in for the PayPal Android SDK (com.paypal.android.sdk.payments): the payment that PaymentActivity
 * is asked to take (amount, currency code, short description, intent). */
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public final class PayPalPayment implements Parcelable
{
	public static final String PAYMENT_INTENT_SALE = "sale";

	private final BigDecimal amount;
	private final String currencyCode;
	private final String shortDescription;
	private final String paymentIntent;

	public PayPalPayment(BigDecimal amount, String currencyCode, String shortDescription, String paymentIntent)
	{
		this.amount = amount;
		this.currencyCode = currencyCode;
		this.shortDescription = shortDescription;
		this.paymentIntent = paymentIntent;
	}

	/** A payment the SDK accepts: a positive amount, a currency code and a description. */
	public boolean isProcessable()
	{
		return amount != null && amount.signum() > 0 && currencyCode != null && shortDescription != null && shortDescription.length() > 0;
	}

	public JSONObject toJSONObject()
	{
		try
		{
			return new JSONObject().put("amount", amount.toPlainString()).put("currency_code", currencyCode)
					.put("short_description", shortDescription).put("intent", paymentIntent);
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(amount.toPlainString());
		dest.writeString(currencyCode);
		dest.writeString(shortDescription);
		dest.writeString(paymentIntent);
	}

	public static final Parcelable.Creator<PayPalPayment> CREATOR = new Parcelable.Creator<PayPalPayment>()
	{
		@Override
		public PayPalPayment createFromParcel(Parcel in)
		{
			return new PayPalPayment(new BigDecimal(in.readString()), in.readString(), in.readString(), in.readString());
		}

		@Override
		public PayPalPayment[] newArray(int size)
		{
			return new PayPalPayment[size];
		}
	};
}
