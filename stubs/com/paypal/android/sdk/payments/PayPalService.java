/* Stand-in for the PayPal Android SDK (com.paypal.android.sdk.payments, an AAR not usable in this Maven build):
 * the SDK's background service that the app starts before opening PaymentActivity. It does no work here. */
package com.paypal.android.sdk.payments;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PayPalService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding gives null and the service does no work in this stub, unlike the SDK's
		// PayPalService, which talks to PayPal for the payment screens.
		return null;
	}
}
