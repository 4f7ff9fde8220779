/*
 * Announces children leaving a kindergarten by voice and keeps a live list of who has left, per
 * class and overall. A one-second Timer posts message 1 to a Handler. On every fifth tick that
 * Handler starts loadData, which runs loadDataImp on an AsyncTask. loadDataImp fetches the class
 * roster and the child roster once each, then polls the leave records on every call. New leave
 * records queue a chime and each child's name twice into list_to_tts, and the handler speaks one
 * entry per tick when the engine is idle. After each load the lists are copied into the adapters,
 * and once request_exit is set, loading and UI updates stop.
 */
package com.valvivo.kindergaten.SceneLeaveSchool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.SceneUtls.NetService;
import com.valvivo.kindergaten.activity.LeftSchoolActivity;
import com.valvivo.kindergaten.adapter.leaveschool.LeaveSchoolClassAdapter;
import com.valvivo.kindergaten.adapter.leaveschool.LeaveSchoolClassBean;
import com.valvivo.kindergaten.adapter.leaveschool.LeaveSchoolDetailAdapter;
import com.valvivo.kindergaten.bean.LeaveSchoolBean;
import com.valvivo.kindergaten.net.AppServer;
import com.valvivo.kindergaten.util.AppConfig;
import com.valvivo.kindergaten.util.AppUtils;
import com.valvivo.kindergaten.widget.MyListViewWithScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 离校通知播报的界面
 */
public class LeaveSchoolNotifyActivity extends BaseActivity {
    /**
     * Static reference to the live screen, set in onCreate and cleared on exit, so forceQuit can
     * reach it without holding an instance.
     */
    static LeaveSchoolNotifyActivity instance;
    Context me;
    /**
     * Set on every exit path; the background load and the post-load UI update check it and stop
     * early, so no response updates a closing screen.
     */
    boolean request_exit;

    LinearLayout v_no_child;
    //班级离校提示信息
    MyListViewWithScrollView lv_class;
    //孩子信息
    MyListViewWithScrollView lv_children_left;
    LeaveSchoolClassAdapter adapter_class;
    LeaveSchoolDetailAdapter adapter_children;

    //当前离校的孩子
    ArrayList<LeaveSchoolBean> list_children_left;
    //现在离校的孩子字典
    HashMap<Integer, LeaveSchoolBean> dict_children_left = new HashMap<>();
    //所有班级
    ArrayList<LeaveSchoolClassBean> list_class;
    //所有班级的字典
    HashMap<Integer, LeaveSchoolClassBean> dict_classes = new HashMap<>();

    private AudioManager audioManager = null;

    /**
     * Guards loadData so at most one load task runs at a time; it is cleared only in
     * onPostExecute, so a slow request makes later five-second ticks skip rather than stack up.
     */
    boolean is_loading = false;
    //加载数据的错误信息
    String load_error = null;
    /**
     * Sum of children recorded as left across all classes after the last successful leave query;
     * while it is zero the next query asks from midnight instead of from last_notify_time.
     */
    int total_left_count = 0;
    /**
     * Once these two flags are true the rosters are not fetched again for the life of the screen;
     * only the leave records keep being polled.
     */
    boolean is_class_loaded = false;
    boolean is_children_loaded = false;
    int load_wait_second = 0;
    int test_count = 0;

    //tts读信息队列
    ConcurrentLinkedQueue<TtsInfo> list_to_tts = new ConcurrentLinkedQueue<>();
    //tts是否初始化了
    boolean tts_inited;
    //不支持中文
    boolean tts_not_support_chinese;

    /**
     * Stays -1 until SoundPool.load returns an id, and is reset to -1 on release; the chime plays
     * only while it is positive.
     */
    int sound_id = -1;
    /**
     * Watermark in epoch milliseconds: it starts at the creation time and advances to the newest
     * parsed leave time, so only children who left after it are announced.
     */
    long last_notify_time;
    /**
     * False until the first successful leave query; that first batch queues no chime.
     */
    boolean started = false;
    SoundPool sound_pool;
    ImageView iv_back;
    TextView tv_title;

    /**
     * Runs once the engine is ready. tts_inited is set whatever the status is. A missing or
     * unsupported Chinese voice sets the flag that stops the timer handler, after a one-button
     * notice is shown.
     */
    TextToSpeech.OnInitListener tts_init = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            tts_inited = true;
            if (status == TextToSpeech.SUCCESS) {
                int result = tts.setLanguage(Locale.CHINA);
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    tts_not_support_chinese = true;
                    new AlertDialog.Builder(LeaveSchoolNotifyActivity.this).setTitle("提示").setMessage("此手机不支持中文文本转语音！")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }
            }
        }
    };

    //文本转语音
    TextToSpeech tts = new TextToSpeech(AppContext.getInstance(), tts_init, null);

    //定时器
    Timer timer;
    /**
     * Built with the activity on its creating thread, so each tick posted from the timer's worker
     * thread is handled here, where loading is started and the speech queue is drained.
     */
    Handler timer_handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            int msgId = msg.what;
            switch (msgId) {

                case 1:
                    // The block runs unless the engine has initialised and reported Chinese
                    // unsupported; before initialisation it still counts and loads, but the drain
                    // condition below leaves the queue untouched.
                    if (!tts_inited || !tts_not_support_chinese) {
                        load_wait_second++;
                        // Example: ticks arrive once a second, so the counter goes 1 to 5, and on
                        // the fifth tick it resets and a load starts; the very first load comes
                        // from onCreate instead.
                        if (load_wait_second >= 5) {
                            //每5s加载一次数据
                            load_wait_second = 0;
                            loadData();
                        }

                        // Only one entry is taken per tick, and only when nothing is being spoken,
                        // so QUEUE_FLUSH below does not cut a name short and the two copies of a
                        // name are heard one after the other.
                        if (tts_inited && !tts_not_support_chinese && list_to_tts.size() != 0 && !tts.isSpeaking()) {
                            TtsInfo ti = list_to_tts.poll();
                            if (ti == null)
                                return;
                            // Marker for the chime queued ahead of a batch of names; it uses up
                            // its own tick and speaks nothing.
                            if (ti.name.equals("dingdongb")) {
                                // sound_id stays -1 if the SoundPool could not be created, so a
                                // failed setup just skips the chime.
                                if (sound_id > 0) {
                                    AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                    //最大音量
                                    int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                    //当前音量
                                    int vol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                    //计算得到播放音量
                                    float valf = (float) vol / max;
                                    // Example: a music volume of 6 out of a maximum of 15 gives
                                    // 0.4 on both channels, so the chime follows the level set
                                    // with the volume keys, and a volume of zero makes it silent.
                                    sound_pool.play(sound_id, valf, valf, 0, 0, 1f);
                                }
                                return;
                            }

                            // An entry with this name is dropped without speaking, using up one
                            // tick.
                            if (ti.name.equals("slient")) {
                                return;
                            }

                            try {
                                String info = String.format("%s", ti.name);
                                tts.setPitch(1.0f);
                                // Exceptions thrown by the engine are caught and logged, so the
                                // tick handling keeps running.
                                tts.speak(info, TextToSpeech.QUEUE_FLUSH, null);
                            } catch (Exception ex) {
                                Log.e("tts speak fail", ex.getMessage());
                            }
                        }
                    }
                    break;
            }
        }
    };
    //每秒调用一次
    TimerTask timer_task = new TimerTask() {
        @Override
        public void run() {
            // Runs on the Timer's own thread, so it only posts message 1 to the handler, which
            // does the real work.
            Message message = new Message();
            message.what = 1;
            timer_handler.sendMessage(message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_school_notify);

        me = this;
        instance = this;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        initView();
        // The lists start empty and the adapters get copies of them, so the list views are valid
        // before the first response arrives.
        list_children_left = new ArrayList<>();
        list_class = new ArrayList<>();
        adapter_class.setmList(new ArrayList<>(list_class));
        adapter_children.setmList(new ArrayList<>(list_children_left));
        //加载班级
        last_notify_time = System.currentTimeMillis();
        loadData();

        String brand = Build.BRAND;

        try {
            // One stream of the system stream type. If construction or loading throws, the error
            // is swallowed and sound_id keeps -1, so the screen works without a chime.
            sound_pool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
            sound_id = sound_pool.load(this, R.raw.dingdong, 1);
        } catch (Exception ex) {

        }


        timer = new Timer();
        // The first tick fires at once, then one every 1000 ms until clear cancels the timer.
        timer.schedule(timer_task, 0, 1000);
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first; the flag and clear then stop the timer and the audio,
        // and onDestroy reaches clear again later.
        super.onBackPressed();

        request_exit = true;
        //停止定时器和销毁其它资源
        clear();
        instance = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //停止定时器和销毁其它资源
        clear();
    }

    /**
     * Shared teardown, reached from back press, the exit dialog, forceQuit and onDestroy. Once it
     * has run, the TTS engine is shut down and the cancelled Timer cannot schedule again, so
     * announcing resumes only with a new screen.
     */
    void clear() {
        request_exit = true;

        //停止定时器
        timer.cancel();

        //关闭tts
        tts.stop();
        tts.shutdown();
        if (sound_pool != null) {
            sound_pool.release();
            sound_id = -1;
        }
    }

    /**
     * Lets other code close the screen through the static reference: it tears down first, then
     * runs the back-press path, which finishes the activity.
     */
    public static void forceQuit() {
        if (instance != null) {
            instance.clear();
            instance.onBackPressed();
            instance = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Volume keys are consumed here and change the music stream, the one the chime's volume ratio
     * is read from; all other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                //调高声音
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                result = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                //调低声音
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    /**
     * 视图初始化
     */
    void initView() {
        tv_title = (TextView) findViewById(R.id.header_title);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Calendar.MONTH is zero-based, so month 0 is shown as 1 in the title.
        int Month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String currentYmdTime = Month + "月" + day + "日";
        tv_title.setText(currentYmdTime + "  离园播报  ");
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        iv_back = (ImageView) findViewById(R.id.left_btn);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askExit();
            }
        });

        // Tapping a class row starts LeftSchoolActivity. The tapped bean is handed over through
        // LeaveClassHelper.current_class, and the bundle put on the intent carries no extras.
        lv_class = (MyListViewWithScrollView) findViewById(R.id.leave_school_class_detail_ml);
        lv_class.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                LeaveSchoolClassBean bean = (LeaveSchoolClassBean) parent.getAdapter().getItem(position);
                Intent intent = new Intent(LeaveSchoolNotifyActivity.this, LeftSchoolActivity.class);
                Bundle bundle = new Bundle();
                LeaveClassHelper.current_class = bean;
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        lv_children_left = (MyListViewWithScrollView) findViewById(R.id.leave_school_child_detail_ll);
        v_no_child = (LinearLayout) findViewById(R.id.show_no_child_leave_ll);
        adapter_class = new LeaveSchoolClassAdapter(this);
        lv_class.setAdapter(adapter_class);
        adapter_children = new LeaveSchoolDetailAdapter(this);
        adapter_children.setType("fromLeave");
        lv_children_left.setAdapter(adapter_children);
    }

    /**
     * Confirming runs the same teardown as back press and finishes the screen; cancelling only
     * closes the dialog, so announcing continues.
     */
    void askExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确认退出吗？");
        builder.setTitle("退出会停止离园语音播报");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                request_exit = true;
                //停止定时器和销毁其它资源
                clear();
                instance = null;
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * 每5s调用一次，用于更新数据
     */
    void loadData() {
        // Calls that arrive while a load is running return without doing anything; the flag drops
        // only after the UI update.
        if (!is_loading) {
            is_loading = true;
            AsyncTask load_task = new AsyncTask() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    if (!request_exit) {
                        // The loading dialog appears only while a roster is still missing, so the
                        // five-second refreshes after startup run without it.
                        if (!is_class_loaded || !is_children_loaded)
                            showProgressLoadingDialog("加载中...");
                    }
                }

                @Override
                protected Object doInBackground(Object[] objects) {
                    if (!request_exit)
                        loadDataImp();
                    return null;
                }

                @Override
                protected void onPostExecute(Object result) {
                    super.onPostExecute(result);
                    is_loading = false;
                    // This also runs after a failed request, so is_loading is cleared and the next
                    // fifth tick retries.
                    dismissProgressLoadingDialog();
                    if (!request_exit) {
                        // the lists change on the loading thread; the adapters show a copy taken here
                        adapter_class.setmList(new ArrayList<>(list_class));
                        adapter_children.setmList(new ArrayList<>(list_children_left));
                        // The empty-state panel is shown while no child has been recorded as left.
                        if (list_children_left.size() == 0) {
                            v_no_child.setVisibility(View.VISIBLE);
                        } else {
                            v_no_child.setVisibility(View.GONE);
                        }

                        // load_error is written on the loading thread by the failed request and
                        // read here once the task is done.
                        if (load_error != null) {
                            showToast(load_error);
                        }
                    }
                }
            };
            load_task.execute(0);
        }
    }

    /**
     * Runs on the loading thread in up to three stages: the class roster once, the child roster
     * once, then the leave query on every call. A failed request sets load_error and returns
     * false, and leaves its loaded flag unset, so that stage is retried on the next load.
     */
    boolean loadDataImp() {
        Log.i("leave school", "timer load data");
        load_error = null;
        //获取班级属性
        if (!is_class_loaded) {
            String url;
            NetService ns = new NetService();
            //获取用户id
            int uid = AppServer.getInstance().getAccountInfo().getUid();
            String suid = "" + String.valueOf(uid);
            //取出当前幼儿园ID
            int kid = AppServer.getInstance().getAccountInfo().getKid();
            String skid = "" + String.valueOf(kid);
            // The request key is generated from the user id and the kindergarten id; the later
            // requests add the joined class ids.
            String key = ns.genKey(suid, skid);

            HashMap<String, String> dict = new HashMap<String, String>();
            dict.put("userid", suid);
            dict.put("kid", skid);
            dict.put("client", "1");
            dict.put("appver", AppUtils.getVersionName());
            dict.put("key", key);
            //获取各班级名称
            url = AppConfig.MC_URL + "getClasses";
            boolean ret = ns.post(url, dict);
            if (!ret) {
                load_error = ns.error;
                return false;
            }

            // The flag is set as soon as the request succeeds, before parsing and before the exit
            // check.
            is_class_loaded = true;
            if (request_exit)
                return false;

            ArrayList<Object> list = (ArrayList<Object>) ns.dict_result.get("result");
            for (Object classObj : list) {
                LinkedTreeMap<String, Object> dict_class = (LinkedTreeMap<String, Object>) classObj;
                // Gson reads JSON numbers in untyped maps as Double, so ids are cast to Double and
                // narrowed with intValue.
                Double cidDouble = (Double) dict_class.get("cid");
                Integer cid = cidDouble.intValue();
                String cname = (String) dict_class.get("cname");
                LeaveSchoolClassBean ci = new LeaveSchoolClassBean();
                ci.setCid(cid);
                ci.setCname(cname);
                ci.setHasLeavedCount(0);
                ci.setNoLeavedCount(0);
                list_class.add(ci);
                // dict_classes lets the child roster and the leave records find their class by id.
                dict_classes.put(cid, ci);
            }
        }

        //组装班级id列表
        if (!is_children_loaded) {
            NetService ns = new NetService();

            int uid = AppServer.getInstance().getAccountInfo().getUid();
            String suid = "" + String.valueOf(uid);

            int kid = AppServer.getInstance().getAccountInfo().getKid();
            String skid = "" + String.valueOf(kid);

        /*班级id以逗号分割*/
            StringBuffer sb = new StringBuffer();
            for (LeaveSchoolClassBean ci : list_class) {
                if (sb.length() > 0)
                    sb.append(",");
                sb.append(ci.getCid());
            }
            // Example: classes with ids 3, 7 and 12 give "3,7,12"; with no classes the string is
            // empty.
            String cids = sb.toString();
            String key = ns.genKey(suid, skid, cids);

            HashMap<String, String> dict = new HashMap<String, String>();
            dict.put("userid", suid);
            dict.put("kid", skid);
            dict.put("cids", cids);
            dict.put("client", "1");
            dict.put("appver", AppUtils.getVersionName());
            dict.put("key", key);

            String url;
            /*********获取各班级所有儿童信息*********/
            url = AppConfig.MC_URL + "GetChildren";
            boolean ret = ns.post(url, dict);
            if (!ret) {
                load_error = ns.error;
                return false;
            }

            is_children_loaded = true;
            if (request_exit)
                return false;

            ArrayList<Object> list = (ArrayList<Object>) ns.dict_result.get("result");
            for (Object childObj : list) {
                LinkedTreeMap<String, Object> dict_child = (LinkedTreeMap<String, Object>) childObj;
                Double cidDouble = (Double) dict_child.get("cid");
                Integer cid = cidDouble.intValue();
                Double useridDouble = (Double) dict_child.get("userid");
                Integer child_id = useridDouble.intValue();
                String child_name = (String) dict_child.get("username");
                String avater = (String) dict_child.get("avater");
                LeaveSchoolBean child = new LeaveSchoolBean();
                child.setCid(cid);
                child.setUid(child_id);
                child.setNick(child_name);
                child.setAvatar(avater);
                // Children whose class id is not in dict_classes are left out of the roster.
                LeaveSchoolClassBean ci = dict_classes.get(cid);
                if (ci != null)
                    ci.dict_children.put(child_id, child);
            }
        }
        // Once both rosters are loaded, this leave query is the only request made on each call.
        NetService ns = new NetService();

        int uid = AppServer.getInstance().getAccountInfo().getUid();
        String suid = "" + String.valueOf(uid);

        int kid = AppServer.getInstance().getAccountInfo().getKid();
        String skid = "" + String.valueOf(kid);

    /*班级id以逗号分割*/
        StringBuffer sb = new StringBuffer();
        for (LeaveSchoolClassBean ci : list_class) {
            if (sb.length() > 0)
                sb.append(",");
            sb.append(ci.getCid());
        }
        String cids = sb.toString();
        String key = ns.genKey(suid, skid, cids);

        HashMap<String, String> dict = new HashMap<String, String>();
        dict.put("userid", suid);
        dict.put("kid", skid);
        dict.put("cids", cids);
        dict.put("client", "1");
        dict.put("appver", AppUtils.getVersionName());
        dict.put("key", key);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
        String today = sdf.format(new Date());
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String day = sdf1.format(last_notify_time);
        // While no leave is recorded, lastdate is today's date followed by the literal 00:00:00
        // that the pattern copies, so the whole day is fetched; after that it is the watermark
        // formatted to the second.
        if (total_left_count == 0)
            dict.put("lastdate", today);
        else
            dict.put("lastdate", day);

        String url;
        /*********获取儿童离校信息*********/
        url = AppConfig.MC_URL + "getLeaveSchoolChildren";
        boolean ret = ns.post(url, dict);
        if (!ret) {
            load_error = ns.error;
            return false;
        }

        if (request_exit)
            return false;

    /*解析返回的信息*/
        LeaveSchoolClassBean current_class = null;
        StringBuilder sb_children = new StringBuilder();

        ArrayList<Object> list = (ArrayList<Object>) ns.dict_result.get("result");
        // The first successful query after opening queues no chime, though names newer than the
        // watermark are still queued.
        if (!started) {
            started = true;
        } else if (list.size() > 0) {
            TtsInfo ti = new TtsInfo();
            ti.name = "dingdongb";
            list_to_tts.add(ti);
        }
        // The watermark is copied before the loop, so every record newer than the old value is
        // announced even as last_notify_time moves forward. Example: a watermark of 10:00 with
        // records at 10:05 and then 10:03 announces both and leaves the watermark at 10:05.
        long notified = last_notify_time;
        for (Object childObj : list) {
            LinkedTreeMap<String, Object> dict_child = (LinkedTreeMap<String, Object>) childObj;
            Integer cid = ((Double) dict_child.get("cid")).intValue();
            Integer child_id = ((Double) dict_child.get("userid")).intValue();
            String child_name = (String) dict_child.get("username");
            String out_time = (String) dict_child.get("outtime");
            String cname = (String) dict_child.get("cname");
            // A server time with a T between date and time becomes the space-separated form sdf1
            // parses. If parsing still fails, the exception is swallowed: the child is listed but
            // not announced, and the watermark stays put.
            out_time = out_time.replace("T", " ");

            try {
                Date mytime = sdf1.parse(out_time);
                Long ticks = mytime.getTime();
                if (ticks > notified) {
                    last_notify_time = Math.max(last_notify_time, ticks);
                    if (sb_children.length() > 0)
                        sb_children.append(", ");
                    sb_children.append(child_name);
                    TtsInfo ti = new TtsInfo();
                    ti.name = child_name;
                    //名字播报两遍
                    list_to_tts.add(ti);
                    // The same entry is queued twice, so each name is spoken twice on separate
                    // ticks.
                    list_to_tts.add(ti);
                }
            } catch (Exception ex) {
            }

            LeaveSchoolBean child = new LeaveSchoolBean();
            child.setCid(cid);
            child.setUid(child_id);
            child.setNick(child_name);
            child.setDate(out_time);
            child.setIsLeave(1);
            child.setCname(cname);

            // A child reported again replaces its old entry, so each child id appears once in the
            // list and the newest report sits on top.
            if (dict_children_left.containsKey(child_id)) {
                LeaveSchoolBean bean = dict_children_left.get(child_id);
                dict_children_left.remove(child_id);
                if (list_children_left.contains(bean)) {
                    list_children_left.remove(bean);
                }
            }
            //增加离校的孩子，按班级id找到相应的班级，设置成离校状态并增加离校人数
            list_children_left.add(0, child);
            dict_children_left.put(child_id, child);

            int icid = cid;
            // Consecutive records from the same class reuse the cached class instead of looking it
            // up again.
            if (current_class == null || current_class.getCid() != icid) {
                current_class = dict_classes.get(cid);
            }

            if (current_class != null) {
                // IncLeftCount runs for every record, but the counts are overwritten below from
                // the map sizes, so repeated reports do not inflate them.
                current_class.IncLeftCount();
                current_class.dict_children_left.put(child_id, child);
                LeaveSchoolBean bean = current_class.dict_children.get(child_id);
                // The avatar is taken from the roster entry, and that roster entry is marked as
                // left.
                if (bean != null) {
                    child.setAvatar(bean.getAvatar());
                    bean.is_left = true;
                }
            }
        }

        if (sb_children.length() > 0) {
            Log.d("post tts ", sb_children.toString());
        }

        // The total is rebuilt from scratch on each call from the per-class maps.
        total_left_count = 0;

        for (LeaveSchoolClassBean ci : list_class) {
            int total = ci.dict_children.size();
            int rest = total - ci.dict_children_left.size();
            total_left_count += ci.dict_children_left.size();
            // Left children who are not on the class roster can push the left count past the
            // total. Example: 20 on the roster and 22 left gives -2, which is shown as 0.
            if (rest < 0)
                rest = 0;
            ci.setHasLeavedCount(ci.dict_children_left.size());
            ci.setNoLeavedCount(rest);
        }

        return true;
    }

    /**
     * Queue entry holding either a child's name to speak or a marker name that the handler treats
     * specially.
     */
    class TtsInfo {
        public String name;
    }
}
