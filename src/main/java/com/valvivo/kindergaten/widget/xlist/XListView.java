/*
 * ListView with a text header and footer that drive refresh and load-more. A downward drag of more
 * than PULL_DISTANCE raw pixels while the first row shows calls onRefresh, and an upward drag of
 * that size at the last row, or a tap on the footer, calls onLoadMore. The refreshing and loading
 * flags block repeat requests until the host ends them with stopRefresh, stopLoadMore or
 * stopLoadMoreEnd. The footer is added on the first setAdapter and counts in getCount.
 */
package com.valvivo.kindergaten.widget.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载的列表。它的刷新头是列表的第一个 header，所以点击位置比数据多一行。
 */
public class XListView extends ListView {

	/**
	 * Callbacks to the host; the flags set before they run stay on until the host calls
	 * stopRefresh or one of the stopLoadMore methods.
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Measured in raw screen pixels, not scaled by density, so the drag needed is physically
	 * shorter on denser screens.
	 */
	private static final int PULL_DISTANCE = 60;

	private final TextView headerView;
	private final TextView footerView;
	/**
	 * May stay null: the header and footer still change state, but no callback runs.
	 */
	private IXListViewListener listener;
	private boolean pullRefreshEnable = true;
	/**
	 * Off by default, so the footer stays hidden and load-more is refused until
	 * setPullLoadEnable(true).
	 */
	private boolean pullLoadEnable;
	private boolean refreshing;
	private boolean loading;
	private boolean footerAdded;
	/**
	 * -1 means no gesture start has been recorded; the touch checks require downY >= 0 before
	 * comparing distances.
	 */
	private float downY = -1;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerView = label(context);
		footerView = label(context);
		footerView.setText("查看更多");
		footerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// 头部放在容器里：隐藏时容器高度为0
		LinearLayout headerBox = new LinearLayout(context);
		headerBox.addView(headerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// isSelectable false keeps the header from being clicked as a row; as the first header it
		// takes adapter position 0.
		addHeaderView(headerBox, null, false);
		// The label starts hidden, and pullRefreshing or a long enough drag makes it visible.
		headerView.setVisibility(View.GONE);
	}

	private static TextView label(Context context) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		// Gives 12 dp of padding above and below, which is 24 pixels at density 2.
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		tv.setPadding(0, pad, 0, pad);
		return tv;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes in before super.setAdapter because older platform versions only accept
		// footers added before the adapter, and the flag keeps a later setAdapter from adding it a
		// second time.
		if (!footerAdded) {
			addFooterView(footerView, null, false);
			footerAdded = true;
			// Applies a setPullLoadEnable call made before the footer was in the list.
			footerView.setVisibility(pullLoadEnable ? View.VISIBLE : View.GONE);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		// Hiding the footer also removes the tap target, and with the flag off startLoadMore
		// refuses drags as well.
		footerView.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/** 显示正在刷新（不能下拉刷新时不显示） */
	public void pullRefreshing() {
		// When refresh is disabled, neither the text nor the refreshing flag changes.
		if (!pullRefreshEnable) {
			return;
		}
		// The flag stops further drag refreshes until stopRefresh clears it.
		refreshing = true;
		headerView.setText("正在刷新...");
		headerView.setVisibility(View.VISIBLE);
	}

	public void stopRefresh() {
		refreshing = false;
		headerView.setVisibility(View.GONE);
	}

	public void stopLoadMore() {
		// Clearing loading lets the next footer tap or upward drag ask for more.
		loading = false;
		footerView.setText("查看更多");
	}

	/** 没有更多数据了 */
	public void stopLoadMoreEnd() {
		// Differs from stopLoadMore only in the text: pullLoadEnable stays on, so another tap or
		// drag still calls onLoadMore unless the host turns load-more off.
		loading = false;
		footerView.setText("没有更多了");
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	private void startRefresh() {
		pullRefreshing();
		// pullRefreshing has already run by now, so the header shows the refreshing text before
		// the host hears onRefresh.
		if (listener != null) {
			listener.onRefresh();
		}
	}

	private void startLoadMore() {
		// A request made while one is pending, or while load-more is off, is dropped.
		if (!pullLoadEnable || loading) {
			return;
		}
		loading = true;
		footerView.setText("正在加载...");
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A clickable header takes the down event itself: the pull starts here too.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// getRawY is relative to the screen, so the distance measured later is not thrown off
			// by the list moving under the finger.
			downY = ev.getRawY();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// While the finger is still down, a drag past the threshold at the top only changes
			// the header to its release prompt; the refresh itself waits for the finger to lift.
			if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0 && downY >= 0
					&& ev.getRawY() - downY > PULL_DISTANCE) {
				headerView.setText("松开刷新");
				headerView.setVisibility(View.VISIBLE);
			}
			break;
		// Handles ACTION_UP, ACTION_CANCEL and any other action value, so a cancelled gesture can
		// also trigger a refresh or a load.
		default:
			// A drag from screen y 100 down to 170 is 70 > 60 pixels, so it starts a refresh.
			if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0 && downY >= 0
					&& ev.getRawY() - downY > PULL_DISTANCE) {
				startRefresh();
			} else if (pullLoadEnable && getLastVisiblePosition() == getCount() - 1 && downY - ev.getRawY() > PULL_DISTANCE) {
				startLoadMore();
			}
			// Resetting the start ends the gesture, so later events without a new down cannot
			// reuse it.
			downY = -1;
			break;
		}
		// super runs for every event so that normal scrolling and item clicks keep working.
		return super.onTouchEvent(ev);
	}
}
