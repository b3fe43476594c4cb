/* Stand-in for the maker's in-house Android framework (com.eva.android.widget.alert): a dialog with a
 * title, a content view and up to two buttons, made through its Builder. It extends android.app.Dialog
 * directly, so Dialog's own fields (mShowing) are on its superclass; a button's listener runs before the
 * dialog is dismissed. */
package com.eva.android.widget.alert;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class AlertDialog extends Dialog
{
	private final LinearLayout root;
	private final LinearLayout buttons;

	public AlertDialog(Context context)
	{
		super(context);
		root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		setContentView(root);
	}

	private void addButton(String text, final DialogInterface.OnClickListener listener, final int which)
	{
		Button b = new Button(getContext());
		b.setText(text);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listener != null)
					listener.onClick(AlertDialog.this, which);
				dismiss();
			}
		});
		buttons.addView(b);
	}

	public static class Builder
	{
		private final AlertDialog dialog;
		private View view;

		public Builder(Context context)
		{
			dialog = new AlertDialog(context);
		}

		public Builder setTitle(String title)
		{
			dialog.setTitle(title);
			return this;
		}

		public Builder setView(View view)
		{
			this.view = view;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener)
		{
			dialog.addButton(text, listener, DialogInterface.BUTTON_POSITIVE);
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener)
		{
			dialog.addButton(text, listener, DialogInterface.BUTTON_NEGATIVE);
			return this;
		}

		public AlertDialog show()
		{
			if (view != null)
			{
				if (view.getParent() != null)
					((ViewGroup) view.getParent()).removeView(view);
				dialog.root.addView(view);
			}
			dialog.root.addView(dialog.buttons);
			dialog.show();
			return dialog;
		}
	}
}
