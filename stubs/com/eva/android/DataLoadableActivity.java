/* Stand-in for the maker's in-house Android framework (com.eva.android): an activity that builds its
 * views (initDataFromIntent, initViews, initListeners), then loads its data in the background
 * (queryData) and shows it (refreshToView). A layout may hold a CustomeTitleBar whose id the subclass
 * puts in customeTitleBarResId before setContentView; setTitle fills it. */
package com.eva.android;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.eva.android.widget.CustomeTitleBar;
import com.eva.android.widget.WidgetUtils;
import com.eva.framework.dto.DataFromServer;

public abstract class DataLoadableActivity extends Activity
{
	/** id of the CustomeTitleBar in the layout, 0 when there is none */
	protected int customeTitleBarResId = 0;

	private boolean loadDataOnCreate = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initDataFromIntent();
		initViews();
		initListeners();
		if (loadDataOnCreate)
			loadData();
	}

	protected void initDataFromIntent()
	{
	}

	protected abstract void initViews();

	protected void initListeners()
	{
	}

	/** Runs in the background; null means nothing to show. */
	protected abstract DataFromServer queryData(String... params);

	/** Gets the return value of queryData's reply (null when queryData gave null). */
	protected abstract void refreshToView(Object dataToView);

	public void setLoadDataOnCreate(boolean loadDataOnCreate)
	{
		this.loadDataOnCreate = loadDataOnCreate;
	}

	protected void loadData(final String... params)
	{
		new AsyncTask<Object, Integer, DataFromServer>()
		{
			@Override
			protected DataFromServer doInBackground(Object... p)
			{
				return queryData(params);
			}

			@Override
			protected void onPostExecute(DataFromServer r)
			{
				if (r != null && !r.isSuccess())
					WidgetUtils.showToast(DataLoadableActivity.this, String.valueOf(r.getReturnValue()), WidgetUtils.ToastType.ERROR);
				else
					refreshToView(r == null ? null : r.getReturnValue());
			}
		}.execute();
	}

	public CustomeTitleBar getCustomeTitleBar()
	{
		return customeTitleBarResId == 0 ? null : (CustomeTitleBar) findViewById(customeTitleBarResId);
	}

	@Override
	public void setTitle(CharSequence title)
	{
		super.setTitle(title);
		CustomeTitleBar bar = getCustomeTitleBar();
		if (bar != null)
			bar.getTitleView().setText(title);
	}

	/** The string of a resource id. */
	public String $$(int resId)
	{
		return getString(resId);
	}
}
