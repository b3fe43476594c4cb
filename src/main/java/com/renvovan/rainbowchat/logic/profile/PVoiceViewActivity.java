/*
 * Reuses the whole photo list screen and changes only the resource type it queries, to
 * RES_TYPE_PVOICE.
 */
package com.renvovan.rainbowchat.logic.profile;

/**
 * 用户的语音列表（1008-10-9），同照片列表.
 */
public class PVoiceViewActivity extends PhotosViewActivity
{
	@Override
	protected String getResType()
	{
		return ProfileHelper.RES_TYPE_PVOICE;
	}
}
