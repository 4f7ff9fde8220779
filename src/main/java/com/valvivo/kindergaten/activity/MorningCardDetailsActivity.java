/*
 * Shows one morning-check card's number and open date, taken from the launching intent, along with
 * the cached account's names. It also offers one button whose label and colour depend on the usest
 * extra. The button passes the card number and status to LossOrActivateMorningCardActivity under
 * request code 6, but only when account info exists and has a bound phone. When that screen
 * returns OK with both a card number and an operation, this activity passes them to its own caller
 * as its result and closes.
 */
package com.valvivo.kindergaten.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.bean.AccountInfo;
import com.valvivo.kindergaten.net.AppServer;

public class MorningCardDetailsActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.tv_cardno)
    TextView tv_cardno;
    @ViewInject(R.id.tv_opencarddate)
    TextView tv_opencarddate;
    @ViewInject(R.id.navigation_title)
    TextView tv_title;
    @ViewInject(R.id.navigation_left_btn)
    ImageView left_btn;
    @ViewInject(R.id.btn_loss)
    TextView btn_loss;
    @ViewInject(R.id.tv_cname)
    TextView tv_cname;
    @ViewInject(R.id.tv_name)
    TextView tv_name;

    private AccountInfo accountInfo;

    /**
     * Filled from intent extras in initView and reused by onClick, so they stay null if the
     * launching intent had no extras.
     */
    private String cardno, openCardDate, usest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_morningcarddetails);
        // Must run after setContentView, because the @ViewInject fields are resolved from the
        // inflated layout; otherwise initView would meet null views.
        ViewUtils.inject(this);
        accountInfo = AppServer.getInstance().getAccountInfo();
        initView();
    }

    public void initView() {
        left_btn.setVisibility(View.VISIBLE);
        left_btn.setOnClickListener(this);
        btn_loss.setOnClickListener(this);
        tv_title.setText("晨检卡信息");

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            cardno = intent.getExtras().getString("cardno");
            openCardDate = intent.getExtras().getString("openCardDate");
            usest = intent.getExtras().getString("usest");
            // Concatenating with "" turns a missing extra into the text "null" rather than passing
            // null to setText.
            tv_cardno.setText("" + cardno);
            tv_opencarddate.setText("" + openCardDate);
        }

        // Only the exact value "0" selects the reactivate label and yellow background; null, empty
        // or any other value gives the report-loss label and red background.
        if(!TextUtils.isEmpty(usest) && usest.equals("0")) {
            btn_loss.setText("重新激活");
            btn_loss.setBackgroundResource(R.drawable.btn_yellow_selector);
        } else {
            btn_loss.setText("挂失");
            btn_loss.setBackgroundResource(R.drawable.btn_red_selector);
        }

        // Without a cached account the name fields keep their layout defaults.
        if (accountInfo != null) {
            String name = accountInfo.getRealname();
            String cname = accountInfo.getCname();
            tv_name.setText(name);
            tv_cname.setText(cname);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_loss:
                if (accountInfo != null) {
                    String bindingphone = accountInfo.getBindingphone();
                    // A missing bound phone stops the request here with a toast, and no activity
                    // is started.
                    if (TextUtils.isEmpty(bindingphone)) {
                        showCenterToast("您还没有绑定手机号，请先绑定手机号再试");
                    } else {
                        Intent intent = new Intent(MorningCardDetailsActivity.this, LossOrActivateMorningCardActivity.class);
                        intent.putExtra("cardno", cardno);
                        intent.putExtra("usest", usest);
                        // Request code 6 must match the case handled in onActivityResult.
                        startActivityForResult(intent, 6);
                    }
                } else {
                    showCenterToast("用户信息丢失，请重新登录");
                }
                break;
            case R.id.navigation_left_btn:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or non-OK results leave this screen open and unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 6:
                    if(data != null && data.getExtras() != null) {
                        String cardno = data.getExtras().getString("cardno");
                        String operation = data.getExtras().getString("operation");
                        // Both values are required; if either is empty the result is dropped and
                        // this screen stays open.
                        if(!TextUtils.isEmpty(cardno) && !TextUtils.isEmpty(operation)) {
                            Intent intent = new Intent();
                            intent.putExtra("cardno", cardno);
                            intent.putExtra("operation", operation);
                            // Relays the child's card number and operation unchanged to whatever
                            // started this activity, then finishes so control returns there.
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
