/*
 * Posts one record to the mall server on a background thread and returns the reply on the UI
 * thread, together with the record's key. doInBackground saves params[0] as the key. It lets the
 * subclass build the request from the last two params and sends it through the host's MallGlobal.
 * onPostExecute then passes the reply and the saved key to forOnPostExecute.
 */
package com.renvovan.mall;

import android.app.Activity;
import android.os.AsyncTask;

import com.eva.framework.dto.DataFromClient;
import com.eva.framework.dto.DataFromServer;

/**
 * 把一条数据提交到服务端商城接口（mall_post）的异步任务。
 * <br>
 * execute的第一个参数是这条数据的key（如本地表的key_id），最后两个参数交给forDoInBackground构造请求：
 * 可以execute(key_id, content, cls_name)，也可以execute(rowID, value)。
 * 服务端的回复（网络不通或没有请求时为null）和key交给forOnPostExecute。
 */
public abstract class CommonDataAsync extends AsyncTask<String, Integer, DataFromServer>
{
	private final Activity activity;
	private String key;

	public CommonDataAsync(Activity activity)
	{
		this.activity = activity;
	}

	/** 由execute的最后两个参数构造要提交的请求（null表示不提交） */
	protected abstract DataFromClient forDoInBackground(String arg1, String arg2);

	protected abstract void forOnPostExecute(DataFromServer result, String key);

	@Override
	protected DataFromServer doInBackground(String... params)
	{
		key = params[0];
		// At least two params are required: with one param, params.length - 2 is -1 and the call
		// throws.
		DataFromClient dfc = forDoInBackground(params[params.length - 2], params[params.length - 1]);
		return dfc == null ? null : MallGlobal.getMallProviderInstance(activity).getRobotimeMall().sendObjToServer(dfc);
	}

	@Override
	protected void onPostExecute(DataFromServer result)
	{
		forOnPostExecute(result, key);
	}
}
