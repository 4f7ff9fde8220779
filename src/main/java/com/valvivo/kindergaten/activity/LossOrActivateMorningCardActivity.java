/*
 * Lets a parent either report a morning-check card as lost or reactivate a card already reported
 * lost, choosing the mode from the "usest" extra in the launching intent. The screen first
 * requests an SMS code for the account's bound phone, which starts a once-per-second countdown
 * that disables the send button. When the user confirms, the inputs are checked in order and the
 * matching AppServer request is sent. On success the card number and operation name go back to the
 * caller as the activity result.
 */
package com.valvivo.kindergaten.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.valvivo.kindergaten.AppManager;
import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.bean.AccountInfo;
import com.valvivo.kindergaten.net.AppServer;
import com.valvivo.kindergaten.net.OnAppRequestListener;
import com.valvivo.kindergaten.util.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 挂失晨检卡
 * 
 */
public class LossOrActivateMorningCardActivity extends BaseActivity implements View.OnClickListener {
	@ViewInject(R.id.header_title)
	TextView tv_title;
	@ViewInject(R.id.left_btn)
	ImageView left_btn;
	@ViewInject(R.id.et_check_code)
	EditText et_check_code;
	@ViewInject(R.id.btn_getcode)
	Button btn_getcode;
	@ViewInject(R.id.tv_checkcode_tips)
	TextView tv_checkcode_tips;
	@ViewInject(R.id.edt_input_reason)
	EditText edt_input_reason;
	@ViewInject(R.id.btn_next)
	Button btn_next;
	@ViewInject(R.id.text_line1)
	TextView text_line1;

	/**
	 * Seconds left before a new code may be requested; TimesTask counts it down and the handler
	 * puts it back to 60.
	 */
	private int code_time = 60;
	/**
	 * False while the countdown runs; passed straight to btn_getcode.setEnabled, so the button
	 * stays disabled until the countdown ends.
	 */
	private boolean flag = true;
	/**
	 * Lets the server callbacks skip setResult and finish once onDestroy has run.
	 */
	private boolean isExist = false;
	private String bindingphone;
	private AccountInfo accountInfo;
	/**
	 * Holds no real code: it only stops being empty after a code was sent, and confirmInfo uses
	 * that to tell whether one was requested.
	 */
	String phonecode = "";
	private Timer timer;
	private String cardno;
	private String usest; // 0 已挂失 1正常使用/重新激活卡

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lossoractivatemorningcard);
		accountInfo = AppServer.getInstance().getAccountInfo();
		isExist = true;
		ViewUtils.inject(this);
		initView();
		initDate();
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isExist = false;
		// Stops the ticks so the timer thread no longer posts messages to the handler after the
		// screen is gone.
		if (timer != null) {
			timer.cancel();
		}
		AppManager.getAppManager().finishActivity(this);
	}

	private void initDate() {
		accountInfo = AppServer.getInstance().getAccountInfo();
	}

	public void initView() {
		left_btn.setVisibility(View.VISIBLE);
		left_btn.setOnClickListener(this);
		btn_getcode.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			cardno = intent.getExtras().getString("cardno");
			usest = intent.getExtras().getString("usest");
		}
		// Only "0" gives reactivation mode, with the reason field hidden; any other value, null
		// included, gives loss mode.
		if (!TextUtils.isEmpty(usest) && usest.equals("0")) { // 0 已挂失 1正常使用/重新激活卡
			edt_input_reason.setVisibility(View.GONE);
			text_line1.setVisibility(View.GONE);
			tv_title.setText("重新激活卡");
			btn_next.setText("完成");
			btn_next.setBackgroundResource(R.drawable.btn_yellow_selector);

		} else {
			tv_title.setText("挂失晨检卡");
			btn_next.setText("挂失晨检卡");
			btn_next.setBackgroundResource(R.drawable.btn_red_selector);

			edt_input_reason.setVisibility(View.VISIBLE);
			text_line1.setVisibility(View.VISIBLE);
		}
		if (accountInfo != null) {
			bindingphone = accountInfo.getBindingphone();
			if (!TextUtils.isEmpty(bindingphone)) {
				tv_checkcode_tips.setText("验证码发送至: " + StringUtils.getHidePhoneNumber(bindingphone));
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		case R.id.btn_getcode:
			getPhoneCode();
			break;
		case R.id.btn_next:

			confirmInfo();

			break;

		default:
			break;
		}
	}

	/*
	 * 挂失或重新激活晨检卡
	 */
	private void confirmInfo() {
		String inputConfirmCode = et_check_code.getText().toString();
		// Checks run in order and only the first failure is shown as a toast. For example, an
		// account with kid 0 gets "not joined a kindergarten" even if no code was requested.
		if (TextUtils.isEmpty(cardno)) {
			showToast("您的卡号有误");
		} else if (accountInfo == null) {
			showToast("登录信息丢失，请重新登录");
		} else if (accountInfo.getKid() == 0) {
			showToast("您还没有加入幼儿园");
		} else if (TextUtils.isEmpty(bindingphone)) {
			showToast("请先绑定手机号");
		} else if (!(StringUtils.isAllNumber(bindingphone) && bindingphone.length() == 11)) {
			showToast("您的绑定手机号可能有误，请重新解绑后再绑定正确的手机号");
		} else if (TextUtils.isEmpty(phonecode)) {
			showToast("请先获取验证码");
		} else if (TextUtils.isEmpty(inputConfirmCode)) {
			showToast("请输入验证码");
		} else {
			String reason = edt_input_reason.getText().toString();
			// A reason is required only when usest is exactly "1". A null or other value still
			// leads to lossCard, but without this check.
			if (!(TextUtils.isEmpty(usest) || !usest.equals("1") || !TextUtils.isEmpty(reason))) { // 正常使用才判断,
																									// 如果重新激活,则不用输入原因
				showToast("请输入挂失原因");
				return;
			}
			lossOractivateMorningCard(bindingphone, cardno, inputConfirmCode, reason);
		}
	}

	private void lossOractivateMorningCard(String phone, String cardno, String code, String reason) {
		// Uses the same test as initView, so the request type always matches the mode the screen
		// shows.
		if (!TextUtils.isEmpty(usest) && usest.equals("0")) { // 0 已挂失 1正常使用/重新激活卡
			tv_title.setText("重新激活卡");
			// 重新激活
			reActiveCard(phone, cardno, code);
		} else { // 挂失晨检卡
			lossCard(phone, cardno, code, reason);
			tv_title.setText("挂失晨检卡");
		}
	}

	private void reActiveCard(String phone, String cardno, String code) {
		accountInfo = AppServer.getInstance().getAccountInfo();
		// Needs both uid and kid to be nonzero; if either is 0 nothing is sent and no message is
		// shown.
		if (accountInfo != null && accountInfo.getUid() != 0 && accountInfo.getKid() != 0) {
			showLoadingDialog("正在激活...");
			AppServer.getInstance().reActiveCard(accountInfo.getUid() + "", accountInfo.getKid() + "", phone, cardno, code,
					new OnAppRequestListener() {

						@Override
						public void onAppRequest(int code, String message, Object obj) {
							cancelLoadingDialog();
							if (code == 0) {
								if (isExist) {
									Intent intent = new Intent();
									// cardno is the method parameter, captured by the callback,
									// and is returned so the caller can tell which card changed.
									intent.putExtra("cardno", cardno);
									intent.putExtra("operation", "reActiveCard");// 标记为重新激活
									setResult(RESULT_OK, intent);
									finish();
									showToast("重新激活成功");
								}
							} else {
								showToast(TextUtils.isEmpty(message) ? "重新激活失败" : message);
							}
						}
					});

		}
	}

	private void lossCard(String phone, String cardno, String code, String reason) {
		accountInfo = AppServer.getInstance().getAccountInfo();
		// Loss needs only a nonzero uid; the kindergarten id is not sent.
		if (accountInfo != null && accountInfo.getUid() != 0) {
			showLoadingDialog("正在挂失...");
			AppServer.getInstance().lossCard(accountInfo.getUid() + "", phone, cardno, code, reason,
					new OnAppRequestListener() {

						@Override
						public void onAppRequest(int code, String message, Object obj) {
							cancelLoadingDialog();
							if (code == 0) {
								if (isExist) {
									Intent intent = new Intent();
									intent.putExtra("cardno", cardno);
									intent.putExtra("operation", "lossCard");// 标记为挂失
									setResult(RESULT_OK, intent);
									finish();
									showToast("挂失成功");
								}
							} else {
								showToast(TextUtils.isEmpty(message) ? "挂失失败" : message);
							}
						}
					});
		}
	}

	// 获取手机验证码
	private void getPhoneCode() {
		String inputPhone = null;
		accountInfo = AppServer.getInstance().getAccountInfo();
		if (accountInfo != null) {
			inputPhone = accountInfo.getBindingphone();
		}
		if (TextUtils.isEmpty(inputPhone)) {
			showCenterToast("你还未绑定手机号");
			return;
		}
		if (accountInfo != null && accountInfo.getUid() != 0) {
			showLoadingDialog("正在发送...");
			AppServer.getInstance().getMorningCardPhoneCode(accountInfo.getUid() + "", inputPhone,
					new OnAppRequestListener() {

						@Override
						public void onAppRequest(int code, String message, Object obj) {
							cancelLoadingDialog();
							if (code == 0) {
								// Cleared before the first tick, so the very first handler message
								// already disables the button.
								flag = false;
								timer = new Timer();
								// The first tick runs at once, so the label shows "59" straight
								// away. Reaching 0 takes 60 ticks, and the 61st tick re-enables
								// the button.
								timer.schedule(new TimesTask(), 0, 1000);
								phonecode = bindingphone; // 验证码只发到手机，由服务器核对
							} else {
								showToast(TextUtils.isEmpty(message) ? "验证码发送失败，请重新发送" : message);
							}
						}
					});
		}

	}

	class TimesTask extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer thread, so it only changes the counters and leaves all view
			// updates to the handler.
			if (code_time > 0) {
				code_time--;
			} else {
				flag = true;
			}
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread,
	 * where the button may be changed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				btn_getcode.setEnabled(flag);
				if (!flag) {
					btn_getcode.setText(code_time + "秒后再试");
				} else {
					btn_getcode.setText("获取验证码");
					// Resets the counter for the next request. The timer is cancelled here, so
					// every new request builds a new Timer.
					code_time = 60;
					timer.cancel();
				}
			}

			super.handleMessage(msg);
		}
	};
}
