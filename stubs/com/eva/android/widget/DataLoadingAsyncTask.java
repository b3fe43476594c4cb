/* Stand-in for the maker's in-house Android framework (com.eva.android.widget): a background request
 * (doInBackground gives a DataFromServer) with a progress dialog; a successful reply's return value
 * goes to onPostExecuteImpl, a failed one shows its message. */
package com.eva.android.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.eva.framework.dto.DataFromServer;

public abstract class DataLoadingAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	protected Activity context;
	private final String progressMsg;
	private ProgressDialog progressDialog;

	public DataLoadingAsyncTask(Activity context, String progressMsg)
	{
		this.context = context;
		this.progressMsg = progressMsg;
	}

	@Override
	protected void onPreExecute()
	{
		if (progressMsg != null && !context.isFinishing())
			progressDialog = ProgressDialog.show(context, null, progressMsg, true, false);
	}

	@Override
	protected void onPostExecute(Result result)
	{
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		DataFromServer r = (DataFromServer) result;
		if (r != null && r.isSuccess())
			onPostExecuteImpl(r.getReturnValue());
		else
			WidgetUtils.showToast(context, r == null ? "No reply from the server." : String.valueOf(r.getReturnValue()), WidgetUtils.ToastType.ERROR);
	}

	/** Gets the return value of a successful reply. */
	protected abstract void onPostExecuteImpl(Object result);
}
