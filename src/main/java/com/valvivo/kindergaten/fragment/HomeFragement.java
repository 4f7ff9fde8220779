/*
 * Drives the home tab: a pull-to-refresh list of recent conversations topped by optional header
 * cards for a four-item menu, a pinned news item, a reward banner and a divider row. The list is
 * rebuilt from the local database, after server replies are merged into it through MessageDb. The
 * static flag getNewFlag keeps one fetch in flight: it is set to 1 when a fetch starts and cleared
 * on each path that ends it. headviewCount records how many header cards were added, and every
 * click handler uses it to turn a row position into an index of the adapter's list. Lifecycle
 * calls register the EventBus subscriber, the connectivity receiver and the delayed contacts sync,
 * and onDestroy undoes them.
 */
package com.valvivo.kindergaten.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.AppManager;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.activity.ClassCircleActivity;
import com.valvivo.kindergaten.activity.CommonBrowser;
import com.valvivo.kindergaten.activity.ContactsFriendRequestActivity;
import com.valvivo.kindergaten.activity.GrowthDiaryActivity;
import com.valvivo.kindergaten.activity.Invite_select_Activity;
import com.valvivo.kindergaten.activity.MeInfoActivity;
import com.valvivo.kindergaten.activity.PhotoShowGeneralActivity;
import com.valvivo.kindergaten.activity.PublicAccountMessageList;
import com.valvivo.kindergaten.activity.WizardActivity;
import com.valvivo.kindergaten.adapter.MessageRecentAdapter;
import com.valvivo.kindergaten.bean.AccountInfo;
import com.valvivo.kindergaten.bean.Chat;
import com.valvivo.kindergaten.bean.Children;
import com.valvivo.kindergaten.bean.Classe;
import com.valvivo.kindergaten.bean.Contacts;
import com.valvivo.kindergaten.bean.CustomBean;
import com.valvivo.kindergaten.bean.Friend;
import com.valvivo.kindergaten.bean.MainUrlBean;
import com.valvivo.kindergaten.bean.MessageNews;
import com.valvivo.kindergaten.bean.MessagePublicAccount;
import com.valvivo.kindergaten.bean.MessageRecent;
import com.valvivo.kindergaten.bean.MessageSystems;
import com.valvivo.kindergaten.bean.Msgtypes;
import com.valvivo.kindergaten.bean.PublicAccount;
import com.valvivo.kindergaten.bean.Teacher;
import com.valvivo.kindergaten.bean.TopNew;
import com.valvivo.kindergaten.bean.VersionInfo;
import com.valvivo.kindergaten.db.DbHelper;
import com.valvivo.kindergaten.db.MessageDb;
import com.valvivo.kindergaten.easechat.ui.ChatActivity;
import com.valvivo.kindergaten.miaoqu.resourcemanager.ResourceManagerHelper;
import com.valvivo.kindergaten.net.AppServer;
import com.valvivo.kindergaten.net.OnAppRequestListener;
import com.valvivo.kindergaten.receive.AppEvent;
import com.valvivo.kindergaten.service.PushIntentService;
import com.valvivo.kindergaten.task.SimpleTask;
import com.valvivo.kindergaten.util.ActionUtil;
import com.valvivo.kindergaten.util.AppConfig;
import com.valvivo.kindergaten.util.AppUtils;
import com.valvivo.kindergaten.util.BitmapUtil;
import com.valvivo.kindergaten.util.GlideUtils;
import com.valvivo.kindergaten.util.HuanxinController;
import com.valvivo.kindergaten.util.ImageLoadOptions;
import com.valvivo.kindergaten.util.Session;
import com.valvivo.kindergaten.util.SharedPreferencesHelper;
import com.valvivo.kindergaten.util.StringUtils;
import com.valvivo.kindergaten.util.TimeUtil;
import com.valvivo.kindergaten.util.UtilsLog;
import com.valvivo.kindergaten.widget.GlideRoundTransform;
import com.valvivo.kindergaten.widget.percent.PercentLinearLayout;
import com.valvivo.kindergaten.widget.xlist.XListView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;

/**
 * 首页模块
 *
 */
public class HomeFragement extends BaseFragment implements Handler.Callback, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, XListView.IXListViewListener{
	public static final String TAG = "HomeFragement";

	@ViewInject(R.id.network_listener_ll)RelativeLayout netCheckRL;
	@ViewInject(R.id.network_listener_tv) TextView netCheckTv;
	@ViewInject(R.id.reload_data_ll)LinearLayout reload_data_ll;
	@ViewInject(R.id.reload_data)Button reload_data;
	@ViewInject(R.id.header_title) TextView tv_headerTitle;
	@ViewInject(R.id.right_tv) TextView right_tv;

	XListView messageLv = null;
	private MessageRecentAdapter messageRecentAdapter;
	
	/**
	 * Backing list for the conversation rows. It is reassigned from several places
	 * (initRecentData, initMsgData, onItemClick), so it can point to a different list from the one
	 * the current adapter holds until onItemClick reloads it from the adapter.
	 */
	List<MessageRecent> mdata = new ArrayList<MessageRecent>();
	
	NetWorkStateReceive mReceiver;//广播接受器
	
	/**
	 * Tap counter for the double-tap filter in onItemClick. A what=3 message, sent one second
	 * after the first tap, resets it to 0.
	 */
	private int count = 0;  
	private long firClick = 0;  
	private String version = "";
	private String  newVersion = "";
	/**
	 * Number of header cards added in initMenuList, from 1 (only the pinned-news card) up to 4.
	 * Click handlers subtract it, plus one more leading row, from the list position.
	 */
	private int headviewCount = 0;
	/**
	 * Dispatches to handleMessage(Message) on the thread that creates the fragment. It serves the
	 * double-tap reset (what=3) and the delayed contacts check (what=4).
	 */
	private Handler mhandler = new Handler(this);

	@Override
	public boolean handleMessage(Message msg) {
		// Every case returns false, so the Handler falls through to its own handling after each
		// message.
		switch(msg.what){
		case 1:
			reload_data.setText("加载失败，重试");
			break;
		case 3://双击检测
			count = 0;
			break;
		// Delayed contacts check posted from onActivityCreated. The server is asked for contacts
		// at most once per 24 hours while a Msgtypes row with a description is stored locally.
		case 4:
			Msgtypes msgt = null;
			try {
				if(DbHelper.getDB(AppContext.getInstance()).tableIsExist(Msgtypes.class)){
					msgt = DbHelper.getDB(AppContext.getInstance()).findFirst(Msgtypes.class);
				}
			} catch (Exception e) {
				UtilsLog.i(TAG, e.getMessage() + e.getCause());
			}

			long firstcontact = SharedPreferencesHelper.getInstance(AppContext.getInstance()).
					getLong("space_contact", 0);

			long secondcontact = System.currentTimeMillis();

			// 24 * 60 * 60 * 1000 = 86,400,000 ms. Example: if the last sync was stored 3 hours
			// ago and a Msgtypes row with a description exists, the case breaks without syncing.
			// With no such row, it syncs no matter how recent the last sync was.
			if(msgt != null && msgt.getDesc() != null && secondcontact - firstcontact <= 24 * 60 * 60 * 1000){
				break;
			}

			// The timestamp is written before getContacts runs, so a failed sync still starts a
			// new 24-hour window.
			SharedPreferencesHelper.getInstance(AppContext.getInstance()).setLong("space_contact", secondcontact);

			getContacts();
			break;
			
		}
		return false;
	}

	/** 首页列表菜单点击 */
	private void openHomeListMenu(List<CustomBean> customMemus,int index){
		// Ignores a null list, an index out of range or a null entry, so a bad menu row does
		// nothing instead of throwing.
		if (customMemus == null || index < 0 || index >= customMemus.size() || customMemus.get(index) == null){
			return;
		}
		// Type 1 opens a web page, type 2 the class circle and type 3 the growth diary. Each logs
		// its own action key, and any other type does nothing.
		if (customMemus.get(index).getType() == 1){
			String url = AppUtils.replaceUnifiedUrl(customMemus.get(index).getUrl());
			if (url != null && !url.contains("http://") && !url.contains("https://") && !url.contains("file://")) {
				ResourceManagerHelper resourceManagerHelper = new ResourceManagerHelper();//缓存资源压缩包
				resourceManagerHelper.setOnHandleResourceListener(getActivity(), null);
				resourceManagerHelper.updateNewVersion();
				url = AppUtils.replaceUnifiedUrl("file:///"+ Environment.getExternalStorageDirectory()+"/resource/" + url);
			}
			ActionUtil.saveAction("sy.cd", customMemus.get(index).getIco());

			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			bundle.putString("name", customMemus.get(index).getTitle());
			startAnimActivity(CommonBrowser.class, bundle);
		}else if (customMemus.get(index).getType() == 2){
			ActionUtil.saveAction("sy.cd.bjq", "");
			Intent intent = new Intent(getActivity(), ClassCircleActivity.class);
			startActivity(intent);
		}else if (customMemus.get(index).getType() == 3){
			ActionUtil.saveAction("sy.cd.czda", "");
			Intent intent = new Intent(getActivity(), GrowthDiaryActivity.class);
			startActivity(intent);
		}
	}
	private AccountInfo accountinfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		UtilsLog.i("系统变慢", "拖慢时间点16：" + TimeUtil.getYMDHMS());
		UtilsLog.i(TAG, "HomeFragement into onCreateView");
		View view = inflater.inflate(R.layout.activity_home_main, container, false);

		ViewUtils.inject(this, view);
		// Account snapshot taken once per view creation. getTopNews, getContacts and getNewMessage
		// read it, and initMsgData refreshes it from AppServer.
		accountinfo = AppServer.getInstance().getAccountInfo();


		// The receiver is registered on the host activity here and unregistered in onDestroy. The
		// two calls must stay paired, or the receiver leaks or unregistering throws.
		mReceiver = new NetWorkStateReceive();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		getActivity().registerReceiver(mReceiver, mFilter);
		netCheckRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				startActivity(wifiSettingsIntent);
				UtilsLog.i(TAG, "wifiSettingIntent to settings.WIFI_SETTINGS");
				
			}
		});
		
		reload_data.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getNewMessage(false);
			}
		});

		right_tv.setText("发通知");
		// Role 2 accounts get no "send notice" button. Any other role, or no account at all, shows
		// it.
		if(accountinfo != null && accountinfo.getRole() == 2){
			right_tv.setVisibility(View.GONE);
		}else{
			right_tv.setVisibility(View.VISIBLE);
		}
		right_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainUrlBean mainUrlBean = AppUtils.getAppUrl();//获取APP功能URL
				String noticeUrl = "";
				if(mainUrlBean ==null){
					noticeUrl = "";
				}else{
					noticeUrl = mainUrlBean.getSend_notice_url();
				}
				// The browser opens only when the app URL config exists and gives a non-empty
				// notice URL. Otherwise the tap does nothing.
				if(noticeUrl != null && !noticeUrl.equals("")){
					Bundle noticebundle = new Bundle();
					noticebundle.putString("url", AppUtils.replaceUnifiedUrl(noticeUrl));
					noticebundle.putString("name", "发通知");
					ActionUtil.saveAction("sy.ftz", noticeUrl);
					startAnimActivity(CommonBrowser.class, noticebundle);
				}

			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		UtilsLog.i(TAG, "HomeFragement into onActivityCreated");

		// The isRegistered check keeps a repeated onActivityCreated from registering twice.
		// onDestroy unregisters.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		// getNewFlag is static, so a value left at 1 by an earlier instance would block this
		// instance's first fetch. Resetting it here prevents that.
		getNewFlag = 0;

		initView();
		reload_data_ll.setVisibility(View.GONE);

		// The first fetch passes needGetContact=true. The contacts sync itself is triggered
		// separately by the what=4 message two seconds later.
		getNewMessage(true);
		getVersionInfo();
		mhandler.sendEmptyMessageDelayed(4, 2000);

	}

	/** 获取版本信息 */
	private void getVersionInfo(){
		VersionInfoRequestListener listener = new VersionInfoRequestListener(this);
		AppServer.getInstance().getVersionInfo(listener);
	}

	@Override
	public void onResume() {
		super.onResume();
		UtilsLog.i("系统变慢","拖慢时间点21："+TimeUtil.getYMDHMS());
		getTopNews();
		UtilsLog.i("系统变慢","拖慢时间点22："+TimeUtil.getYMDHMS());
	}

	private void getTopNews(){
		// Runs on every onResume, but only for a signed-in account (uid not 0) while the fragment
		// is attached. The reply goes through a weakly held listener.
		if (accountinfo != null && accountinfo.getUid() != 0 && getActivity() != null){
			int uid = accountinfo.getUid();
			int kid = accountinfo.getKid();
			int cid = accountinfo.getCid();
			int rid = accountinfo.getRole();
			TopNewsOnAppRequestListener listener = new TopNewsOnAppRequestListener(this);
			AppServer.getInstance().getTopNews(""+uid,""+kid,""+cid,""+rid,listener);
		}
	}

	/** 首页置顶 */
	PercentLinearLayout listtable_1,listtable_2,listtable_3,listtable_4;
	ImageView table_icon_1,table_icon_2,table_icon_3,table_icon_4;
	TextView reward_title,topnew_title,topnew_content,topnew_sencond_title;
	ImageView reward_icon,topnew_icon,topnew_sencond_icon,topnew_tip;
	private View topView_Custom_Reward;
	private View topView_Custom_Message;
	private View topView_Custom_Menus;
	private View topView_Custom_TopNews;
	private PercentLinearLayout top_main_view;
	/**
	 * Default menu icon shared by all four menu ImageViews when any icon URL is empty. It is
	 * recycled in onDestroy.
	 */
	Bitmap bitmap = null;

	@Override
	public void onDestroy() {
		super.onDestroy();
		UtilsLog.i(TAG, "into onDestroy");
		// The views that display the shared bitmap are not cleared here, so this must run only
		// when the fragment is being torn down.
		if (bitmap != null) {
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
			bitmap = null;
		}
		getNewFlag = 0;
		getActivity().unregisterReceiver(mReceiver);
		EventBus.getDefault().unregister(this);

		if (mhandler != null){
			mhandler.removeMessages(1);
			mhandler.removeMessages(3);
			mhandler.removeMessages(4);
			// Pending handler messages are dropped so a delayed contacts check or tap reset cannot
			// run after the fragment is destroyed.
			mhandler.removeMessages(2);
		}
	}

	/** 初始化View */
	@SuppressWarnings({"deprecation"})
	private void initView() {

		// A configured custom title wins, and an empty or missing one falls back to the built-in
		// title.
		String home_title = AppUtils.getCustomString("home_title");
		if(home_title != null && !home_title.equals("")){
			tv_headerTitle.setText(home_title);
		}else{
			tv_headerTitle.setText("时光树");
		}
		// Click and long-click listeners go on the list itself. Headers are added in initMenuList
		// before the adapter is set.
		messageLv = (XListView) findViewById(R.id.home_Message_lv);
		messageLv.setOnItemClickListener(this);
		messageLv.setOnItemLongClickListener(this);

		initMenuList();
		initXListView();
	}

	/**
	 * 初始化首页列表的头部视图
	 */
	private void initMenuList(){
		// All four header views are inflated up front, even when some are never added, because
		// later code such as the top-news listener writes to them without checking whether they
		// are attached.
		topView_Custom_Reward = LayoutInflater.from(getActivity()).inflate(R.layout.headerview_home_reward, null);
		topView_Custom_Message = LayoutInflater.from(getActivity()).inflate(R.layout.headerview_space_message, null);
		topView_Custom_Menus = LayoutInflater.from(getActivity()).inflate(R.layout.headerview_home_menus, null);
		topView_Custom_TopNews = LayoutInflater.from(getActivity()).inflate(R.layout.headerview_home_topnews, null);
		listtable_1 = (PercentLinearLayout) topView_Custom_Menus.findViewById(R.id.home_listtable_1);
		listtable_2 = (PercentLinearLayout) topView_Custom_Menus.findViewById(R.id.home_listtable_2);
		listtable_3 = (PercentLinearLayout) topView_Custom_Menus.findViewById(R.id.home_listtable_3);
		listtable_4 = (PercentLinearLayout) topView_Custom_Menus.findViewById(R.id.home_listtable_4);

		table_icon_1 =  (ImageView)topView_Custom_Menus.findViewById(R.id.home_listtable_icon_1);
		table_icon_2 =  (ImageView)topView_Custom_Menus.findViewById(R.id.home_listtable_icon_2);
		table_icon_3 =  (ImageView)topView_Custom_Menus.findViewById(R.id.home_listtable_icon_3);
		table_icon_4 =  (ImageView)topView_Custom_Menus.findViewById(R.id.home_listtable_icon_4);

		reward_title = (TextView)topView_Custom_Reward.findViewById(R.id.reward_title);
		reward_icon = (ImageView)topView_Custom_Reward.findViewById(R.id.reward_icon);

		topnew_title = (TextView)topView_Custom_TopNews.findViewById(R.id.topnew_title);
		topnew_content = (TextView)topView_Custom_TopNews.findViewById(R.id.topnew_content);
		topnew_icon = (ImageView)topView_Custom_TopNews.findViewById(R.id.topnew_icon);
		topnew_tip = (ImageView)topView_Custom_TopNews.findViewById(R.id.topnew_tip);
		topnew_sencond_icon = (ImageView)topView_Custom_TopNews.findViewById(R.id.topnew_sencond_icon);
		topnew_sencond_title = (TextView)topView_Custom_TopNews.findViewById(R.id.topnew_sencond_title);
		top_main_view = (PercentLinearLayout)topView_Custom_TopNews.findViewById(R.id.top_main_view);


		// Menu items and the reward card come from locally cached CustomBean rows. A DbException
		// leaves both null, which hides the menu and reward headers.
		List<CustomBean> customMemus=null;
		CustomBean reward = null;

		try {
			customMemus=DbHelper.getDB(AppContext.getInstance()).findAll(CustomBean.class, WhereBuilder.b("customname", "=", "menus"));
			reward = DbHelper.getDB(AppContext.getInstance()).findFirst(CustomBean.class, WhereBuilder.b("customname", "=", "reward"));
		} catch (DbException e1) {
			e1.printStackTrace();
		}

		final List<CustomBean> finalCustomMemus = customMemus;
		// The menu header is added only when exactly four menu rows exist, matching the four fixed
		// slots. Three or five rows hide the whole menu.
		if (customMemus != null && customMemus.size() == 4){
			messageLv.addHeaderView(topView_Custom_Menus);
			headviewCount = 1;
			UtilsLog.i(TAG, "主菜单数据库为OK");
			//获取数据库数据，加载本地文件照片

			if(customMemus.get(0) != null && !StringUtils.isEmptyString(customMemus.get(0).getIco()) &&
					!StringUtils.isEmptyString(customMemus.get(1).getIco()) &&
					!StringUtils.isEmptyString(customMemus.get(2).getIco()) &&
					!StringUtils.isEmptyString(customMemus.get(3).getIco())){

				File filedir = new File(AppConfig.MAIN_MENU_IMG);
				if(!filedir.exists())
					filedir.mkdirs();

				// Cache file name is the icon URL with "http" and every "/" removed, plus ".jpg".
				// Example: "http/a/b.png" becomes "/a/b.png", then "ab.png", giving MAIN_MENU_IMG
				// + "ab.png.jpg".
				final String path1 = AppConfig.MAIN_MENU_IMG+customMemus.get(0).getIco().replace("http", "").replace("/", "")+".jpg";
				final String path2 = AppConfig.MAIN_MENU_IMG+customMemus.get(1).getIco().replace("http", "").replace("/", "")+".jpg";
				final String path3 = AppConfig.MAIN_MENU_IMG+customMemus.get(2).getIco().replace("http", "").replace("/", "")+".jpg";
				final String path4 = AppConfig.MAIN_MENU_IMG+customMemus.get(3).getIco().replace("http", "").replace("/", "")+".jpg";

				File file1 = new File(path1);
				File file2 = new File(path2);
				File file3 = new File(path3);
				File file4 = new File(path4);

				// A cached file is shown directly with corner radius 8. A missing one is
				// downloaded by loadMenuImage, which also writes it to this path for the next
				// start.
				if(file1.exists()){
					GlideUtils.loadcircleImage(table_icon_1, "file:///"+path1, 8);
				}else{
					loadMenuImage(customMemus.get(0).getIco(),table_icon_1,path1);
				}
				if(file2.exists()){
					GlideUtils.loadcircleImage(table_icon_2, "file:///"+path2, 8);

				}else{
					loadMenuImage(customMemus.get(1).getIco(),table_icon_2,path2);
				}
				if(file3.exists()){
					GlideUtils.loadcircleImage(table_icon_3, "file:///"+path3, 8);

				}else{
					loadMenuImage(customMemus.get(2).getIco(),table_icon_3,path3);
				}
				if(file4.exists()){
					GlideUtils.loadcircleImage(table_icon_4, "file:///"+path4, 8);

				}else{
					loadMenuImage(customMemus.get(3).getIco(),table_icon_4,path4);
				}

			}else{
				//如果为空，则显示默认图片
				bitmap = GlideUtils.readBitMap(R.drawable.home_listicon_read);
				// One decoded resource bitmap backs all four icons, so recycling it in onDestroy
				// affects every view that shows it.
				table_icon_1.setImageBitmap(bitmap);
				table_icon_2.setImageBitmap(bitmap);
				table_icon_3.setImageBitmap(bitmap);
				table_icon_4.setImageBitmap(bitmap);
			}

			// Each slot captures the same final list with a fixed index, so openHomeListMenu
			// always sees the list as it was read here.
			listtable_1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openHomeListMenu(finalCustomMemus,0);
				}
			});
			listtable_2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openHomeListMenu(finalCustomMemus,1);
				}
			});
			listtable_3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openHomeListMenu(finalCustomMemus,2);
				}
			});
			listtable_4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openHomeListMenu(finalCustomMemus,3);
				}
			});

		}

		//新加置顶卡片
		messageLv.addHeaderView(topView_Custom_TopNews);
		// The pinned-news header is always added, and only its visibility changes. That keeps
		// headviewCount stable when a later reply shows or hides it.
		headviewCount = headviewCount + 1;

		try {
			TopNew topNew = DbHelper.getDB(AppContext.getInstance()).findFirst(TopNew.class);
			// The cached TopNew shows at once while getTopNews fetches a fresh copy in onResume.
			// An empty title counts as no news.
			if (topNew == null || StringUtils.isEmptyString(topNew.getTitle())){
				topView_Custom_TopNews.setVisibility(View.GONE);
				top_main_view.setVisibility(View.GONE);
			}else{
				topView_Custom_TopNews.setVisibility(View.VISIBLE);
				top_main_view.setVisibility(View.VISIBLE);
				showTopNews(topNew);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}

		// The reward card needs a non-empty title, so the null fallback text on the next lines is
		// never used once this check passes.
		if (reward != null && reward.getTitle() != null && !reward.getTitle().equals("")){
			messageLv.addHeaderView(topView_Custom_Reward);

			reward_title.setText(reward.getTitle() == null?"开心领红包":reward.getTitle());

			ImageLoader.getInstance().displayImage(reward.getImg(), reward_icon, ImageLoadOptions.getHomeListOptions(), new SimpleImageLoadingListener(){
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
				}
			});
			headviewCount = headviewCount + 1;
			final CustomBean finalReward = reward;
			topView_Custom_Reward.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					if(finalReward != null){
						bundle.putString("url", AppUtils.replaceUnifiedUrl(finalReward.getUrl()));
						bundle.putString("name", finalReward.getTitle());
						startAnimActivity(CommonBrowser.class, bundle);
					}
				}
			});
		}

		// The divider header is added only when at least one of the menu or reward cards is
		// present. Example: 4 menus and a reward give headviewCount 1 + 1 + 1 + 1 = 4, and no
		// menus and no reward give 1.
		if ((reward != null && reward.getTitle() != null && ! reward.getTitle().equals("")) || ( customMemus != null && customMemus.size() == 4)){
			messageLv.addHeaderView(topView_Custom_Message);
			headviewCount = headviewCount + 1;
		}
		
		// Headers must be added before setAdapter on this list. This adapter is replaced straight
		// away by the one created in initRecentData.
		messageRecentAdapter = new MessageRecentAdapter(AppContext.getInstance(), mdata);
		if (messageLv != null){
			messageLv.setAdapter(messageRecentAdapter);
		}

		initRecentData();
	}

	private void showTopNews(final TopNew topNew){

		// Called both from initView and from the top-news reply, so it returns quietly when the
		// header views were never inflated.
		if (topView_Custom_TopNews == null || topnew_title == null)
			return;

		// Tapping hides the unread tip before opening the page. The tip reappears only when a
		// later TopNew has ischecked == 1.
		topView_Custom_TopNews.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				topnew_tip.setVisibility(View.GONE);
				Bundle bundle = new Bundle();
				bundle.putString("url", AppUtils.replaceUnifiedUrl(topNew.getUrl()));
				bundle.putString("name", topNew.getTitle());
				startAnimActivity(CommonBrowser.class, bundle);
			}
		});

		topnew_title.setText(topNew.getTitle());
		topnew_content.setText(topNew.getContent());
		topnew_sencond_title.setText(topNew.getSecond_title());

		if (topNew.getIschecked() == 1){
			topnew_tip.setVisibility(View.VISIBLE);
		}else{
			topnew_tip.setVisibility(View.GONE);
		}

		ImageLoader.getInstance().displayImage(topNew.getIco(), topnew_icon, ImageLoadOptions.getHomeListOptions(), new SimpleImageLoadingListener(){
			@Override
			public void onLoadingComplete(String imageUri, View view,
										  Bitmap loadedImage) {
			}
		});

		ImageLoader.getInstance().displayImage(topNew.getSecond_ico(), topnew_sencond_icon, ImageLoadOptions.getHomeListOptions(), new SimpleImageLoadingListener(){
			@Override
			public void onLoadingComplete(String imageUri, View view,
										  Bitmap loadedImage) {
			}
		});
	}

	/**
	 * 加载菜单图标，并将加载成功的图片保存到本地
	 * @param ico
	 * @param table_icon
	 * @param path
     */
	public void loadMenuImage(final String ico, final ImageView table_icon, final String path){

		// 首先用gllide加载图片，在正在加载或加载失败的时候，显示默认图片
		Glide.with(AppContext.getInstance()).load(ico)
				.transform(new GlideRoundTransform(AppContext.getInstance(), 8))
				.placeholder(R.drawable.common_circle_bg).crossFade()
				.listener(new RequestListener<String, GlideDrawable>() {
					// Returning false lets Glide still show the error drawable. The extra
					// loadcircleImage call then retries the same remote icon with its own
					// rounding.
					@Override
					public boolean onException(Exception e, String model,
											   Target<GlideDrawable> target, boolean isFirstResource) {
						// 加载失败，使用GlideUtils加载在线圆角图片
						GlideUtils.loadcircleImage(table_icon, ico, 8);
						return false;
					}

					// The drawable is turned into a bitmap and saved to the cache path with
					// quality argument 90, and that copy is then recycled. Returning false lets
					// Glide still put the resource into the view.
					@Override
					public boolean onResourceReady(GlideDrawable resource, String model,
												   Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
						if(resource != null){
							Bitmap bitmap = BitmapUtil.drawableToBitmap(resource);
							BitmapUtil.saveImageByPath(bitmap,path,90);
							if(bitmap !=null && !bitmap.isRecycled()){
								bitmap.recycle();
								System.gc();
							}
						}
						return false;
					}

				}).error(R.drawable.common_defalut_photo_loading).into(table_icon);

	}

	/**
	 * Result code written by the contacts callback and read after the latch opens. It is a field
	 * because an anonymous callback cannot assign a local of the enclosing method.
	 */
	int scode = 0;
	/**
	 * 获取通讯录信息
	 */
	public void getContacts() {

		// Does nothing without an account. The sync runs in a SimpleTask whose background step
		// waits for the server reply.
		if(accountinfo != null){
			UtilsLog.i(TAG, "accountinfo is not null, uid is :" + accountinfo.getUid());
			// The callback replaces the Teacher, Classe, Children, PublicAccount, Msgtypes and
			// Friend tables with the server copy: each table is deleted before the new rows are
			// saved. Children is cleared but not saved again here.
			SimpleTask<Integer> task = new SimpleTask<Integer>() {
				@Override
				protected Integer doInBackground() {
					UtilsLog.i(TAG, "start to getContacts interface doInBackground");
					// The callback always counts down, on success or failure, so await returns
					// once AppServer replies with any code.
					final CountDownLatch answered = new CountDownLatch(1);

					AppServer.getInstance().getContacts(accountinfo.getUid(),  new OnAppRequestListener() {
						@Override
						public void onAppRequest(int code, String message, Object object) {
							scode = code;
							if (code == 0){
								UtilsLog.i(TAG, "getContacts interface success");
								Contacts contacts = (Contacts) object;
								if (contacts != null){
									appcontext.setContacts(contacts);
									//获取联系人的数据

									List<Teacher> teachers = contacts.getTeachers();//获取教师数据
									List<Classe> classeslist = contacts.getClasses();//获取班级列表

									List<PublicAccount> pms = contacts.getPublics();//获取公众账号

									try {
										// If any PublicAccount row is already stored, every
										// incoming public account is marked with isfirstlook = 1.
										// On the very first sync the server's values are kept as
										// they are.
										PublicAccount pu = DbHelper.getDB(AppContext.getInstance()).findFirst(PublicAccount.class);
										if (pu != null){
											if (pms != null){
												for (int i = 0; i < pms.size(); i++) {
													pms.get(i).setIsfirstlook(1);
												}
											}
										}

									} catch (DbException e1) {
										e1.printStackTrace();
										UtilsLog.i(TAG, "getDB findAll PublicAccount DbException");
									}

									List<Msgtypes> msgtypes = contacts.getMsgtypes();//消息子分类
									List<Friend> friends = contacts.getFriends();

									UtilsLog.i(TAG, "contacts teachers classeslist getPublics msgtypes friends: " + 
											teachers + "/" + classeslist + "/" + 
											pms + "/" + msgtypes + "/" +
											friends);
									
									//保存数据库
									try {
										if (DbHelper.getDB(AppContext.getInstance()).tableIsExist(Teacher.class)){
											DbHelper.getDB(AppContext.getInstance()).deleteAll(Teacher.class);
											UtilsLog.i(TAG, "getContacts interface success,tableIsExist deleteAll Teacher ");
										}
										if (DbHelper.getDB(AppContext.getInstance()).tableIsExist(Classe.class)){
											DbHelper.getDB(AppContext.getInstance()).deleteAll(Classe.class);
											UtilsLog.i(TAG, "getContacts interface success,tableIsExist deleteAll Classe ");



										}
										if (DbHelper.getDB(AppContext.getInstance()).tableIsExist(Children.class)){
											DbHelper.getDB(AppContext.getInstance()).deleteAll(Children.class);
											UtilsLog.i(TAG, "getContacts interface success,tableIsExist deleteAll Children ");
										}
										if (DbHelper.getDB(AppContext.getInstance()).tableIsExist(PublicAccount.class)){
											DbHelper.getDB(AppContext.getInstance()).deleteAll(PublicAccount.class);
											UtilsLog.i(TAG, "getContacts interface success,tableIsExist deleteAll PublicAccount ");
										}
										DbHelper.getDB(AppContext.getInstance()).deleteAll(Friend.class);
										if (DbHelper.getDB(AppContext.getInstance()).tableIsExist(Msgtypes.class)){
											DbHelper.getDB(AppContext.getInstance()).deleteAll(Msgtypes.class);
											UtilsLog.i(TAG, "getContacts interface success,tableIsExist deleteAll Msgtypes ");
										}

										UtilsLog.i(TAG, "getContacts interface success deletetable OK ");


										// These saves run only after all deletes succeed. A
										// DbException during a delete skips every save, and one
										// during the saves keeps the tables saved before it.
										DbHelper.getDB(AppContext.getInstance()).saveAll(teachers);
										DbHelper.getDB(AppContext.getInstance()).saveAll(classeslist);
										DbHelper.getDB(AppContext.getInstance()).saveAll(pms);
										DbHelper.getDB(AppContext.getInstance()).saveAll(msgtypes);
										DbHelper.getDB(AppContext.getInstance()).saveAll(friends);

										UtilsLog.i(TAG, "getContacts interface success saveAlltable OK ");
									} catch (DbException e) {
										e.printStackTrace();
										UtilsLog.i(TAG, "getContacts success ,but deletetable or saveAlltable DbException:" + e.getMessage()+ "/" + e.getCause());
									}
								}else {
									UtilsLog.i(TAG, "getContacts success , but contacts is null");
								}
								System.currentTimeMillis();
							}
							answered.countDown();
						}
					});
					try {
						// Blocks the background thread until the callback finishes writing the
						// tables. An interrupt returns -1, which onPostExecute treats as failure.
						answered.await();
					} catch (InterruptedException e) {
						return -1;
					}
					return scode;
				}

				@Override
				protected void onPostExecute(Integer result) {
					// Only a code of 0 posts event 7, telling other subscribers that contacts
					// changed. Failures and interrupts post nothing.
					if(result == 0){
						postEvent(7);
					}
				}

			};
			task.execute();
		}

	}
	/**
	 * 消息列表
	 */
	private void initXListView() {
		// 首先不允许加载更多
		messageLv.setPullLoadEnable(false);
		// 允许下拉
		messageLv.setPullRefreshEnable(true);
		// 设置监听器
		messageLv.setXListViewListener(this);
		// Shows the refresh header at once, and the first getNewMessage reply or the uid == 0 path
		// stops it.
		messageLv.pullRefreshing();
		messageLv.setDividerHeight(0);
		
		initOrRefresh();
	}
	/** messageRecent长按事件 */
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Rows before headviewCount + 1 are headers and get no delete dialog. Example: with 3
		// headers, position 4 maps to adapter index 0. Returning true consumes the long press in
		// every case.
		if (position >= headviewCount + 1) {
			final MessageRecent messageRecent = (MessageRecent) messageRecentAdapter.getItem(position - headviewCount-1);
			showDialog(messageRecent.getName(), "确定", "删除会话", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					deleteRecent(messageRecent);
				}}); 
		}
		return true;
	}
	/** 删除最近联系人 */
	private void deleteRecent(MessageRecent recent){
		// The row leaves the screen first. A DbException on delete is only printed, so the row can
		// return on the next reload.
		messageRecentAdapter.getList().remove(recent);
		messageRecentAdapter.notifyDataSetChanged();
		try {
			DbHelper.getDB(getActivity()).delete(recent);
			
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void postEvent(int type){
		// Other components subscribed to the default EventBus receive the AppEvent with this type.
		EventBus.getDefault().post(new AppEvent(type));
		UtilsLog.i(TAG, "postEvent begin to post " + type);
	}


	/** messageRecent点击事件 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
		// Only the exact position headviewCount is skipped here. The bounds check further down
		// rejects the other header positions.
		if (position != headviewCount){//防止headView占据时数组越界
			Session session = Session.getSession();

			// Double-tap filter: the first tap records the time and arms a one-second reset. A
			// second tap within 1000 ms returns early, so a quick double tap opens only one
			// screen.
			count ++;
			if(count == 1){
				firClick = System.currentTimeMillis();
				mhandler.sendEmptyMessageDelayed(3, 1000);
			}else if(count == 2){
				count = 0;
				long secClick = System.currentTimeMillis();
				UtilsLog.i(TAG, "相差时间 : " + (secClick - firClick));
				if(secClick - firClick < 1000){
					firClick = 0;
					return;
				}else{
					firClick = 0;
				}
			}else{
				count = 0;
			}

			// The bounds check keeps header rows and stale positions from indexing mdata, which is
			// the list the adapter shows.
			mdata = messageRecentAdapter.getList();
			if (mdata.size() > 0 && mdata.size() > position - headviewCount-1 && position - headviewCount-1 >= 0){

				MessageRecent message = mdata.get(position - headviewCount-1);
				//清空未读消息
				message.setNewcount(0);
				// The unread count is set to 0 in memory and in the newcount column, and the badge
				// on this row is hidden directly without a full adapter refresh.
				try {
					DbHelper.getDB(getActivity()).update(message, "newcount");
				} catch (DbException e1) {
					e1.printStackTrace();
				}

				TextView newsNum = ((TextView) view.findViewById(R.id.tv_message_num));
				newsNum.setVisibility(View.GONE);
				Bundle bundle = new Bundle();
				// Action 1 is a public account. Both branches store fromId, typeid and state in
				// the Session before opening the message list, and the branch with a stored
				// account also passes a title.
				if (message.getAction() == 1){//公众号

					PublicAccount pa = null;
					try {
						pa = DbHelper.getDB(AppContext.getInstance()).findFirst(PublicAccount.class,
								WhereBuilder.b("publicid", "=", message.getFromId()));
					} catch (DbException e) {
						e.printStackTrace();
					}
					if(pa != null){
						String title = "";
						// Title choice: for a chat whose hxfrom is not "0", the relation name;
						// otherwise the name, or the title when the name is empty.
						if (mdata != null && mdata.size() > position - headviewCount-1){
							MessageRecent msgrecent = mdata.get(position - headviewCount-1);
							if (msgrecent.getAction() == 0 && !msgrecent.getHxfrom().equals("0")) {
								title = HuanxinController.getRelationNameByRecent(msgrecent);
							}else if (msgrecent.getName() == null || msgrecent.getName().length() == 0){
								title = msgrecent.getTitle();
							}else{
								title = msgrecent.getName();
							}
						}
						session.put("fromId", ""+message.getFromId());
						session.put("typeid", (message.getTypeid() == -1) ? -1:message.getTypeid());
						session.put("state", "puacfragment_lookpuac");
						bundle.putString("fromId", ""+message.getFromId());
						bundle.putString("intent_title", title);
						ActionUtil.saveAction("sy.djgzh", message.getFromId()+"");
						startAnimActivity(PublicAccountMessageList.class,bundle);
					}else {
						session.put("fromId", ""+message.getFromId());
						session.put("typeid", (message.getTypeid() == -1) ? -1:message.getTypeid());
						session.put("state", "puacfragment_lookpuac");
						bundle.putString("fromId", ""+message.getFromId());
						ActionUtil.saveAction("sy.djgzh", message.getFromId()+"");
						startAnimActivity(PublicAccountMessageList.class,bundle);
					}
				} else if (message.getAction() == 2){//好友请求列表


					// Action 2 opens friend requests and passes nothing.
					startAnimActivity(ContactsFriendRequestActivity.class);

				}else if (message.getAction() == 0 || message.getAction() == 3){//聊天消息和作业

					AppServer.getInstance().getAccountInfo();


					// Actions 0 and 3 open a chat keyed by hxfrom, with the relation name as nick
					// and chatType 1.
					bundle.putString("userId", message.getHxfrom());

					String nickname = HuanxinController.getRelationNameByRecent(message);

					bundle.putString("nick", nickname);
					bundle.putString("toChatAvatar", message.getAvatar());
					bundle.putInt("chatType", 1);


					startAnimActivity(ChatActivity.class,bundle);


				}else if(message.getAction() == 7){//通知

					// Action 7 opens a notice only when its URL contains "http". Other notices
					// only log.
					if(message.getUrl() != null && !message.getUrl().equals("") && message.getUrl().contains("http")){


						Bundle taskbundle = new Bundle();

						taskbundle.putString("url", AppUtils.replaceUnifiedUrl(message.getUrl()));
						taskbundle.putString("name", "通知");
						startAnimActivity(CommonBrowser.class, taskbundle);
					}else{
						UtilsLog.i(TAG, "into action notice fail");
					}

				}else if (message.getAction() == 10 || message.getAction() == 11) {
					// Actions 10 and 11 pass the action value on so the invite screen knows which
					// case it is.
					Bundle guideBundle = new Bundle();

					guideBundle.putInt("intent_action", message.getAction());
					startAnimActivity(Invite_select_Activity.class, guideBundle);

				}else if (message.getAction() >= 50){
					// Actions from 50 up: 77 opens the profile, a URL containing "api=1" opens the
					// photo viewer, and anything else opens the URL in the browser with the
					// message title.
					if (message.getAction() == 77){
						Intent intent = new Intent(getActivity(), MeInfoActivity.class);
						startActivity(intent);
					}else if(message.getUrl() != null && message.getUrl().contains("api=1")){
						String openType = "0";
						String replace = "";
						// mode must be "0" or "1", or openType stays "0". Example:
						// "a?api=1&mode=2" gives openType "0", and "a?api=1&mode=1&replace=x"
						// gives openType "1" and replace "x".
						if (StringUtils.getValue(message.getUrl(), "mode=").equals("") || (!StringUtils.getValue(message.getUrl(), "mode=").equals("0") && !StringUtils.getValue(message.getUrl(), "mode=").equals("1"))){
							openType = "0";
						}else{
							openType = StringUtils.getValue(message.getUrl(), "mode=");
						}
						if (StringUtils.getValue(message.getUrl(), "replace=").equals("")){
							replace = "";
						}else{
							replace = StringUtils.getValue(message.getUrl(), "replace=");
						}

						Intent showPhotoIntent = new Intent(getActivity(), PhotoShowGeneralActivity.class);
						showPhotoIntent.putExtra("openType", openType + "");
						// "{result}" in the URL is replaced with "1" before it is passed as the
						// api extra.
						showPhotoIntent.putExtra("api", message.getUrl().replace("{result}", "1"));
						showPhotoIntent.putExtra("replace", replace);
						startActivity(showPhotoIntent);
					}else{
						Bundle taskbundle = new Bundle();

						taskbundle.putString("url", AppUtils.replaceUnifiedUrl(message.getUrl()));
						taskbundle.putString("name", message.getTitle());
						ActionUtil.saveAction("sy.xtxx", message.getTitle()+"");
						startAnimActivity(CommonBrowser.class, taskbundle);
					}
				}
			} 
		}
	}

	
	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// A NullPointerException from getNewMessage, for example before the account is ready, is
		// logged instead of crashing the pull gesture.
		try {
			UtilsLog.i(TAG, "onRefresh - begin to getNewMessage");

			getNewMessage(false);
		} catch (NullPointerException e) {
			e.printStackTrace();
			UtilsLog.i(TAG, "onRefresh - NullPointerException");
		}
	}
	/**
	 * 上拉加载
	 */
	@Override
	public void onLoadMore() {

	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		UtilsLog.i(TAG, "into onHiddenChanged");
	}

/** 初始化MainView 如果mdata范围比较大那可以把MessageRecent.class为单独一个表 */
	private void initRecentData(){
		try {
			// Only rows addressed to the current uid, newest first. initMsgData also includes rows
			// with action above 70, so the two lists can differ.
			mdata = DbHelper.getDB(getActivity()).findAll(Selector.from(MessageRecent.class).
					where(WhereBuilder.b("toId", "=", AppContext.getInstance().getAccountInfo().getUid())).orderBy("date", true));
			if(mdata == null){
				mdata = new ArrayList<MessageRecent>();
			}
			messageRecentAdapter = new MessageRecentAdapter(AppContext.getInstance(), mdata);
			if (messageLv != null){
				messageLv.setAdapter(messageRecentAdapter);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	/** 在这里需要过滤角色信息 */
	private List<MessageRecent> initMsgData(){
		UtilsLog.i(TAG, "initMsgData - start");
		List<MessageRecent> list = new ArrayList<MessageRecent>();

		List<MessageRecent> mlist = new ArrayList<MessageRecent>();
		try {
			// Any stored row with action 49 is deleted before the list is built. handleMessage
			// never stores action 49 system messages.
			if (DbHelper.getDB(AppContext.getInstance()).tableIsExist(MessageRecent.class)){
				//删除强制更新消息
				MessageRecent recent = DbHelper.getDB(AppContext.getInstance()).findFirst(MessageRecent.class, WhereBuilder.b("action", "=", 49));
				if (recent != null){
					DbHelper.getDB(AppContext.getInstance()).delete(recent);
					UtilsLog.i(TAG, "initMsgData - delete force update message");
				}
			}

		} catch (DbException e) {
			e.printStackTrace();
			UtilsLog.i(TAG, "initMsgData - find or delete force update message DbException");
		}

		try {
			accountinfo = AppServer.getInstance().getAccountInfo();
			// Role 2 accounts drop chat rows (action 0) whose hxto ends in a relationship digit
			// other than the account's own. Other roles keep every row.
			if (accountinfo.getRole() == 2) {
				list = DbHelper.getDB(getActivity()).findAll(Selector.from(MessageRecent.class).
						where(WhereBuilder.b("toId", "=", AppServer.getInstance().getAccountInfo().getUid())).
						or("action", ">", 70).orderBy("date", true));
				if (list != null){
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).getAction() == 0){//聊天
							String hxId = list.get(i).getHxto();
							if (hxId.length() < 2){
									break;
							}else{
								// Example: hxto "u7" with relationship 3 compares "7" to "3", so
								// that row goes into mlist and is removed below.
								String relation = hxId.substring(hxId.length()-1, hxId.length());
								if (!relation.equals(accountinfo.getRelationship() + "")){
									mlist.add(list.get(i));
									UtilsLog.i(TAG, "initMsgData - this message is mismatch role, message title : " + list.get(i).getTitle());
								}
							}
						}
					}
				}
			}else{
				list = DbHelper.getDB(getActivity()).findAll(Selector.from(MessageRecent.class).
						where(WhereBuilder.b("toId", "=", AppServer.getInstance().getAccountInfo().getUid())).
						or("action", ">", 70).orderBy("date", true));
			}
			// A null query result becomes an empty list, so callers always get a non-null list on
			// the normal path.
			if (list != null){
				list.removeAll(mlist);
			}else{
				list = new ArrayList<MessageRecent>();
			}
			// mdata follows the list given to the adapter, but the exception path returns without
			// updating it.
			mdata = list;
			UtilsLog.i(TAG, "initMsgData is finish");
		} catch (Exception e) {
			e.printStackTrace();
			UtilsLog.e(TAG, "initMsgData - happen Exception. message: " + e.getMessage() + ", cause: " + e.getCause());
			if (list == null) {
				list = new ArrayList<MessageRecent>();
			}
			return list;
		}
		return list;
	}
	public void handleMessage(MessageNews messageNew, boolean needGetContact){
		UtilsLog.i(TAG, "handleMessage - start");
		AccountInfo info = AppServer.getInstance().getAccountInfo();
		// Final so the background task below can use the same MessageDb to store public-account
		// messages.
		final MessageDb mdb = new MessageDb();
		// A null payload only releases the fetch flag, and the refresh indicator stays as it is.
		if (messageNew == null) {
			getNewFlag = 0;
		}else{
			List<Chat> messageFriends = messageNew.getFriends();//好友消息
			List<MessagePublicAccount> messagePublicAccounts = messageNew.getPublics();//公众号消息
			List<MessageSystems> messageSystemses = messageNew.getSystems();//系统消息
			// Friend messages are stored, then their pmids are reported back with status type 0.
			if (messageFriends != null && messageFriends.size() > 0){
				mdb.updateNewsFriends(messageFriends);
			}
			if (messageFriends != null){
				StringBuffer chatPmid = new StringBuffer();
				for (Chat chat : messageFriends) {
					chatPmid.append(chat.getPmid()+",");
				}

				if (messageFriends != null && messageFriends.size() > 0){
					// Drops the trailing comma: pmids 5, 8 and 9 build "5,8,9," and send "5,8,9".
					String newchatPmid = chatPmid.toString().substring(0, chatPmid.toString().length()-1);
					AppServer.getInstance().updateMessageStatus(newchatPmid, info.getUid(), 0, info.getRelationship(), new OnAppRequestListener() {

						@Override
						public void onAppRequest(int code, String message, Object object) {
						}
					});
				}

			}
			UtilsLog.i(TAG, "handleMessage - 聊天消息OK");


			if (messageSystemses != null && messageSystemses.size() != 0){
				StringBuffer systemPmid = new StringBuffer();
				AppServer.getInstance().getAccountInfo();

				for (int i = 0; i < messageSystemses.size(); i++) {
					MessageSystems ms = messageSystemses.get(i);
					// Action 49 system messages are not stored, but their pmids are still reported
					// with status type 2.
					if (ms.getAction() != 49){
						mdb.addNewSystemMessage(messageSystemses.get(i), messageSystemses.get(i).getAction());
					}
					systemPmid.append(messageSystemses.get(i).getPmid()+",");
				}
				if(!StringUtils.isEmptyString(systemPmid.toString())&&systemPmid.toString().length()>1){
					String newpapmid = systemPmid.toString().substring(0,systemPmid.toString().length()-1);
					AppServer.getInstance().updateMessageStatus(newpapmid, info.getUid(), 2, info.getRelationship(), new OnAppRequestListener() {

						@Override
						public void onAppRequest(int code, String message, Object object) {
						}
					});
				}
			}
			UtilsLog.i(TAG, "handleMessage - 系统消息OK");

			final List<MessagePublicAccount> messageList = new ArrayList<MessagePublicAccount>();
			if (messagePublicAccounts != null && messagePublicAccounts.size() > 0){
				if (messageList != null) {
					UtilsLog.i(TAG, "get mdb： " + messageList.size());
				}
				// Public-account messages are stored off the UI thread. The list is rebuilt and
				// the flag cleared in onPostExecute, so getNewFlag stays 1 until then.
				SimpleTask<String> task = new SimpleTask<String>() {

					@Override
					protected String doInBackground() {
						mdb.updateNewsPublicAccounts(messagePublicAccounts);
						return null;
					}

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						// Each rebuild creates a new adapter, so list scroll position and any
						// reference to the old adapter are lost.
						List<MessageRecent> datalist = initMsgData();
						messageRecentAdapter = new MessageRecentAdapter(AppContext.getInstance(), datalist);
						messageLv.setAdapter(messageRecentAdapter);
						getNewFlag = 0;
						if (messagePublicAccounts != null && messagePublicAccounts.size() != 0){
							StringBuffer publicAccountPmid = new StringBuffer();
							AccountInfo intoinfo = AppServer.getInstance().getAccountInfo();

							for (MessagePublicAccount pa : messagePublicAccounts) {
								publicAccountPmid.append(pa.getPmid()+",");
							}
							String newpapmid = publicAccountPmid.toString().substring(0,publicAccountPmid.toString().length()-1);
							AppServer.getInstance().updateMessageStatus(newpapmid, intoinfo.getUid(), 1, intoinfo.getRelationship(), new OnAppRequestListener() {

								@Override
								public void onAppRequest(int code, String message, Object object) {
									UtilsLog.i(TAG, "updateMessageStatus ok");
								}
							});
						}
					}
				};
				
				task.execute();

			}else{

				UtilsLog.i(TAG, "messagePublicAccounts is empty REFRSH_VIEW ");


				// With no public-account messages the list is rebuilt right away on the calling
				// thread and the flag is cleared.
				List<MessageRecent> datalist = initMsgData();
				messageRecentAdapter = new MessageRecentAdapter(AppContext.getInstance(), datalist);
				messageLv.setAdapter(messageRecentAdapter);

				getNewFlag = 0;
			}
			UtilsLog.i(TAG, "公众号消息OK ");
			UtilsLog.i(TAG, "handleMessage ok begin to refresh ");

			// Always posted to the UI thread because this method can be called from a network
			// callback.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					messageLv.stopRefresh();
				}
			});


		}
	}
	/**
	 * Static fetch lock shared by every instance: 0 means idle and 1 means a getNewMessage round
	 * is running. Every branch that ends a round must set it back to 0, or later refreshes only
	 * log the duplicate.
	 */
	public static int getNewFlag = 0;
	public void getNewMessage(final boolean needGetContact){
		UtilsLog.i(TAG, "getNewMessage - start");
		int relationship = accountinfo.getRelationship();
		UtilsLog.i(TAG, "getNewMessage - relationship is: " + relationship);


		// Without a signed-in user no request is made and the pull indicator is simply stopped.
		if (AppServer.getInstance().getAccountInfo().getUid() == 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					messageLv.stopRefresh();
				}
			});
		}else if (getNewFlag == 0) {
			// Set before the request is sent, so a pull or event arriving meanwhile takes the
			// duplicate branch.
			getNewFlag = 1;
			AppServer.getInstance().getNewMessage(AppServer.getInstance().getAccountInfo().getUid(), relationship, new OnAppRequestListener() {
				@Override
				public void onAppRequest(int code, String message, Object object) {
					UtilsLog.i(TAG, "getNewMessage - call back");
					//在这里需要处理返回过来的数据
					if (code == 0) {
						UtilsLog.i(TAG, "getNewMessage - success");
						MessageNews messageNew = (MessageNews) object;
						// Friends present, or public or system messages present, go to
						// handleMessage. A payload with none of the three goes to
						// ParentGetMessage, which rebuilds from local data.
						if (object == null && messageNew == null) {
							getNewFlag = 0;
						}else if (messageNew.getFriends() == null || messageNew.getFriends().size() == 0)  {
							if ((messageNew.getPublics() == null || messageNew.getPublics().size() == 0 ) && (messageNew.getSystems() == null || messageNew.getSystems().size() == 0 )) {
								ParentGetMessage(needGetContact);
							}else {
								UtilsLog.i(TAG, "getNewMessage - size:" + (messageNew.getPublics()==null?"0" : messageNew.getPublics().size()));
								handleMessage(messageNew, needGetContact);
							}
						}else {
							UtilsLog.i(TAG, "getNewMessage - size:" + (messageNew.getPublics()==null?"0" : messageNew.getPublics().size()));
							handleMessage(messageNew, needGetContact);
						}
					}else {
						getNewFlag = 0;
					}
					// Stops the indicator only once the round is over. handleMessage and
					// ParentGetMessage stop it themselves when they finish later.
					if (getNewFlag == 0) {
						messageLv.stopRefresh();
					}
				}
			});
		}else{
			UtilsLog.i(TAG, "getNewMessage - 重复了");
		}
		

	}

	/** 父母身份接口 */
	private void ParentGetMessage(boolean needGetContact) throws NullPointerException{
		UtilsLog.i(TAG, "TeacherGetMessage is start");
		try {
			MessageDb db = new MessageDb();
			final List<MessageRecent> messageRecentList;

				// Checks for an existing public-account conversation for this user. If one exists
				// nothing is rebuilt and the flag is simply cleared.
				messageRecentList = DbHelper.getDB(AppContext.getInstance()).findAll(
						MessageRecent.class, WhereBuilder.b("action", "=", 1).and("toId", "=", accountinfo.getUid()));


				List<MessagePublicAccount> messagePublicAccountList = DbHelper.getDB(AppContext.getInstance()).
						findAll(MessagePublicAccount.class, WhereBuilder.b("action", "=", 1));
				// With no such conversation, stored public-account messages are turned into
				// conversations. With none stored, and at least one followed public account, the
				// history is fetched from the server instead.
				if ((messageRecentList == null || messageRecentList.size() == 0)){
					if (messagePublicAccountList != null && messagePublicAccountList.size() != 0) {
						for (int i = 0; i < messagePublicAccountList.size(); i++) {
							MessagePublicAccount pa = messagePublicAccountList.get(i);

							// A positive typeid takes the display name and avatar from the
							// matching Msgtypes row. A missing row keeps the message's own values.
							if(pa.getTypeid() > 0){
								Msgtypes ms = null;
								try {
									ms = DbHelper.getDB(AppContext.getInstance()).findFirst(Msgtypes.class, WhereBuilder.b("publicid", "=", pa.getPublicid()).and("typeid", "=", pa.getTypeid()));
									if(ms != null){
										pa.setName(ms.getTypename()+"");
										pa.setAvatar(ms.getAvatar()+"");
									}
								} catch (DbException e) {
									e.printStackTrace();
								}
							}
							pa.setToId(accountinfo.getUid());
							messagePublicAccountList.set(i, pa);
						}
						// toId is set to the current user first so the rebuilt conversations pass
						// the toId filter in initMsgData.
						db.updateNewsPublicAccounts(messagePublicAccountList);
						refresh();
						getNewFlag = 0;
					}else {
						List<PublicAccount> publicAccountList =DbHelper.getDB(AppContext.getInstance()).findAll(PublicAccount.class);
						if (publicAccountList == null || publicAccountList.size() == 0) {
							getNewFlag = 0;
						} else {
							// getNewFlag is left at 1 here. getRecentMessage clears it when its
							// reply arrives.
							getRecentMessage();

						}
					}
				}else {
					getNewFlag = 0;
				}

		} catch (DbException e) {
			getNewFlag = 0;
			e.printStackTrace();
		}

		UtilsLog.i(TAG, "TeacherGetMessage is finish");
	}

	private void getRecentMessage(){
		UtilsLog.i(TAG, "getRecentMessage - start");
		// Fetches conversation history and sends it through handleMessage with needGetContact
		// false. Failure or an empty reply only clears the flag and stops the indicator.
		AppServer.getInstance().getConversationMessages(accountinfo.getUid(), accountinfo.getRelationship(), new OnAppRequestListener() {
			@Override
			public void onAppRequest(int code, String message, Object object) {
				if (code == 0){
					UtilsLog.i(TAG, "getRecentMessage - success");

					MessageNews messageNew = (MessageNews) object;
					if (object != null && messageNew != null) {
						handleMessage(messageNew, false);
					}else{
						getNewFlag = 0;
					}
				}else {
					getNewFlag = 0;
				}
				if (getNewFlag == 0) {
					messageLv.stopRefresh();
				}
			}
		});
	}

	/** 初始化或者是刷新列表 */
	private void initOrRefresh(){
		// With a nonzero new-push count the adapter receives the fresh list. Otherwise it just
		// redraws its current list.
		List<MessageRecent> list = initMsgData();
		if (messageRecentAdapter != null){
			if (PushIntentService.mNewNum != 0){
				if (list != null){
					UtilsLog.i(TAG, "initOrRefresh - setList");
					messageRecentAdapter.setList(list);
				}
			}else{
				UtilsLog.i(TAG, "initOrRefresh - notifyDataSetChanged");
				messageRecentAdapter.notifyDataSetChanged();
			}
		}else {
			
			if (list != null){
				messageRecentAdapter = new MessageRecentAdapter(AppContext.getInstance(), list);
				messageLv.setAdapter(messageRecentAdapter);
			}
		}
	}
	/** 主界面刷新数据 */
	public void refresh() {
		UtilsLog.i(TAG, "refresh - start");
		try {
			// Reloads with initMsgData on the UI thread and hands the result to addData.
			// getActivity() is null once detached, and that exception is caught and logged.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					List<MessageRecent> list = initMsgData();
					if (list != null) {
						UtilsLog.i(TAG, "list is not null, set list");
						if (messageRecentAdapter != null){
							messageRecentAdapter.addData(list);
						}else{
							UtilsLog.i(TAG, "list is null, new MessageRecentAdapter");
							messageRecentAdapter = new MessageRecentAdapter(AppContext.getInstance(),list);
							messageLv.setAdapter(messageRecentAdapter);
						}
					}
				}
			});
		} catch (Exception e) {
			UtilsLog.i(TAG, "Exception, " + e.getMessage());
			e.printStackTrace();
		}
	}

	/** 强制更新 */
	public void showForceUpdateDialog(){
		// The only way out of this dialog is the update button, which opens the update URL and
		// finishes the host activity.
		final Dialog dialog = new Dialog(getActivity(), R.style.Dialog_ForceUpdate);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_force_upload, null);
		dialog.setContentView(view);
		Button force = (Button) view.findViewById(R.id.force_upload_bt);
		force.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri CONTENT_URI_BROWSERS = Uri.parse(AppConfig.UPDATE_URL);
				intent.setData(CONTENT_URI_BROWSERS);
				startActivity(intent);
				AppManager.getAppManager().finishActivity(getActivity());
			}
		});

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// The first back press is consumed. Presses reported with a repeat count above
				// zero are not consumed by this listener.
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
					return true;
				}else{
					return false;
				}
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/** 显示Dialog
	 * @param version
	 * @param changlog
     */
	public void showUpdateDialog(String version, String changlog){
		// Optional update: "马上更新" opens the update URL in a browser and "暂不更新" only closes the
		// dialog.
		showDialog("发现新版本" + version, changlog, "马上更新", "暂不更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri CONTENT_URI_BROWSERS = Uri.parse(AppConfig.UPDATE_URL);
				intent.setData(CONTENT_URI_BROWSERS);
				startActivity(intent);
			}}, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {


					}});
	}
	/** 权限页面跳转 */
	public void showWhatPage(int fromId, MessageRecent message){
		Intent intent = new Intent(getActivity(), WizardActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("message", message);

		// Only 11, 12, 13, 16, 17 and 18 are copied into the "fromdId" extra. Any other value
		// starts the same screen without it.
		switch (fromId) {
		case 11:
			intent.putExtra("fromdId", 11);
			break;
		case 12:
			intent.putExtra("fromdId", 12);
			break;
		case 13:
			intent.putExtra("fromdId", 13);
			break;
		case 16:
			intent.putExtra("fromdId", 16);
			break;
		case 17:
			intent.putExtra("fromdId", 17);
			break;
		case 18:
			intent.putExtra("fromdId", 18);
			break;

		default:
			break;
		}
		intent.putExtras(bundle);

		startActivity(intent);
		
	}
	@Override
	public void onEventMainThread(AppEvent event) {
		// Types 1, 2, 4, 6, 16 and 17 rebuild the list from the database, 20 starts a server
		// fetch, 33 changes the reload button text and 73 refetches the pinned news. Type 32 only
		// logs.
		if (event.getType() == 1) {
			UtilsLog.i(TAG, "onEventMainThread - PUSH_ADDFRIEND begin to refresh");

			refresh();
			
		}else if (event.getType() == 2) {
			UtilsLog.i(TAG, "onEventMainThread - PUSH_AGREEFRIEND begin to refresh");
			refresh();
			
		}else if (event.getType() == 16) {
			UtilsLog.i(TAG, "onEventMainThread - HOMEFRAGMENT_REFRESH_SYSTEMMESSAGE begin to refresh");
			refresh();

		}else if (event.getType() == 17) {
			UtilsLog.i(TAG, "onEventMainThread - HOMEFRAGMENT_REFRESH_GUIDE begin to refresh");
			refresh();

		}else if (event.getType() == 6) {
			UtilsLog.i(TAG, "onEventMainThread - HOMEFRAGMENT_REFRESH_NOTICE begin to refresh");
			cancelCircleLoadingDialog();
			refresh();
			
		}else if (event.getType() == 4) {
			UtilsLog.i(TAG, "onEventMainThread - HOMEFRAGMENT_REFRESH_CHAT begin to refresh");
			refresh();

		} else if(event.getType() == 20){
			UtilsLog.i(TAG, "onEventMainThread - REFRESHGETNEWMESSAGE begin to getNewMessage");
			getNewMessage(false);

		} else if (event.getType() == 32) {
			UtilsLog.i(TAG, "onEventMainThread - REFRESH_MAIN_MSG begin to showReloadView");

		} else if (event.getType() == 33) {
			UtilsLog.i(TAG, "onEventMainThread - REFRESH_MAIN_MSG_FAIL begin to showReloadView");
			reload_data.setText("加载失败，重新加载");
		}else if (event.getType() == 73){
			getTopNews();
		}
	}
	

/** 网络状态监听 */
	public class NetWorkStateReceive extends BroadcastReceiver{
		private NetworkInfo info;
		private ConnectivityManager connectivityManager;

		@Override
		public void onReceive(Context context, Intent mIntent) {
			// Shows the network banner whenever there is no active available network and hides it
			// otherwise.
			if(mIntent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
				connectivityManager  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				info = connectivityManager.getActiveNetworkInfo();
				if(info != null && info.isAvailable()) {
					netCheckRL.setVisibility(View.GONE);
				} else {
					netCheckRL.setVisibility(View.VISIBLE);
					netCheckTv.setText("网络不可用，请检查您的网络设置。");
				}
			}
		}
	}

	static class TopNewsOnAppRequestListener implements OnAppRequestListener{
		/**
		 * Holds the fragment weakly, so the pending request does not keep it reachable. Once it is
		 * gone, the reply is ignored.
		 */
		private WeakReference<Object> reference;

		public TopNewsOnAppRequestListener(Object object){
			reference = new WeakReference<>(object);
		}

		@Override
		public void onAppRequest(int code, String message, Object object) {
			final HomeFragement homeFragement = (HomeFragement) reference.get();
			if(homeFragement != null){
				if (code == 0){
					UtilsLog.i(TAG, "updateHxState success");
					List<TopNew> topNews = (List<TopNew>) object;
					// An empty reply clears the cached TopNew and hides the card, so onResume
					// leaves no stale item behind.
					if (topNews == null || topNews.size() == 0){
						try {
							DbHelper.getDB(AppContext.getInstance()).deleteAll(TopNew.class);
							homeFragement.topView_Custom_TopNews.setVisibility(View.GONE);
							homeFragement.top_main_view.setVisibility(View.GONE);
						} catch (DbException e) {
							e.printStackTrace();
						}
					}else{
						// Only the first item is used. It replaces the cached row, so the next
						// initMenuList shows it at once.
						TopNew topNew = topNews.get(0);
						if (topNew == null || StringUtils.isEmptyString(topNew.getTitle())){
							try {
								DbHelper.getDB(AppContext.getInstance()).deleteAll(TopNew.class);
								homeFragement.topView_Custom_TopNews.setVisibility(View.GONE);
								homeFragement.top_main_view.setVisibility(View.GONE);
							} catch (DbException e) {
								e.printStackTrace();
							}
						}else{
							try {
								DbHelper.getDB(AppContext.getInstance()).deleteAll(TopNew.class);
								DbHelper.getDB(AppContext.getInstance()).save(topNew);
								homeFragement.topView_Custom_TopNews.setVisibility(View.VISIBLE);
								homeFragement.top_main_view.setVisibility(View.VISIBLE);

								homeFragement.showTopNews(topNew);
							} catch (DbException e) {
								e.printStackTrace();
							}
						}

					}

				}else {
					UtilsLog.i(TAG, "updateHxState fail");
				}
			}

		}
	}

	/**
	 * Also skips the reply once the host activity is finishing, so no dialog is shown over a
	 * closing screen.
	 */
	static class VersionInfoRequestListener implements OnAppRequestListener{
		private WeakReference<Object> reference;

		public VersionInfoRequestListener(Object object){
			reference = new WeakReference<>(object);
		}

		@Override
		public void onAppRequest(int code, String message, Object object) {
			final HomeFragement homeFragement = (HomeFragement) reference.get();
			if(homeFragement != null && homeFragement.getActivity() != null && !homeFragement.getActivity().isFinishing()){
				if (code == 0){
					VersionInfo versionInfo = (VersionInfo) object;
					if (versionInfo != null){
						int build = versionInfo.getBuild();
						float version = versionInfo.getVersion();
						String changlog = versionInfo.getChangelog();
						int force = versionInfo.getForce();
						int versionCode = AppUtils.getVersion(AppContext.getInstance());
						// The server build is compared with the installed version code. force 0
						// shows the optional dialog, force 1 the blocking one, and any other value
						// shows nothing.
						if (versionCode < build){
							if (force == 0){
								UtilsLog.e("原来字符" , "detail:" + changlog);
								// Turns each literal backslash-n in the changelog into a real line
								// break. Example: the text a\nb becomes "a \n b".
								if (changlog != null && changlog.contains("\\n")){
									changlog = changlog.replace("\\n", " \n ");
								}
								homeFragement.showUpdateDialog(version + "", changlog);
							}else if (force == 1){
								homeFragement.showForceUpdateDialog();
							}
						}
					}
				}else {
					UtilsLog.i(TAG, "updateHxState fail");
				}
			}

		}
	}

}
