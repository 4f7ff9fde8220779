/*
 * Robolectric tests of HomeFragement inside MainActivity, run against the stub server. Each test
 * signs in, then open() launches MainActivity, looks the fragment up by its tag and the message
 * list by id, and waits for the seeded message row. Helpers find rows by content, tap them past
 * the double-tap window, and find header views by a child id. Several tests call open() twice, so
 * the fields always point at the newest screen, while opened keeps every controller for teardown.
 * The tests cover acknowledged messages, routing rows by their action, long-press delete, update
 * dialogs, the news card, menus, contact sync, the offline bar, refreshes triggered by events or a
 * pull, and recovery from a failed fetch.
 */
package com.valvivo.kindergaten.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.MainActivity;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.activity.ClassCircleActivity;
import com.valvivo.kindergaten.activity.CommonBrowser;
import com.valvivo.kindergaten.activity.Invite_select_Activity;
import com.valvivo.kindergaten.activity.PublicAccountMessageList;
import com.valvivo.kindergaten.bean.Classe;
import com.valvivo.kindergaten.bean.Friend;
import com.valvivo.kindergaten.bean.MessageRecent;
import com.valvivo.kindergaten.db.DbHelper;
import com.valvivo.kindergaten.receive.AppEvent;
import com.valvivo.kindergaten.util.AppConfig;
import com.valvivo.kindergaten.util.SharedPreferencesHelper;
import com.valvivo.start.SignedIn;
import com.valvivo.stubserver.Kindergarten;
import com.valvivo.stubserver.StubServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeFragementTest {
    private StubServer server;
    private MainActivity activity;
    private HomeFragement home;
    private ListView list;
    /**
     * Every launched controller, so closeScreens can destroy each one, including screens that a
     * second open() replaced.
     */
    private final List<ActivityController<MainActivity>> opened = new ArrayList<>();

    @After
    public void closeScreens() throws InterruptedException {
        for (ActivityController<MainActivity> c : opened) {
            c.pause().stop().destroy();
        }
        for (int i = 0; i < 15; i++) { // replies still on their way land in this test, not the next
            // Fifteen rounds of 20 ms give about 300 ms for background replies to arrive and run
            // on the main looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private MainActivity launch() {
        opened.add(Robolectric.buildActivity(MainActivity.class).setup());
        return opened.get(opened.size() - 1).get();
    }

    @Before
    public void signIn() throws Exception {
        server = SignedIn.begin(RuntimeEnvironment.getApplication());
    }

    private void open() throws Exception {
        activity = launch();
        // The fragment is looked up by the tag it was added with, so the test holds the instance
        // that is on screen.
        home = (HomeFragement) activity.getFragmentManager().findFragmentByTag(HomeFragement.TAG);
        list = (ListView) activity.findViewById(R.id.home_Message_lv);
        // Waiting for the seeded message confirms that the first fetch has finished.
        assertTrue(SignedIn.waitUntil(() -> row("明天上午九点开家长会") >= 0));
    }

    /** The list position of the row with this content, or -1. */
    private int row(String content) {
        ListAdapter a = list.getAdapter();
        // Every adapter position is scanned, headers included, but only MessageRecent items are
        // compared, and the first match wins.
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i) instanceof MessageRecent && content.equals(((MessageRecent) a.getItem(i)).getContent())) {
                return i;
            }
        }
        return -1;
    }

    private Intent click(String content) {
        int pos = row(content);
        // A freshly built view for that position is passed along with the click.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // past the double-tap window
        return shadowOf(activity).getNextStartedActivity();
    }

    private View header(int id) {
        for (int i = 0; i < list.getHeaderViewsCount(); i++) {
            // Only header positions are checked; the first header containing the id is returned,
            // and the lookup fails the test if none does.
            View v = list.getAdapter().getView(i, null, list);
            if (v.findViewById(id) != null) {
                return v;
            }
        }
        throw new AssertionError("no header with " + id);
    }

    @Test
    public void acknowledgedMessagesDoNotComeBackAsNew() throws Exception {
        open();
        // The stub marks each message it delivered as acknowledged.
        assertTrue(SignedIn.waitUntil(() -> server.data.messages.stream().allMatch(m -> (Boolean) m.get("acked"))));
        int rows = list.getAdapter().getCount();
        home.onRefresh();
        // HomeFragement.getNewFlag is static; the wait ends when it returns to 0.
        assertTrue(SignedIn.waitUntil(() -> HomeFragement.getNewFlag == 0));
        assertEquals(rows, list.getAdapter().getCount());
        // After the refresh the row count is unchanged and the seeded row still shows one new
        // item, so the acknowledged message was not counted again.
        assertEquals(1, ((MessageRecent) list.getAdapter().getItem(row("明天上午九点开家长会"))).getNewcount());
    }

    @Test
    public void rowsOpenTheScreenOfTheirAction() throws Exception {
        // Each added message produces a row that must open a different screen, chosen by its kind
        // and action.
        server.data.addMessage(2, Kindergarten.UID, Kindergarten.rec("action", 10, "title", "邀请家人", "content", "邀请家人一起关注"));
        server.data.addMessage(0, Kindergarten.UID, Kindergarten.rec("hxfrom", "u2001", "hxto", "u1001", "nick", "张妈妈",
                "content", "今天孩子吃饭怎么样"));
        server.data.addMessage(2, Kindergarten.UID, Kindergarten.rec("action", 2, "title", "好友请求", "content", "李爸爸请求加您为好友"));
        server.data.addMessage(2, Kindergarten.UID, Kindergarten.rec("action", 77, "title", "我的资料", "content", "请完善资料"));
        server.data.addMessage(2, Kindergarten.UID, Kindergarten.rec("action", 60, "title", "相册", "content", "运动会照片",
                "url", "http://127.0.0.1/photos?api=1&mode=1&p={result}"));
        server.data.addMessage(2, Kindergarten.UID, Kindergarten.rec("action", 60, "title", "安排", "content", "本周安排",
                "url", "http://127.0.0.1/week"));
        open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100)); // the contact sync brings the public accounts
        // Without the public accounts, the first row could not be matched to its account's title.
        assertTrue(SignedIn.waitUntil(() -> AppContext.getInstance().getContacts().getPublics() != null));
        Intent pa = click("明天上午九点开家长会");
        assertEquals(PublicAccountMessageList.class.getName(), pa.getComponent().getClassName());
        // The public account row opens that account's message list with its id and title.
        assertEquals("1", pa.getStringExtra("fromId"));
        assertEquals("园所通知", pa.getStringExtra("intent_title"));
        Intent notice = click("元旦放假安排");
        assertEquals(CommonBrowser.class.getName(), notice.getComponent().getClassName());
        assertEquals("http://127.0.0.1/notice/1", notice.getStringExtra("url"));
        Intent invite = click("邀请家人一起关注");
        assertEquals(Invite_select_Activity.class.getName(), invite.getComponent().getClassName());
        assertEquals(10, invite.getIntExtra("intent_action", 0));
        Intent chat = click("今天孩子吃饭怎么样");
        // A chat message opens the chat with the sender id and nickname taken from the message.
        assertEquals(com.valvivo.kindergaten.easechat.ui.ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("u2001", chat.getStringExtra("userId"));
        assertEquals("张妈妈", chat.getStringExtra("nick"));
        assertEquals(com.valvivo.kindergaten.activity.ContactsFriendRequestActivity.class.getName(),
                click("李爸爸请求加您为好友").getComponent().getClassName());
        assertEquals(com.valvivo.kindergaten.activity.MeInfoActivity.class.getName(), click("请完善资料").getComponent().getClassName());
        Intent photos = click("运动会照片");
        assertEquals(com.valvivo.kindergaten.activity.PhotoShowGeneralActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals("1", photos.getStringExtra("openType"));
        // The "{result}" placeholder in the row's URL is filled in, so "…p={result}" becomes
        // "…p=1" in the "api" extra.
        assertEquals("http://127.0.0.1/photos?api=1&mode=1&p=1", photos.getStringExtra("api"));
        // A URL without the placeholder is passed through unchanged.
        assertEquals("http://127.0.0.1/week", click("本周安排").getStringExtra("url"));
    }

    @Test
    public void longPressDeletesTheRow() throws Exception {
        open();
        int pos = row("元旦放假安排");
        // The listener is called directly with a null view; confirming must remove the row and its
        // stored record.
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, row("元旦放假安排"));
        assertTrue(DbHelper.getDB(activity).findAll(MessageRecent.class).stream().noneMatch(m -> "元旦放假安排".equals(m.getContent())));
    }

    @Test
    public void newerVersionOffersTheUpdatePage() throws Exception {
        // Build 2 counts as newer than the installed app.
        server.data.version.put("build", 2);
        // The Java literal holds a backslash followed by n, not a newline; the dialog shows it as
        // a newline with a space on each side.
        server.data.version.put("changelog", "修复问题\\n新增功能");
        open();
        assertTrue(SignedIn.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本1.0", shadowOf(dialog).getTitle().toString());
        assertEquals("修复问题 \n 新增功能", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals(AppConfig.UPDATE_URL, update.getDataString());

        // With "force" set to 1, the second screen shows a custom dialog; its button opens the
        // update page and finishes the activity.
        server.data.version.put("force", 1);
        open();
        assertTrue(SignedIn.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.force_upload_bt) != null));
        Dialog force = ShadowDialog.getLatestDialog();
        force.findViewById(R.id.force_upload_bt).performClick();
        assertEquals(AppConfig.UPDATE_URL, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void topNewsCardShowsAndOpensItsUrl() throws Exception {
        open();
        View card = header(R.id.topnew_title);
        // The card's title arrives after its own fetch, so the test waits for the text.
        assertTrue(SignedIn.waitUntil(() -> "冬季运动会".equals(((TextView) card.findViewById(R.id.topnew_title)).getText().toString())));
        card.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommonBrowser.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://127.0.0.1/news/1", intent.getStringExtra("url"));
    }

    @Test
    public void menusRewardAndSendNoticeOpenTheirScreens() throws Exception {
        open();
        // Each menu's icon is fetched from its url and kept for the next start.
        String ico = (server.url() + "files/art/menu1.png").replace("http", "").replace("/", "");
        assertTrue(SignedIn.waitUntil(() -> new java.io.File(AppConfig.MAIN_MENU_IMG + ico + ".jpg").exists()));
        // Clicks go to the tile found inside its header, since header() returns the header view
        // itself.
        header(R.id.home_listtable_2).findViewById(R.id.home_listtable_2).performClick();
        assertEquals(ClassCircleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        header(R.id.home_listtable_1).findViewById(R.id.home_listtable_1).performClick();
        assertEquals(server.url() + "h5/news", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        header(R.id.reward_title).performClick();
        assertEquals(server.url() + "h5/reward", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        activity.findViewById(R.id.right_tv).performClick();
        // The notice page URL carries the signed-in user's uid.
        assertEquals(server.url() + "h5/notice?uid=1001", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        // Once role is 2 in the stored preferences, a new screen hides the send-notice button.
        SharedPreferencesHelper.getInstance(activity).setInt("role", 2);
        open();
        assertEquals(View.GONE, activity.findViewById(R.id.right_tv).getVisibility());
    }

    public static class Events {
        /**
         * Records every AppEvent type in the order it is posted.
         */
        final List<Integer> types = new ArrayList<>();

        @Subscribe
        public void on(AppEvent e) {
            types.add(e.getType());
        }
    }

    @Test
    public void contactSyncReplacesTablesOncePerDay() throws Exception {
        Events events = new Events();
        EventBus.getDefault().register(events);
        server.data.teachers.clear();
        Friend stale = new Friend();
        stale.setRealname("旧好友");
        // A friend saved before the sync must be gone afterwards, which shows the table is
        // replaced rather than merged.
        DbHelper.getDB(RuntimeEnvironment.getApplication()).save(stale);
        open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // Event type 7 marks the point where the synced tables can be read.
        assertTrue(SignedIn.waitUntil(() -> events.types.contains(7)));
        // Teachers were cleared, so one friend is left; the stub supplies two classes.
        assertEquals(2, DbHelper.getDB(activity).findAll(Classe.class).size());
        assertEquals("大一班", AppContext.getInstance().getContacts().getClasses().get(0).getCname());
        List<Friend> friends = DbHelper.getDB(activity).findAll(Friend.class);
        assertEquals(1, friends.size());
        assertEquals("张妈妈", friends.get(0).getRealname());

        // Delivering message what=4 straight to the fragment must not cause a second contacts
        // request.
        home.handleMessage(Message.obtain(null, 4));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one contacts request in total, counting the one made at start.
        assertEquals(1, server.calls.stream().filter(c -> c.startsWith("gw/contacts/getcontacts")).count());
        EventBus.getDefault().unregister(events);
    }

    @Test
    public void networkBarShowsWhileOffline() throws Exception {
        open();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(ConnectivityManager.class);
        View bar = activity.findViewById(R.id.network_listener_ll);
        // No active network. The broadcast plus idle lets the screen's receiver run.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("网络不可用，请检查您的网络设置。", ((TextView) activity.findViewById(R.id.network_listener_tv)).getText().toString());
        bar.performClick();
        // Tapping the bar opens the Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // A connected Wi-Fi network hides the bar again.
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void eventsFetchAndRefresh() throws Exception {
        open();
        assertTrue(SignedIn.waitUntil(() -> HomeFragement.getNewFlag == 0));
        server.data.addMessage(1, Kindergarten.UID, Kindergarten.rec("publicid", 2, "action", 1, "name", "食谱",
                "content", "本周食谱已更新", "date", "2026-12-17 11:00:00"));
        server.data.topNews.get(0).put("title", "新年联欢会");
        // Event 20 must lead to the new message appearing; event 73 must lead to the new news
        // title.
        EventBus.getDefault().post(new AppEvent(20));
        assertTrue(SignedIn.waitUntil(() -> row("本周食谱已更新") >= 0));
        EventBus.getDefault().post(new AppEvent(73));
        assertTrue(SignedIn.waitUntil(() -> "新年联欢会".equals(
                ((TextView) header(R.id.topnew_title).findViewById(R.id.topnew_title)).getText().toString())));
        EventBus.getDefault().post(new AppEvent(33));
        // Event 33 sets the reload text without any wait.
        assertEquals("加载失败，重新加载", ((TextView) activity.findViewById(R.id.reload_data)).getText().toString());
    }

    @Test
    public void aPullThatStartsOnAHeaderRefreshes() throws Exception {
        open();
        assertTrue(SignedIn.waitUntil(() -> HomeFragement.getNewFlag == 0));
        View tile = activity.findViewById(R.id.home_listtable_1);
        int[] at = new int[2];
        tile.getLocationInWindow(at);
        // The gesture starts at the centre of a header tile, not on a message row.
        float x = at[0] + tile.getWidth() / 2f, y = at[1] + tile.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves of 40 px each, 20 ms apart, pull 200 px down over 100 ms before the
            // finger lifts at the same point.
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + i * 40, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + 200, 0));
        // Two message requests: one from opening and one from the pull.
        assertTrue(SignedIn.waitUntil(() -> server.calls.stream().filter(c -> c.startsWith("gw/message/getnewmessage")).count() == 2));
    }

    @Test
    public void failedFetchDoesNotBlockTheNext() throws Exception {
        // Every message request fails with API error 5, so launch() is used, because open() would
        // wait for a row that never comes.
        server.api("gw/message/getnewmessage", (f, up) -> {
            throw new StubServer.ApiError(5, "维护中");
        });
        activity = launch();
        assertTrue(SignedIn.waitUntil(() -> server.calls.stream().anyMatch(c -> c.startsWith("gw/message/getnewmessage"))));
        assertTrue(SignedIn.waitUntil(() -> HomeFragement.getNewFlag == 0));
        // After the failure, the list must not stay in its refreshing state.
        assertFalse(((com.valvivo.kindergaten.widget.xlist.XListView) activity.findViewById(R.id.home_Message_lv)).isRefreshing());
        EventBus.getDefault().post(new AppEvent(20));
        // A later event 20 still sends a second request, so the failure did not block the next
        // fetch.
        assertTrue(SignedIn.waitUntil(() -> server.calls.stream().filter(c -> c.startsWith("gw/message/getnewmessage")).count() == 2));
    }
}
