package com.valvivo.kindergaten.widget.percent;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 百分比布局：the rows that use it size their children in dp, so a plain RelativeLayout serves.
 */
public class PercentRelativeLayout extends RelativeLayout {

	public PercentRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
