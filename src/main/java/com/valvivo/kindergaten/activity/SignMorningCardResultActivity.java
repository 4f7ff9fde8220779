/*
 * Shows the confirmation screen after a morning check-in, filling in the name, class and check-in
 * time for the account held by the shared AppServer instance. onCreate loads the layout, binds the
 * views, reads the account, then sets up the navigation bar and fills the labels; the back button
 * closes the screen.
 */
package com.valvivo.kindergaten.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.bean.AccountInfo;
import com.valvivo.kindergaten.net.AppServer;
import com.valvivo.kindergaten.util.TimeUtil;

public class SignMorningCardResultActivity extends BaseActivity implements View.OnClickListener{
    private AccountInfo accountInfo;
    @ViewInject(R.id.tv_signname)
    TextView tv_signname;
    
    @ViewInject(R.id.tv_signcname)
    TextView tv_signcname;
    
    @ViewInject(R.id.tv_signtime)
    TextView tv_signtime;
    
    @ViewInject(R.id.navigation_title)
    TextView tv_title;
    @ViewInject(R.id.navigation_left_btn)
    ImageView left_btn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signmorningcardresult);
        
        // Must run after setContentView so the annotated fields bind to the loaded layout, and
        // before initView and initDate, which use those fields.
        ViewUtils.inject(this);
        accountInfo = AppServer.getInstance().getAccountInfo();
        initView();
        initDate();
    }
    
    @Override  
    protected void onDestroy() {  
        super.onDestroy();  
    } 

    private void initDate() {
        // With no account, all three labels keep their layout defaults.
        if(null != accountInfo) {
            tv_signname.setText("姓名："+accountInfo.getRealname());
            tv_signcname.setText("班级："+accountInfo.getCname());
            // The time is read when the screen is built, not taken from the account.
            tv_signtime.setText("签到时间："+TimeUtil.getYMDHMSS());
        }
    }

    public void initView() {
        left_btn.setVisibility(View.VISIBLE);
        left_btn.setOnClickListener(this);
        tv_title.setText("签到成功");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.navigation_left_btn:
            // Closes this screen.
            finish();
            break;
        default:
            break;
        }
    }

}
