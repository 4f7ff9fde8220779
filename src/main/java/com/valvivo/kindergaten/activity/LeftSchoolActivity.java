/*
 * Lists the children who have left for the class read from the static
 * LeaveClassHelper.current_class rather than from an extra. The title adds the class name, and the
 * adapter runs in fromLeave mode so each row shows the leave time. With no current class, the
 * title is blank and the list is empty.
 */
package com.valvivo.kindergaten.activity;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.SceneLeaveSchool.LeaveClassHelper;
import com.valvivo.kindergaten.adapter.leaveschool.LeaveSchoolClassBean;
import com.valvivo.kindergaten.adapter.leaveschool.LeaveSchoolDetailAdapter;
import com.valvivo.kindergaten.bean.LeaveSchoolBean;

import java.util.ArrayList;

/**
 * 一个班已离园的小朋友：班级为 LeaveClassHelper.current_class
 */
public class LeftSchoolActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_left_school);
		LeaveSchoolClassBean current = LeaveClassHelper.current_class;
		((TextView) findViewById(R.id.header_title)).setText(current == null ? "" : current.getCname() + " 已离园");
		showBackButton();
		LeaveSchoolDetailAdapter adapter = new LeaveSchoolDetailAdapter(this);
		adapter.setType("fromLeave");
		// The map values are copied into a new list, and their order follows the HashMap rather
		// than the leave time.
		adapter.setmList(current == null ? new ArrayList<LeaveSchoolBean>()
				: new ArrayList<LeaveSchoolBean>(current.dict_children_left.values()));
		((ListView) findViewById(R.id.lv_left_children)).setAdapter(adapter);
	}
}
