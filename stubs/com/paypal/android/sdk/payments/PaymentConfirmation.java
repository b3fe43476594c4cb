/* Stand-in for the PayPal Android SDK (com.paypal.android.sdk.payments): the confirmation PaymentActivity
 * returns for a paid payment; toJSONObject gives its JSON ("proof_of_payment" and "payment"). */
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentConfirmation implements Parcelable
{
	private final String json;

	PaymentConfirmation(JSONObject json)
	{
		this.json = json.toString();
	}

	private PaymentConfirmation(String json)
	{
		this.json = json;
	}

	public JSONObject toJSONObject()
	{
		try
		{
			return new JSONObject(json);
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
		dest.writeString(json);
	}

	public static final Parcelable.Creator<PaymentConfirmation> CREATOR = new Parcelable.Creator<PaymentConfirmation>()
	{
		@Override
		public PaymentConfirmation createFromParcel(Parcel in)
		{
			return new PaymentConfirmation(in.readString());
		}

		@Override
		public PaymentConfirmation[] newArray(int size)
		{
			return new PaymentConfirmation[size];
		}
	};
}
