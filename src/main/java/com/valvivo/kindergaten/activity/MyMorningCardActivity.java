/*
 * Shows the signed-in user's morning check cards in a list and links out to card details and card
 * binding. onCreate injects views, wires listeners and an adapter that starts with no data, then
 * requests the cards for the account's uid. The response callback switches between the list, an
 * empty label and a reload button, and checks isExist first. Results from the details screen (code
 * 100) patch one card's state in place. Results from the binding screen (code 101) fetch the whole
 * list again.
 */
package com.valvivo.kindergaten.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.adapter.MorningCardAdapter;
import com.valvivo.kindergaten.bean.AccountInfo;
import com.valvivo.kindergaten.bean.MorningCard;
import com.valvivo.kindergaten.net.AppServer;
import com.valvivo.kindergaten.net.OnAppRequestListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的晨检卡
 */
public class MyMorningCardActivity extends BaseActivity implements
		View.OnClickListener {

	@ViewInject(R.id.lv_mormingcard)
	ListView lv_mormingcard;

	@ViewInject(R.id.navigation_left_btn)
	ImageView left_btn;

	@ViewInject(R.id.navigation_title)
	TextView tv_title;

	@ViewInject(R.id.tv_activatecard)
	TextView tv_activatecard;

	@ViewInject(R.id.tv_reload)
	TextView tv_reload;
	@ViewInject(R.id.btn_reload)
	RelativeLayout btn_reload;

	@ViewInject(R.id.tv_empty)
	TextView tv_empty;
	private MorningCardAdapter morningCardAdapter;
	private AccountInfo accountInfo;
	List<MorningCard> mMorningCards = new ArrayList<MorningCard>();
	/**
	 * Set true in onCreate and false in onDestroy; the request callback and result handling skip
	 * all view work once this is false.
	 */
	private boolean isExist = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mymorningcard);
		isExist = true;
		ViewUtils.inject(this);
		initView();
		initDate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isExist = false;
	}

	private void initDate() {
		accountInfo = AppServer.getInstance().getAccountInfo();
		// With no account or a uid of 0, no request is made and the views keep their current
		// state.
		if (accountInfo == null || accountInfo.getUid() == 0) {
			return;
		}
		AppServer.getInstance().getUserMorningCards(
				"" + accountInfo.getUid(), new OnAppRequestListener() {

					@Override
					public void onAppRequest(int type, String message,
							Object obj) {
						// Type 0 is handled as success; any other type hides the list and shows
						// the reload button with a failure message.
						if (type == 0) {
							if (isExist) {
								btn_reload.setVisibility(View.GONE);
								lv_mormingcard.setVisibility(View.VISIBLE);
								// Replaces the field with the server's list, so onActivityResult
								// later edits this same list instance.
								mMorningCards = (List<MorningCard>) obj;
								if (mMorningCards != null
										&& mMorningCards.size() != 0) {
									tv_empty.setVisibility(View.GONE);
									// A non-empty result goes to the adapter. An empty or null
									// result only shows tv_empty.
									if (morningCardAdapter != null && isExist) {
										morningCardAdapter
												.setList(mMorningCards);
									}
								} else {
									tv_empty.setVisibility(View.VISIBLE);
								}
							}
						} else {
							if (isExist) {
								lv_mormingcard.setVisibility(View.GONE);
								btn_reload.setVisibility(View.VISIBLE);
								tv_reload.setText("加载失败，重新加载?");
							}
						}
					}
				});
	}

	public void initView() {
		left_btn.setVisibility(View.VISIBLE);
		left_btn.setOnClickListener(this);
		tv_activatecard.setOnClickListener(this);
		btn_reload.setOnClickListener(this);
		tv_title.setText("我的晨检卡");
		// The adapter starts with a null list and gets rows only through setList.
		morningCardAdapter = new MorningCardAdapter(this, null);
		lv_mormingcard.setAdapter(morningCardAdapter);
		lv_mormingcard.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (morningCardAdapter != null) {
					MorningCard itemMorningCard = (MorningCard) morningCardAdapter
							.getItem(position);
					// A null item for the tapped position starts the binding flow instead of
					// opening details. This only works when a phone number is bound.
					if (itemMorningCard != null) {
						Intent intent = new Intent(MyMorningCardActivity.this,
								MorningCardDetailsActivity.class);
						intent.putExtra("cardno", itemMorningCard.getCardno());
						intent.putExtra("openCardDate",
								itemMorningCard.getActiv_time());
						// usest is sent as a String, built by concatenating it with an empty
						// string.
						intent.putExtra("usest", ""
								+ itemMorningCard.getUsest());
						// Request code 100 is matched in onActivityResult to apply loss or
						// reactivation to the local list.
						startActivityForResult(intent, 100);
					} else {
						if (accountInfo != null) {
							if (TextUtils.isEmpty(accountInfo
									.getBindingphone())) {
								showCenterToast("您还没有绑定手机号，请先绑定手机号再试");

							} else {

								Intent intent = new Intent(
										MyMorningCardActivity.this,
										BindMorningCardActivity.class);
								intent.putExtra("bindingphone",
										accountInfo.getBindingphone());
								startActivityForResult(intent, 101);
							}
						} else {
							showCenterToast("用户信息丢失，请重新登录");
						}
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored for both request codes.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 100:// 挂失或重新激活晨检卡
				if (data != null && data.getExtras() != null) {
					String resultCardno = data.getExtras().getString("cardno");
					String resultOperation = data.getExtras().getString(
							"operation");
					// Both cardno and operation are required; if either is missing, nothing
					// changes.
					if (TextUtils.isEmpty(resultCardno)
							|| TextUtils.isEmpty(resultOperation)) {
						break;
					}
					if (isExist && mMorningCards != null
							&& mMorningCards.size() != 0) {
						// Every entry whose cardno matches is updated. For example, lossCard sets
						// usest to 0, and reActiveCard sets it to 1.
						for (int i = 0; i < mMorningCards.size(); i++) {
							if (resultCardno.equals(mMorningCards.get(i)
									.getCardno())) {
								if (resultOperation
										.equals("lossCard")) {// 挂失
									mMorningCards.get(i).setUsest(0);
								} else if (resultOperation
										.equals("reActiveCard")) {// 重新激活晨检卡
									mMorningCards.get(i).setUsest(1);
								}
								// The adapter refresh runs for any matching card, even when the
								// operation is neither of the two known values and usest is
								// unchanged.
								if (morningCardAdapter != null) {
									morningCardAdapter.setList(mMorningCards);
								}
							}
						}
					}
				}
				break;
			case 101:// 绑定晨检卡成功后刷新列表
				// A successful bind does a full reload from the server rather than a local insert.
				initDate();
				break;

			default:
				break;
			}

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.navigation_left_btn:
			finish();
			break;
		// This is the same phone check and bind launch as tapping an empty list item, and it also
		// uses request code 101.
		case R.id.tv_activatecard: {
			if (accountInfo != null) {
				if (TextUtils.isEmpty(accountInfo.getBindingphone())) {
					showCenterToast("您还没有绑定手机号，请先绑定手机号再试");

				} else {

					Intent intent = new Intent(MyMorningCardActivity.this,
							BindMorningCardActivity.class);
					intent.putExtra("bindingphone",
							accountInfo.getBindingphone());
					startActivityForResult(intent, 101);
				}
			} else {
				showCenterToast("用户信息丢失，请重新登录");
			}
			break;
		}
		case R.id.btn_reload:
			// The loading text stays until the callback hides the button on success or replaces
			// the text on failure.
			tv_reload.setText("正在加载...");
			initDate();
			break;
		default:
			break;
		}
	}
}
