/*
 * Standard date picker that refuses days later than the moment the dialog is created; the month is
 * zero-based, as DatePickerDialog expects.
 */
package com.valvivo.kindergaten.widget;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * 日期选择：不晚于今天
 */
public class MyDatePickerDialog extends DatePickerDialog {

	public MyDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int day) {
		super(context, listener, year, month, day);
		// The limit is read once, so a dialog kept open past midnight still stops at the day it
		// was built.
		getDatePicker().setMaxDate(System.currentTimeMillis());
	}
}
