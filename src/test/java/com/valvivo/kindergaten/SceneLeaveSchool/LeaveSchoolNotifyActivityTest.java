/*
 * Robolectric tests of the leave-school notification screen against the stub server. Polling fills
 * the list of children who have left and the per-class counts, new leavers are chimed and spoken
 * by text-to-speech, a class row opens its leavers, the back button asks for confirmation, volume
 * keys act on the music stream, and a failed reply is shown to the user. Before each test the stub
 * gets a third child in class 11 who has not left, and leave records for children 2001 and 2002.
 */
package com.valvivo.kindergaten.SceneLeaveSchool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.activity.LeftSchoolActivity;
import com.valvivo.kindergaten.adapter.leaveschool.LeaveSchoolClassBean;
import com.valvivo.kindergaten.bean.LeaveSchoolBean;
import com.valvivo.start.SignedIn;
import com.valvivo.stubserver.Kindergarten;
import com.valvivo.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LeaveSchoolNotifyActivityTest {
    /**
     * The stub server; tests change its data between polls so that new leavers appear while the
     * activity runs.
     */
    private StubServer server;

    @Before
    public void signIn() throws Exception {
        server = SignedIn.begin(RuntimeEnvironment.getApplication());
        // Kindergarten.rec takes alternating keys and values; this child has no leave time yet.
        server.data.children.add(Kindergarten.rec("uid", 2003, "realname", "王小刚", "cid", 11));
        // leave gives the child with that uid an out time; 2002 leaves one second after 2001.
        server.data.leave(2001, "2099-01-01 16:00:01");
        server.data.leave(2002, "2099-01-01 16:00:02");
    }

    private LeaveSchoolNotifyActivity open() throws Exception {
        // Registered before the activity is built, so Chinese counts as available when the engine
        // is set up.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        LeaveSchoolNotifyActivity a = Robolectric.buildActivity(LeaveSchoolNotifyActivity.class).setup().get();
        // The shadow engine does not call its init listener by itself, so the test reports success
        // so that the activity can start speaking.
        shadowOf(a.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return a;
    }

    private static LeaveSchoolClassBean classe(LeaveSchoolNotifyActivity a, int i) {
        // Reads one class row from the class list's adapter.
        return (LeaveSchoolClassBean) ((ListView) a.findViewById(R.id.leave_school_class_detail_ml)).getAdapter().getItem(i);
    }

    @Test
    public void pollShowsAndAnnouncesTheLeavers() throws Exception {
        LeaveSchoolNotifyActivity a = open();
        ListView children = (ListView) a.findViewById(R.id.leave_school_child_detail_ll);
        // The two rows come from children 2001 and 2002, who left in the @Before method.
        assertTrue(SignedIn.waitUntil(() -> children.getAdapter().getCount() == 2));
        // The first row belongs to the later leaver, 2002 at 16:00:02, so the list shows the most
        // recent leave first.
        assertEquals("陈小红", ((LeaveSchoolBean) children.getAdapter().getItem(0)).getNick());
        assertEquals(android.view.View.GONE, a.findViewById(R.id.show_no_child_leave_ll).getVisibility());
        // Class 0 holds child 2001, who has left, and child 2003, who has not, which gives 1 and
        // 1.
        assertEquals(1, classe(a, 0).getHasLeavedCount());
        assertEquals(1, classe(a, 0).getNoLeavedCount());
        assertTrue(SignedIn.waitUntil(() -> "陈小红".equals(shadowOf(a.tts).getLastSpokenText())));
        // The poll request must send both class ids, 11 and 12, joined by a comma.
        assertTrue(server.calls.stream().anyMatch(c -> c.startsWith("mc/getLeaveSchoolChildren") && c.contains("cids=11,12")));

        // A third leaver who appears between polls must be added without restarting the activity.
        server.data.leave(2003, "2099-01-01 16:05:00");
        assertTrue(SignedIn.waitUntil(() -> children.getAdapter().getCount() == 3));
        assertEquals(2, classe(a, 0).getHasLeavedCount());
        // Class 0 now has both 2001 and 2003 gone and nobody left waiting.
        assertEquals(0, classe(a, 0).getNoLeavedCount());
        assertTrue(SignedIn.waitUntil(() -> "王小刚".equals(shadowOf(a.tts).getLastSpokenText())));
        // A new leaver also plays the dingdong sound through the activity's SoundPool.
        assertTrue(shadowOf(a.sound_pool).wasResourcePlayed(R.raw.dingdong));
    }

    @Test
    public void leaversAfterAnEmptyFirstPollAreChimedAndEachSpoken() throws Exception {
        // Removing every out time makes the first poll return no leavers.
        server.data.children.forEach(c -> c.remove("outtime"));
        LeaveSchoolNotifyActivity a = open();
        // started turns true once that first reply has been handled.
        assertTrue(SignedIn.waitUntil(() -> a.started)); // the first reply, with no leavers
        server.data.leave(2001, "2099-01-01 16:10:00"); // two leave in the same second
        server.data.leave(2002, "2099-01-01 16:10:00");
        // Leavers who appear after an empty first poll still get the chime.
        assertTrue(SignedIn.waitUntil(() -> shadowOf(a.sound_pool).wasResourcePlayed(R.raw.dingdong)));
        // Both names must be spoken even though the two children share a leave time; containsAll
        // ignores their order.
        assertTrue(SignedIn.waitUntil(() -> shadowOf(a.tts).getSpokenTextList().containsAll(List.of("张小明", "陈小红"))));
    }

    @Test
    public void aClassOpensItsLeavers() throws Exception {
        LeaveSchoolNotifyActivity a = open();
        ListView classes = (ListView) a.findViewById(R.id.leave_school_class_detail_ml);
        // Waiting until class 1 shows one leaver makes sure the poll has been applied before the
        // click.
        assertTrue(SignedIn.waitUntil(() -> classes.getAdapter().getCount() == 2 && classe(a, 1).getHasLeavedCount() == 1));
        // Position 1 and id 1 select the second class row, whose only leaver is child 2002.
        classes.performItemClick(classes.getAdapter().getView(1, null, classes), 1, 1);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LeftSchoolActivity.class.getName(), next.getComponent().getClassName());
        // Building LeftSchoolActivity from the captured intent checks that the intent carries what
        // it needs to list that class's leavers.
        LeftSchoolActivity left = Robolectric.buildActivity(LeftSchoolActivity.class, next).setup().get();
        ListView list = (ListView) left.findViewById(R.id.lv_left_children);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("陈小红", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_child_name)).getText().toString());
        // The leave time is shown exactly as the server sent it.
        assertEquals("2099-01-01 16:00:02", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_leave_time)).getText().toString());
    }

    @Test
    public void backAsksAndVolumeKeysChangeTheMusicStream() throws Exception {
        LeaveSchoolNotifyActivity a = open();
        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // Starting at volume 3 makes the one-step rise to 4 visible.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // onKeyDown is called directly, and the volume-up key has to raise STREAM_MUSIC by one
        // step.
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The back button in the title bar asks for confirmation instead of closing at once.
        a.findViewById(R.id.left_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认退出吗？", shadowOf(dialog).getMessage().toString());
        // Confirming in the dialog finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(SignedIn.waitUntil(a::isFinishing));
    }

    @Test
    public void aFailedReplyShowsItsInfo() throws Exception {
        // The override makes the class request fail with code 7 and the given info text.
        server.api("mc/getClasses", (f, up) -> {
            throw new StubServer.ApiError(7, "服务维护中");
        });
        LeaveSchoolNotifyActivity a = open();
        // The failure's info text reaches the user as a toast.
        assertTrue(SignedIn.waitUntil(() -> "服务维护中".equals(ShadowToast.getTextOfLatestToast())));
        // With no class data, the no-leavers view stays visible.
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.show_no_child_leave_ll).getVisibility());
    }
}
