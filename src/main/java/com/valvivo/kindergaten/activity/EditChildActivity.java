/*
 * Lets the user edit one child account, reset its password or delete it, and reports the outcome
 * to the caller through setResult. initView fills the form from the launching Intent's extras and
 * routes every clickable view to onClick. Saving runs checkInput and then editChildAccout.
 * Deleting fetches leave reasons through getLeaveReasonList when none are cached, then runs
 * selectReason and deleteChild, which asks the server through existMcCard before confirming. Each
 * server call opens a loading dialog and cancels it first thing in its callback, and selfid names
 * the child in every request.
 */
package com.valvivo.kindergaten.activity;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.valvivo.kindergaten.AppManager;
import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.bean.AccountInfo;
import com.valvivo.kindergaten.bean.LeaveReason;
import com.valvivo.kindergaten.net.AppServer;
import com.valvivo.kindergaten.net.OnAppRequestListener;
import com.valvivo.kindergaten.util.StringUtils;
import com.valvivo.kindergaten.util.UtilsLog;
import com.valvivo.kindergaten.widget.MyDatePickerDialog;

import java.util.Calendar;
import java.util.List;

/**
 * 编辑子账号
 * 
 */
public class EditChildActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * All views below are filled by ViewUtils.inject in onCreate from ids in activity_editchild,
	 * so they cannot be used before that call.
	 */
	@ViewInject(R.id.left_btn)
	ImageView left_btn;
	@ViewInject(R.id.header_title)
	TextView header_title;// 标题
	@ViewInject(R.id.right_tv)
	TextView right_tv;
	@ViewInject(R.id.edt_account)
	EditText edt_account;
	@ViewInject(R.id.edt_realname)
	EditText edt_realname;
	@ViewInject(R.id.edt_phonenumber)
	EditText edt_phonenumber;
	@ViewInject(R.id.rl_sex)
	RelativeLayout rl_sex;
	/**
	 * tv_sex and tv_birthday are written by initView and by the two pickers, and checkInput reads
	 * them back.
	 */
	@ViewInject(R.id.tv_sex)
	EditText tv_sex;
	@ViewInject(R.id.rl_birthday)
	RelativeLayout rl_birthday;
	@ViewInject(R.id.tv_birthday)
	EditText tv_birthday;
	@ViewInject(R.id.rl_resetpassword)
	RelativeLayout rl_resetpassword;
	@ViewInject(R.id.ll_deleteaccout)
	LinearLayout ll_deleteaccout;
	/**
	 * Child id read with getInt, so it is 0 when the extra is absent. It is the target of initPwd,
	 * existMcCard and deleteChild, is sent as uid to updateChild, and is returned in every result
	 * Intent.
	 */
	private int selfid;// 设置账号的时候用到的selfid
	/**
	 * checkInput refuses to save while this is 0, which is what getInt yields when the "cid" extra
	 * is missing.
	 */
	private int cid;
	/**
	 * Starting values from the extras only; checkInput reads the views, so edits in the form
	 * replace these.
	 */
	private String account, realname, gender, birthday,telephone;
	/**
	 * Cache of leave reasons. getLeaveReasonList fills it, and later delete taps reuse it, so it
	 * is fetched again only while it is null or empty.
	 */
	private List<LeaveReason> mReasonList;
	private String[] relation_name = { "爸爸", "妈妈", "爷爷", "奶奶", "外公", "外婆",
			"叔叔", "阿姨" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editchild);
		ViewUtils.inject(this);
		// deleteChild's server callback checks this flag before opening a dialog; onDestroy clears
		// it.
		isActive = true;
		initView();
	}

	private void initView() {
		Intent intent = getIntent();
		// Without extras every String field stays null, and setText shows null as empty text.
		if (intent != null && intent.getExtras() != null) {
			account = intent.getExtras().getString("account");
			selfid = intent.getExtras().getInt("selfid");
			cid = intent.getExtras().getInt("cid");
			realname = intent.getExtras().getString("realname");
			gender = intent.getExtras().getString("gender");
			telephone = intent.getExtras().getString("telephone");
			birthday = intent.getExtras().getString("birthday");
		}
		edt_account.setText(account);
		edt_realname.setText(realname);
		edt_phonenumber.setText(telephone);
		tv_birthday.setText(birthday);
		// Server gender codes: "2" shows 女 and "3" shows 男. Any other value leaves the sex view
		// empty, and checkInput then rejects the save.
		if (gender != null && gender.equals("2")){
			tv_sex.setText("女");
		}else if (gender != null && gender.equals("3")){
			tv_sex.setText("男");
		}
		
		left_btn.setVisibility(View.VISIBLE);
		header_title.setText("资料修改");
		right_tv.setText("保存");
		right_tv.setVisibility(View.VISIBLE);

		left_btn.setOnClickListener(this);
		right_tv.setOnClickListener(this);
		rl_sex.setOnClickListener(this);
		rl_birthday.setOnClickListener(this);
		ll_deleteaccout.setOnClickListener(this);
		rl_resetpassword.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		case R.id.right_tv:// 保存
			checkInput();
			break;
		case R.id.rl_sex:// 性别
			chooceSex();
			break;
		case R.id.rl_birthday:// 生日
			// Passes the shown text so the picker opens on the current birthday when it can be
			// parsed.
			chooceBirthday(tv_birthday.getText().toString());
			break;
		case R.id.rl_resetpassword:// 重置密码
			// initPwd is sent from the dialog's listener, so nothing reaches the server until the
			// user answers the dialog. It uses kid and uid from the logged-in AccountInfo plus
			// selfid.
			showDialog("提示", "确定要重置密码吗？(初始密码为123456)",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AccountInfo info = AppServer.getInstance()
									.getAccountInfo();
							int kid = info.getKid();
							int douserid = info.getUid();
							showLoadingDialog("正在重置密码...");
							AppServer.getInstance().initPwd(kid, douserid,
									selfid, new OnAppRequestListener() {
										@Override
										public void onAppRequest(int code,
												String message, Object obj) {
											cancelLoadingDialog();
											if (code == 0) {
												showCenterToast("重置成功");
											} else {
												showToast(TextUtils
														.isEmpty(message) ? "重置失败"
														: message);
											}
										}
									});
						}
					});
			break;
		case R.id.ll_deleteaccout:// 删除账号
			// The first tap fetches the reasons, and later taps go straight to the picker using
			// the cached list.
			if(mReasonList == null || mReasonList.size() == 0){
				getLeaveReasonList();
			}else{
				selectReason();
			}
			
			break;
		}
	}
	
	/**
	 * On code 0 the result is stored in mReasonList and the picker opens. An empty list or a
	 * nonzero code only shows a toast, leaving the cache null or empty so the next tap fetches
	 * again.
	 */
	private void getLeaveReasonList(){
		AccountInfo info = AppServer.getInstance().getAccountInfo();
		int kid = info.getKid();
		showLoadingDialog("正在处理...");
		AppServer.getInstance().getLeaveReasonList(kid,new OnAppRequestListener() {
			
			@Override
			public void onAppRequest(int code, String message, Object obj) {
				cancelLoadingDialog();
				if (code == 0) {
					mReasonList = (List<LeaveReason>) obj;
					if (mReasonList != null && mReasonList.size() != 0) {
						selectReason();
					} else {
						showToast("数据不对");
					}
				} else {
					showToast(TextUtils.isEmpty(message) ? "删除失败，请重试"
							: message);
				}
			}
		});
	}
	
	/**
	 * Runs in two steps: existMcCard chooses the warning text, and the confirmation dialog's
	 * listener sends deleteChild with leavecode. On success it returns delete=true with selfid and
	 * finishes the activity.
	 */
	private void deleteChild(String leavereason,final String leavecode){
		showLoadingDialog("正在验证...");
		AppServer.getInstance().existMcCard(selfid, new OnAppRequestListener() {
			@Override
			public void onAppRequest(int code, String message, Object obj) {
				cancelLoadingDialog();
				// The reply can arrive after onDestroy; isActive stops a dialog from being opened
				// on a destroyed activity.
				if(isActive){
					//返回值1：存在，0：不存在
					String tips;
					// Integer.valueOf(1).equals(obj) is false for null or any non-Integer obj, so
					// every reply other than Integer 1 gets the plain question.
					if(Integer.valueOf(1).equals(obj)){
						tips = "是否确定删除该账号，删除后该小朋友晨检卡将无法使用";
					}else{
						tips = "是否确定删除该账号?";
					}
					showDialog("提示", tips, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AccountInfo info = AppServer.getInstance()
									.getAccountInfo();
							int kid = info.getKid();
							int douserid = info.getUid();
							showLoadingDialog("正在删除...");
							AppServer.getInstance().deleteChild(kid, douserid,
									selfid, leavecode, new OnAppRequestListener() {
										@Override
										public void onAppRequest(int code,
												String message, Object obj) {
											cancelLoadingDialog();
											if (code == 0) {
												showToast("删除成功");
												Intent intent = new Intent();
												intent.putExtra("delete", true);
												intent.putExtra("selfid", selfid);
												// The caller tells a deletion from an edit by the
												// boolean "delete" extra, and selfid says which
												// child was removed.
												setResult(RESULT_OK, intent);
												finish();
											} else {
												showToast(TextUtils
														.isEmpty(message) ? "删除失败"
														: message);
											}
										}
									});
						}
					});
				}
			}
		});
		
	}
	
	/**
	 * Builds one label per cached reason in list order, so the dialog's which index maps straight
	 * back to mReasonList.
	 */
	private void selectReason(){
		if (mReasonList == null || mReasonList.size() == 0) {
			return;
		}
		String[] reasonArray = new String[mReasonList.size()];
		for (int i = 0; i < mReasonList.size(); i++) {
			reasonArray[i] = mReasonList.get(i).getLeave_reason();
		}
		showDialog("离园原因", reasonArray, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is checked against the current list size before any element is read.
				if (mReasonList != null && mReasonList.size() > which) {
					deleteChild(mReasonList.get(which).getLeave_reason(),mReasonList.get(which).getLeavecode());
					dialog.dismiss();
				}
			}
		});
	
	}


	/**
	 * 检查基本信息
	 */
	private void checkInput() {
		Log.e("AddChildActivity", "into addChildInfo");
		String account = edt_account.getText().toString();
		String username = edt_realname.getText().toString();
		String mobile = edt_phonenumber.getText().toString();
		String birthday = tv_birthday.getText().toString();
		String sixtext = tv_sex.getText().toString();
		// Checks run in order and stop at the first failure: account, name, phone, birthday, then
		// sex. An empty phone is accepted, and a filled one must pass StringUtils.isAllNumber.
		if (TextUtils.isEmpty(account)) {
			edt_account.setError("请输入账号");
		} else if (TextUtils.isEmpty(username)) {
			edt_realname.setError("请输入姓名");
		} else if (!TextUtils.isEmpty(mobile) && !StringUtils.isAllNumber(mobile)) {
			edt_phonenumber.setError("请输入正确的联系电话");
		} else if (TextUtils.isEmpty(birthday)) {
			showToast("请选择生日");
		} else if (TextUtils.isEmpty(sixtext)) {
			showToast("请选择性别");
		} else {
			// Inverse of initView's mapping: 男 becomes "3" and 女 becomes "2".
			String gender = "";
			if(!TextUtils.isEmpty(sixtext) && sixtext.equals("男")){
				gender = "3";
			}else if(!TextUtils.isEmpty(sixtext) && sixtext.equals("女")){
				gender = "2";
			}
			AccountInfo info = AppServer.getInstance().getAccountInfo();
			int kid = info.getKid();
			int douserid = info.getUid();
			// kid and douserid come from the logged-in AccountInfo. A 0 in any of the three
			// values, for example cid missing from the extras, blocks the request and only logs
			// and shows a toast.
			if (kid != 0 && douserid != 0 && cid != 0) {
				editChildAccout(account, kid, douserid, cid, selfid, username,
						mobile, birthday, gender);
			} else {
				Log.e("AddChildActivity", "kid:" + kid + ", douserid:"
						+ douserid + ", cid:" + cid);
				showToast("您资料不正确，重新登录试试");
			}
		}
	}

	/**
	 * 发请求编辑子账号
	 */
	private void editChildAccout(String account, int kid, int douserid,
			int cid, int uid, final String username, final String mobile,
			final String birthday, final String gender) {
		// On code 0 it returns delete=false with the new name, mobile, birthday, gender code and
		// selfid, hides the keyboard and finishes. On failure the form stays open for another try.
		showLoadingDialog("正在修改...");
		AppServer.getInstance().updateChild(account, kid, douserid, cid, uid,
				username, mobile, birthday, gender, new OnAppRequestListener() {
					@Override
					public void onAppRequest(int code, String message,
							Object obj) {
						cancelLoadingDialog();
						if (code == 0) {
							showToast("修改成功");
							Intent intent = new Intent();
							intent.putExtra("delete", false);
							intent.putExtra("username", username);
							intent.putExtra("mobile", mobile);
							intent.putExtra("birthday", birthday);
							intent.putExtra("gender", gender);
							intent.putExtra("selfid", selfid);
							setResult(RESULT_OK, intent);
							hideSoftInputView();
							finish();
						} else {
							showCenterToast(TextUtils.isEmpty(message) ? "新建失败，请重试"
									: message);
						}
					}
				});
	}

	/**
	 * 选择生日
	 */
	private void chooceBirthday(String birthday) {
		// 0 marks a part that was not parsed and triggers the today fallback below.
		int defaultYear = 0, defaultMonth = 0, defaultDay = 0;
		// Parses only text that StringUtils.getStringNumbersNoTogether rates as 2 for "-". For
		// "2015-03-07" the pieces are "2015", "03" and "07", split at the first and last dash.
		if (birthday != null && !birthday.equals("")
				&& StringUtils.getStringNumbersNoTogether(birthday, "-") == 2
				&& birthday.lastIndexOf("-") < birthday.length()) {
			UtilsLog.i("AddChildActivity", "生日格式合法:" + birthday);
			String defaultYearString = birthday.substring(0,
					birthday.indexOf("-"));
			String defaultMonthString = birthday.substring(
					birthday.indexOf("-") + 1, birthday.lastIndexOf("-"));
			String defaultDayString = birthday
					.substring(birthday.lastIndexOf("-") + 1);
			try {
				String handedStringYear = StringUtils.deleteBeginString(
						defaultYearString, "0");
				// The year is kept only when StringUtils.deleteBeginString leaves exactly four
				// characters; otherwise it stays 0.
				if (handedStringYear.length() == 4) {
					defaultYear = Integer.parseInt(handedStringYear);
				}
				defaultMonth = Integer.parseInt(StringUtils.deleteBeginString(
						defaultMonthString, "0"));
				defaultDay = Integer.parseInt(StringUtils.deleteBeginString(
						defaultDayString, "0"));
			} catch (Exception e) {
				UtilsLog.i("AddChildActivity",
						"解析出错 cause: " + e.getCause() + ", message: "
								+ e.getMessage());
			}
		}
		// If any part is 0, all three are replaced by today's date. Calendar.MONTH is zero-based,
		// hence the +1.
		if (defaultYear == 0 || defaultMonth == 0 || defaultDay == 0) {
			Calendar mycalendar = Calendar.getInstance();
			defaultYear = mycalendar.get(Calendar.YEAR);
			defaultMonth = mycalendar.get(Calendar.MONTH) + 1;
			defaultDay = mycalendar.get(Calendar.DAY_OF_MONTH);
		}

		// The picker takes a zero-based month, so "2015-03-07" opens at year 2015, month index 2,
		// day 7.
		MyDatePickerDialog datePicker = new MyDatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// monthOfYear is zero-based. Month and day are padded to two digits, so
						// (2015, 2, 7) becomes "2015-03-07", the format parsed above.
						String month = "";
						if (monthOfYear + 1 < 10) {
							month = "0" + (monthOfYear + 1);
						} else {
							month = (monthOfYear + 1) + "";
						}
						String birthday = year
								+ "-"
								+ month
								+ "-"
								+ (dayOfMonth < 10 ? "0" + dayOfMonth
										: dayOfMonth + "");
						tv_birthday.setText(birthday);
					}
				}, defaultYear, defaultMonth - 1, defaultDay);
		datePicker.show();
	}
	/**
	 * Preselects the current choice: 男 or empty gives index 0 and 女 gives 1. A pick writes the
	 * text that checkInput maps to a gender code.
	 */
	private void chooceSex(){
		final String[] sex = {"男","女"};
		String sixtext = tv_sex.getText().toString();
		int select = 0;
		if(!TextUtils.isEmpty(sixtext) && sixtext.equals("男")){
			select = 0;
		}else if(!TextUtils.isEmpty(sixtext) && sixtext.equals("女")){
			select = 1;
		}
		showDialog("性别", sex, new DialogInterface.OnClickListener() {	
			@Override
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
		},select);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes on Back and still passes the event on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean isActive = false;
	@Override
	protected void onDestroy() {
		// Clears isActive so pending callbacks skip their dialogs, then tells AppManager to finish
		// this activity.
		super.onDestroy();
		isActive = false;
		AppManager.getAppManager().finishActivity(this);
	}
}
