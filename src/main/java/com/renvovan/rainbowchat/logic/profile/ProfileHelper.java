/*
 * Builds the requests for a user's profile photos and voice items. queryResources blocks and must
 * run off the main thread. QueryPhotosAndPVoiceCountAsyncTask runs its request in the background,
 * then hands the two counts to subclass callbacks on the main thread.
 */
package com.renvovan.rainbowchat.logic.profile;

import android.app.Activity;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.eva.framework.dto.DataFromClient;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

/**
 * 个人资料中的照片、语音（服务端1008-10）.
 */
public class ProfileHelper
{
	/** 资源类型：照片 */
	public final static String RES_TYPE_PHOTO = "0";
	/** 资源类型：语音 */
	public final static String RES_TYPE_PVOICE = "1";

	/** 指定用户指定类型的资源列表（1008-10-9）：返回值为各行[resource_id,res_file_name,res_human_size,res_size,view_count,create_time]的JSON文本 */
	public static DataFromServer queryResources(String uid, String resType)
	{
		// newData is JSON text holding user_uid and res_type, sent as processor 1008, job 10,
		// action 9. The result is HttpRestHelper's, which is null when the request fails.
		return HttpRestHelper.sendObjToServer(DataFromClient.n().setProcessorId(1008).setJobDispatchId(10).setActionId(9)
				.setNewData(new JSONObject().fluentPut("user_uid", uid).fluentPut("res_type", resType).toJSONString()));
	}

	/**
	 * 后台查询用户的照片数和语音数（1008-10-8，返回各行[数量,res_type]），完成后在主线程上分别回调
	 * （没有的类型数量为0；服务端不通时不回调）.
	 */
	public static abstract class QueryPhotosAndPVoiceCountAsyncTask extends AsyncTask<Object, Integer, DataFromServer>
	{
		/**
		 * Protected so subclasses can use it in their callbacks; this class never reads it.
		 */
		protected Activity context;
		private final String uid;

		public QueryPhotosAndPVoiceCountAsyncTask(Activity context, String uid)
		{
			this.context = context;
			this.uid = uid;
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			return HttpRestHelper.sendObjToServer(DataFromClient.n().setProcessorId(1008).setJobDispatchId(10).setActionId(8)
					.setNewData(new JSONObject().fluentPut("user_uid", uid).toJSONString()));
		}

		@Override
		protected void onPostExecute(DataFromServer r)
		{
			if (r == null || !r.isSuccess())
				return;
			// Both start at 0, so a type with no row reports 0.
			int photos = 0, pvoices = 0;
			for (Object row : JSON.parseArray((String) r.getReturnValue()))
			{
				int count = ((JSONArray) row).getIntValue(0);
				// Any row whose type is not RES_TYPE_PHOTO counts as voice, and a later row of the
				// same type overwrites an earlier one. Example: [[3,"0"],[1,"1"]] gives photos 3
				// and pvoices 1.
				if (RES_TYPE_PHOTO.equals(((JSONArray) row).getString(1)))
					photos = count;
				else
					pvoices = count;
			}
			// The photo count is always delivered before the voice count, and neither is delivered
			// on failure.
			onPostExecute_findPhotoCount(photos);
			onPostExecute_findPVoiceCount(pvoices);
		}

		protected abstract void onPostExecute_findPhotoCount(int count);

		protected abstract void onPostExecute_findPVoiceCount(int count);
	}
}
