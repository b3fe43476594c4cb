/* Stand-in for the maker's in-house Android framework (com.eva.android.widget): the title bar a layout
 * holds at the top of a screen: back button (Back of the activity), title, a general right button
 * (hidden until a screen shows it). */
package com.eva.android.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomeTitleBar extends LinearLayout
{
	private final Button leftBackButton;
	private final TextView titleView;
	private final Button rightGeneralButton;

	public CustomeTitleBar(Context context)
	{
		this(context, null);
	}

	public CustomeTitleBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		leftBackButton = new Button(context);
		leftBackButton.setText("<");
		leftBackButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (getContext() instanceof Activity)
					((Activity) getContext()).onBackPressed();
			}
		});
		titleView = new TextView(context);
		rightGeneralButton = new Button(context);
		rightGeneralButton.setVisibility(GONE);
		addView(leftBackButton);
		addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(rightGeneralButton);
	}

	public Button getLeftBackButton()
	{
		return leftBackButton;
	}

	public TextView getTitleView()
	{
		return titleView;
	}

	public Button getRightGeneralButton()
	{
		return rightGeneralButton;
	}
}
