/*
 * Robolectric tests for the web album list screen, run against the stub server. The screen is
 * opened with a PhotoEvents extra that carries the list API URL (with parent and module in the
 * query) and the module. The tests cover creating, renaming and deleting albums, an album with no
 * photos, opening a child album level and then its photos, and paging. Albums are seeded into or
 * read from server.data.albums, and results are awaited by polling the list's adapter through
 * names().
 */
package com.valvivo.kindergaten.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.bean.PhotoEvents;
import com.valvivo.kindergaten.bean.WebAlbum;
import com.valvivo.kindergaten.widget.xlist.XListView;
import com.valvivo.start.SignedIn;
import com.valvivo.stubserver.Kindergarten;
import com.valvivo.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonWebAlbumActivityTest {
    private StubServer server;

    @Before
    public void signIn() throws Exception {
        server = SignedIn.begin(RuntimeEnvironment.getApplication());
    }

    private CommonWebAlbumActivity open(String api, int module) {
        PhotoEvents top = new PhotoEvents();
        top.setTitle("班级相册");
        top.setApi(api);
        top.setModule(module);
        return Robolectric.buildActivity(CommonWebAlbumActivity.class, new Intent().putExtra("photoevents", top)).setup().get();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Collects only WebAlbum items, so non-album adapter entries are skipped, and a null
        // adapter gives an empty list. The first album sits at adapter position 1, which is why
        // edit uses row + 1 and the item clicks use position 1.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof WebAlbum) {
                names.add(((WebAlbum) list.getAdapter().getItem(i)).getAlbumName());
            }
        }
        return names;
    }

    private static void create(Activity a, String title) {
        // right_tv opens a dialog whose view is an EditText for the album name; the positive
        // button submits it, and the looper is drained afterwards.
        a.findViewById(R.id.right_tv).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(title);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row's 编辑 and the option at index. */
    private static void edit(ListView list, int row, int option) {
        list.getAdapter().getView(row + 1, null, list).findViewById(R.id.tv_album_edit).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void emptyListGetsAlbumsThatAreRenamedAndDeleted() throws Exception {
        CommonWebAlbumActivity a = open(server.url() + "album/list?parent=0&module=2", 2);
        ListView list = (ListView) a.findViewById(R.id.common_webphoto_listview);
        // The create button is used only once it has become visible after the first load.
        assertTrue(SignedIn.waitUntil(() -> a.findViewById(R.id.right_tv).getVisibility() == android.view.View.VISIBLE));
        // An empty name ends in the toast 创建相册失败, and nothing is stored on the stub.
        create(a, "");
        assertTrue(SignedIn.waitUntil(() -> "创建相册失败".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(server.data.albums.isEmpty());
        create(a, "春游");
        assertTrue(SignedIn.waitUntil(() -> names(list).equals(List.of("春游"))));
        create(a, "运动会");
        assertTrue(SignedIn.waitUntil(() -> names(list).equals(List.of("春游", "运动会"))));

        // Option 0 of the edit menu starts EditActivity for a result, with the current name passed
        // as "text".
        edit(list, 0, 0);
        ShadowActivity.IntentForResult rename = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("春游", rename.intent.getStringExtra("text"));
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, rename.intent).setup().get();
        ((EditText) editor.findViewById(R.id.edt_content)).setText(" ");
        editor.findViewById(R.id.right_tv).performClick();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) editor.findViewById(R.id.edt_content)).setText("春游记");
        editor.findViewById(R.id.right_tv).performClick();
        assertEquals(6, shadowOf(editor).getResultCode());
        shadowOf(a).receiveResult(rename.intent, 6, shadowOf(editor).getResultIntent());
        assertTrue(SignedIn.waitUntil(() -> names(list).equals(List.of("春游记", "运动会"))));
        assertEquals("春游记", server.data.album(1).get("albumName"));

        // Option 1 on the second row asks for confirmation. After the positive button only 春游记 is
        // left, both in the list and on the stub.
        edit(list, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(SignedIn.waitUntil(() -> names(list).equals(List.of("春游记"))));
        assertEquals(1, server.data.albums.size());
    }

    @Test
    public void anAlbumWithoutPhotosSaysSo() throws Exception {
        // This album has an empty photo list. Opening it starts CommonWebPhotoActivity, which is
        // built from the started intent and shows the toast 相册里还没有照片.
        server.data.albums.add(Kindergarten.rec("albumid", 52, "albumName", "新相册", "parent", 0, "photos", List.of()));
        CommonWebAlbumActivity a = open(server.url() + "album/list?parent=0&module=1", 1);
        ListView list = (ListView) a.findViewById(R.id.common_webphoto_listview);
        assertTrue(SignedIn.waitUntil(() -> names(list).size() == 1));
        // A null view at position 1 clicks the first album.
        list.performItemClick(null, 1, 1);
        Robolectric.buildActivity(CommonWebPhotoActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        assertTrue(SignedIn.waitUntil(() -> "相册里还没有照片".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void albumsOpenOneLevelDownThenTheirPhotos() throws Exception {
        // 秋游 has parent 50, so it is listed only one level down, under 大一班.
        server.data.albums.add(Kindergarten.rec("albumid", 50, "albumName", "大一班", "parent", 0, "photos", List.of()));
        server.data.albums.add(Kindergarten.rec("albumid", 51, "albumName", "秋游", "parent", 50,
                "photos", List.of(Kindergarten.rec("photoid", 1, "title", "合影", "filepath", server.url() + "files/a.jpg"))));
        CommonWebAlbumActivity top = open(server.url() + "album/list?parent=0&module=2", 2);
        ListView list = (ListView) top.findViewById(R.id.common_webphoto_listview);
        assertTrue(SignedIn.waitUntil(() -> names(list).size() == 1));
        list.performItemClick(null, 1, 1);
        // Clicking 大一班 at the top opens another CommonWebAlbumActivity rather than the photo
        // screen; built from that intent, it lists 秋游.
        Intent down = shadowOf(top).getNextStartedActivity();
        assertEquals(CommonWebAlbumActivity.class.getName(), down.getComponent().getClassName());

        CommonWebAlbumActivity level2 = Robolectric.buildActivity(CommonWebAlbumActivity.class, down).setup().get();
        ListView list2 = (ListView) level2.findViewById(R.id.common_webphoto_listview);
        assertTrue(SignedIn.waitUntil(() -> names(list2).equals(List.of("秋游"))));
        list2.performItemClick(null, 1, 1);
        // Clicking 秋游 at the second level opens CommonWebPhotoActivity, whose list shows the one
        // photo, titled 合影.
        Intent photos = shadowOf(level2).getNextStartedActivity();
        assertEquals(CommonWebPhotoActivity.class.getName(), photos.getComponent().getClassName());
        CommonWebPhotoActivity shown = Robolectric.buildActivity(CommonWebPhotoActivity.class, photos).setup().get();
        ListView photoList = (ListView) shown.findViewById(R.id.lv_left_children);
        assertTrue(SignedIn.waitUntil(() -> photoList.getAdapter() != null && photoList.getAdapter().getCount() == 1));
        assertEquals("合影", ((TextView) photoList.getAdapter().getView(0, null, photoList).findViewById(R.id.tv_album_name)).getText().toString());
    }

    @Test
    public void loadMoreFetchesTheNextPage() throws Exception {
        // Twelve albums are seeded, and the first page holds ten of them.
        for (int i = 1; i <= 12; i++) {
            server.data.albums.add(Kindergarten.rec("albumid", i, "albumName", "相册" + i, "parent", 0, "photos", List.of()));
        }
        CommonWebAlbumActivity a = open(server.url() + "album/list?parent=0&module=1", 1);
        XListView list = (XListView) a.findViewById(R.id.common_webphoto_listview);
        assertTrue(SignedIn.waitUntil(() -> names(list).size() == 10));
        server.failOnce.add("album/list");
        // The last adapter item is the footer TextView, and album/list is set to fail once just
        // before the footer is clicked.
        TextView more = (TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        more.performClick(); // a failed page lets the footer ask again
        assertTrue(SignedIn.waitUntil(() -> "查看更多".equals(more.getText().toString())));
        // onLoadMore then loads the remaining two, making twelve. The next call toasts 没有更多数据了 at
        // once, with no wait, so no request is awaited for it.
        a.onLoadMore();
        assertTrue(SignedIn.waitUntil(() -> names(list).size() == 12));
        a.onLoadMore();
        assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
    }
}
