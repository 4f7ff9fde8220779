/*
 * Keeps one static LeaveSchoolClassBean that any code can read or replace.
 */
package com.valvivo.kindergaten.SceneLeaveSchool;

import com.valvivo.kindergaten.adapter.leaveschool.LeaveSchoolClassBean;

public class LeaveClassHelper {

    public static LeaveSchoolClassBean current_class;
}
