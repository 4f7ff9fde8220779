/*
 * Robolectric tests that drive the screens for adding and editing children and teachers, and the
 * class and role pickers, against a stub server that SignedIn.begin starts before each test.
 * Helpers click views, pick items from the latest dialog, set dates and drain the main looper.
 * Work that goes through the server is awaited by polling with SignedIn.waitUntil. Each test then
 * checks both what the screen shows or returns and what the stub recorded in server.data
 * (children, teachers, removed). The editors' picker screens are not run from the editors: the
 * tests read the intent the editor started and feed a made-up result back with receiveResult.
 */
package com.valvivo.kindergaten.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.adapter.SearchChildAdapter;
import com.valvivo.kindergaten.bean.Children;
import com.valvivo.kindergaten.bean.Classe;
import com.valvivo.kindergaten.bean.Role;
import com.valvivo.kindergaten.util.Session;
import com.valvivo.start.SignedIn;
import com.valvivo.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChildrenTeachersTest {
    private StubServer server;

    @Before
    public void signIn() throws Exception {
        // Runs before every test, so each test starts signed in and holds the stub that
        // SignedIn.begin returns.
        server = SignedIn.begin(RuntimeEnvironment.getApplication());
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are laid out and clickable when it is returned.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void idle() {
        // Runs the tasks posted to the main looper; clicks whose handlers post work need this
        // before assertions can see the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        // Also works for EditText ids, since EditText is a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks a view and, where a list dialog opens, the item at index. */
    private static void choose(Activity a, int id, int index) {
        a.findViewById(id).performClick();
        // The index is a position in the dialog's item list; in the add-child test, index 1 on the
        // sex row is saved as gender "2".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    private static void confirm() {
        // Presses the positive button of the most recent AlertDialog, then drains the looper so
        // the work its handler posts has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pickDate(Activity a, int year, int month, int day) {
        a.findViewById(R.id.rl_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based here, so (2021, 2, 5) is shown as "2021-03-05", as the add-child
        // test asserts.
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private boolean wait(Activity a) throws InterruptedException {
        // Polls until the screen is finishing, which the editors reach after a successful save or
        // delete; the tests assert that the returned boolean is true.
        return SignedIn.waitUntil(a::isFinishing);
    }

    @Test
    public void addChildChecksTheAccountAndSubmits() throws Exception {
        AddChildActivity a = start(AddChildActivity.class, new Intent().putExtra("cid", 12).putExtra("myclass", "中二班"));
        // With the account field empty, the create click sets an error on that field instead of
        // submitting.
        a.findViewById(R.id.ll_createaccout).performClick();
        assertEquals("请输入账号", ((EditText) a.findViewById(R.id.edt_accout)).getError().toString());

        EditText account = (EditText) a.findViewById(R.id.edt_accout);
        // Focusing the account field, filling it and moving focus to the name field starts the
        // availability check. "zhangxm" already exists on the stub, so the test waits for a dialog
        // titled 此帐号已被注册.
        account.requestFocus();
        account.setText("zhangxm");
        a.findViewById(R.id.edt_realname).requestFocus();
        assertTrue(SignedIn.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("此帐号已被注册", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        type(a, R.id.edt_accout, "liuxy");
        type(a, R.id.edt_realname, "刘小雨");
        type(a, R.id.edt_phonenumber, "13900000009");
        // Sex index 1 becomes gender "2" on the server. The class row already shows 中二班 from the
        // "myclass" extra, and cid 12 from the intent is what gets saved.
        choose(a, R.id.rl_sex, 1);
        pickDate(a, 2021, 2, 5);
        assertEquals("2021-03-05", text(a, R.id.tv_birthday));
        assertEquals("中二班", text(a, R.id.tv_selector_class));
        a.findViewById(R.id.ll_createaccout).performClick();
        // After the submit the screen finishes with RESULT_OK, and the new child is read from
        // index 2 of the stub's children list.
        assertTrue(wait(a));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Map<String, Object> child = server.data.children.get(2);
        assertEquals("刘小雨", child.get("realname"));
        assertEquals("2", child.get("gender"));
        assertEquals(12, child.get("cid"));
        assertEquals("2021-03-05", child.get("birthday"));
    }

    private Intent editChild() {
        // gender "3" is displayed as 男, as the first assertion of the edit test shows; selfid 2001
        // is the key used to find the record on the stub.
        return new Intent().putExtra("account", "zhangxm").putExtra("realname", "张小明").putExtra("gender", "3")
                .putExtra("telephone", "").putExtra("birthday", "2021-05-01").putExtra("selfid", 2001).putExtra("cid", 11);
    }

    @Test
    public void editChildSavesAndResetsThePassword() throws Exception {
        EditChildActivity a = start(EditChildActivity.class, editChild());
        assertEquals("男", text(a, R.id.tv_sex));
        // A reset needs the confirm dialog. The new password "123456" reaches the stub
        // asynchronously, so the test polls for it.
        a.findViewById(R.id.rl_resetpassword).performClick();
        confirm();
        assertTrue(SignedIn.waitUntil(() -> "123456".equals(server.data.person(server.data.children, 2001).get("password"))));

        type(a, R.id.edt_realname, "张晓明");
        // right_tv in the title bar saves the edits; the save finishes the screen, and after that
        // the stub holds the new name.
        a.findViewById(R.id.right_tv).performClick();
        assertTrue(wait(a));
        assertEquals("张晓明", server.data.person(server.data.children, 2001).get("realname"));
    }

    /** Asks to delete with the second reason and waits for the warning that the card check brings. */
    private static boolean warns(EditChildActivity a, String warning) throws Exception {
        a.findViewById(R.id.ll_deleteaccout).performClick();
        assertTrue(SignedIn.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "离园原因".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        return SignedIn.waitUntil(() -> warning.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void deleteChildTakesAReasonAndWarnsAboutTheCard() throws Exception {
        EditChildActivity a = start(EditChildActivity.class, editChild());
        server.failOnce.add("gw/mccard/exist"); // a failed card check takes the plain warning
        // The first card check fails through failOnce, which gives the plain question. After that
        // dialog is dismissed, a second attempt passes the check, and its message adds that the
        // child's morning-check card will stop working.
        assertTrue(warns(a, "是否确定删除该账号?"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(warns(a, "是否确定删除该账号，删除后该小朋友晨检卡将无法使用"));
        // Confirming removes record 2001 from the stub and records why "2". The screen returns an
        // intent with delete true and the selfid.
        confirm();
        assertTrue(wait(a));
        assertNull(server.data.person(server.data.children, 2001));
        assertEquals("2", server.data.removed.get(0).get("why"));
        Intent result = shadowOf(a).getResultIntent();
        assertTrue(result.getBooleanExtra("delete", false));
        assertEquals(2001, result.getIntExtra("selfid", 0));
    }

    @Test
    public void addTeacherSendsTheGivenClassAndThePickedRole() throws Exception {
        AddTeacherActivity a = start(AddTeacherActivity.class, new Intent().putExtra("cid", 11).putExtra("myclass", "大一班"));
        // Waits until the stub has received a gw/teacher/configure request and then drains the
        // looper, so the screen has handled that response before the choice dialogs are opened.
        assertTrue(SignedIn.waitUntil(() -> server.calls.stream().anyMatch(c -> c.startsWith("gw/teacher/configure"))));
        idle();
        type(a, R.id.edt_accout, "zhaols");
        type(a, R.id.edt_realname, "赵老师");
        choose(a, R.id.rl_sex, 1);
        // Department index 1 is saved as departmentId "2", and job index 0 is saved as job_name
        // 班主任.
        choose(a, R.id.rl_department, 1);
        choose(a, R.id.rl_job, 0);
        choose(a, R.id.rl_work, 0);
        choose(a, R.id.rl_education, 0);
        a.findViewById(R.id.rl_role).performClick();
        // The role row starts SelectTeacherRoleActivity for a result, passing the role names 老师
        // and 园长. The test does not run that screen; it feeds back 园长 with id "2", which the row
        // then shows and the save sends as role_ids.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SelectTeacherRoleActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(Arrays.asList("老师", "园长"), picker.getStringArrayListExtra("rolenames"));
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("rolenameStr", "园长").putExtra("roleidStr", "2"));
        assertEquals("园长", text(a, R.id.tv_role));
        pickDate(a, 1990, 0, 2);
        a.findViewById(R.id.ll_createaccout).performClick();
        assertTrue(wait(a));
        Map<String, Object> t = server.data.teachers.get(2);
        assertEquals("赵老师", t.get("realname"));
        // cids is the "cid" extra, 11, stored as a string, because no class was picked on this
        // screen.
        assertEquals("11", t.get("cids"));
        assertEquals("2", t.get("role_ids"));
        assertEquals("2", t.get("departmentId"));
        assertEquals("班主任", t.get("job_name"));
    }

    private EditTeacherActivity editTeacher() throws Exception {
        // Session is seeded with one class (12, 中二班) and one role (1, 老师) before the screen
        // starts. The helper returns only after the class row shows 中二班, the name seeded for the
        // teacher's cid 12.
        Session.getSession().put("info_classes", new ArrayList<>(List.of(classe(12, "中二班"))));
        Role role = new Role();
        role.setRole_id(1);
        role.setRole_name("老师");
        Session.getSession().put("info_roles", new ArrayList<>(List.of(role)));
        EditTeacherActivity a = start(EditTeacherActivity.class, new Intent().putExtra("account", "13800000002")
                .putExtra("realname", "李老师").putExtra("gender", "2").putExtra("telephone", "13800000002")
                .putExtra("birthday", "1990-01-02").putExtra("selfid", 1002).putExtra("cid", 12)
                .putExtra("job_name", "班主任").putExtra("post_name", "一级教师").putExtra("education_name", "本科")
                .putExtra("department", "教学部").putExtra("departmentId", 1));
        assertTrue(SignedIn.waitUntil(() -> text(a, R.id.tv_selector_class).equals("中二班")));
        return a;
    }

    private static Classe classe(int cid, String name) {
        // Builds a bean with only the cid and the name set.
        Classe c = new Classe();
        c.setCid(cid);
        c.setCname(name);
        return c;
    }

    @Test
    public void editTeacherSavesDetailsClassesAndRoles() throws Exception {
        EditTeacherActivity a = editTeacher();
        a.findViewById(R.id.rl_selector_class).performClick();
        // The class picker receives the current class names in cnameChecks, and the made-up result
        // of two classes is saved as cids "11,12". The role result 园长/2 is saved as role_ids "2",
        // replacing 老师, which was passed as roleChecks.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("中二班", picker.getStringExtra("cnameChecks"));
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("numelistStr", "大一班,中二班").putExtra("cidlistStr", "11,12"));
        a.findViewById(R.id.rl_role).performClick();
        picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("老师", picker.getStringExtra("roleChecks"));
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("rolenameStr", "园长").putExtra("roleidStr", "2"));
        type(a, R.id.edt_realname, "李园长");
        a.findViewById(R.id.right_tv).performClick();
        assertTrue(wait(a));
        Map<String, Object> t = server.data.person(server.data.teachers, 1002);
        assertEquals("李园长", t.get("realname"));
        assertEquals("11,12", t.get("cids"));
        assertEquals("2", t.get("role_ids"));
    }

    @Test
    public void editTeacherSaysWhenClassesOrRolesAreNotSaved() throws Exception {
        EditTeacherActivity a = editTeacher();
        // Both update endpoints fail once, and a single save must toast both 修改班级失败 and 修改角色失败, so
        // each update's failure is reported on its own.
        server.failOnce.add("gw/teacher/updateclasses");
        server.failOnce.add("gw/teacher/updateroles");
        a.findViewById(R.id.right_tv).performClick();
        assertTrue(SignedIn.waitUntil(() -> ShadowToast.showedToast("修改班级失败") && ShadowToast.showedToast("修改角色失败")));
    }

    @Test
    public void editTeacherResetsThePasswordAndDeletesWithAReason() throws Exception {
        EditTeacherActivity a = editTeacher();
        a.findViewById(R.id.rl_resetpassword).performClick();
        confirm();
        assertTrue(SignedIn.waitUntil(() -> "123456".equals(server.data.person(server.data.teachers, 1002).get("password"))));
        // Unlike the child screen, deleting a teacher asks for a typed reason: the latest dialog's
        // view is an EditText, and the text 辞职 is stored as why.
        a.findViewById(R.id.ll_deleteaccout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("辞职");
        confirm();
        assertTrue(SignedIn.waitUntil(() -> server.data.person(server.data.teachers, 1002) == null));
        assertEquals("辞职", server.data.removed.get(0).get("why"));
    }

    /** The class picker over both classes, none ticked. */
    private static SelectClasseActivity classPicker() {
        // An empty cnameChecks means no row starts ticked. The rows are 大一班/11 and 中二班/12, in that
        // order.
        return start(SelectClasseActivity.class, new Intent().putStringArrayListExtra("numelist", new ArrayList<>(List.of("大一班", "中二班")))
                .putStringArrayListExtra("cidlist", new ArrayList<>(List.of("11", "12"))).putExtra("cnameChecks", ""));
    }

    @Test
    public void theClassPickerReturnsOnlyWhatIsTickedThisTime() {
        // The first picker ticks 中二班 and is left by left_btn without confirming. A second picker
        // must not start with that tick, so its result holds only the row ticked this time.
        SelectClasseActivity first = classPicker();
        ListView list = (ListView) first.findViewById(R.id.lv_classes);
        // The arguments are the row view, its position and its id; the id is passed equal to the
        // position.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        first.findViewById(R.id.left_btn).performClick(); // back, without confirming

        SelectClasseActivity again = classPicker();
        ListView list2 = (ListView) again.findViewById(R.id.lv_classes);
        View row = list2.getAdapter().getView(0, null, list2);
        list2.performItemClick(row, 0, 0);
        // Passing the earlier row as convertView rebinds it, the way a ListView does when a row
        // scrolls back into view. The tick on 大一班 must survive this, so the confirmed result is
        // exactly 大一班 and 11.
        list2.getAdapter().getView(0, row, list2); // scrolled away and back: the row's view is bound again
        again.findViewById(R.id.right_tv).performClick();
        assertEquals("大一班", shadowOf(again).getResultIntent().getStringExtra("numelistStr"));
        assertEquals("11", shadowOf(again).getResultIntent().getStringExtra("cidlistStr"));
    }

    /** A finger's tap on the middle of a view, through the screen's window. */
    private static void tap(Activity a, int id) {
        View v = a.findViewById(id);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // This is the centre in window coordinates: a view at (0, 100) that is 200 by 40 is tapped
        // at (100, 120).
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, are dispatched through the activity.
        // The touch therefore goes through the view hierarchy's hit testing instead of calling
        // performClick on a chosen view.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void aTapOnAPickerRowsValueOpensItsPicker() throws Exception {
        // A tap on the value text inside a picker row must open that row's picker: the sex dialog
        // on the add-child screen, and SelectClasseActivity on the teacher editor.
        AddChildActivity child = start(AddChildActivity.class, new Intent().putExtra("cid", 12).putExtra("myclass", "中二班"));
        tap(child, R.id.tv_sex);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        EditTeacherActivity teacher = editTeacher();
        tap(teacher, R.id.tv_selector_class);
        assertEquals(SelectClasseActivity.class.getName(),
                shadowOf(teacher).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void pickersReturnTheCheckedClassesAndRole() {
        SelectClasseActivity classes = classPicker();
        ListView list = (ListView) classes.findViewById(R.id.lv_classes);
        // Ticking both rows returns the names and ids comma-joined in row order.
        for (int i = 0; i < 2; i++) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        classes.findViewById(R.id.right_tv).performClick();
        assertEquals("大一班,中二班", shadowOf(classes).getResultIntent().getStringExtra("numelistStr"));
        assertEquals("11,12", shadowOf(classes).getResultIntent().getStringExtra("cidlistStr"));

        Intent in = new Intent().putStringArrayListExtra("rolenames", new ArrayList<>(List.of("老师", "园长")))
                .putStringArrayListExtra("roleids", new ArrayList<>(List.of("1", "2"))).putExtra("roleChecks", "老师");
        SelectTeacherRoleActivity roles = start(SelectTeacherRoleActivity.class, in);
        list = (ListView) roles.findViewById(R.id.lv_classes);
        // roleChecks "老师" pre-ticks row 0. After a click on row 1 the result holds only 园长 and 2,
        // so the new pick replaces the earlier tick.
        assertTrue(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.cb_select)).isChecked());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        roles.findViewById(R.id.right_tv).performClick();
        assertEquals("园长", shadowOf(roles).getResultIntent().getStringExtra("rolenameStr"));
        assertEquals("2", shadowOf(roles).getResultIntent().getStringExtra("roleidStr"));

        Children child = new Children();
        child.setRealname("张小明");
        // The adapter is given the picker activity as its context and a null parent; the row's
        // name view shows the child's real name.
        View row = new SearchChildAdapter(classes, List.of(child)).getView(0, null, null);
        assertEquals("张小明", ((TextView) row.findViewById(R.id.contact_puacitemnametv)).getText().toString());
    }
}
