/*
 * Draws one round dot per item in a centred horizontal row, and colours and selects the dot at the
 * current index. setCount rebuilds all dots and then calls setIndex, which repaints every dot.
 */
package com.renvovan.mall.logic.shop;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 图片指示点：一排圆点，每张图片一个，当前图片的圆点高亮（且为selected状态）。
 */
public class IndicationDotList extends LinearLayout
{
	private static final int COLOR_NORMAL = 0xFFCCCCCC;
	private static final int COLOR_SELECTED = 0xFFFF6600;

	private int index = 0;

	public IndicationDotList(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	/** 圆点个数 */
	public void setCount(int count)
	{
		removeAllViews();
		// This is 8 dp in pixels, for example 16 px at density 2, and half of it is used as the
		// left and right margin.
		int size = (int) (8 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < count; i++)
		{
			View dot = new View(getContext());
			GradientDrawable d = new GradientDrawable();
			d.setShape(GradientDrawable.OVAL);
			dot.setBackground(d);
			LayoutParams lp = new LayoutParams(size, size);
			lp.setMargins(size / 2, 0, size / 2, 0);
			addView(dot, lp);
		}
		// Keeps the current index if it still fits the new count; otherwise it falls back to dot
		// 0.
		setIndex(index < count ? index : 0);
	}

	/** 高亮第index个圆点 */
	public void setIndex(int index)
	{
		this.index = index;
		for (int i = 0; i < getChildCount(); i++)
		{
			View dot = getChildAt(i);
			dot.setSelected(i == index);
			((GradientDrawable) dot.getBackground()).setColor(i == index ? COLOR_SELECTED : COLOR_NORMAL);
		}
	}
}
