/* Stand-in for the PayPal Android SDK (com.paypal.android.sdk.payments): the payment screen. Nothing is paid
 * here: it answers RESULT_CANCELED (the user left without paying), or RESULT_EXTRAS_INVALID when the
 * intent carries no processable PayPalPayment. Only a test's own call to confirmNextPayment makes the next
 * screen answer RESULT_OK with a PaymentConfirmation (EXTRA_RESULT_CONFIRMATION) whose JSON is
 * {"proof_of_payment": <the proof given>, "payment": <the payment asked for>}. */
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends Activity
{
	public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payment";
	public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
	public static final int RESULT_EXTRAS_INVALID = 2;

	private static JSONObject nextProofOfPayment = null;

	/** For tests only: the next payment screen answers paid, with this proof_of_payment. */
	public static synchronized void confirmNextPayment(JSONObject proofOfPayment)
	{
		nextProofOfPayment = proofOfPayment;
	}

	private static synchronized JSONObject takeNextProofOfPayment()
	{
		JSONObject p = nextProofOfPayment;
		nextProofOfPayment = null;
		return p;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		PayPalPayment payment = getIntent().getParcelableExtra(EXTRA_PAYMENT);
		JSONObject proof = takeNextProofOfPayment();
		if (payment == null || !payment.isProcessable())
			setResult(RESULT_EXTRAS_INVALID);
		else if (proof == null)
			setResult(RESULT_CANCELED);
		else
		{
			try
			{
				JSONObject json = new JSONObject().put("proof_of_payment", proof).put("payment", payment.toJSONObject());
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT_CONFIRMATION, new PaymentConfirmation(json)));
			}
			catch (JSONException e)
			{
				setResult(RESULT_CANCELED);
			}
		}
		// The activity finishes at once without showing any screen, unlike the SDK's
		// PaymentActivity, where the user signs in and approves the payment before a result comes
		// back.
		finish();
	}
}
