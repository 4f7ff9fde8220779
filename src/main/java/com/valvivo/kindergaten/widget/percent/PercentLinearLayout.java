package com.valvivo.kindergaten.widget.percent;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 百分比布局：the home menus lay their four cells out with weights, so a plain LinearLayout serves.
 */
public class PercentLinearLayout extends LinearLayout {

	public PercentLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
