/*
 * Robolectric tests for the morning-check card screens: the account's card list, binding a card
 * with an SMS code, card details, loss and reactivation, and the sign-in result. The stub server
 * holds cards in server.data.cards and sent codes in server.data.smsCodes, keyed by phone. The
 * signed-in account seen here has the phone 13800000001, the name 王老师 and the class 大一班. Screens
 * that start others for a result are checked through the started intent, and their results are fed
 * back with receiveResult.
 */
package com.valvivo.kindergaten.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.bean.MorningCard;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MorningCardTest {
    private StubServer server;

    @Before
    public void signIn() throws Exception {
        server = SignedIn.begin(RuntimeEnvironment.getApplication());
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Map<String, Object> card(String cardno) {
        // Returns the first card on the stub whose cardno matches, or null when none does.
        return server.data.cards.stream().filter(c -> c.get("cardno").equals(cardno)).findFirst().orElse(null);
    }

    /** Asks for the SMS code and waits until the button counts down. */
    private String getCode(Activity a) throws Exception {
        a.findViewById(R.id.btn_getcode).performClick();
        // The countdown text ending in 秒后再试 shows that the request succeeded; the code is then
        // read from the stub under the account's phone.
        assertTrue(SignedIn.waitUntil(() -> text(a, R.id.btn_getcode).endsWith("秒后再试")));
        return server.data.smsCodes.get("13800000001");
    }

    @Test
    public void myCardsListTheAccountsCardsWithAnAddRow() throws Exception {
        MyMorningCardActivity a = start(MyMorningCardActivity.class, new Intent());
        ListView list = (ListView) a.findViewById(R.id.lv_mormingcard);
        // There are two adapter items: the account's one card, and a null item that acts as the
        // add row.
        assertTrue(SignedIn.waitUntil(() -> list.getAdapter().getCount() == 2));
        assertEquals("0012345600", ((MorningCard) list.getAdapter().getItem(0)).getCardno());
        assertNull(list.getAdapter().getItem(1));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("正常使用", ((TextView) row.findViewById(R.id.tv_card_state)).getText().toString());

        // A card click starts MorningCardDetailsActivity with request code 100 and usest as the
        // string "1". A result with operation lossCard sets that card's usest to 0 in the list at
        // once, with no wait.
        list.performItemClick(row, 0, 0);
        ShadowActivity.IntentForResult details = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MorningCardDetailsActivity.class.getName(), details.intent.getComponent().getClassName());
        assertEquals(100, details.requestCode);
        assertEquals("1", details.intent.getStringExtra("usest"));
        shadowOf(a).receiveResult(details.intent, Activity.RESULT_OK,
                new Intent().putExtra("cardno", "0012345600").putExtra("operation", "lossCard"));
        assertEquals(0, ((MorningCard) list.getAdapter().getItem(0)).getUsest());

        // The null row starts BindMorningCardActivity with the account's phone as bindingphone.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ShadowActivity.IntentForResult bind = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BindMorningCardActivity.class.getName(), bind.intent.getComponent().getClassName());
        assertEquals("13800000001", bind.intent.getStringExtra("bindingphone"));
        // The card is added straight to the stub so that the reload after RESULT_OK, with null
        // data, lists three items.
        server.data.cards.add(Kindergarten.rec("cardno", "0099999999", "uid", Kindergarten.UID, "usest", 1, "activ_time", "2026-12-17"));
        shadowOf(a).receiveResult(bind.intent, Activity.RESULT_OK, null);
        assertTrue(SignedIn.waitUntil(() -> list.getAdapter().getCount() == 3));
    }

    @Test
    public void myCardsShowEmptyAndReload() throws Exception {
        server.data.cards.clear();
        // The list API is replaced by one that throws ApiError, so the screen shows btn_reload.
        // After it is replaced by an empty list, a reload shows tv_empty and hides btn_reload.
        server.api("gw/mccard/list", (f, up) -> {
            throw new StubServer.ApiError(1, "维护中");
        });
        MyMorningCardActivity a = start(MyMorningCardActivity.class, new Intent());
        assertTrue(SignedIn.waitUntil(() -> a.findViewById(R.id.btn_reload).getVisibility() == View.VISIBLE));
        server.api("gw/mccard/list", (f, up) -> new java.util.ArrayList<>());
        a.findViewById(R.id.btn_reload).performClick();
        assertTrue(SignedIn.waitUntil(() -> a.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, a.findViewById(R.id.btn_reload).getVisibility());
    }

    @Test
    public void bindChecksTheNumbersAndTheCode() throws Exception {
        BindMorningCardActivity a = start(BindMorningCardActivity.class, new Intent().putExtra("bindingphone", "13800000001"));
        // Card numbers that differ are refused with a toast before any request is made.
        type(a, R.id.edt_input_card, "0011223344");
        type(a, R.id.edt_reinput_card, "0011223345");
        a.findViewById(R.id.btn_bindmorningcard).performClick();
        assertEquals("两次输入的卡号不一致", ShadowToast.getTextOfLatestToast());
        type(a, R.id.edt_reinput_card, "0011223344");
        String code = getCode(a);
        // Picks a code that is sure to differ from the stub's: 111111 when the real code is
        // 000000, and 000000 otherwise.
        type(a, R.id.edt_input_confirmcode, "000000".equals(code) ? "111111" : "000000");
        a.findViewById(R.id.btn_bindmorningcard).performClick(); // the server checks the code, the app never holds it
        assertTrue(SignedIn.waitUntil(() -> "验证码不正确".equals(ShadowToast.getTextOfLatestToast())));

        type(a, R.id.edt_input_confirmcode, code);
        // With the right code the screen starts BindMorningCardResultActivity for a result with
        // the card number, and the stub's card is active (usest 1).
        a.findViewById(R.id.btn_bindmorningcard).performClick();
        assertTrue(SignedIn.waitUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult result = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BindMorningCardResultActivity.class.getName(), result.intent.getComponent().getClassName());
        assertEquals("0011223344", result.intent.getStringExtra("cardno"));
        assertEquals(1, card("0011223344").get("usest"));

        // The result screen shows the number and sets RESULT_OK itself. Passing RESULT_OK back
        // finishes the bind screen with RESULT_OK too.
        BindMorningCardResultActivity done = start(BindMorningCardResultActivity.class, result.intent);
        assertTrue(text(done, R.id.tv_content).contains("0011223344"));
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
        shadowOf(a).receiveResult(result.intent, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void bindRefusesABadPhone() {
        // "12345" is refused as a phone with a toast; a shownToastCount of 1 means no other toast
        // came first.
        BindMorningCardActivity a = start(BindMorningCardActivity.class, new Intent().putExtra("bindingphone", "12345"));
        type(a, R.id.edt_input_card, "0011223344");
        type(a, R.id.edt_reinput_card, "0011223344");
        a.findViewById(R.id.btn_bindmorningcard).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void detailsShowTheCardAndOpenLossOrReactivate() {
        // usest "0" labels the button 重新激活. Its click starts LossOrActivateMorningCardActivity
        // with request code 6, and the operation from that result is passed on as this screen's
        // result before the screen finishes.
        MorningCardDetailsActivity a = start(MorningCardDetailsActivity.class,
                new Intent().putExtra("cardno", "0012345600").putExtra("openCardDate", "2026-09-01").putExtra("usest", "0"));
        assertEquals("0012345600", text(a, R.id.tv_cardno));
        assertEquals("2026-09-01", text(a, R.id.tv_opencarddate));
        assertEquals("王老师", text(a, R.id.tv_name));
        assertEquals("大一班", text(a, R.id.tv_cname));
        assertEquals("重新激活", text(a, R.id.btn_loss));
        a.findViewById(R.id.btn_loss).performClick();
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LossOrActivateMorningCardActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(6, next.requestCode);
        shadowOf(a).receiveResult(next.intent, Activity.RESULT_OK,
                new Intent().putExtra("cardno", "0012345600").putExtra("operation", "reActiveCard"));
        assertEquals("reActiveCard", shadowOf(a).getResultIntent().getStringExtra("operation"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void lossThenReactivateChangeTheServersCard() throws Exception {
        LossOrActivateMorningCardActivity a = start(LossOrActivateMorningCardActivity.class,
                new Intent().putExtra("cardno", "0012345600").putExtra("usest", "1"));
        // The phone is masked, keeping only its first three and last four digits.
        assertEquals("验证码发送至: 138****0001", text(a, R.id.tv_checkcode_tips));
        type(a, R.id.et_check_code, getCode(a));
        // For a card in use (usest "1") the code alone is not enough: a reason is required. Once
        // it is given, the card becomes usest 0 with operation lossCard.
        a.findViewById(R.id.btn_next).performClick();
        assertEquals("请输入挂失原因", ShadowToast.getTextOfLatestToast());
        type(a, R.id.edt_input_reason, "丢了");
        a.findViewById(R.id.btn_next).performClick();
        assertTrue(SignedIn.waitUntil(a::isFinishing));
        assertEquals(0, card("0012345600").get("usest"));
        assertEquals("lossCard", shadowOf(a).getResultIntent().getStringExtra("operation"));

        LossOrActivateMorningCardActivity b = start(LossOrActivateMorningCardActivity.class,
                new Intent().putExtra("cardno", "0012345600").putExtra("usest", "0"));
        // For a lost card (usest "0") no reason is typed: the code alone reactivates it to usest 1
        // with operation reActiveCard.
        type(b, R.id.et_check_code, getCode(b));
        b.findViewById(R.id.btn_next).performClick();
        assertTrue(SignedIn.waitUntil(b::isFinishing));
        assertEquals(1, card("0012345600").get("usest"));
        assertEquals("reActiveCard", shadowOf(b).getResultIntent().getStringExtra("operation"));
    }

    @Test
    public void signResultShowsNameClassAndTime() {
        // Started with an empty intent, the screen shows the signed-in account's name and class,
        // and the time as yyyy-MM-dd HH:mm:ss after 签到时间：.
        SignMorningCardResultActivity a = start(SignMorningCardResultActivity.class, new Intent());
        assertEquals("姓名：王老师", text(a, R.id.tv_signname));
        assertEquals("班级：大一班", text(a, R.id.tv_signcname));
        assertTrue(text(a, R.id.tv_signtime).matches("签到时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }
}
