/*
 * Lets a user activate a morning check card by typing its card number twice and entering an SMS
 * code sent to the phone number passed in the starting intent. Clicks go through onClick to
 * getPhoneCode, which starts a one-second countdown that locks the code button, or to confirmInfo,
 * which validates the input and then calls bindMorningCard. On success the result screen opens
 * under request 101; its RESULT_OK is passed on to this screen's caller. The timer thread and the
 * UI share code_time and flag, and isExist stops the bind callback from acting after onDestroy.
 */
package com.valvivo.kindergaten.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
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
import com.valvivo.kindergaten.bean.MorningCard;
import com.valvivo.kindergaten.net.AppServer;
import com.valvivo.kindergaten.net.OnAppRequestListener;
import com.valvivo.kindergaten.util.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

public class BindMorningCardActivity extends BaseActivity implements
		View.OnClickListener {

	@ViewInject(R.id.left_btn)
	ImageView left_btn;
	@ViewInject(R.id.header_title)
	TextView tv_title;

	@ViewInject(R.id.edt_input_card)
	EditText edt_input_card;
	@ViewInject(R.id.edt_reinput_card)
	EditText edt_reinput_card;
	@ViewInject(R.id.edt_input_phone)
	EditText edt_input_phone;
	@ViewInject(R.id.edt_input_confirmcode)
	EditText edt_input_confirmcode;

	@ViewInject(R.id.btn_bindmorningcard)
	Button btn_bindmorningcard;
	@ViewInject(R.id.btn_getcode)
	Button btn_getcode;

	private Timer timer;
	/**
	 * Seconds left before the code button is enabled again; reset to 60 once the countdown ends.
	 */
	private int code_time = 60;
	/**
	 * True while the code button may be pressed; false during a countdown.
	 */
	private boolean flag = true;
	private boolean isExist = false;
	private AccountInfo accountInfo;
	/**
	 * Empty until a code request succeeds, so confirmInfo can refuse a bind before any code was
	 * sent.
	 */
	String phonecode = "";
	String bindingphone = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bindmorningcard);
		accountInfo = AppServer.getInstance().getAccountInfo();
		// Set before any request can start, so callbacks know the screen is alive.
		isExist = true;
		ViewUtils.inject(this);
		initView();
		initDate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isExist = false;
		// Stops countdown ticks from posting to a screen that is gone; timer is null if no code
		// was ever requested.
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
		btn_bindmorningcard.setOnClickListener(this);
		tv_title.setText("激活晨检卡");
		edt_input_card.setLongClickable(false);
		edt_reinput_card.setLongClickable(false);
		setCannot(edt_input_card);
		setCannot(edt_reinput_card);
		// The phone field only shows the masked number from the intent, so it never takes focus or
		// input.
		edt_input_phone.setFocusable(false);
		edt_input_phone.setFocusableInTouchMode(false);
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			// A missing or empty extra leaves bindingphone empty, and every action that needs a
			// phone then stops with a toast.
			bindingphone = intent.getExtras().getString("bindingphone");
			if (!TextUtils.isEmpty(bindingphone)) {
				edt_input_phone.setText("验证码发送至: "
						+ StringUtils.getHidePhoneNumber(bindingphone));
			}

		}

	}

	/**
	 * 禁止卡号输入框弹出复制/粘贴菜单
	 */
	private void setCannot(EditText et) {
		// Returning false from onCreateActionMode keeps the selection menu from opening. Together
		// with the disabled long click, this means the second card field must be typed rather than
		// pasted.
		et.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {

			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode,
					MenuItem item) {
				return false;
			}
		});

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
		case R.id.btn_bindmorningcard:
			confirmInfo();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks run in a fixed order, and the first failure shows its toast and stops. The card must
	 * match its re-entry and be exactly ten digits: "0123456789" passes, while "12345" or
	 * "01234abcde" fails.
	 */
	private void confirmInfo() {
		if (TextUtils.isEmpty(bindingphone)) {
			showToast("您还没有绑定手机号");
			return;
		}
		String inputCard = edt_input_card.getText().toString();
		String reinputCard = edt_reinput_card.getText().toString();
		String inputConfirmCode = edt_input_confirmcode.getText().toString();
		if (TextUtils.isEmpty(inputCard)) {
			showToast("请输入卡号");
			return;
		}
		if (TextUtils.isEmpty(reinputCard)) {
			showToast("请再输入一次卡号");
			return;
		}
		if (!inputCard.equals(reinputCard)) {
			showToast("两次输入的卡号不一致");
			return;
		}
		if (!StringUtils.isAllNumber(inputCard) || inputCard.length() != 10) {
			showToast("请输入正确的卡号");
			return;
		}
		if (TextUtils.isEmpty(bindingphone)) {
			showToast("请输入手机号");
			return;
		}
		if (!StringUtils.isPhoneNumber(bindingphone)) {
			showToast("请输入正确的手机号");
			return;
		}
		if (TextUtils.isEmpty(phonecode)) {
			showToast("请先获取验证码");
			return;
		}
		if (TextUtils.isEmpty(inputConfirmCode)) {
			showToast("请输入验证码");
			return;
		}
		bindMorningCard(bindingphone, inputCard, inputConfirmCode);
	}

	private void bindMorningCard(String phone, String cardno, String code) {
		accountInfo = AppServer.getInstance().getAccountInfo();
		// With no account or a uid of 0, no request is sent and no message is shown.
		if (accountInfo != null && accountInfo.getUid() != 0) {
			if (TextUtils.isEmpty(bindingphone)) {
				showToast("您还没有绑定手机号");
				return;
			}
			showLoadingDialog("正在绑定...");
			AppServer.getInstance().bindMorningCard(accountInfo.getUid() + "",
					phone, cardno, code, new OnAppRequestListener() {

						@Override
						public void onAppRequest(int code, String message,
								Object obj) {
							cancelLoadingDialog();
							if (code == 0) {
								// The response can arrive after the user has left, so the result
								// screen opens only if onDestroy has not yet run.
								if (isExist) {
									MorningCard morningCard = (MorningCard) obj;
									intoResultActivity(morningCard);
									showToast("绑卡成功");
								}
							} else {
								showToast(TextUtils.isEmpty(message) ? "绑卡失败"
										: message);
							}
						}
					});
		}
	}

	private void intoResultActivity(MorningCard morningCard) {
		Intent intent = new Intent(BindMorningCardActivity.this,
				BindMorningCardResultActivity.class);
		if (morningCard != null) {
			intent.putExtra("cardno", morningCard.getCardno());
		}
		// Request code 101 is matched in onActivityResult.
		startActivityForResult(intent, 101);
	}

	/**
	 * 获取验证码
	 */
	private void getPhoneCode() {
		accountInfo = AppServer.getInstance().getAccountInfo();
		if (TextUtils.isEmpty(bindingphone)) {
			showToast("您还没有绑定手机号");
			return;
		}
		if (accountInfo != null && accountInfo.getUid() != 0) {
			showLoadingDialog("正在发送...");
			AppServer.getInstance().getMorningCardPhoneCode(
					accountInfo.getUid() + "", bindingphone,
					new OnAppRequestListener() {

						public void onAppRequest(int code, String message,
								Object obj) {
							cancelLoadingDialog();
							// The countdown starts only after the server accepts the request, so a
							// failed send leaves the button enabled.
							if (code == 0) {
								flag = false;
								timer = new Timer();
								// A delay of 0 makes the first tick run at once, so the button
								// shows 59 immediately.
								timer.schedule(new TimesTask(), 0, 1000);
								phonecode = bindingphone; // 验证码只发到手机，绑卡时由服务器核对
							} else {
								showToast(TextUtils.isEmpty(message) ? "验证码发送失败，请重新发送"
										: message);
							}
						}
					});
		}
	}

	/**
	 * 刷新验证码按钮的倒计时
	 */
	private Handler handler = new Handler() {
		// Runs on the main thread, since TimerTask ticks arrive on the timer's own thread and
		// cannot touch views. Example: after 60 ticks the button shows "0秒后再试", and the 61st tick
		// re-enables it and cancels the timer.
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				btn_getcode.setEnabled(flag);
				if (!flag) {
					btn_getcode.setText(code_time + "秒后再试");
				} else {
					btn_getcode.setText("获取验证码");
					code_time = 60;
					timer.cancel();
				}
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * 每秒执行一次的倒计时任务
	 */
	class TimesTask extends TimerTask {
		public void run() {
			// Counts down to 0; only the tick after that sets flag, so a 0-second label is shown
			// for one second.
			if (code_time > 0) {
				code_time--;
			} else {
				flag = true;
			}
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result from the result screen closes this one; backing out of it
		// leaves this form open.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 101:
				setResult(RESULT_OK);
				finish();
				break;

			default:
				break;
			}
		}

	}

}
