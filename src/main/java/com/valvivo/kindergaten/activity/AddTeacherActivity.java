/*
 * Collects a new teacher's details on one form and submits them through AppServer.addTeacher. On
 * start it takes an optional class from the intent and prefills the class from the user's
 * contacts. It also loads the kindergarten's configuration lists asynchronously, and any list with
 * exactly one entry is filled in automatically. Row taps open pickers: choice dialogs for sex,
 * job, post, education and department, a date dialog for the birthday, and separate screens for
 * classes and roles whose picks come back through onActivityResult. The account is checked for
 * duplicates when its field loses focus, and the create button validates every required field
 * before sending.
 */
package com.valvivo.kindergaten.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.AppManager;
import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.bean.AccountInfo;
import com.valvivo.kindergaten.bean.Classe;
import com.valvivo.kindergaten.bean.Configure;
import com.valvivo.kindergaten.bean.Department;
import com.valvivo.kindergaten.bean.Education;
import com.valvivo.kindergaten.bean.Job;
import com.valvivo.kindergaten.bean.Post;
import com.valvivo.kindergaten.bean.Role;
import com.valvivo.kindergaten.net.AppServer;
import com.valvivo.kindergaten.net.OnAppRequestListener;
import com.valvivo.kindergaten.util.StringUtils;
import com.valvivo.kindergaten.util.UtilsLog;
import com.valvivo.kindergaten.widget.MyDatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form state lives in the injected views plus departmentId, cids and role_ids; job, post and
 * education are sent as the displayed names, not as ids.
 */
public class AddTeacherActivity extends BaseActivity {

    @ViewInject(R.id.left_btn)
    ImageView left_btn;
    @ViewInject(R.id.header_title)
    TextView header_title;
    @ViewInject(R.id.tv_sex)
    EditText tv_sex;
    @ViewInject(R.id.tv_selector_class)
    EditText tv_selector_class;
    @ViewInject(R.id.tv_birthday)
    EditText tv_birthday;
    @ViewInject(R.id.edt_accout)
    EditText edt_accout;
    @ViewInject(R.id.edt_realname)
    EditText edt_realname;
    @ViewInject(R.id.edt_phonenumber)
    EditText edt_phonenumber;
    @ViewInject(R.id.iv_arrow2)
    ImageView iv_arrow2;
    @ViewInject(R.id.tv_job)
    EditText tv_job;
    @ViewInject(R.id.tv_work)
    EditText tv_work;
    @ViewInject(R.id.tv_education)
    EditText tv_education;
    @ViewInject(R.id.tv_department)
    EditText tv_department;
    @ViewInject(R.id.tv_role)
    EditText tv_role;
    /**
     * 默认与孩子关系
     */
    private String relation_name[] = {"爸爸","妈妈", "爷爷", "奶奶", "外公", "外婆", "叔叔", "阿姨"};
    /**
     * Holds the numeric class id taken from the contacts or the intent; it is used only to build
     * cids.
     */
    private int cid = 0;
    /**
     * These configuration lists stay null until getConfigureList's callback succeeds, and each
     * picker does nothing while its list is null.
     */
    public List<Classe> classList;
    public List<Department> deptList;
    public List<Job> jobList;
    public List<Post> postList;
    public List<Role> roleList;
    public List<Education> educationList;
    /**
     * Set together with the department text, either by initItemData or by the department dialog,
     * so a non-empty department field means this id was assigned too.
     */
    int departmentId = 0;
    /**
     * cids and role_ids are what gets submitted, not cid. cids follows the class taken from the
     * intent or the single contact class; otherwise both stay empty until initItemData finds a
     * single class or role, or a selection screen returns one.
     */
    String cids = "";
    String role_ids = "";
    /**
     * className and intentCid come from the "myclass" and "cid" extras and are used only by
     * initView.
     */
    private String className ;
    private int intentCid ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addteacher);
        // Injection has to run before initView, which reads and changes the injected views.
        ViewUtils.inject(this);
        initView();
    }

    private void initView() {

        Intent intent = getIntent();
        if(intent != null && intent.getExtras() != null){
            // Bundle.getInt returns 0 for a missing key, and the check below treats 0 as "no class
            // given".
            intentCid  = intent.getExtras().getInt("cid");
            className = intent.getExtras().getString("myclass");
        }

        left_btn.setVisibility(View.VISIBLE);
        header_title.setText("添加老师");

        // The request is asynchronous, so the lists and initItemData arrive only after the rest of
        // initView has run.
        getConfigureList();

        // With exactly one class in the contacts there is nothing to choose, so it is filled in
        // and the arrow is hidden.
        List<Classe> classlist = AppContext.getInstance().getContacts().getClasses();
        if(classlist != null && classlist.size() == 1){
            tv_selector_class.setText(classlist.get(0).getCname());
            cid = classlist.get(0).getCid();
            cids = "" + cid;
            iv_arrow2.setVisibility(View.INVISIBLE);
        }

        // Applied after the contacts class so that an intent class wins; both the id and the name
        // must be present.
        if(intentCid != 0 && !TextUtils.isEmpty(className)){
            cid = intentCid;
            cids = "" + cid;
            tv_selector_class.setText(className);
        }

        edt_accout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    // Fires only when the field loses focus, using its current text. A response
                    // with exist == 1 shows a warning, but nothing here stops the form from being
                    // submitted.
                    AppServer.getInstance().checkAccountV2(0,  ((EditText)v).getText().toString(), new OnAppRequestListener() {

                        @Override
                        public void onAppRequest(int code, String message, Object obj) {
                            try {
                                if (code == 0 && new JSONObject(obj.toString()).getInt("exist")==1) {
                                    new AlertDialog.Builder(AddTeacherActivity.this).setTitle("此帐号已被注册").setPositiveButton("确定", null).show();
                                }
                            } catch (JSONException e) {
                                // A malformed response is only logged, and no dialog is shown.
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * ViewUtils.inject routes taps on each listed row id to this method.
     */
    @OnClick({R.id.left_btn, R.id.rl_sex, R.id.rl_selector_class, R.id.rl_birthday, R.id.ll_createaccout, R.id.rl_job, R.id.rl_work, R.id.rl_education ,R.id.rl_department,R.id.rl_role})
    public void viewClick(View view) {
        Log.e("AddChildActivity", "into onClick");
        switch (view.getId()) {

            case R.id.left_btn:
                this.finish();
                break;
            case R.id.rl_sex:
                chooceSex();
                break;
            case R.id.rl_selector_class:
                chooceClass();
                break;
            case R.id.rl_birthday:
                // An empty string means the picker opens on today's date.
                chooceBirthday("");
                break;
            case R.id.ll_createaccout:
                addChildInfo();
                break;
            case R.id.rl_job:
                chooceJob();
                break;
            case R.id.rl_work:
                chooceWork();
                break;
            case R.id.rl_department:
                chooceDepartMent();
                break;
            case R.id.rl_education:
                chooceEducation();
                break;
            case R.id.rl_role:
                chooceRole();
                break;
        }
    }

    /**
     * Role names and ids travel as parallel lists, so index i in both describes the same role; the
     * screen's answer returns with request code 131.
     */
    private void chooceRole(){
        // With fewer than two roles there is nothing to pick, because a single role is already
        // filled in by initItemData.
        if(roleList == null || roleList.size() <=1 ){
            return;
        }
        ArrayList<String> rolenames  = new ArrayList<>();
        ArrayList<String> roleids  = new ArrayList<>();
        for(int i = 0; i<roleList.size(); i++ ){
            rolenames.add(roleList.get(i).getRole_name());
            roleids.add(roleList.get(i).getRole_id()+"");
        }
        Intent intent = new Intent (this, SelectTeacherRoleActivity.class);
        intent.putStringArrayListExtra("rolenames",rolenames);
        intent.putStringArrayListExtra("roleids",roleids );
        startActivityForResult(intent , 131);
    }

    /**
     * Post names are listed in postList order, so the dialog index which maps straight back to
     * postList.get(which).
     */
    private void chooceWork() {
        if(postList == null || postList.size() <=1 ){
            return;
        }
        ArrayList<String> numlist  = new ArrayList<>();
        for(int i = 0; i<postList.size(); i++ ){
            numlist.add(postList.get(i).getPost_name());
        }
        String[] items = new String[numlist.size()];
        numlist.toArray(items);
        showDialogItems(items, null, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // These bounds checks keep which inside the current list before it is used as an
                // index.
                if(postList.size() == 0 ){
                    return;
                }
                if(postList.size() <=which ){
                    return;
                }
                String selectText = postList.get(which).getPost_name();
                tv_work.setText(selectText);
            }
        });
    }

    /**
     * Works like chooceWork but fills the education field; only the name is kept, since addTeacher
     * receives education as text.
     */
    private void chooceEducation() {
        if(educationList == null || educationList.size() <=1 ){
            return;
        }
        ArrayList<String> numlist  = new ArrayList<>();
        for(int i = 0; i<educationList.size(); i++ ){
            numlist.add(educationList.get(i).getEducation_name());
        }
        String[] items = new String[numlist.size()];
        numlist.toArray(items);
        showDialogItems(items, null, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(educationList.size() == 0 ){
                    return;
                }
                if(educationList.size() <=which ){
                    return;
                }
                String selectText = educationList.get(which).getEducation_name();
                tv_education.setText(selectText);
            }
        });
    }

    /**
     * Same dialog pattern as the other pickers, but it also records the chosen department's
     * numeric id.
     */
    private void chooceDepartMent() {
        if(deptList == null || deptList.size() <=1 ){
            return;
        }
        ArrayList<String> numlist  = new ArrayList<>();
        for(int i = 0; i<deptList.size(); i++ ){
            numlist.add(deptList.get(i).getDname());
        }
        String[] items = new String[numlist.size()];
        numlist.toArray(items);
        showDialogItems(items, null, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(deptList.size() == 0 ){
                    return;
                }
                if(deptList.size() <=which ){
                    return;
                }
                String selectText = deptList.get(which).getDname();
                tv_department.setText(selectText);
                // This id, not the displayed name, is what newTeacherAccount passes as the
                // department.
                departmentId = deptList.get(which).getDid();
            }
        });
    }

    /**
     * Same pattern for jobs; the job is submitted by its name.
     */
    private void chooceJob() {
        if(jobList == null || jobList.size() <=1 ){
            return;
        }
        ArrayList<String> numlist  = new ArrayList<>();
        for(int i = 0; i<jobList.size(); i++ ){
            numlist.add(jobList.get(i).getJob_name());
        }
        String[] items = new String[numlist.size()];
        numlist.toArray(items);
        showDialogItems(items, null, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(jobList.size() == 0 ){
                    return;
                }
                if(jobList.size() <=which ){
                    return;
                }
                String selectText = jobList.get(which).getJob_name();
                tv_job.setText(selectText);
            }
        });
    }

    /**
     * The checks run in order and stop at the first failure, so only one error is shown per tap;
     * birthday is the only field left optional.
     */
    private void addChildInfo() {
        Log.e("AddChildActivity", "into addChildInfo");
        String account = edt_accout.getText().toString();
        String username = edt_realname.getText().toString();
        String mobile = edt_phonenumber.getText().toString();
        String birthday = tv_birthday.getText().toString();
        String sixtext = tv_sex.getText().toString();
        String job_name = tv_job.getText().toString();
        String post_name = tv_work.getText().toString();
        String education_name = tv_education.getText().toString();
        String tv_departmentStr = tv_department.getText().toString();
        String classStr = tv_selector_class.getText().toString();
        String educationStr = tv_education.getText().toString();
        String roleStr = tv_role.getText().toString();

        if (TextUtils.isEmpty(account)) {
            edt_accout.setError("请输入账号");
        } else if (TextUtils.isEmpty(username)) {
            edt_realname.setError("请输入姓名");
        } else if (!TextUtils.isEmpty(mobile) && !StringUtils.isAllNumber(mobile)) {
            edt_phonenumber.setError("请输入正确的联系电话");
        } else if (TextUtils.isEmpty(sixtext)) {
            showToast("请选择性别");
        } else if (TextUtils.isEmpty(job_name)) {
            showToast("请选择职位");
        }else if (TextUtils.isEmpty(post_name)) {
            showToast("请选择职称");
        }else if (TextUtils.isEmpty(tv_departmentStr)){
            showToast("请选择部门");
        }else if (TextUtils.isEmpty(classStr)){
            showToast("请选择班级");
        }else if (TextUtils.isEmpty(educationStr)){
            showToast("请选择学历");
        }else if (TextUtils.isEmpty(roleStr)){
            showToast("请选择角色");
        }
        else {
            // Maps the displayed sex to the server code: "男" becomes "3" and "女" becomes "2".
            // Validation above guarantees one of the two.
            String gender = "";
            if (!TextUtils.isEmpty(sixtext) && sixtext.equals("男")) {
                gender = "3";
            } else if (!TextUtils.isEmpty(sixtext) && sixtext.equals("女")) {
                gender = "2";
            }
            // kid and uid come from the logged-in account; if either is 0, the request is dropped
            // and the user is asked to log in again.
            AccountInfo info = AppServer.getInstance().getAccountInfo();
            int kid = info.getKid();
            int douserid = info.getUid();
            if (kid == 0 || douserid == 0) {
                Log.e("AddChildActivity", "资料不正确：kid:" + kid + ", douserid:" + douserid);
                showToast("您资料不正确，重新登录试试");
                return;
            }
            // cids and role_ids are the joined strings from initView, initItemData or the
            // selection screens, and are passed through unchanged.
            newTeacherAccount(kid, account, departmentId, douserid, username, mobile, (birthday == null ? "" : birthday), gender, job_name, post_name, education_name ,cids,role_ids);
        }
    }

    private void newTeacherAccount(int kid, String account, int departmentId, int douserid, String username, String mobile, String birthday,
                                   String gender, String job_name, String post_name, String education_name ,String cids,String role_ids) {
        // The loading dialog covers the request and is dismissed first in the callback, on both
        // success and failure.
        showLoadingDialog("正在处理...");
        AppServer.getInstance().addTeacher(kid, account, departmentId, douserid, username, mobile,
                birthday, gender, job_name, post_name, education_name, cids,role_ids, new OnAppRequestListener() {
                    @Override
                    public void onAppRequest(int code, String message, Object obj) {
                        cancelLoadingDialog();
                        if (code == 0) {
                            showToast("新增成功");
                            // RESULT_OK is set before finishing so that the launching activity
                            // sees the success in its onActivityResult.
                            AddTeacherActivity.this.setResult(RESULT_OK);
                            AddTeacherActivity.this.finish();
                        } else {
                            // Shows the server's message, or a generic failure text when that
                            // message is empty.
                            showCenterToast(TextUtils.isEmpty(message) ? "添加失败" : message);
                        }
                    }
                });
    }

    /**
     * Splits an existing birthday at its first and last '-' into year, month and day and strips
     * leading zeros. The year is kept only when four digits remain, and a parse error leaves the
     * parts at 0.
     */
    private void chooceBirthday(String birthday) {
        int defaultYear = 0, defaultMonth = 0, defaultDay = 0;
        if (birthday != null && !birthday.equals("") &&
                StringUtils.getStringNumbersNoTogether(birthday, "-") == 2 &&
                birthday.lastIndexOf("-") < birthday.length()) {
            UtilsLog.i("AddChildActivity", "生日格式合法:" + birthday);
            String defaultYearString = birthday.substring(0, birthday.indexOf("-"));
            String defaultMonthString = birthday.substring(birthday.indexOf("-") + 1, birthday.lastIndexOf("-"));
            String defaultDayString = birthday.substring(birthday.lastIndexOf("-") + 1);
            try {
                String handedStringYear = StringUtils.deleteBeginString(defaultYearString, "0");
                if (handedStringYear.length() == 4) {
                    defaultYear = Integer.parseInt(handedStringYear);
                }
                defaultMonth = Integer.parseInt(StringUtils.deleteBeginString(defaultMonthString, "0"));
                defaultDay = Integer.parseInt(StringUtils.deleteBeginString(defaultDayString, "0"));
            } catch (Exception e) {
                UtilsLog.i("AddChildActivity", "解析出错 cause: " + e.getCause() + ", message: " + e.getMessage());
            }
        }
        // 出生日期选择
        if (defaultYear == 0 || defaultMonth == 0 || defaultDay == 0) {
            // If any part is still 0, the picker falls back to today. Calendar.MONTH is
            // zero-based, so adding 1 keeps defaultMonth one-based like the parsed value.
            Calendar mycalendar = Calendar.getInstance();
            defaultYear = mycalendar.get(Calendar.YEAR);// 获取当前年份
            defaultMonth = mycalendar.get(Calendar.MONTH) + 1;// 获取当前月份
            defaultDay = mycalendar.get(Calendar.DAY_OF_MONTH);// 获取当日期
        }
        // The picker expects a zero-based month, which is why defaultMonth - 1 is passed at the
        // end of this call.
        MyDatePickerDialog datePicker = new MyDatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            /**
             * params：view：该事件关联的组件
             * params：myyear：当前选择的年
             * params：monthOfYear:当前选择的月
             * params：dayOfMonth：当前选择的日
             */
            @Override
            public void onDateSet(DatePicker view, int myyear, int monthOfYear, int dayOfMonth) {
                String month;
                // monthOfYear is zero-based and both month and day are padded to two digits; for
                // example, monthOfYear 2 with dayOfMonth 7 gives the year followed by "-03-07".
                if (monthOfYear + 1 < 10) {
                    month = "0" + (monthOfYear + 1);
                } else {
                    month = (monthOfYear + 1) + "";
                }
                String birthday = myyear + "-" + month + "-" + (dayOfMonth < 10 ? "0" + dayOfMonth : "" + dayOfMonth);
                tv_birthday.setText(birthday);
            }

        }, defaultYear, (defaultMonth - 1), defaultDay);
        datePicker.show();
    }

    /**
     * Class names and ids travel as parallel lists; the screen's answer returns with request code
     * 130.
     */
    private void chooceClass() {
        if(classList == null || classList.size() <=1 ){
            return;
        }

        ArrayList<String> numelist  = new ArrayList<>();
        ArrayList<String> cidlist  = new ArrayList<>();
        for(int i = 0; i<classList.size(); i++ ){
            numelist.add(classList.get(i).getCname());
            cidlist.add(classList.get(i).getCid()+"");
        }
        Intent intent = new Intent (this, SelectClasseActivity.class);
        intent.putStringArrayListExtra("numelist",numelist);
        intent.putStringArrayListExtra("cidlist",cidlist );
        startActivityForResult(intent , 130);
    }

    /**
     * Preselects the current choice, and an empty field preselects "男" at index 0. A tap sets the
     * text and closes the dialog.
     */
    private void chooceSex() {
        final String[] sex = new String[]{"男", "女"};
        String sixtext = tv_sex.getText().toString();
        int select = 0;
        if (!TextUtils.isEmpty(sixtext) && sixtext.equals("男")) {
            select = 0;
        } else if (!TextUtils.isEmpty(sixtext) && sixtext.equals("女")) {
            select = 1;
        }
        showDialog("性别", sex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        tv_sex.setText("男");
                        dialog.dismiss();
                        break;
                    case 1:
                        tv_sex.setText("女");
                        dialog.dismiss();
                        break;
                }
            }
        }, select);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen here, and the key event is still passed on to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }

    /**
     * Without a logged-in kid no request is sent, so the lists stay null and the list pickers stay
     * inert.
     */
    public void getConfigureList() {
        AccountInfo info = AppServer.getInstance().getAccountInfo();
        if (info == null || info.getKid() == 0) {
            return;
        }

        AppServer.getInstance().getConfigureList(info.getKid(), new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String message, Object obj) {
                if (code == 0) {
                    // On code 0 the payload is expected to be a Configure holding every list at
                    // once.
                    Configure configure = (Configure) obj;
                    if (configure != null) {
                        deptList = configure.getDeptList();
                        classList = configure.getClassList();
                        jobList = configure.getJobList();
                        postList = configure.getPostList();
                        roleList = configure.getRoleList();
                        educationList = configure.getEducationList();
                        // Runs after all six lists are assigned, since initItemData reads each of
                        // them.
                        initItemData();
                    }
                }
            }
        });
    }

    private void initItemData(){
        // The response can arrive after the screen has started closing, and in that case the views
        // are left alone.
        if(isFinishing()){
            return;
        }

        if(deptList != null && deptList.size() == 1){
            tv_department.setText(deptList.get(0).getDname());
            departmentId = deptList.get(0).getDid();
        }

        // This runs after initView, so a single configured class replaces any cids set earlier
        // from the contacts or the intent.
        if(classList != null && classList.size() == 1){
            tv_selector_class.setText(classList.get(0).getCname());
            cids = classList.get(0).getCid()+"";
        }

        if(jobList != null && jobList.size() == 1){
            tv_job.setText(jobList.get(0).getJob_name());
        }

        if(postList != null && postList.size() == 1){
            tv_work.setText(postList.get(0).getPost_name());
        }

        // A single role also sets role_ids, since the role screen cannot be opened with fewer than
        // two roles.
        if(roleList != null && roleList.size() == 1){
            tv_role.setText(roleList.get(0).getRole_name());
            role_ids = roleList.get(0).getRole_id()+"";
        }

        if(educationList != null && educationList.size() == 1){
            tv_education.setText(educationList.get(0).getEducation_name());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result leaves the previous class or role selection untouched.
        if(data == null || resultCode != RESULT_OK){
            return;
        }
        switch(requestCode){

            case 130:
                // The returned name and id strings replace the field text and cids wholesale; they
                // are submitted exactly as the selection screen built them.
                String classNames = data.getStringExtra("numelistStr");
                cids = data.getStringExtra("cidlistStr");
                tv_selector_class.setText(classNames);
                break;
            case  131:
                String roleNames = data.getStringExtra("rolenameStr");
                role_ids = data.getStringExtra("roleidStr");
                tv_role.setText(roleNames);
                break;
        }

    }

}
