/*
 * Shows a paged list of web albums loaded from a server API carried in the launching intent's
 * "photoevents" parcelable, and lets the user create, rename and delete albums when the server
 * supplies matching events. The first page is requested with index -1 and replaces the list; each
 * load-more passes the nextID from the previous response, and a nextID of 0 ends paging. The
 * isGetDating flag keeps load-more from starting a second request while one is pending. Per-album
 * actions look up API URLs by method name ("del", "update", "show") in that album's own events,
 * while the create button uses the "add" entry of the page-level events kept in addEvents.
 */
package com.valvivo.kindergaten.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.valvivo.kindergaten.AppManager;
import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.adapter.WebAlbumAdapter;
import com.valvivo.kindergaten.bean.AccountInfo;
import com.valvivo.kindergaten.bean.PhotoEvents;
import com.valvivo.kindergaten.bean.WebAlbum;
import com.valvivo.kindergaten.net.AppServer;
import com.valvivo.kindergaten.net.OnAppRequestListener;
import com.valvivo.kindergaten.net.OnWebPhotoListenerPage;
import com.valvivo.kindergaten.util.StringUtils;
import com.valvivo.kindergaten.util.UtilsLog;
import com.valvivo.kindergaten.widget.xlist.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for its own header buttons, list taps, the adapter's per-album action
 * callback and XListView paging.
 */
public class CommonWebAlbumActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, WebAlbumAdapter.onClickListener, XListView.IXListViewListener {

	@ViewInject(R.id.left_btn)
	ImageView left_iv;
	@ViewInject(R.id.header_title)
	TextView header_tv;
	@ViewInject(R.id.right_tv)
	TextView right_tv;

	@ViewInject(R.id.common_webphoto_listview)
	XListView photoListView;
	private AccountInfo accountInfo;
	private WebAlbumAdapter webPhotoAdapter;

	/**
	 * -1 means no page has been loaded yet, 0 means the server reported no further pages, and any
	 * other value is sent as the index of the next request.
	 */
	private int nextID = -1;
	private PhotoEvents photeEvents;
	/**
	 * The adapter shares this list, so indexes here are adapter indexes, while list view positions
	 * are one higher because of the header row.
	 */
	private List<WebAlbum> webPhotoList = new ArrayList<WebAlbum>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_webalbum);
		accountInfo = AppServer.getInstance().getAccountInfo();
		UtilsLog.i("CommonWebPhotoActivity", "onCreate()");
		ViewUtils.inject(this);
		initView();
		intData(true, -1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}

	private void initView() {
		right_tv.setText("创建相册");
		right_tv.setVisibility(View.GONE);
		left_iv.setVisibility(View.VISIBLE);
		left_iv.setOnClickListener(this);
		right_tv.setOnClickListener(this);
		photoListView.setOnItemClickListener(this);
		// Only load-more is enabled; pull-to-refresh is off, which is why onRefresh does nothing,
		// and pullRefreshing shows the indicator until the first response calls stopRefresh.
		photoListView.setPullLoadEnable(true);
		photoListView.setPullRefreshEnable(false);
		photoListView.setXListViewListener(this);
		photoListView.pullRefreshing();
		photoListView.setDividerHeight(0);
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		// A tap while a request is pending is dropped; if the last response returned nextid 0, the
		// user gets a toast and the footer is closed instead of sending another request.
		if (isGetDating == false) {
			if (nextID == 0) {
				showToast("没有更多数据了");
				if (photoListView != null) {
					photoListView.stopLoadMoreEnd();
				}
			} else {
				intData(false, nextID);
			}
		}

	}

	/**
	 * Page-level events from the latest response; its "add" entry is the create API, and any
	 * non-null value makes a newly built adapter operationAble.
	 */
	private List<PhotoEvents> addEvents;

	/**
	 * The adapter calls this for an album's action; choice 0 opens the rename screen and choice 1
	 * asks to confirm deletion.
	 */
	@Override
	public void deleteVideo(final int position, final WebAlbum webPhoto) {
		showDialogItems(new String[] { "修改标题", "删除相册" }, "提示", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					modifyTitle(position, webPhoto);
					break;
				case 1:
					doDeleteVideo(position, webPhoto);
					break;

				default:
					break;
				}
			}
		});

	}

	/**
	 * Returns false at once because the confirm dialog and the server call finish later. An
	 * albumid of 0 counts as unusable, and the row is removed only if position is still inside the
	 * list when the response arrives.
	 */
	public boolean doDeleteVideo(final int position, final WebAlbum webPhoto) {
		showDialog("确定", "您确定要删除该相册吗？", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (webPhoto != null && webPhoto.getAlbumid() != 0) {
					// The "del" API comes from the events of the list entry at position, not from
					// the webPhoto argument.
					String deleteApi = StringUtils.getAPIByMethodName(webPhotoList.get(position).getEvents(), "del");
					AppServer.getInstance().deleteWebAlbum(deleteApi, "" + webPhoto.getAlbumid(),
							new OnAppRequestListener() {

						@Override
						public void onAppRequest(int code, String message, Object obj) {
							if (code == 0) {
								showToast("删除成功");
								if (webPhotoList.size() > position && webPhotoAdapter != null) {
									webPhotoList.remove(position);
									webPhotoAdapter.notifyDataSetChanged();
								}

							} else {
								UtilsLog.i("CommonWebPhotoActivity", "deletevideo fail: " + message);
							}

						}
					});
				} else {
					showToast("该视频源有问题，请刷新界面试试");
				}
			}
		});
		return false;
	}

	/**
	 * The row position travels to EditActivity in "clickposition" so that onActivityResult can
	 * tell which album to rename; request code is 6.
	 */
	private void modifyTitle(int position, WebAlbum webPhoto) {
		Intent intent = new Intent(this, EditActivity.class);
		if (webPhotoList != null && webPhoto.getAlbumName() != null)
			intent.putExtra("text", webPhoto.getAlbumName());
		else {
			intent.putExtra("text", "");
		}
		intent.putExtra("clickposition", position);
		intent.putExtra("title", "修改视频标题");
		intent.putExtra("intputtype", "intputtype_string");
		startActivityForResult(intent, 6);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result is matched on resultCode 6 and the row comes from the returned
		// "clickposition" extra; a null or empty title leaves the album unchanged.
		if (resultCode == 6 && data.getExtras() != null) {
			String edittext = data.getExtras().getString("edittext");
			int clickpotion = data.getExtras().getInt("clickposition");
			if (edittext != null && !edittext.equals("")) {
				updateTitle(clickpotion, edittext);
			}

		}

	}

	/**
	 * Renaming needs a non-empty "update" API in that row's events; otherwise nothing is sent and
	 * no message is shown.
	 */
	private void updateTitle(final int position, final String edittext) {
		if (webPhotoList != null && webPhotoList.size() > position) {
			String updateApi = StringUtils.getAPIByMethodName(webPhotoList.get(position).getEvents(), "update");
			UtilsLog.i("CommonWebPhotoActivity", "修改标题，updateApi:" + updateApi);
			if (!StringUtils.isEmptyString(updateApi)) {
				AppServer.getInstance().updateWebAlbumTitle(updateApi, edittext, new OnAppRequestListener() {

					@Override
					public void onAppRequest(int code, String message, Object obj) {
						if (code == 0) {
							showToast("更新成功");
							if (webPhotoList.size() > position && webPhotoList != null) {
								WebAlbum mvideo = webPhotoList.get(position);
								mvideo.setAlbumName(edittext);
								// The entry was already renamed in place, so this writes the same
								// object back into the slot whose albumid matches.
								updateVideoFromList(webPhotoList, mvideo);
								webPhotoAdapter.notifyDataSetChanged();
							}

						} else {
							UtilsLog.i("CommonWebPhotoActivity", "deletevideo fail: " + message);
						}

					}
				});
			}
		}
	}

	/**
	 * Linear scan that replaces only the first entry with the same albumid; with no match the list
	 * is left as it was.
	 */
	private void updateVideoFromList(List<WebAlbum> webPhotos, WebAlbum webPhoto) {
		for (int i = 0; i < webPhotos.size(); i++) {
			if (webPhotos.get(i).getAlbumid() == webPhoto.getAlbumid()) {
				webPhotos.set(i, webPhoto);
				break;
			}
		}
	}

	boolean isGetDating = false;

	/**
	 * Rereads "photoevents" from the intent on every call. isCleanData true replaces the list
	 * (first page or after creating an album), false appends the page for load-more.
	 */
	private void intData(final boolean isCleanData, int index) {
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			photeEvents = intent.getParcelableExtra("photoevents");
		} else {
			UtilsLog.i("CommonWebPhotoActivity", "intent!=null");
		}
		if (photeEvents != null) {
			header_tv.setText(photeEvents.getTitle());
			UtilsLog.i("CommonWebPhotoActivity", "title:" + photeEvents.getTitle() + ", api:" + photeEvents.getApi());
			if (!StringUtils.isEmptyString(photeEvents.getApi())) {
				isGetDating = true;
				AppServer.getInstance().getWebAlbum(photeEvents.getApi(), index, new OnWebPhotoListenerPage() {

					@Override
					public void onAppRequestFriend(int code, String message, Object obj1, Object obj2, int nextid) {
						// Cleared before checking the code so that a failed response also stops
						// both indicators and allows another load.
						isGetDating = false;
						photoListView.stopRefresh();
						photoListView.stopLoadMore();
						if (code == 0) {

							nextID = nextid;
							List<WebAlbum> newWebPhotoList = (List<WebAlbum>) obj1;
							List<PhotoEvents> photoEventses = (List<PhotoEvents>) obj2;

							String addApi = StringUtils.getAPIByMethodName(photoEventses, "add");
							addEvents = photoEventses;
							// The create button is shown only when the latest page carries an
							// "add" API.
							if (!StringUtils.isEmptyString(addApi)) {
								right_tv.setVisibility(View.VISIBLE);
							} else {
								right_tv.setVisibility(View.GONE);
							}
							// An empty or null page leaves the list and adapter as they were.
							if (newWebPhotoList != null && newWebPhotoList.size() != 0) {
								if (isCleanData)
									webPhotoList.clear();
								webPhotoList.addAll(newWebPhotoList);
								// Depends only on the events list being non-null, even when it
								// holds no "add" entry.
								boolean operationAble = false;
								if (addEvents != null) {
									operationAble = true;
								}
								// The adapter is built on the first non-empty page; later pages
								// hand it the same list again.
								if (webPhotoAdapter == null) {
									webPhotoAdapter = new WebAlbumAdapter(CommonWebAlbumActivity.this, webPhotoList,
											operationAble);
									webPhotoAdapter.setOnClickListener(CommonWebAlbumActivity.this);
									photoListView.setAdapter(webPhotoAdapter);
								} else {
									webPhotoAdapter.setList(webPhotoList);
								}
							}
							// Once the last page arrives, load-more is switched off.
							if (nextID == 0) {
								photoListView.setPullLoadEnable(false);
							}
						}
					}
				});
			}

		} else {
			UtilsLog.i("CommonWebPhotoActivity", "photeEvents == null");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		case R.id.right_tv:
			final EditText et = new EditText(this);
			// The input field is given a fixed height of 40 pixels.
			et.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 40));
			showDialog("请输入相册名称", et, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String edTitle = et.getText().toString();
					// Uses the page events from the most recent response; without an "add" API the
					// dialog closes and no request is made.
					String addApi = StringUtils.getAPIByMethodName(addEvents, "add");
					if (!StringUtils.isEmptyString(addApi)) {
						showLoadingDialog("正在加载");
						AppServer.getInstance().createWebAlbum(addApi, edTitle, new OnAppRequestListener() {

							@Override
							public void onAppRequest(int code, String message, Object obj) {
								cancelLoadingDialog();
								if (code == 0) {
									// After a successful create, the cursor is reset and the first
									// page is reloaded so the list starts over with the new album.
									nextID = -1;
									intData(true, -1);
									showToast("创建相册成功");
								} else {
									showToast("创建相册失败");
								}
							}
						});
					}
				}
			});
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int whichButton, long id) {
		// list positions are shifted by one because of the XListView header
		if (webPhotoList != null && webPhotoList.size() > whichButton - 1 && whichButton > 0) {

			// Module 2 opens another instance of this screen with the album's "show" events,
			// giving a nested album list; every other module opens CommonWebPhotoActivity with the
			// same extras.
			if (photeEvents != null && photeEvents.getModule() == 2) {
				UtilsLog.i("CommonWebPhotoActivity", "module is 2");
				// Example: a tap at position 1 reads the album at list index 0; position 0 is the
				// header and fails the whichButton > 0 test.
				PhotoEvents intentEvents = StringUtils.getPhotoEventByMethodName(webPhotoList.get(whichButton - 1).getEvents(), "show");
				if (intentEvents != null) {
					Intent photoIntent = new Intent(this, CommonWebAlbumActivity.class);
					Bundle bundler = new Bundle();
					bundler.putParcelable("photoevents", intentEvents);
					photoIntent.putExtras(bundler);
					startActivity(photoIntent);
				} else {
					UtilsLog.i("CommonWebPhotoActivity", "intentEvents is null");
				}

			} else {
				UtilsLog.i("CommonWebPhotoActivity", "module is not 2");
				PhotoEvents intentEvents = StringUtils.getPhotoEventByMethodName(webPhotoList.get(whichButton - 1).getEvents(), "show");
				if (intentEvents != null) {
					Intent photoIntent = new Intent(this, CommonWebPhotoActivity.class);
					Bundle bundler = new Bundle();
					bundler.putParcelable("photoevents", intentEvents);
					photoIntent.putExtras(bundler);
					startActivity(photoIntent);
				} else {
					UtilsLog.i("CommonWebPhotoActivity", "intentEvents is null");
				}
			}

		}
	}

}
