/*
 * Screen for adding a child account. Its form collects the account, real name, optional phone,
 * birthday, sex and class, checks them in a fixed order and sends them through AppServer.addChild.
 * The class id comes from the intent extras, from the only class in the contacts, or from a
 * picker, and 0 means none was chosen. Leaving the account field queries the server and warns if
 * the account already exists. After a successful add, RESULT_OK is set and the screen closes.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.AppManager;
import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.bean.AccountInfo;
import com.valvivo.kindergaten.bean.Classe;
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
 * The annotated views stay null until ViewUtils.inject runs in onCreate.
 */
public class AddChildActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.left_btn)
    ImageView left_btn;

    @ViewInject(R.id.header_title)
    TextView header_title;

    @ViewInject(R.id.edt_accout)
    EditText edt_accout;

    @ViewInject(R.id.edt_realname)
    EditText edt_realname;

    @ViewInject(R.id.edt_phonenumber)
    EditText edt_phonenumber;

    @ViewInject(R.id.tv_sex)
    EditText tv_sex;

    @ViewInject( R.id.tv_selector_class)
    EditText tv_selector_class;

    @ViewInject(R.id.tv_birthday)
    EditText tv_birthday;

    @ViewInject(R.id.rl_sex)
    RelativeLayout rl_sex;
    @ViewInject(R.id.rl_selector_class)
    RelativeLayout rl_selector_class;
    @ViewInject(R.id.rl_birthday)
    RelativeLayout rl_birthday;

    @ViewInject(R.id.ll_createaccout)
    LinearLayout ll_createaccout;

    @ViewInject(R.id.iv_arrow2)
    ImageView iv_arrow2;
    private String[] relation_name = {"爸爸", "妈妈", "爷爷", "奶奶", "外公", "外婆", "叔叔", "阿姨"};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addchild);
        // Must follow setContentView so the views exist, and must precede initView, which uses
        // them.
        ViewUtils.inject(this);
        initView();
    }
    /**
     * Both come from the launching intent; Bundle.getInt gives 0 when "cid" is absent, and the
     * code treats 0 as no class passed in.
     */
    private int intentCid;
    private String className;
    private void initView() {

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            intentCid = intent.getExtras().getInt("cid");
            className = intent.getExtras().getString("myclass");
        }
        left_btn.setVisibility(View.VISIBLE);
        header_title.setText("添加小朋友");

        left_btn.setOnClickListener(this);
        rl_sex.setOnClickListener(this);
        rl_selector_class.setOnClickListener(this);
        rl_birthday.setOnClickListener(this);
        ll_createaccout.setOnClickListener(this);
        List<Classe> classlist =AppContext.getInstance()
                .getContacts().getClasses();
        // With exactly one class there is nothing to choose, so it is filled in and the picker
        // arrow is hidden.
        if (classlist != null && classlist.size() == 1) {
            tv_selector_class.setText(classlist.get(0).getCname());
            cid = classlist.get(0).getCid();
            iv_arrow2.setVisibility(View.INVISIBLE);
        }
        // A class passed by the caller takes priority over the single-class default, replacing
        // both the id and the label.
        if (intentCid != 0 && !TextUtils.isEmpty(className)) {
            cid=intentCid;
            tv_selector_class.setText(className);
        }
        edt_accout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                if (!hasFocus) {
                    // The check runs on every loss of focus, even when the field is empty, and
                    // only warns; it never blocks the later submit.
                    AppServer.getInstance().checkAccountV2(0,((EditText) v).getText().toString(),
                            new OnAppRequestListener() {
                                @Override
                                public void onAppRequest(int code, String message, Object obj) {
                                    try {
                                        // On code 0 obj is read as JSON text, and exist equal to 1
                                        // means the account is taken.
                                        if (code ==0){
                                            JSONObject object = new JSONObject(obj.toString());
                                            int exist = object.getInt("exist");
                                            if (exist == 1) {
                                                new AlertDialog.Builder(AddChildActivity.this).setTitle("此帐号已被注册").setPositiveButton("确定",null).show();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                }
            }

        });
    }

    @Override
    public void onClick(View v) {
        Log.e("AddChildActivity", "into onClick");
        switch (v.getId()) {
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
                // An empty string leaves no date to parse, so the picker opens at today.
                chooceBirthday("");
                break;
            case R.id.ll_createaccout:
                addChildInfo();


                break;

            default:
                break;
        }
    }

    //发送添加请求
    private void addChildInfo() {
        Log.e("AddChildActivity", "into addChildInfo");
        String account = edt_accout.getText().toString();
        String username = edt_realname.getText().toString();
        String mobile = edt_phonenumber.getText().toString();
        String birthday = tv_birthday.getText().toString();
        String sixtext = tv_sex.getText().toString();

        // Checks stop at the first failing field. The phone may be left empty but, when given,
        // must pass StringUtils.isAllNumber.
        if (TextUtils.isEmpty(account)) {
            edt_accout.setError("请输入账号");
            return;
        } else if (TextUtils.isEmpty(username)) {
            edt_realname.setError("请输入姓名");
            return;
        } else if (!TextUtils.isEmpty(mobile) && !StringUtils.isAllNumber(mobile)) {
            edt_phonenumber.setError("请输入正确的联系电话");
            return;
        } else if (TextUtils.isEmpty(birthday)) {
            showToast("请选择生日");
            return;
        } else if (TextUtils.isEmpty(sixtext)) {
            showToast("请选择性别");
            return;
        } else {
            String gender = "";
            // Maps the label to the server's gender code: "男" sends "3", "女" sends "2", and any
            // other text leaves it empty.
            if (!TextUtils.isEmpty(sixtext) && sixtext.equals("男")) {
                gender = "3";
            } else if (!TextUtils.isEmpty(sixtext) && sixtext.equals("女")) {
                gender = "2";
            }

            AccountInfo info = AppServer.getInstance().getAccountInfo();
            int kid = info.getKid();
            int douserid = info.getUid();
            // cid is still 0 when no class was set, so that case also stops here with the same
            // message as a missing login.
            if (kid == 0 || douserid == 0 || cid == 0) {
                showToast("您资料不正确，重新登录试试");
                return;
            } else {
                newChildAccount(kid, douserid, cid, account, username, mobile, birthday, gender);
            }
        }
    }

    private void newChildAccount(int kid, int douserid, int cid, String account, String username, String mobile, String birthday, String gender) {
        // The loading dialog is cancelled in the callback on both success and failure.
        showLoadingDialog("正在处理...");
        AppServer.getInstance().addChild(kid, douserid, cid, account, username, mobile, birthday, gender,
                new OnAppRequestListener() {
                    @Override
                    public void onAppRequest(int code, String message, Object obj) {
                        cancelLoadingDialog();
                        if (code == 0) {
                            showToast("新增成功");
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            // Shows the server's message, or a default text when it is empty.
                            showCenterToast(TextUtils.isEmpty(message) ? "添加失败" : message);
                        }
                    }
                });
    }

    // 选择生日
    private void chooceBirthday(String birthday) {

        int defaultYear = 0, defaultMonth = 0, defaultDay = 0;

        // Splits a date only when StringUtils counts exactly two "-" in it, for example
        // "2015-03-07" becomes "2015", "03" and "07".
        if (birthday != null && !birthday.equals("")
                && (StringUtils.getStringNumbersNoTogether(birthday, "-")==2)
                && birthday.lastIndexOf("-") < birthday.length()) {
            UtilsLog.i("AddChildActivity", "生日格式合法:" + birthday);
            String defaultYearString = birthday.substring(0, birthday.indexOf("-"));
            String defaultMonthString = birthday.substring(birthday.indexOf("-") + 1,birthday.lastIndexOf("-"));
            String defaultDayString = birthday.substring(birthday.lastIndexOf("-") + 1);
            try {
                String handedStringYear = StringUtils.deleteBeginString(defaultYearString,"0");
                // The year is kept only if four characters remain after deleteBeginString,
                // otherwise it stays 0.
                if (handedStringYear.length() == 4) {
                    defaultYear = Integer.parseInt(handedStringYear);
                }
                defaultMonth = Integer.parseInt(StringUtils.deleteBeginString(defaultMonthString, "0"));
                defaultDay = Integer.parseInt(StringUtils.deleteBeginString(defaultDayString, "0"));
            } catch (Exception e) {
                UtilsLog.i("AddChildActivity", "解析出错 cause: " + e.getCause() + ", message: " + e.getMessage());

            }

        }

        // If any part is still 0, the whole default becomes today's date. Calendar.MONTH counts
        // from 0, so 1 is added here and removed again when the month goes to the dialog.
        if (defaultYear == 0 || defaultMonth == 0 || defaultDay == 0) {
            Calendar mycalendar = Calendar.getInstance();
            defaultYear = mycalendar.get(Calendar.YEAR);
            defaultMonth = mycalendar.get(Calendar.MONTH)+1;
            defaultDay = mycalendar.get(Calendar.DAY_OF_MONTH);
        }

        MyDatePickerDialog datePicker = new MyDatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear counts from 0, and month and day are padded to two digits,
                        // so year 2015, monthOfYear 2, day 7 gives "2015-03-07", the same form the
                        // parser above reads.
                        String month = "";
                        if (monthOfYear + 1 < 10) {
                            month = "0" + (monthOfYear + 1);
                        } else {
                            month = "" + (monthOfYear + 1);
                        }
                        String birthday = year + "-" + month + "-";
                        if (dayOfMonth < 10) {
                            birthday += "0" + dayOfMonth;
                        } else {
                            birthday += "" + dayOfMonth;
                        }
                        tv_birthday.setText(birthday);
                    }
                },
                defaultYear,
                (defaultMonth - 1),
                defaultDay);
        datePicker.show();

    }

    // 选择班级
    private int cid = 0;// 班级id

    private void chooceClass() {
        // A class passed by the caller is fixed, so no picker is shown.
        if (intentCid != 0) {
            cid=intentCid;
        }else {
            final List<Classe> classlist = AppContext.getInstance()
                    .getContacts().getClasses();
            ArrayList<String> Numlist = new ArrayList<String>();
            // The list opens only for two or more classes: one class was already filled in by
            // initView, and with none, nothing happens.
            if (classlist != null && classlist.size() > 1) {
                for (int i = 0; i < classlist.size(); i++) {
                    Numlist.add(classlist.get(i).getCname());
                }
                String[] items = new String[Numlist.size()];
                Numlist.toArray(items);
                showDialogItems(items, null, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses which only when it indexes into the list.
                        if (classlist.size() != 0 && classlist.size() > which) {
                            String selectCname = classlist.get(which).getCname();
                            cid = classlist.get(which).getCid();
                            tv_selector_class.setText(selectCname);
                        }
                    }
                });
            }
        }

    }

    // 选择性别
    private void chooceSex() {
        final String[] sexs = {"男", "女"};
        // Preselects the current label in the dialog, defaulting to the first item when the field
        // is empty.
        int select = 0;
        String sixtext = tv_sex.getText().toString();
        if (!TextUtils.isEmpty(sixtext) && sixtext.equals("男")) {
            select = 0;
        } else if (!TextUtils.isEmpty(sixtext) && sixtext.equals("女")) {
            select = 1;
        }
        showDialog("性别", sexs, new DialogInterface.OnClickListener() {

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
                    default:
                        break;
                }
            }
        }, select);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the screen and the event still goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hands this activity to AppManager's finishActivity once it is destroyed.
        AppManager.getAppManager().finishActivity(this);
    }
}
