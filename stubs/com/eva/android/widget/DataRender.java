/* Stand-in for the maker's in-house Android framework (com.eva.android.widget): turns an id into its
 * display name from a list of IdName items. */
package com.eva.android.widget;

import com.eva.epc.common.dto.IdName;

public class DataRender
{
	private final IdName[] items;

	public DataRender(IdName[] items)
	{
		this.items = items == null ? new IdName[0] : items;
	}

	public IdName[] getItems()
	{
		return items;
	}
}
