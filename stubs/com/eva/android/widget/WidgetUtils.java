/* Stand-in for the maker's in-house Android framework (com.eva.android.widget): toasts by type, and a
 * spinner filled in the background from a DataRender. */
package com.eva.android.widget;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.eva.epc.common.dto.IdName;

public class WidgetUtils
{
	/** The toast types shown, one bit each (ToastType's bit); 31 shows them all. */
	public static int toastTypeSurport = 31;

	public enum ToastType
	{
		INFO(1), OK(2), WARN(4), ERROR(8);

		private final int bit;

		ToastType(int bit)
		{
			this.bit = bit;
		}
	}

	public static void showToast(Context context, String text)
	{
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, String text, ToastType type)
	{
		if ((toastTypeSurport & type.bit) != 0)
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToastLong(Context context, String text, ToastType type)
	{
		if ((toastTypeSurport & type.bit) != 0)
			Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/** Fills the activity's spinner with the names of fetchDataRender's items (fetched in the background). */
	public static abstract class RenderedSpinnerCreatorAsync extends AsyncTask<Object, Integer, DataRender>
	{
		private final Activity activity;
		private final int spinnerId;

		public RenderedSpinnerCreatorAsync(Activity activity, int spinnerId)
		{
			this.activity = activity;
			this.spinnerId = spinnerId;
		}

		protected abstract DataRender fetchDataRender();

		@Override
		protected DataRender doInBackground(Object... params)
		{
			return fetchDataRender();
		}

		@Override
		protected void onPostExecute(DataRender render)
		{
			Spinner spinner = (Spinner) activity.findViewById(spinnerId);
			if (spinner == null || render == null)
				return;
			ArrayAdapter<IdName> adapter = new ArrayAdapter<IdName>(activity, android.R.layout.simple_spinner_item, render.getItems());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
		}
	}
}
