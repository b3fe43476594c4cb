/*
 * Lists a user's resources of one type. onCreate builds a ListView over rows, then an AsyncTask
 * calls ProfileHelper.queryResources off the main thread and fills rows in onPostExecute.
 * Subclasses change only getResType.
 */
package com.renvovan.rainbowchat.logic.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.eva.android.widget.BaseActivity;
import com.eva.framework.dto.DataFromServer;

import java.util.ArrayList;

/**
 * 用户的照片列表（1008-10-9）：每行为文件名和大小；列表取到后，返回给打开者的结果为RESULT_OK，
 * 带上数量"__current_count_". intent中"uid"为用户，"canMgr"此处未用到.
 */
public class PhotosViewActivity extends BaseActivity
{
	/**
	 * Backs the adapter. It is changed only in onPostExecute on the main thread, and each change
	 * is followed by notifyDataSetChanged.
	 */
	private final ArrayList<String> rows = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	/** 本界面列出的资源类型 */
	protected String getResType()
	{
		return ProfileHelper.RES_TYPE_PHOTO;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
		list.setAdapter(adapter);
		setContentView(list);

		// Read before the task starts, so the background thread uses a final copy.
		final String uid = getIntent().getStringExtra("uid");
		new AsyncTask<Object, Integer, DataFromServer>()
		{
			@Override
			protected DataFromServer doInBackground(Object... params)
			{
				return ProfileHelper.queryResources(uid, getResType());
			}

			@Override
			protected void onPostExecute(DataFromServer r)
			{
				// On failure the list stays empty and setResult is never called, so the opener
				// gets the default result.
				if (r == null || !r.isSuccess())
					return;
				// Each row is a JSON array with the file name at index 1 and the human size at
				// index 2, so [7,"a.jpg","12K",...] shows as "a.jpg (12K)".
				for (Object row : JSON.parseArray((String) r.getReturnValue()))
					rows.add(((JSONArray) row).getString(1) + " (" + ((JSONArray) row).getString(2) + ")");
				adapter.notifyDataSetChanged();
				// The count is the number of rows just added.
				setResult(Activity.RESULT_OK, new Intent().putExtra("__current_count_", rows.size()));
			}
		}.execute();
	}
}
