/*
 * Measuring with a near-unbounded AT_MOST height makes ListView add up the heights of its rows and
 * take that total as its own height.
 */
package com.valvivo.kindergaten.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 放在 ScrollView 里的列表：显示全部行，不自己滚动
 */
public class MyListViewWithScrollView extends ListView {

	public MyListViewWithScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MeasureSpec keeps the mode in the top two bits, so the size must fit in the remaining
		// 30; shifting Integer.MAX_VALUE right by 2 gives the largest such size.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
