/* Stand-in for the FloatMenu library (com.noober.floatmenu, JavaNoober/FloatMenu; not on Maven Central):
 * a popup list of MenuItems shown at a point of the screen; a tap on an item tells the listener its index
 * and closes the menu. Built on android.app.AlertDialog's item list. */
package com.noober.floatmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class FloatMenu
{
	public interface OnItemClickListener
	{
		void onClick(View v, int position);
	}

	private final Activity activity;
	private final List<MenuItem> items = new ArrayList<MenuItem>();
	private OnItemClickListener onItemClickListener;

	public FloatMenu(Activity activity)
	{
		this.activity = activity;
	}

	public void items(List<MenuItem> items)
	{
		this.items.clear();
		this.items.addAll(items);
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener)
	{
		this.onItemClickListener = onItemClickListener;
	}

	/** Shows the menu with its top left corner at p (screen coordinates). */
	public void show(Point p)
	{
		CharSequence[] labels = new CharSequence[items.size()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = items.get(i).getItem();
		final AlertDialog dialog = new AlertDialog.Builder(activity).setItems(labels, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface d, int which)
			{
				if (onItemClickListener != null)
					onItemClickListener.onClick(((AlertDialog) d).getListView(), which);
			}
		}).create();
		dialog.getWindow().setGravity(Gravity.TOP | Gravity.START);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.x = p.x;
		lp.y = p.y;
		dialog.getWindow().setAttributes(lp);
		dialog.show();
	}
}
