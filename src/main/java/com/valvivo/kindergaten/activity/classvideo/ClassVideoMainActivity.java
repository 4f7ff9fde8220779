/*
 * Shows one class's video list, page by page, and handles playing, renaming, deleting, downloading
 * and uploading those videos. Pages come from AppServer.getVideos using the nextID cursor and are
 * added to videoList. The callback then posts messages to mHandler, which updates the reload panel
 * first and then binds or refreshes the adapter. Upload progress arrives as AppEvent objects on
 * EventBus: type 39 binds UploadClassVideosService and starts it, 35 and 36 drive the progress
 * bar, 40 unbinds and 43 reloads from the first page. EventBus and the connectivity receiver are
 * registered in onCreate and released in onDestroy.
 */
package com.valvivo.kindergaten.activity.classvideo;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duanqu.qupai.android.app.QupaiDraftManager;
import com.google.common.io.Files;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.AppManager;
import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.activity.EditActivity;
import com.valvivo.kindergaten.activity.PublicReleaseShowActivity;
import com.valvivo.kindergaten.activity.VideoSelectedActivity;
import com.valvivo.kindergaten.adapter.ClassVideoMainAdapter;
import com.valvivo.kindergaten.bean.AccountInfo;
import com.valvivo.kindergaten.bean.RecordResult;
import com.valvivo.kindergaten.bean.VideoBean;
import com.valvivo.kindergaten.download.dbcontrol.FileHelper;
import com.valvivo.kindergaten.download.ui.VideoDownLoadActivity;
import com.valvivo.kindergaten.net.AppServer;
import com.valvivo.kindergaten.net.OnAppRequestListener;
import com.valvivo.kindergaten.net.OnAppRequestListenerFriend;
import com.valvivo.kindergaten.player.PLVideoTextureActivity;
import com.valvivo.kindergaten.receive.AppEvent;
import com.valvivo.kindergaten.service.UploadClassVideosService;
import com.valvivo.kindergaten.util.AppConfig;
import com.valvivo.kindergaten.util.AppUtils;
import com.valvivo.kindergaten.util.FileUtils;
import com.valvivo.kindergaten.util.MediaUtil;
import com.valvivo.kindergaten.util.UtilsLog;
import com.valvivo.kindergaten.util.ViewUtil;
import com.valvivo.kindergaten.widget.xlist.XListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * describe : 班级视频主界面
 */
public class ClassVideoMainActivity extends BaseActivity implements AdapterView.OnItemClickListener, ClassVideoMainAdapter.onClickListener, XListView.IXListViewListener {

    /**
     * These views are filled by ViewUtils.inject(this) in onCreate, so nothing may touch them
     * before that call.
     */
    @ViewInject(R.id.header_title)
    TextView header_tv;

    @ViewInject(R.id.right_tv)
    TextView right_tv;

    @ViewInject(R.id.left_btn)
    ImageView left_iv;

    @ViewInject(R.id.class_video_listview)
    XListView class_video_lv;

    /**
     * This is the text inside the inflated empty view; initView picks its wording by account role.
     */
    private TextView empty_tv;

    /**
     * Starts false and becomes true on the first successful page; no branch sets it back to false,
     * so the reload panel only reappears if no request has ever succeeded.
     */
    private boolean isLoadSuccess = false;

    private AccountInfo accountInfo;

    /**
     * True while a list request is in flight; only the reload button checks it, and onLoadMore
     * does not.
     */
    private boolean isLoading = false;

    /**
     * Static, so it is shared by every instance of this screen. initView only overwrites it when
     * the launching intent has extras, and a missing key gives 0, which blocks every server call
     * here.
     */
    public static int cid;

    /**
     * Paging cursor sent to getVideos; -1 is the value used for the first page, both at start and
     * when event 43 restarts the list. Each success replaces it with the server's nextid, and
     * onLoadMore treats 0 as the last page.
     */
    private int nextID = -1;

    /**
     * The same list object is handed to the adapter, so removals and title edits here take effect
     * after notifyDataSetChanged.
     */
    private List<VideoBean> videoList = new ArrayList<>();

    private ClassVideoMainAdapter videoAdapter;

    @ViewInject(R.id.reload_data_ll)
    LinearLayout reload_data_ll;

    @ViewInject(R.id.reload_data)
    Button reload_data;

    //显示当前网络状态
    @ViewInject(R.id.network_listener_ll)
    RelativeLayout netCheckRL;
    @ViewInject(R.id.network_listener_tv)
    TextView netCheckTv;
    //网络监听广播
    NetWorkStateReceive mReceiver;
    /**
     * Non-null only between onServiceConnected and unbindCCUploaderService; it also serves as the
     * "bound" flag that decides whether unbindService is called.
     */
    private UploadClassVideosService.UploadBinder uploadVideoBinder;
    /**
     * Set to 1 while progress events arrive and to 3 after a failure event; the retry text only
     * reacts when it is 3.
     */
    private int postStatus;

    @ViewInject(R.id.upload_video_progress_rl)
    RelativeLayout upload_progress_rl;

    @ViewInject(R.id.tv_square_upload)
    TextView tv_progress;

    @ViewInject(R.id.tv_square_upload_continue)
    TextView tv_continue;

    @ViewInject(R.id.pb_square_upload)
    ProgressBar pb_upload;

    private int tipIndex = 0;
    private long currentTime = 0;

    /**
     * Order matters: injection must run before initView touches any view, and registering with
     * EventBus before the first load means upload events are not missed. Every registration made
     * here is undone in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_video);
        ViewUtils.inject(this);

        accountInfo = AppServer.getInstance().getAccountInfo();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initReceiver();
        initView();
    }



    /**
     * 初始化网络状态监听，根据网络状态显示是否可用
     */
    private void initReceiver() {

        // The receiver is an inner class and writes the network banner views directly, so it must
        // stay registered only while the activity lives.
        mReceiver = new NetWorkStateReceive();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, mFilter);
    }

    private void initView() {
        // Without extras, cid keeps whatever an earlier instance stored in the static field.
        if (getIntent().getExtras() != null) {
            cid = getIntent().getIntExtra("intent_cid", 0);
        }

        header_tv.setText("班级视频");
        header_tv.setVisibility(View.VISIBLE);
        left_iv.setVisibility(View.VISIBLE);
        // Role 2 gets no upload entry. Every other role, including a null account, sees "传视频".
        if (accountInfo != null && accountInfo.getRole() == 2) {
            right_tv.setVisibility(View.GONE);
        } else {
            right_tv.setText("传视频");
            right_tv.setVisibility(View.VISIBLE);
        }

        class_video_lv.setOnItemClickListener(this);
        // The empty view is inflated without a parent and then inserted into the list's parent at
        // index 2, so that parent must already hold at least two children or addView throws.
        View emptyView = LayoutInflater.from(this).inflate(R.layout.common_emptyview, null);
        empty_tv = (TextView) emptyView.findViewById(R.id.empty_tv);

        if (accountInfo != null && accountInfo.getRole() == 1) {
            empty_tv.setText("您还没有发布班级视频\n给小朋友传点有趣的视频吧...");
        } else {
            empty_tv.setText("暂无班级视频...");
        }
        ViewGroup parentView = (ViewGroup) class_video_lv.getParent();
        parentView.addView(emptyView, 2);
        class_video_lv.setEmptyView(emptyView);

        // Tapping the no-network banner opens the system Wi-Fi settings.
        netCheckRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent wifiSettingsIntent = new Intent(
                        Settings.ACTION_WIFI_SETTINGS);
                startActivity(wifiSettingsIntent);
                UtilsLog.i("ClassVideoMainActivity", "wifiSettingIntent to settings.WIFI_SETTINGS");
            }
        });

        // Retry asks for no dialog (isFirst false) and no clearing (isFresh false), so a
        // successful page is appended at the current nextID.
        reload_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isLoading) {
                    reload_data.setText("正在加载，请稍等...");
                    getVideos(false, false, false);
                } else {
                    showToast("正在加载数据，请稍后再操作");
                }
            }
        });

        // The listener must be attached before the first request so that stopLoadMore calls in the
        // callback reach a configured list.
        initXListView();
        getVideos(true, false, false);
    }

    private void initXListView() {
        // Only bottom loading is enabled, which is why onRefresh can stay empty.
        class_video_lv.setPullLoadEnable(true);
        class_video_lv.setPullRefreshEnable(false);
        class_video_lv.setXListViewListener(this);
        class_video_lv.pullRefreshing();
        class_video_lv.setDividerHeight(0);//去掉分割线
    }

    /**
     * 获取班级视频列表
     * <p/>
     * isFirst:true首次请求，显示加载对话框
     * isFresh:true时先清空已有列表
     * isLoadMore:true是底部加载更多
     */
    private void getVideos(final boolean isFirst, final boolean isFresh, final boolean isLoadMore) {
        if (isFirst) {
            UtilsLog.i("ClassVideoMainActivity", "isFirst is: true");
            showLoadingDialog("正在加载数据...");
        }

        // Without a user id or a class nothing is requested: isLoading is left unchanged and the
        // dialog is closed.
        if (accountInfo == null || accountInfo.getUid() == 0 || cid == 0) {
            cancelLoadingDialog();
            return;
        }

        // Set only after the guard passes, so an aborted call never leaves the reload button
        // locked.
        isLoading = true;

        // Re-reads the account from AppServer so the request uses the current uid rather than the
        // copy cached in onCreate.
        AccountInfo accountInfo = AppServer.getInstance().getAccountInfo();
        if (accountInfo != null && accountInfo.getUid() != 0 && cid != 0) {
            AppServer.getInstance().getVideos(accountInfo.getUid(), cid, nextID, new OnAppRequestListenerFriend() {
                @Override
                public void onAppRequestFriend(int code, String message, Object obj, int nextid) {
                    if (class_video_lv != null) {
                        class_video_lv.stopLoadMore();
                    }

                    isLoading = false;

                    cancelLoadingDialog();

                    // On success the cursor is taken even if obj is null. isFresh clears the list
                    // only when new rows arrived, so a null payload keeps the old rows. For
                    // example, event 43 sets nextID to -1 and passes isFresh true, so page one
                    // replaces the whole list.
                    if (code == 0) {
                        nextID = nextid;
                        isLoadSuccess = true;
                        if (obj != null) {
                            List<VideoBean> videos = new ArrayList<VideoBean>();
                            videos = (List<VideoBean>) obj;
                            if (isFresh) {
                                if (videoList != null) {
                                    videoList.clear();
                                }
                            }
                            if (videoList != null) {
                                videoList.addAll(videos);
                            }
                        }
                    } else {
                        // On failure isLoadSuccess keeps its old value, so one earlier success
                        // keeps the reload panel hidden.
                        if (!isLoadSuccess) {
                            isLoadSuccess = false;
                        }
                    }

                    if (!isFirst) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                class_video_lv.stopLoadMore();
                            }
                        });
                    }

                    // Message 2 is queued before 1 or 3, so the handler hides or shows the reload
                    // panel before the adapter is bound. Both run on the main thread, whatever
                    // thread the callback came from.
                    mHandler.sendEmptyMessage(2);
                    if (isLoadMore) {
                        mHandler.sendEmptyMessage(3);
                    } else {
                        mHandler.sendEmptyMessage(1);
                    }
                }
            });
        }
    }

    /**
     * The first call creates the adapter over videoList and attaches it. Later calls pass the list
     * to setList only when it has rows, and set isloadData; the boolean argument is not read.
     */
    private void showView(boolean isNeedPositon) {
        if (videoAdapter == null) {
            videoAdapter = new ClassVideoMainAdapter(this, videoList);
            if (class_video_lv != null) {
                videoAdapter.setOnClickListener(this);
                class_video_lv.setAdapter(videoAdapter);
            }
        } else {
            if (videoList != null && videoList.size() != 0) {
                videoAdapter.setList(videoList);
            }
            isloadData = true;
        }
    }

    /**
     * Created without a Looper argument in a field initializer, so it uses the looper of the
     * thread building the activity, the main thread, and every view update it performs runs there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    showView(false);
                    break;
                case 2:
                    refreshReloadView();
                    break;
                case 3:
                    showView(true);
                    break;
            }
        }
    };

    /**
     * Closes the dialog again because this also runs after load-more and retry requests.
     */
    private void refreshReloadView() {
        cancelLoadingDialog();
        if (!isLoadSuccess) {
            reload_data_ll.setVisibility(View.VISIBLE);
            reload_data.setText("重新加载");
        } else {
            reload_data_ll.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {

    }

    /**
     * A cursor of 0 means the server has no more pages. The toast only shows when fewer than 5
     * rows are loaded, and the footer is switched to its end state either way. Any other cursor,
     * for example 20, fetches the next page with isLoadMore true, which makes the handler run
     * showView(true).
     */
    @Override
    public void onLoadMore() {
        if (nextID == 0) {
            if (videoList != null && videoList.size() < 5) {
                showToast("没有更多数据了");
            }
            if (class_video_lv != null) {
                class_video_lv.stopLoadMoreEnd();
            }
        } else {
            getVideos(false, false, true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions are offset by one from videoList indexes, so position 3 reads index 2.
        // Position 0 passes the first check but fails the second and does nothing, while a
        // position past the end shows "数据错误".
        if (videoList != null && videoList.size() > position - 1) {
            if (position - 1 >= 0) {

                //获取download的视频列表，防止查看历史视频的时候没有判断，仍然需要下载
                List<String> fileNames = FileUtils.getFileNameListByFileTypeOnlyDownLoadVideo(FileHelper.getFileDefaultPath(), "mp4");
                if (fileNames != null && fileNames.size() != 0) {
                    String videoTitle = videoList.get(position - 1).getTitle() + ".mp4";
                    if (!TextUtils.isEmpty(videoTitle)) {
                        if (fileNames != null && fileNames.contains(videoTitle)) {
                            AccountInfo info = AppServer.getInstance().getAccountInfo();
                            String userName = "timetree";
                            if (info != null && info.getUid() != 0) {
                                userName += info.getUid();
                            }
                            // The local path is external storage + "/yey/timetree<uid>/video/(" +
                            // filterIDChars(title) + ")" + title; with uid 0 or no account the
                            // folder is just "timetree".
                            String strPathTrue = Environment.getExternalStorageDirectory().toString() + "/yey/" + userName + "/video";
                            String videoPath = strPathTrue + "/(" + FileHelper.filterIDChars(videoTitle) + ")" + videoTitle;
                            Log.e("ClassVideoMainActivity", "播放视频:" + videoPath);
                            startPlayVideo(videoPath);
                            return;
                        } else {
                            Log.e("ClassVideoMainActivity", "播放视频: fileNames is not contains videotitle" + videoTitle);
                        }
                    }

                } else {
                    Log.e("ClassVideoMainActivity", "播放视频: fileNames is empty");
                }

                // Streaming fallback needs a non-empty filename. On Wi-Fi it plays at once, on a
                // mobile network it asks first, and with no network it only shows a toast.
                if (videoList != null && videoList.get(position - 1).getFilename() != null && !videoList.get(position - 1).getFilename().equals("")) {
                    if (AppUtils.isNetworkAvailable(this)) {
                        if (AppUtils.isWifiNetWork(this)) {
                            String videoId = videoList.get(position - 1).getFilename();
                            startPlayVideo(videoId);
                        } else {
                            showDialog("网络连接提醒", "您现在使用的是运营商网络，继续观看可能会被运营商收取流量费用", "我是土豪", new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The row is read from videoList when the button is pressed,
                                    // not when the dialog opened.
                                    String videoId = videoList.get(position - 1).getFilename();
                                    startPlayVideo(videoId);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    }else{
                        showCenterToast("网络不可用，请检查网络设置");
                    }
                } else {
                    showCenterToast("该视频已损坏");
                }
            }
        } else {
            showToast("数据错误");
        }
    }

    /**
     * Because && binds before ||, any id containing ".mp4" goes to PLVideoTextureActivity whatever
     * the CDN check gives. Only ids matching neither test go to VideoPlayActivity as a video id.
     * For example, a local "/…/(x)a.mp4" path is played as a file path.
     */
    private void startPlayVideo(String videoId){
        UtilsLog.e("ClassVideoMainActivity", "准备播放：videoid : " + videoId);

        if (videoId != null && videoId.contains(AppConfig.VIDEO_CDN_URL) || videoId.contains(".mp4")) {
            UtilsLog.e("ClassVideoMainActivity", "开始播放：" + videoId);
            Intent intent = new Intent(this, PLVideoTextureActivity.class);
            intent.putExtra("videoPath", videoId);
            intent.putExtra("mediaCodec", 0);
            intent.putExtra("liveStreaming", 0);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, VideoPlayActivity.class);
            intent.putExtra("videoId", videoId);
            intent.putExtra("intent_ccvideo_type", "ccvideo_type_timetree");
            startActivity(intent);
        }
    }

    /**
     * Called by the adapter; it opens a three-item menu whose indexes 0, 1 and 2 route to rename,
     * delete and download, in that order.
     */
    @Override
    public void deleteVideo(final int position, final VideoBean video) {

        String[] deletesStrings;
        deletesStrings = new String[]{"修改标题", "删除视频", "下载视频"};
        showDialogItems(deletesStrings, "提示", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        modifyTitle(position, video);
                        break;
                    case 1:
                        doDeleteVideo(position, video);

                        break;
                    case 2:
                        downLoadVideo(position, video);
                        break;
                }

            }
        });
    }

    @Override
    public void downLoadVideo(int position, VideoBean video) {
        doDownLoadVideo(position, video);
    }

    /**
     * Here position is a direct videoList index as passed by the adapter, with no header offset. A
     * videoid is required, but the download URL is the filename, and only filenames containing
     * AppConfig.VIDEO_CDN_URL are accepted.
     */
    private void doDownLoadVideo(int position, VideoBean video) {

        if (videoList == null || videoList.get(position).getVideoid() == null || videoList.get(position).getVideoid().equals("")) {
            showToast("该视频源有问题，请刷新界面试试");
            return;
        }

        String videoId = videoList.get(position).getFilename();
        String videoTitle = videoList.get(position).getTitle();
        if (!TextUtils.isEmpty(videoId)) {
            if (videoId.contains(AppConfig.VIDEO_CDN_URL)) {
                Intent intent = new Intent(this, VideoDownLoadActivity.class);
                if (!TextUtils.isEmpty(videoTitle)) {
                    intent.putExtra("videoDownname", videoTitle + ".mp4");
                } else {
                    // Without a title the file is named from the current time. For example,
                    // 3:05:09 pm on a given day gives "…030509.mp4", because "hh" is the 12-hour
                    // field.
                    String name = DateFormat.format("yyyyMMddhhmmss", Calendar.getInstance(Locale.CHINA)) + ".mp4";
                    intent.putExtra("videoDownname", name);
                }
                intent.putExtra("videoDownUrl", videoId);
                startActivity(intent);
            } else {
                showToast("该视频格式不支持下载！" + videoId);
            }

        } else {
            showToast("获取不到视频地址！");
        }
    }

    /**
     * The row index travels to EditActivity as "clickposition" so that onActivityResult can find
     * the row again; that branch tests the result code 6, not the request code.
     */
    private void modifyTitle(int position, VideoBean video) {
        Intent intent = new Intent(this, EditActivity.class);
        if (videoList != null && videoList.get(position).getTitle() != null) {
            intent.putExtra("text", videoList.get(position).getTitle());
        } else {
            intent.putExtra("text", "");
        }
        intent.putExtra("clickposition", position);
        intent.putExtra("title", "修改视频标题");
        intent.putExtra("intputtype", "intputtype_string");
        startActivityForResult(intent, 6);
    }

    /**
     * Always returns false; the outcome is reported only through toasts and the list. The index is
     * captured when the menu opens, and the list is only changed after the server confirms, and
     * only once an adapter exists.
     */
    public boolean doDeleteVideo(final int position, VideoBean video) {
        showDialog("确定", "您确定要删除该视频吗？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (videoList == null || videoList.get(position).getVideoid() == null || videoList.get(position).getVideoid().equals("")) {
                    showToast("该视频源有问题，请刷新界面试试");
                    return;
                }
                AccountInfo accountInfo = AppServer.getInstance().getAccountInfo();
                if (accountInfo != null && accountInfo.getUid() != 0 && cid != 0) {
                    AppServer.getInstance().deleteVideo(accountInfo.getUid(), cid, videoList.get(position).getVideoid(), new OnAppRequestListener() {
                        @Override
                        public void onAppRequest(int code, String message, Object obj) {
                            if (code == 0) {
                                showToast("删除成功");
                                if (videoList.size() > position) {
                                    if (videoAdapter != null) {
                                        videoList.remove(position);
                                        videoAdapter.notifyDataSetChanged();
                                    }
                                }
                            } else {
                                UtilsLog.i("ClassVideoMainActivity", "deletevideo fail: " + message);
                            }
                        }
                    });
                } else {
                    UtilsLog.i("ClassVideoMainActivity", "accountInfo == null || accountInfo.getUid() == 0 || cid == 0");
                }
            }
        });
        return false;
    }

    /**
     * Ignores out-of-range rows and missing account or class. On server success it changes the
     * bean's title in place and then redraws.
     */
    private void UpdateTitle(final int position, final String edittext) {
        if (videoList != null && videoList.size() > position) {
            AccountInfo accountInfo = AppServer.getInstance().getAccountInfo();
            if (accountInfo != null && accountInfo.getUid() != 0 && cid != 0) {
                AppServer.getInstance().updateVideoTitle(accountInfo.getUid(), cid, videoList.get(position).getVideoid(), edittext, new OnAppRequestListener() {
                    @Override
                    public void onAppRequest(int code, String message, Object obj) {
                        if (code == 0) {
                            if (videoList.size() > position) {
                                if (videoAdapter != null) {
                                    VideoBean mvideo = videoList.get(position);
                                    mvideo.setTitle(edittext);
                                    updateVideoFromList(videoList, mvideo);
                                    videoAdapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            UtilsLog.i("ClassVideoMainActivity", "deletevideo fail: " + message);
                        }
                    }
                });
            }
        }
    }

    /**
     * 更新视频列表
     */
    private void updateVideoFromList(List<VideoBean> videoBeans, VideoBean videoBean) {
        // Linear scan by videoid that replaces only the first match; if nothing matches, the list
        // is unchanged.
        for (int i = 0; i < videoBeans.size(); i++) {
            if (videoBeans.get(i).getVideoid().equals(videoBean.getVideoid())) {
                videoBeans.set(i, videoBean);
                break;
            }
        }
    }

    @OnClick({R.id.left_btn, R.id.right_tv})
    public void viewClick(View view) {
        switch (view.getId()) {
            case R.id.left_btn:
                finish();
                break;
            case R.id.right_tv:

                CharSequence[] items = {"录制视频", "本地视频"};

                showDialogItems(items, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            // Recording starts with request code 10001, which onActivityResult
                            // matches. When isQupaiOk is false, only an explanatory dialog is
                            // shown.
                            if(AppContext.getInstance().isQupaiOk) {
                                ViewUtil.getInstance().startRecordActivity(ClassVideoMainActivity.this, 10001);
                            }else{
                                new AlertDialog.Builder(ClassVideoMainActivity.this)
                                        .setTitle("提 示")
                                        .setMessage("抱歉！您手机版本太低，暂不支持视频功能。")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create().show();
                            }
                        } else {
                            // "intent_from" tells the selection screen which screen launched it.
                            Intent videoSelecteIntent = new Intent(ClassVideoMainActivity.this, VideoSelectedActivity.class);
                            videoSelecteIntent.putExtra("intent_from", "ClassVideoMainActivity");
                            startActivity(videoSelecteIntent);
                        }
                    }
                });
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 6 is the result code EditActivity returns after a title edit.
        if (resultCode == RESULT_OK) {
            // A recording is moved to a new outgoing path, and its first thumbnail is moved beside
            // the old video path with ".jpg" appended. A failed move only shows a toast; the draft
            // is still deleted and the release screen still opens with the new path.
            if (requestCode == 10001) {
                RecordResult result = new RecordResult(data);
                String videoPath = result.getPath();
                UtilsLog.e("ClassVideoMainActivity", "videoPath" + videoPath);
                String[] thum = result.getThumbnail();
                UtilsLog.e("ClassVideoMainActivity","videoThum" +  thum[0]);

                String newVideoPath = FileUtils.newOutgoingFilePath();
                String newThumbPath = videoPath+".jpg";

                try {
                    Files.move(new File(videoPath), new File(newVideoPath));
                    Files.move(new File(thum[0]), new File(newThumbPath));
                } catch (IOException e) {
                    UtilsLog.i("ClassVideoMainActivity", "视频、图片拷贝失败");
                    showToast("拷贝失败");
                    e.printStackTrace();
                }

                //清除拍摄缓存
                QupaiDraftManager draftManager = new QupaiDraftManager();
                draftManager.deleteDraft(data);

                Intent intent = new Intent(this, PublicReleaseShowActivity.class);
                intent.putExtra("intent_type", "video");
                intent.putExtra("media_url", newVideoPath);
                startActivity(intent);

                //gallery
                MediaUtil.checkMedia(newVideoPath);
            }
        } else if (resultCode == 6) {
            // A missing "clickposition" reads as 0, and an empty or null title skips the update.
            if (data.getExtras() != null) {
                String edittext = data.getExtras().getString("edittext");
                int clickpotion = data.getExtras().getInt("clickposition");
                if (edittext != null && !edittext.equals("")) {
                    UpdateTitle(clickpotion, edittext);
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            showToast("视频已取消");
        }
    }

    @Override
    public void onEventMainThread(AppEvent event) {
        // Each event type both updates the UI and sets postStatus, which decides whether the retry
        // text does anything.
        int type = event.getType();

        switch (type) {
            case 35:
                postStatus = 1;
                String fileType = (String) event.getParams().get("entent_param_type");
                if (fileType != null && fileType.equals("video")) {
                    // The progress value is cast from the event's parameter map, so the sender
                    // must put an Integer there.
                    int percentProgress = (int) event.getParams().get("event_param_progress");
                    UtilsLog.i("ClassVideoMainActivity", "上传进度: " + percentProgress);
                    initProgress(percentProgress);
                } else {
                    UtilsLog.i("ClassVideoMainActivity", "postType is null or not video： " + fileType);
                }

                break;
            case 36:
                UtilsLog.i("ClassVideoMainActivity", "视频上传失败");
                postStatus = 3;
                // Redraws using the bar's current value, then shows the retry text again;
                // initProgress hides that text, so this order is required.
                initProgress(pb_upload.getProgress());
                tv_continue.setVisibility(View.VISIBLE);

                showToast("网络异常，请稍后再试");
                break;
            case 39:
                UtilsLog.i("ClassVideoMainActivity", "绑定服务");
                // BIND_AUTO_CREATE creates the service if it is not running. The upload itself
                // starts in onServiceConnected, and the uploader's real name is read from
                // AppServer, so an account must exist at this point.
                String file_url = (String) event.getParams().get("event_param_video_localurl");
                Intent intent = new Intent(this, UploadClassVideosService.class);
                intent.putExtra("title", "安卓时光树班级视频");
                intent.putExtra("tag", "安卓");
                String desc = AppServer.getInstance().getAccountInfo().getRealname();
                intent.putExtra("desc", "视频上传人:" + desc);
                intent.putExtra("filePath", file_url);
                intent.putExtra("categoryid", "");
                bindService(intent, uploadVideoConnection, BIND_AUTO_CREATE);
                break;
            case 40:
                UtilsLog.i("ClassVideoMainActivity", "上传成功，解绑视频上传服务");
                unbindCCUploaderService();
                break;
            case 43:
                UtilsLog.i("ClassVideoMainActivity", "上传服务器ok，刷新界面");
                // Resets the cursor and requests a fresh first page so the new video appears, then
                // hides the progress panel.
                nextID = -1;
                getVideos(false, true, false);
                if (upload_progress_rl != null) {
                    upload_progress_rl.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Shows the panel with the percent text and bar value, and hides the retry text. The retry
     * listener is set again on every call, but it only posts event 38 after a failure has set
     * postStatus to 3.
     */
    private void initProgress(int percentProgress) {
        upload_progress_rl.setVisibility(View.VISIBLE);
        tv_continue.setVisibility(View.GONE);
        tv_progress.setVisibility(View.VISIBLE);
        tv_progress.setText(percentProgress + " %");
        pb_upload.setProgress(percentProgress);

        //点击重新上传
        tv_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (postStatus == 3) {
                    EventBus.getDefault().post(new AppEvent(38));
                    tv_continue.setVisibility(View.GONE);
                }
            }
        });

    }

    private ServiceConnection uploadVideoConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's UploadBinder, and upload() is started as soon as
            // the connection arrives.
            uploadVideoBinder = (UploadClassVideosService.UploadBinder) service;
            if (uploadVideoBinder != null) {
                uploadVideoBinder.upload();
            }

        }

        public void onServiceDisconnected(ComponentName name) {
            uploadVideoBinder = null;
        }
    };

    /**
     * Unbinds only when a binder was received; a bind whose connection has not arrived yet, or one
     * already disconnected, is skipped here.
     */
    private void unbindCCUploaderService() {
        UtilsLog.e("ClassVideoMainActivity", "unbindCCUploaderService");
        if (uploadVideoBinder != null) {
            unbindService(uploadVideoConnection);
            uploadVideoBinder = null;
        }
    }


    @Override
    protected void onStop() {
        // Closes the loading dialog so it does not outlive the visible screen.
        super.onStop();
        cancelLoadingDialog();
    }

    private boolean isloadData = false;

    @Override
    public void onDestroy() {
        // Event 42 is posted after this activity unregisters, so it reaches only other
        // subscribers. The upload service is then unbound and the activity is removed from
        // AppManager's stack.
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        unregisterReceiver(mReceiver);
        EventBus.getDefault().post(new AppEvent(42));
        unbindCCUploaderService();
        AppManager.getAppManager().finishActivity(this);
    }

    /*下面实现网络改变的广播接收类*/
    public class NetWorkStateReceive extends BroadcastReceiver {
        private ConnectivityManager connectivityManager;
        private NetworkInfo info;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows the banner whenever there is no active network or the active one is not
            // available, and hides it otherwise.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                info = connectivityManager.getActiveNetworkInfo();
                if (info != null && info.isAvailable()) {
                    netCheckRL.setVisibility(View.GONE);
                } else {
                    netCheckRL.setVisibility(View.VISIBLE);
                    netCheckTv.setText("网络不可用，请检查您的网络设置。");
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = false;
        // Back finishes the activity directly; every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            isHandled = true;
        }
        return isHandled ? isHandled : super.onKeyDown(keyCode, event);
    }


}
