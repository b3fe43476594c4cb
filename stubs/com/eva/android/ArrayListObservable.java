/* Stand-in for the maker's in-house Android framework (com.eva.android): a list whose observers are
 * told (notifyObservers) when its holder changes it. */
package com.eva.android;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class ArrayListObservable<T> extends Observable
{
	private final ArrayList<T> dataList = new ArrayList<T>();

	public ArrayList<T> getDataList()
	{
		return dataList;
	}

	public void removeObserver(Observer o)
	{
		deleteObserver(o);
	}

	@Override
	public void notifyObservers(Object arg)
	{
		setChanged();
		super.notifyObservers(arg);
	}
}
