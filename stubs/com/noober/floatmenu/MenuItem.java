/* Stand-in for the FloatMenu library (com.noober.floatmenu): one entry of a FloatMenu, its text and the
 * action id its user gives it. */
package com.noober.floatmenu;

public class MenuItem
{
	private String item;
	private int itemActionId;

	public String getItem()
	{
		return item;
	}

	public MenuItem setItem(String item)
	{
		this.item = item;
		return this;
	}

	public int getItemActionId()
	{
		return itemActionId;
	}

	public MenuItem setItemActionId(int itemActionId)
	{
		this.itemActionId = itemActionId;
		return this;
	}
}
