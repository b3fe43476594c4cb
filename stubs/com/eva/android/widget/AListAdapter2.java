/* Stand-in for the maker's in-house Android framework (com.eva.android.widget): a list adapter over an
 * ArrayList (listData) whose rows the subclass draws from itemResId in getView. */
package com.eva.android.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class AListAdapter2<T> extends BaseAdapter
{
	protected Activity context;
	protected LayoutInflater layoutInflater;
	protected int itemResId;
	protected ArrayList<T> listData;

	public AListAdapter2(Activity context, int itemResId)
	{
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.itemResId = itemResId;
		this.listData = createListData();
	}

	/** subclassInits: the subclass sets itemResId and listData itself once its own fields are ready;
	 *  otherwise createListData fills the list here. */
	public AListAdapter2(Activity context, boolean subclassInits)
	{
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		if (!subclassInits)
			this.listData = createListData();
	}

	protected ArrayList<T> createListData()
	{
		return new ArrayList<T>();
	}

	public ArrayList<T> getListData()
	{
		return listData;
	}

	public void setListData(ArrayList<T> listData)
	{
		this.listData = listData;
		notifyDataSetChanged();
	}

	public boolean checkIndexValid(int index)
	{
		return listData != null && index >= 0 && index < listData.size();
	}

	@Override
	public int getCount()
	{
		return listData == null ? 0 : listData.size();
	}

	@Override
	public Object getItem(int position)
	{
		return checkIndexValid(position) ? listData.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	public Activity getContext()
	{
		return context;
	}
}
