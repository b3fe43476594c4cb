/*
 * Keeps the product list that screens bind to and refreshes it in place from the server.
 * DataRefreshAsyncTask shows progress, then sends request 8003/2/5 through MallGlobal on a
 * background thread. Back on the UI thread, it replaces the list contents and sets hasInit before
 * telling the subclass.
 */
package com.renvovan.mall.logic.shop;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.eva.framework.dto.DataFromClient;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.mall.MallGlobal;
import com.renvovan.mall.shop.dto.Device;

import java.util.ArrayList;

/**
 * 商品数据：服务端所有有效的商品（含其特色展示图片），由DataRefreshAsyncTask从服务端刷新。
 * 界面持有getRosterData()返回的列表，刷新时在原列表上更新。
 */
public class GoodsProvider
{
	/**
	 * The list object is never replaced, only its contents, so references that adapters hold stay
	 * valid across refreshes.
	 */
	private final ArrayList<Device> rosterData = new ArrayList<Device>();
	/** 是否已从服务端加载过 */
	private boolean hasInit = false;

	public ArrayList<Device> getRosterData()
	{
		return rosterData;
	}

	public boolean isHasInit()
	{
		return hasInit;
	}

	/**
	 * 从服务端刷新商品数据（8003-2-5：所有有效的商品）的异步任务。
	 */
	public static abstract class DataRefreshAsyncTask extends AsyncTask<Object, Integer, DataFromServer>
	{
		private final Activity activity;
		private final GoodsProvider provider;

		public DataRefreshAsyncTask(Activity activity, GoodsProvider provider)
		{
			this.activity = activity;
			this.provider = provider;
		}

		@Override
		protected void onPreExecute()
		{
			_showProgessBar();
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			return MallGlobal.getMallProviderInstance(activity).getRobotimeMall().sendObjToServer(
					DataFromClient.n().setProcessorId(8003).setJobDispatchId(2).setActionId(5));
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(DataFromServer result)
		{
			_hideProgessBar();
			if (result != null && result.isSuccess())
			{
				// Clearing and refilling run on the UI thread, so a bound list never changes while
				// it is drawn. On failure, the old items and hasInit stay as they were.
				provider.rosterData.clear();
				provider.rosterData.addAll((ArrayList<Device>) result.getReturnValue());
				provider.hasInit = true;
				_dataLoadSucess();
			}
			else
				Log.w(GoodsProvider.class.getSimpleName(), "商品数据刷新失败：" + (result == null ? null : result.getReturnValue()));
		}

		protected abstract void _showProgessBar();

		protected abstract void _hideProgessBar();

		/** 商品数据已刷新 */
		protected abstract void _dataLoadSucess();
	}
}
