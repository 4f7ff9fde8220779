/*
 * Lets a user edit one teacher's account, reset that teacher's password or delete the account.
 * onCreate injects the views, and initView fills the form from the launching Intent's extras and
 * from class and role lists kept in Session. getConfigureList then fetches the kindergarten's
 * option lists asynchronously, and its callback may overwrite some fields through initItemData.
 * Row clicks go through viewClick to single-choice dialogs for job, title, department and
 * education, or to separate picker activities for classes (request 130) and roles (request 131),
 * whose results come back in onActivityResult. Saving validates in checkInput, then sends class,
 * role and teacher updates as three separate server requests keyed by kid, the signed-in uid and
 * selfid.
 */
package com.valvivo.kindergaten.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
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
import com.valvivo.kindergaten.util.Session;
import com.valvivo.kindergaten.util.StringUtils;
import com.valvivo.kindergaten.util.UtilsLog;
import com.valvivo.kindergaten.widget.MyDatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 修改老师信息
 */
public class EditTeacherActivity extends BaseActivity {
	
	@ViewInject(R.id.left_btn)
	ImageView left_btn;
	@ViewInject(R.id.header_title)
	TextView header_title;
	@ViewInject(R.id.right_tv)
	TextView right_tv;
	@ViewInject(R.id.edt_accout)
	EditText edt_accout;
	@ViewInject(R.id.edt_realname)
	EditText edt_realname;
	@ViewInject(R.id.edt_phonenumber)
	EditText edt_phonenumber;
	@ViewInject(R.id.tv_sex)
	EditText tv_sex;
	@ViewInject(R.id.tv_selector_class)
	EditText tv_selector_class;
	@ViewInject(R.id.tv_birthday)
	EditText tv_birthday;
	@ViewInject(R.id.tv_job)
	EditText tv_job;
	@ViewInject(R.id.tv_work)
	EditText tv_work;
	@ViewInject(R.id.tv_department)
	EditText tv_department;
	@ViewInject(R.id.tv_education)
	EditText tv_education;
	@ViewInject(R.id.tv_role)
	EditText tv_role;
	private String[] relation_name = { "爸爸", "妈妈", "爷爷", "奶奶", "外公", "外婆", "叔叔", "阿姨" };
	/**
	 * Read from the Intent but only printed in the log when saving finds missing login data.
	 */
	private int cid = 0;
	/**
	 * Gender code from the Intent: "2" is shown as 女 and "3" as 男, and checkInput maps the text
	 * back to these codes.
	 */
	private String gender;
	/**
	 * Intent birthday that seeds the date picker; onDateSet writes only tv_birthday and never this
	 * field.
	 */
	private String birthday;
	String intent_account;
	String intent_realname;
	String intent_telephone;
	String intent_jobname ;
	String intent_postname;
	String intent_department ;
	String intent_educationname;
	/**
	 * Department id sent with updateTeacher; starts from the Intent and is replaced when the
	 * config has exactly one department or the user picks one.
	 */
	int departmentId = 0;
	/**
	 * Class id string sent to updateUserClasses, built by StringUtils.getIdsByList or taken from
	 * the class picker's "cidlistStr"; stays empty if nothing sets it.
	 */
	String cids = "";
	/**
	 * Role id string sent to updateUserRoles, filled the same way as cids from the role list or
	 * the role picker's "roleidStr".
	 */
	String role_ids="";
	public List<Classe> classList;
	public List<Department> deptList;
	public List<Job> jobList;
	public List<Post> postList;
	public List<Role> roleList;
	public List<Education> educationList;
	/**
	 * Classes and roles the teacher already has, read from Session; either may be null.
	 */
	public List<Classe> intent_ClassList;
	public List<Role> intent_RoleList;
	/**
	 * Id of the teacher being edited; it keys the update, reset and delete requests and is
	 * returned in the result Intent.
	 */
	private int selfid;
	/**
	 * Current class and role selection names; when non-empty they take precedence over the session
	 * lists as the picker's pre-checked values.
	 */
	private String classNames;
	private String roleNames;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editteacher);
		// Must run after setContentView so every @ViewInject field is bound before initView
		// touches the views.
		ViewUtils.inject(this);
		initView();
	}

	private void initView() {
		/**
		 * 跳转过来的页面传过来的数据
		 */
		Intent intent = getIntent();
		// Without extras every intent_* field stays null and the text fields are filled with null.
		if(intent!=null && intent.getExtras()!=null){
			intent_account = intent.getExtras().getString("account");
			/**
			 * 被修改人的id
			 */
			selfid = intent.getExtras().getInt("selfid");
			cid = intent.getExtras().getInt("cid");
			gender=intent.getExtras().getString("gender");
			birthday = intent.getExtras().getString("birthday");
			intent_jobname = intent.getExtras().getString("job_name");   //职务
			intent_postname = intent.getExtras().getString("post_name");  //职称
			intent_educationname = intent.getExtras().getString("education_name");   //学历
			intent_realname = intent.getExtras().getString("realname");
			intent_telephone = intent.getExtras().getString("telephone");
			intent_department = intent.getExtras().getString("department");    //部门
			departmentId = intent.getExtras().getInt("departmentId");   //部门
			
			Session session = Session.getSession();
			// Unchecked casts: whatever is stored under "info_classes" and "info_roles" is treated
			// as these list types.
			intent_ClassList = (List<Classe>) session.get("info_classes");
			intent_RoleList = (List<Role>) session.get("info_roles");
	
		}
		
		// Role names and ids are derived here, before the config arrives, so the role picker and
		// save can use them at once; class names wait for the config callback because the role-0
		// default needs classList.
		if(intent_RoleList!=null && intent_RoleList.size()!=0){
			/**
			 * getIdsByList()获取角色id
			 */
			roleNames = StringUtils.getStringByList(intent_RoleList);
			role_ids=StringUtils.getIdsByList(intent_RoleList);
		}
		// Any other gender value leaves tv_sex empty, and checkInput then refuses to save until a
		// sex is picked.
		if(gender!=null && gender.equals("2")){
			tv_sex.setText("女");
		}else if(gender!=null && gender.equals("3")){
			tv_sex.setText("男");
		}
		edt_accout.setText(intent_account);
		tv_birthday.setText(birthday);
		tv_job.setText(intent_jobname);
		tv_work.setText(intent_postname);
		tv_department.setText(intent_department);
		tv_education.setText(intent_educationname);
		edt_phonenumber.setText(intent_telephone);
		edt_realname.setText(intent_realname);
		
		// Asynchronous: the views set below may later be overwritten by the callback and
		// initItemData.
		getConfigureList();
		
		left_btn.setVisibility(View.VISIBLE);
		header_title.setText("资料修改");
		right_tv.setText("保存");
		right_tv.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * 获取本园配置信息
	 */
	public void getConfigureList() {
		// With no account info or a kid of 0 no request is sent, the option lists stay null, and
		// every chooce* method returns early.
		AccountInfo info = AppServer.getInstance().getAccountInfo();
		if (null != info) {
			int kid = info.getKid();
			if (0 == kid) {
				return;
			}
			AppServer.getInstance().getConfigureList(kid,
					new OnAppRequestListener() {

						@Override
						public void onAppRequest(int code, String error,
								Object obj) {
							// A non-zero code is ignored, so the lists stay as they were.
							if (code == 0) {
								Configure configure = (Configure) obj;
								if (null != configure) {
									deptList = configure.getDeptList(); 
									classList = configure.getClassList();
									jobList = configure.getJobList();
									postList = configure.getPostList();
									roleList = configure.getRoleList();
									educationList = configure.getEducationList();
									
									
									/**
									 * 角色为0且没有传入班级时，默认选中本园全部班级
									 */
									if(AppContext.getInstance().getAccountInfo().getRole()==0 && (intent_ClassList==null||intent_ClassList.size()==0)){
										// Copies every class into a new list, so later edits to
										// intent_ClassList never touch classList.
										if(classList!=null){
											intent_ClassList = new ArrayList<Classe>() ;
											for(int i=0;i<classList.size();i++){
												intent_ClassList.add(classList.get(i));
											}
										}
									}
									
									// When the list is empty, classNames and cids keep their
									// earlier values.
									if(intent_ClassList!=null && intent_ClassList.size()!=0){
										/**
										 * getStringByList()获取班级名字，getIdsByList()获取班级id
										 */
										classNames = StringUtils.getStringByList(intent_ClassList);
										cids=StringUtils.getIdsByList(intent_ClassList);
									}
									// Both fields are overwritten from the session-derived lists,
									// replacing anything the Intent put there; initItemData may
									// replace them once more.
									tv_selector_class.setText(StringUtils.getStringByList(intent_ClassList));
									tv_role.setText(StringUtils.getStringByList(intent_RoleList));
									/**
									 * 初始化私有属性
									 */
									initItemData();
								}
							}
						}
					});
		}
	}
	
	/**
	 * 
	 * initDeatilData:(初始化项目相信信息)
	 */
	private void initItemData() {
		// The request may finish after the activity is closing; in that case no views are updated.
		if (!this.isFinishing()) {
			// Single-option rule: a config list with exactly one entry forces that entry into its
			// field, along with its id for department, class and role. The matching chooce* method
			// returns early for size <= 1, so the user cannot change it.
			if (deptList != null && deptList.size() == 1) {
				tv_department.setText(deptList.get(0).getDname());
				departmentId = deptList.get(0).getDid();
			}
			
			if (classList != null && classList.size() == 1) {
				tv_selector_class.setText(classList.get(0).getCname());
				// For example, a single class with cid 7 gives cids "7", replacing any multi-class
				// id string set earlier.
				cids = classList.get(0).getCid() + "";
			}
			
			if (jobList != null && jobList.size() == 1) {
				tv_job.setText(jobList.get(0).getJob_name());
			}
			if (postList != null && postList.size() == 1) {
				tv_work.setText(postList.get(0).getPost_name());
			}
			if (roleList != null && roleList.size() == 1) {
				tv_role.setText(roleList.get(0).getRole_name());
				role_ids = roleList.get(0).getRole_id() + "";
			}
			
			if (educationList != null && educationList.size() == 1) {
				tv_education.setText(educationList.get(0).getEducation_name());
			}
		}
	}
	
	/**
	 * Each listed view id maps to exactly one case in the switch below.
	 */
	@OnClick({ R.id.left_btn, R.id.rl_sex, R.id.rl_selector_class, R.id.rl_birthday, R.id.rl_job, R.id.rl_work, R.id.rl_department, R.id.rl_education,
		R.id.rl_role, R.id.rl_resetpassword, R.id.ll_deleteaccout, R.id.right_tv
	})
	public void viewClick(View v) {
		// Every click on a listed view is logged before it is dispatched.
		Log.e("EditTeacherActivity", "into onClick");
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		case R.id.right_tv:   // 保存按钮
			checkInput();
			break;
		case R.id.rl_sex:    //  性别
			chooceSex();
			break;
		case R.id.rl_selector_class:   // 选择班级
			chooceClass();
			break;
		case R.id.rl_birthday:   // 生日
			chooceBirthday(birthday);
			break;
		case R.id.rl_job:    // 职位
			chooceJob();
			break;
		case R.id.rl_work:    // 职称
			chooceWork();
			break;
		case R.id.rl_department:    // 部门
			chooceDepartMent();
			break;
		case R.id.rl_education:    // 学历
			chooceEducation();
			break;
		case R.id.rl_role:    // 角色
			chooceRole();
			break;
		case R.id.rl_resetpassword:    // 重置密码
			resetPassWord();
			break;
		case R.id.ll_deleteaccout:   // 删除账号(辞职)
			deleteAccount();
			break;
		default:
			break;
		}

	}
	
	private void chooceJob() {
		// The dialog opens only with two or more options; a lone option was already preset by
		// initItemData.
		if (jobList == null || jobList.size() <= 1) {
			return;
		}

		// Names are added in list order so the dialog index which maps straight back to
		// jobList.get(which).
		ArrayList<String> numlist = new ArrayList<String>();
		for ( int i = 0; i < jobList.size(); i++) {
			numlist.add(jobList.get(i).getJob_name());
		}
		String[] items = new String[numlist.size()];
		numlist.toArray(items);

		showDialogItems(items, null, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the job name is kept; it is sent as text when saving, with no id.
				if ( jobList.size() != 0 && jobList.size() > which) {
					
					String selectText = jobList.get(which).getJob_name();
					tv_job.setText(selectText);
				}
			}
		});
	}
	
	private void chooceWork() {
		// Same pattern as chooceJob, applied to postList and tv_work.
		if (postList == null || postList.size() <= 1) {
			return;
		}

		ArrayList<String> numlist = new ArrayList<String>();
		for ( int i = 0; i < postList.size(); i++) {
			numlist.add(postList.get(i).getPost_name());
		}
		String[] items = new String[numlist.size()];
		numlist.toArray(items);

		showDialogItems(items, null, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if ( postList.size() != 0 && postList.size() > which) {
					
					String selectText = postList.get(which).getPost_name();
					tv_work.setText(selectText);
				}
			}
		});
	}
	
	private void chooceDepartMent() {
		if (deptList == null || deptList.size() <= 1) {
			return;
		}

		ArrayList<String> numlist = new ArrayList<String>();
		for ( int i = 0; i < deptList.size(); i++) {
			numlist.add(deptList.get(i).getDname());
		}
		String[] items = new String[numlist.size()];
		numlist.toArray(items);

		showDialogItems(items, null, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if ( deptList.size() != 0 && deptList.size() > which) {
					
					String selectText = deptList.get(which).getDname();
					tv_department.setText(selectText);
					// The only single-choice picker that also stores an id, because updateTeacher
					// takes departmentId.
					departmentId = deptList.get(which).getDid() ;
				}
			}
		});
	}
	
	private void chooceClass() {
		if (classList == null || classList.size() <= 1) {
			return;
		}
		// Parallel lists: index i of numelist and cidlist describe the same class.
		ArrayList<String> numelist = new ArrayList<String>();
		ArrayList<String> cidlist = new ArrayList<String>();
		for (int i = 0; i < classList.size(); i++) {
			numelist.add(classList.get(i).getCname());
			cidlist.add(classList.get(i).getCid() + "");
		}

		Intent intent = new Intent(this, SelectClasseActivity.class);
		// Pre-check precedence: classNames, the latest picker result or config-derived names, wins
		// over names rebuilt from intent_ClassList.
		if (!TextUtils.isEmpty(classNames)) {
			/**
			 * 如果ClassNames有班级名，则传递该班级名给班级选择器
			 */
			intent.putExtra("cnameChecks", classNames);
		} else if (intent_ClassList != null
				&& intent_ClassList.size() != 0) {
			String cnames = StringUtils.getStringByList(intent_ClassList);
			intent.putExtra("cnameChecks", cnames);
			Log.e("EditTeacherActivity", "传递的cnames："+cnames);
			/**
			 * 如果交互过来的班级信息有班级则将班级传递过去
			 */
		}
		intent.putStringArrayListExtra("numelist", numelist);
		intent.putStringArrayListExtra("cidlist", cidlist);
		// Request code 130 is matched in onActivityResult to read back names and ids.
		startActivityForResult(intent, 130);
	}
	
	private void chooceEducation() {
		// Same pattern as chooceJob, applied to educationList and tv_education.
		if (educationList == null || educationList.size() <= 1) {
			return;
		}

		ArrayList<String> numlist = new ArrayList<String>();
		for ( int i = 0; i < educationList.size(); i++) {
			numlist.add(educationList.get(i).getEducation_name());
		}
		String[] items = new String[numlist.size()];
		numlist.toArray(items);

		showDialogItems(items, null, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if ( educationList.size() != 0 && educationList.size() > which) {
					
					String selectText = educationList.get(which).getEducation_name();
					tv_education.setText(selectText);
				}
			}
		});
	}
	
	
	private void chooceRole() {
		if (roleList == null || roleList.size() <= 1) {
			return;
		}
		// Parallel name and id lists, as in chooceClass.
		ArrayList<String> rolenames = new ArrayList<String>();
		ArrayList<String> roleids = new ArrayList<String>();
		for (int i = 0; i < roleList.size(); i++) {
			rolenames.add(roleList.get(i).getRole_name());
			roleids.add(roleList.get(i).getRole_id() + "");
		}

		Intent intent = new Intent(this, SelectTeacherRoleActivity.class);
		// Same precedence as chooceClass: the latest roleNames wins over the session roles.
		if (!TextUtils.isEmpty(roleNames)) {
			/**
			 * 如果roleNames有角色名，则传递该角色名给角色选择器
			 */
			intent.putExtra("roleChecks", roleNames);
		} else if (intent_RoleList != null
				&& intent_RoleList.size() != 0) {
			String roleChecks = StringUtils.getStringByList(intent_RoleList);
			intent.putExtra("roleChecks", roleChecks);
			/**
			 * 如果交互过来的角色信息有角色则将角色传递过去
			 */
		}
		intent.putStringArrayListExtra("rolenames", rolenames);
		intent.putStringArrayListExtra("roleids", roleids);
		// Request code 131 is matched in onActivityResult.
		startActivityForResult(intent, 131);
	}
	
	@SuppressLint("NewApi")
	private void deleteAccount() {
		// The dialog body is built in code; LengthFilter caps the resignation reason at 20
		// characters.
		final EditText et = new EditText(this);
		et.setMinHeight(80);
		InputFilter[] filters = {new InputFilter.LengthFilter(20)};
		et.setFilters(filters);
	    ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
	    et.setLayoutParams(layoutParams);
	    et.setPadding(10, 5, 0, 0);
	    et.setHint("请输入辞职原因");
	    // View.setBackground needs API 16, which is what the NewApi suppression on this method
	    // covers.
	    et.setBackground(null);
		
		showDialogs("提示", et, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Account info is read when the button is pressed, so kid and douserid are the
				// signed-in user's at that moment.
				AccountInfo info = AppServer.getInstance().getAccountInfo();
				int kid = info.getKid();
				int douserid = info.getUid();
				final String text=et.getText().toString();
				
				// An empty reason only shows a toast and closes the dialog; no request is sent.
				if(TextUtils.isEmpty(text)){
					showToast("请输入辞职原因");
					dialog.dismiss();
				}else{

					showLoadingDialog("正在删除...");

					AppServer.getInstance().deleteTeacher(kid, douserid, selfid,text,
							new OnAppRequestListener() {

						@Override
						public void onAppRequest(int code, String error,
								Object obj) {
							cancelLoadingDialog();
							if (code == 0) {
								Log.e("EditTeacherActivity", "deleteTeacher success");
								showToast("删除成功");
								Intent intent = new Intent();
								// The caller receives delete=true plus selfid, which identifies
								// the removed teacher.
								intent.putExtra("delete", true);
								intent.putExtra("selfid", selfid);
								EditTeacherActivity.this.setResult(RESULT_OK, intent);
								finish();
							} else {
								// Prefers the server's error text and falls back to a generic
								// message.
								showToast(TextUtils.isEmpty(error) ? "删除失败"
										: error);
							}
						}
					});
				}
			}
		});
	}
	
	/**
	 * 
	 * resetPassWord:( 重置密码 )
	 */
	private void resetPassWord() {
		// The reset request is sent only from this dialog listener.
		showDialog("提示", "确定要重置密码吗？(初始密码为123456)", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				AccountInfo info = AppServer.getInstance().getAccountInfo();
				int kid = info.getKid();
				int douserid = info.getUid();

				showLoadingDialog("正在重置密码...");

				// Keyed by kid, the acting user's uid and the target teacher's selfid.
				AppServer.getInstance().initPwd(kid, douserid, selfid,
						new OnAppRequestListener() {

							@Override
							public void onAppRequest(int code, String error,
									Object obj) {
								cancelLoadingDialog();
								if (code == 0) {
									showCenterToast("重置成功");
								} else {
									showToast(TextUtils.isEmpty(error) ? "重置失败"
											: error);
								}
							}
						});
			}
		});
	}
	
	/**
	 * 修改保存
	 */
	private void checkInput() {
		// Every value is read from the views, so text set by the Intent, the config or the pickers
		// is what gets validated and sent.
		Log.e("EditTeacherActivity", "into addChildInfo");
		String  account = edt_accout.getText().toString();
		String username = edt_realname.getText().toString();
		String mobile = edt_phonenumber.getText().toString();
		String birthday = tv_birthday.getText().toString();
		String sixtext = tv_sex.getText().toString();
		String jobStr = tv_job.getText().toString();
		String workStr = tv_work.getText().toString();
		String tv_departmentStr = tv_department.getText().toString();
		String classStr = tv_selector_class.getText().toString();
		String educationStr = tv_education.getText().toString();
		String roleStr = tv_role.getText().toString();
		
		
		 // Checks run in order and stop at the first failure. The phone must be all digits only
		 // when it is non-empty: "138a" fails, while "" passes.
		 if (TextUtils.isEmpty(account)) {
			edt_accout.setError("请输入登录账号");
		} else if (TextUtils.isEmpty(username)) {
			edt_realname.setError("请输入姓名");
		} else if (!TextUtils.isEmpty(mobile) && !StringUtils.isAllNumber(mobile)) {
			edt_phonenumber.setError("请输入正确的联系电话");
		} else if (TextUtils.isEmpty(sixtext)) {
			showToast("请选择性别");
		}else if (TextUtils.isEmpty(jobStr)) {
			showToast("请选择职位");
		}else if (TextUtils.isEmpty(workStr)) {
			showToast("请选择职称");
		}else if (TextUtils.isEmpty(tv_departmentStr)) {
			showToast("请选择部门");
		}else if (TextUtils.isEmpty(classStr)) {
			showToast("请选择班级");
		}else if (TextUtils.isEmpty(educationStr)) {
			showToast("请选择学历");
		}else if (TextUtils.isEmpty(roleStr)) {
			showToast("请选择角色");
		}else {   
			// Maps the displayed text back to a code: 男 gives "3", 女 gives "2"; validation above
			// ensures one of these was picked through the dialog.
			String gender = "";
			if (!TextUtils.isEmpty(sixtext) && sixtext.equals("男")) {
				gender = "3";
			} else if (!TextUtils.isEmpty(sixtext) && sixtext.equals("女")) {
				gender = "2";
			}
			
			AccountInfo info = AppServer.getInstance().getAccountInfo();
			int kid = info.getKid();
			int douserid = info.getUid();
			// A zero kid or uid means login data is missing, so nothing is sent.
			if (kid == 0 || douserid == 0) {
				Log.e("EditTeacherActivity", "kid:" + kid + ", douserid:"
						+ douserid + ", cid:" + cid);
				showToast("您资料不正确，重新登录试试");
				return;
			}
			
			/**
			 * 修改班主任教授班级(教师班级)
			 */
			modifyTeacherClasses(kid,selfid,douserid,cids);
			
			/**
			 * 修改班主任的角色
			 */
			modifyTeacherRole(kid,selfid,douserid,role_ids);
			
			// The three requests are not chained. A class or role failure only shows a toast,
			// while only updateTeacher's success sets the result and finishes, so the screen can
			// close even if a class or role update failed.
			updateTeacher(kid, account ,departmentId, douserid, selfid, username,
					mobile, birthday, gender, jobStr, workStr, educationStr);
				
		}

	}

	
	/**
	 * 
	 * modifyTeacherRole:(修改班主任角色)
	 */
	@SuppressLint("ShowToast")
	private void modifyTeacherRole(int kid, int selfid, int douserid, String role_ids) {
		// Sends role_ids as last set, whether from the session, the single-option default or the
		// picker, even when it is empty.
		AppServer.getInstance().updateUserRoles(kid,selfid,douserid,role_ids,new OnAppRequestListener() {
			
			@Override
			public void onAppRequest(int code, String error, Object obj) {
				if(code == 0){
					Log.e("EditTeacherActivity", "modifyTeacherRole success");
				}else {
					Log.e("EditTeacherActivity", "modifyTeacherRole fail : " + error);
					showToast("修改角色失败");
				}
			}
		});
	}

	/**
	 * 
	 * modifyTeacherClasses:(修改班主任带班)
	 */
	@SuppressLint("ShowToast")
	private void modifyTeacherClasses(int kid, int selfid, int douserid,String cids) {
		// Sends cids as last set, even when it is empty.
		AppServer.getInstance().updateUserClasses(kid,selfid,douserid,cids,new OnAppRequestListener() {
			
			@Override
			public void onAppRequest(int code, String error, Object obj) {
				if(code == 0){
					Log.e("EditTeacherActivity", "modifyTeacherClasses success");
				}else {
					Log.e("EditTeacherActivity", "modifyTeacherClasses fail : " + error);
					showToast("修改班级失败");
				}
			}
		});
	}

	/**
	 * 
	 * updateTeacher:(修改教师)
	 */
	private void updateTeacher(int kid,String account ,int departmentId ,int douserid, final int selfid,
			final String username, final String mobile, final String birthday,
			final String gender, String jobStr, String workStr, String educationStr) {
		// The loading dialog covers only this request, not the class and role updates.
		showLoadingDialog("正在修改...");
		AppServer.getInstance().updateTeacher(kid, account , departmentId,douserid,
				selfid, username, mobile, birthday, gender, jobStr, workStr,
				educationStr, new OnAppRequestListener() {

					@Override
					public void onAppRequest(int code, String error, Object obj) {
						cancelLoadingDialog();
						if (code == 0) {
							Log.e("EditTeacherActivity", "updateTeacher success");
							showToast("修改成功");

							// The result carries delete=false plus the saved name, phone,
							// birthday, gender code and selfid.
							Intent intent = new Intent();
							intent.putExtra("delete", false);
							intent.putExtra("username", username);
							intent.putExtra("mobile", mobile);
							intent.putExtra("birthday", birthday);
							intent.putExtra("gender", gender);
							intent.putExtra("selfid", selfid);
							EditTeacherActivity.this.setResult(RESULT_OK, intent);
							// Hides the keyboard before the activity closes.
							hideSoftInputView();
							finish();
						} else {
							showToast("修改失败！");
							Log.e("EditTeacherActivity", "updateTeacher fail : " + error);
						}
					}
				});

	}

	/**
	 * 选择生日
	 */
	private void chooceBirthday(String birthday) {
		Log.e("EditTeacherActivity", "into chooceBirthday : " + birthday);
		// Zero means "not parsed", and any zero triggers the fallback to today below.
		int defaultYear = 0;
		int defaultMonth = 0;
		int defaultDay = 0;
		// Parsing is tried only when getStringNumbersNoTogether(birthday, "-") returns 2.
		if (null != birthday && !birthday.equals("")
				&& StringUtils.getStringNumbersNoTogether(birthday, "-") == 2
				&& birthday.lastIndexOf("-") < birthday.length()) {
			UtilsLog.i("EditTeacherActivity", "生日格式合法:" + birthday);
			// For example, "1988-05-07" splits into "1988", "05" and "07".
			String defaultYearString = birthday.substring(0,birthday.indexOf("-"));
			String defaultMonthString = birthday.substring(birthday.indexOf("-") + 1, birthday.lastIndexOf("-"));
			String defaultDayString = birthday.substring(birthday.lastIndexOf("-") + 1);
			
			try {
				// Leading zeros are stripped before parsing. A year is accepted only if 4
				// characters remain, so "0988" becomes "988" and the year stays 0.
				String handedStringYear = StringUtils.deleteBeginString(defaultYearString, "0");
				/**
				 * 年份去掉开头的0后为4位才视为合法年份
				 */
				if (handedStringYear.length() == 4) {
					defaultYear = Integer.parseInt(handedStringYear);
				}
				
				defaultMonth = Integer.parseInt(StringUtils.deleteBeginString(defaultMonthString, "0"));
				defaultDay = Integer.parseInt(StringUtils.deleteBeginString(defaultDayString, "0"));
				
			} catch (Exception e1) {
				// A parse failure leaves the remaining parts at 0, which leads to the fallback.
				UtilsLog.e("EditTeacherActivity", "解析出错 cause: "+ e1.getCause() + ", message: "+e1.getMessage());
			}
		}
		
		/**
		 * 如果年份或者月份或者日期为0则默认当前时间
		 */
		if (defaultYear == 0 || defaultMonth == 0 || defaultDay == 0) {
			// If any one part is 0, all three are replaced with today's date, so a bad day alone
			// also resets the year.
			Calendar mycalendar = Calendar.getInstance();
			defaultYear = mycalendar.get(Calendar.YEAR);
			defaultMonth = mycalendar.get(Calendar.MONTH) + 1;// 注意后面必须加上1
			defaultDay = mycalendar.get(Calendar.DAY_OF_MONTH);
		}
		// The picker takes a 0-based month, hence defaultMonth - 1 below.
		MyDatePickerDialog datePicker = new MyDatePickerDialog(this,
			new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					String month;
					// monthOfYear is 0-based; month and day are zero-padded, so year 1990,
					// monthOfYear 2, day 5 gives "1990-03-05".
					if (monthOfYear + 1 < 10) {
						month = "0" + (monthOfYear + 1);
					} else {
						month = (monthOfYear + 1) + "";
					}
					String birthday = year + "-" + month + "-"+ (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth + "");
					
					tv_birthday.setText(birthday);
				}
			}, defaultYear, defaultMonth - 1, defaultDay);
		datePicker.show();
	}

	/**
	 * 选择性别
	 */
	private void chooceSex() {
		Log.e("EditTeacherActivity", "into chooceSex");
		String[] sex = { "男", "女" };
		String sixtext = tv_sex.getText().toString();
		// Index of the pre-checked item; an empty field or 男 both give 0.
		int select = 0;
		if (!TextUtils.isEmpty(sixtext) && sixtext.equals("男")) {
			select = 0;
		} else if (!TextUtils.isEmpty(sixtext) && sixtext.equals("女")) {
			select = 1;
		}

		showDialog("性别", sex, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the text changes; checkInput derives the gender code when saving.
				switch (which) {
				case 0:
					tv_sex.setText("男");
					dialog.dismiss();
					break;
				case 1:
					tv_sex.setText("女");
					dialog.dismiss();
					break;
				default:
					break;
				}
			}
		}, select);
	}

	/**
	 * 监听返回操作
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the activity explicitly, then still passes the event to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 释放资源
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Calls AppManager's finishActivity with this activity after the base teardown.
		AppManager.getAppManager().finishActivity(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or missing data leaves the current selection unchanged.
		if (null != data && resultCode == RESULT_OK) {
			switch (requestCode) {
			case 130:
				// Names and ids are replaced together so they stay paired for saving, and
				// classNames becomes the next pre-check value.
				classNames = data.getStringExtra("numelistStr");
				cids = data.getStringExtra("cidlistStr");
				tv_selector_class.setText(classNames);
				break;

			case 131:
				// Same pairing for roles: roleNames drives the next pre-check and role_ids is sent
				// on save.
				roleNames = data.getStringExtra("rolenameStr");
				role_ids = data.getStringExtra("roleidStr");
				tv_role.setText(roleNames);
				break;

			default:
				break;
			}
		}
	}
}
