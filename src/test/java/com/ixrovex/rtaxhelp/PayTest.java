/*
 * Drives the payment flow from the main page end to end and checks each step against the test
 * server's records and the screens. The page's bridge call javaPay opens PayActivity, which asks
 * wechatPay/getPayParams for the order details. Paying either spends beans through
 * wechatPay/createUnifiedOrderForApp, or hands off to the WeChat SDK and waits for
 * WXPayEntryActivity to pass on WeChat's answer. Each success dialog's confirm button closes
 * PayActivity and makes the main page load the payload's callback URL. deleteJavaPay opens
 * MemberPayActivity, whose WebView handles progress, dial links, in-page links and back.
 */
package com.ixrovex.rtaxhelp;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.ixrovex.rtaxhelp.BaseClass.SessionPrefs;
import com.ixrovex.rtaxhelp.JS.JsBridge;
import com.ixrovex.rtaxhelp.JS.MainActivity;
import com.ixrovex.rtaxhelp.JS.MemberPayActivity;
import com.ixrovex.rtaxhelp.JS.PayActivity;
import com.ixrovex.rtaxhelp.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Paying from the main page: PayActivity with beans or WeChat, WeChat's answer through
 * WXPayEntryActivity, and the member page (MemberPayActivity).
 */
public class PayTest extends AppTest {

    /**
     * Base of the page URLs. The *_DONE values are the callbackUrl fields that the pay payloads
     * carry.
     */
    private static final String PAGES = "https://app.service.example/pages/";
    private static final String VIDEO_DONE = PAGES + "video/video_detail.html?video_group_id=101";
    private static final String QUESTION_DONE = PAGES + "question/question_detail.html?id=201";
    private static final String VIP_DONE = PAGES + "member/member_center.html?tab=vip";

    /**
     * Account id from loggedIn; tests use it to read that account's beans and purchases from
     * server.account.
     */
    private String pkid;
    private MainActivity main;

    /**
     * Every test calls this first, so PayActivity's requests carry this session's ckey.
     */
    private void openMain() {
        pkid = loggedIn("13900000007");
        main = start(MainActivity.class);
    }

    private static WebView webView(Activity screen) {
        return (WebView) screen.findViewById(R.id.webview);
    }

    private static JsBridge bridge(Activity screen) {
        return bridge(webView(screen));
    }

    /**
     * The payload is the JSON string the page would pass to javaPay; the call is expected to start
     * PayActivity, which follow returns.
     */
    private PayActivity pay(String payload) {
        bridge(main).javaPay(payload);
        return follow(PayActivity.class);
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static Button payButton(PayActivity screen) {
        return (Button) screen.findViewById(R.id.pay_button);
    }

    private static void tap(View view) {
        view.performClick();
        settle();
    }

    /**
     * Looks for the message anywhere in the text of the newest dialog's view tree, not only in its
     * title.
     */
    private static void assertDialog(String message) {
        assertTrue(latestDialog().isShowing());
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains(message));
    }

    /**
     * For example QUESTION_DONE becomes ".../question_detail.html?id=201&ckey=<session
     * ckey>&source=android", the URL the main page must load after a successful payment.
     */
    private String pageAfterPay(String callbackUrl) {
        return callbackUrl + "&ckey=" + SessionPrefs.getInstance().getCkey() + "&source=android";
    }

    /** How many requests the WeChat SDK was given to send (with no WeChat here, it sends none). */
    private static int weChatRequests() {
        // Counts SDK log lines, not delivered requests, so each attempted WeChat payment still
        // adds one; tests compare the count with the number of pay taps.
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) {
            if (item.msg.startsWith("sendReq")) {
                count++;
            }
        }
        return count;
    }

    /** WeChat opens the app's pay entry screen with the result in its message, as the SDK makes one. */
    private void weChatAnswers(int errCode) {
        // Tests use errCode 0 for success, -2 for a cancel and -1 for an error.
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        MMessageActV2.Args message = new MMessageActV2.Args();
        message.targetPkgName = app.getPackageName();
        message.targetClassName = WXPayEntryActivity.class.getName();
        message.bundle = new Bundle();
        resp.toBundle(message.bundle);
        // The token marks the bundle as an SDK message for the receiving screen.
        message.bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        // The wrapper reports WeChat's package name as the sender, so the message looks as if it
        // came from the WeChat app itself.
        Context weChat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        assertTrue(MMessageActV2.send(weChat, message));
        // The entry screen must hand on the result and close at once; the checks after each call
        // show that PayActivity reacts to the result.
        assertTrue(follow(WXPayEntryActivity.class).isFinishing());
    }

    @Test
    public void orderDetailsShowTheItemItsPriceAndTheBeans() {
        openMain();
        PayActivity pay = pay("{\"type\":\"1\",\"eovgid\":\"101\",\"callbackUrl\":\"" + VIDEO_DONE + "\"}");

        Map<String, String> sent = server.lastParams("wechatPay/getPayParams");
        assertEquals("1", sent.get("type"));
        assertEquals("101", sent.get("eovgid"));
        // Orders without a question id still send qaaId, as an empty string.
        assertEquals("", sent.get("qaaId"));
        assertEquals(SessionPrefs.getInstance().getCkey(), sent.get("ckey"));
        assertEquals("增值税申报实务", text(pay, R.id.pay_title_textview));
        assertEquals("￥30.00", text(pay, R.id.pay_amount_textview));
        // The account holds 100 beans and this order needs 50. The box starts unchecked, so the
        // full price shows.
        assertEquals("(我的融豆：100，本次支付需使用50融豆)", text(pay, R.id.pay_mybean_textview));
        assertTrue(shown(pay, R.id.pay_mybean_textview));
        assertTrue(shown(pay, R.id.pay_usebean_linearlayout));
        assertFalse(((CheckBox) pay.findViewById(R.id.pay_usebean_checkbox)).isChecked());
    }

    @Test
    public void failedDetailsOfferCloseAndRefresh() {
        openMain();
        // A type 6 membership payload brings its own amount, which is shown before any details
        // arrive.
        final String vip = "{\"type\":\"6\",\"eovgid\":\"301\",\"vipId\":\"301\",\"amount\":\"30\",\"callbackUrl\":\"" + VIP_DONE + "\"}";
        withServerDown(new Runnable() {
            @Override
            public void run() {
                // With the server down, details fail and the dialog's close button finishes the
                // screen.
                PayActivity closed = pay(vip);
                assertDialog("请求服务器失败");
                tapInDialog(latestDialog(), "关闭");
                assertTrue(closed.isFinishing());
            }
        });

        // An anonymous Runnable cannot assign a local variable, so a one-element array carries the
        // screen out of it.
        final PayActivity[] holder = new PayActivity[1];
        withServerDown(new Runnable() {
            @Override
            public void run() {
                holder[0] = pay(vip);
            }
        });
        PayActivity pay = holder[0];
        // Before details arrive the payload amount shows unformatted ("￥30"); after a successful
        // refresh it shows with two decimals ("￥30.00").
        assertEquals("￥30", text(pay, R.id.pay_amount_textview));
        assertDialog("请求服务器失败");
        // Refresh is tapped after withServerDown has returned, so the repeated getPayParams
        // request succeeds.
        tapInDialog(latestDialog(), "刷新");
        settle();

        assertEquals("301", server.lastParams("wechatPay/getPayParams").get("eovgid"));
        assertEquals("￥30.00", text(pay, R.id.pay_amount_textview));
        assertEquals("月度会员", text(pay, R.id.pay_title_textview));
        // For membership the title text is filled in but its view stays hidden, and so do the bean
        // views.
        assertFalse(shown(pay, R.id.pay_title_textview));
        assertFalse(shown(pay, R.id.pay_mybean_textview));
        assertFalse(shown(pay, R.id.pay_usebean_linearlayout));
        assertFalse(pay.isFinishing());
    }

    @Test
    public void beansPayOnlyWhenTheAccountHasEnoughAndTheOrderNeedsSome() {
        openMain();
        PayActivity enough = pay("{\"type\":\"1\",\"eovgid\":\"101\",\"callbackUrl\":\"" + VIDEO_DONE + "\"}");
        CheckBox box = (CheckBox) enough.findViewById(R.id.pay_usebean_checkbox);
        // With 50 beans the 30.00 order is fully covered, so the price drops to 0.00; unchecking
        // restores 30.00.
        box.performClick();
        assertTrue(box.isChecked());
        assertEquals("￥0.00", text(enough, R.id.pay_amount_textview));
        box.performClick();
        assertEquals("￥30.00", text(enough, R.id.pay_amount_textview));

        // Two orders where beans cannot apply: the first needs 300 beans but the account has 100,
        // and the type 4 membership needs 0.
        String[] unusable = {
                "{\"type\":\"1\",\"eovgid\":\"102\",\"callbackUrl\":\"" + VIDEO_DONE + "\"}",
                "{\"type\":\"4\",\"eovgid\":\"401\",\"callbackUrl\":\"" + VIP_DONE + "\"}"};
        String[] amounts = {"￥68.00", "￥999.00"};
        String[] beans = {"(我的融豆：100，本次支付需使用300融豆)", "(我的融豆：100，本次支付需使用0融豆)"};
        for (int i = 0; i < unusable.length; i++) {
            PayActivity pay = pay(unusable[i]);
            assertEquals(beans[i], text(pay, R.id.pay_mybean_textview));
            CheckBox check = (CheckBox) pay.findViewById(R.id.pay_usebean_checkbox);
            // The tick is refused: a dialog opens, the box stays unchecked and the price does not
            // change.
            check.performClick();
            assertDialog("您的融豆不可用");
            assertFalse(check.isChecked());
            assertEquals(amounts[i], text(pay, R.id.pay_amount_textview));
            // The dialog is closed before the next round so that latestDialog then refers to that
            // round's dialog.
            tapInDialog(latestDialog(), "确定");
        }
    }

    @Test
    public void payingWithBeansTakesThemAndOpensTheCallbackPage() {
        openMain();
        // A type 2 question order is named by qaaId, and eovgid is sent empty.
        PayActivity pay = pay("{\"type\":\"2\",\"qaaId\":\"201\",\"callbackUrl\":\"" + QUESTION_DONE + "\"}");
        pay.findViewById(R.id.pay_usebean_checkbox).performClick();
        tap(payButton(pay));

        Map<String, String> sent = server.lastParams("wechatPay/createUnifiedOrderForApp");
        assertEquals("2", sent.get("type"));
        assertEquals("", sent.get("eovgid"));
        // check is "1" for a bean payment and "" when paying through WeChat.
        assertEquals("1", sent.get("check"));
        assertEquals("201", sent.get("qaaId"));
        assertEquals(SessionPrefs.getInstance().getCkey(), sent.get("ckey"));
        // 100 beans before, 80 after: this question costs 20 beans. No WeChat request is made.
        assertEquals(80, server.account(pkid).beans);
        assertTrue(server.account(pkid).purchases.contains("201"));
        assertEquals(0, weChatRequests());
        assertDialog("支付成功");
        // The success dialog offers only a confirm button.
        assertFalse(texts(latestDialog().getWindow().getDecorView()).contains("取消"));

        tapInDialog(latestDialog(), "确定");
        assertTrue(pay.isFinishing());
        assertEquals(pageAfterPay(QUESTION_DONE), shadowOf(webView(main)).getLastLoadedUrl());
    }

    @Test
    public void payingWithWeChatWaitsForWeChatsAnswer() {
        openMain();
        PayActivity pay = pay("{\"type\":\"2\",\"qaaId\":\"202\",\"callbackUrl\":\"" + QUESTION_DONE + "\"}");
        tap(payButton(pay));

        Map<String, String> sent = server.lastParams("wechatPay/createUnifiedOrderForApp");
        assertEquals("", sent.get("check"));
        assertEquals("202", sent.get("qaaId"));
        assertEquals(1, weChatRequests());
        // Beans stay at 100 because nothing is spent until WeChat answers.
        assertEquals(100, server.account(pkid).beans);
        // The pay button stays disabled while WeChat's answer is pending, and no dialog is open
        // yet.
        assertFalse(payButton(pay).isClickable());
        assertFalse(latestDialog().isShowing());

        weChatAnswers(0);
        assertTrue(payButton(pay).isClickable());
        assertDialog("支付成功");
        tapInDialog(latestDialog(), "确定");
        assertTrue(pay.isFinishing());
        assertEquals(pageAfterPay(QUESTION_DONE), shadowOf(webView(main)).getLastLoadedUrl());
    }

    @Test
    public void membershipGoesThroughWeChatUntilItSucceeds() {
        openMain();
        // Type 8 membership orders carry vipId, which getPayParams receives as eovgid.
        PayActivity pay = pay("{\"type\":\"8\",\"vipId\":\"401\",\"callbackUrl\":\"" + VIP_DONE + "\"}");
        assertEquals("401", server.lastParams("wechatPay/getPayParams").get("eovgid"));
        assertEquals("￥999.00", text(pay, R.id.pay_amount_textview));
        assertFalse(shown(pay, R.id.pay_title_textview));
        assertFalse(shown(pay, R.id.pay_mybean_textview));

        // A cancel (-2) and an error (-1) each show their dialog, enable the button again and keep
        // the screen open, so the user can retry. weChatRequests grows by one per tap.
        int[] answers = {-2, -1};
        String[] messages = {"支付取消", "支付错误,请重新支付!"};
        for (int i = 0; i < answers.length; i++) {
            tap(payButton(pay));
            assertEquals(i + 1, weChatRequests());
            assertFalse(payButton(pay).isClickable());
            weChatAnswers(answers[i]);
            assertDialog(messages[i]);
            assertTrue(payButton(pay).isClickable());
            tapInDialog(latestDialog(), "确定");
            assertFalse(pay.isFinishing());
        }
        // Membership orders go to buyMembershipForApp rather than createUnifiedOrderForApp.
        Map<String, String> sent = server.lastParams("wechatPay/buyMembershipForApp");
        assertEquals("8", sent.get("type"));
        assertEquals("401", sent.get("vipId"));
        assertEquals(SessionPrefs.getInstance().getCkey(), sent.get("ckey"));

        tap(payButton(pay));
        weChatAnswers(0);
        assertDialog("支付成功");
        tapInDialog(latestDialog(), "确定");
        assertTrue(pay.isFinishing());
        assertEquals(pageAfterPay(VIP_DONE), shadowOf(webView(main)).getLastLoadedUrl());
    }

    @Test
    public void failedOrderShowsPayFailedAndEnablesTheButtonAgain() {
        openMain();
        final PayActivity pay = pay("{\"type\":\"1\",\"eovgid\":\"101\",\"callbackUrl\":\"" + VIDEO_DONE + "\"}");
        pay.findViewById(R.id.pay_usebean_checkbox).performClick();
        // Beans are lowered on the server after the box was ticked, so the app still offers the
        // bean payment and the server refuses it; the toast shows the refusal.
        server.account(pkid).beans = 10;
        tap(payButton(pay));

        assertEquals("融豆不足", latestToast());
        assertDialog("支付失败");
        assertTrue(payButton(pay).isClickable());
        assertTrue(server.account(pkid).purchases.isEmpty());
        tapInDialog(latestDialog(), "确定");

        // A failure with the server unreachable shows the same dialog, re-enables the button and
        // leaves the screen open.
        withServerDown(new Runnable() {
            @Override
            public void run() {
                tap(payButton(pay));
            }
        });
        assertDialog("支付失败");
        assertTrue(payButton(pay).isClickable());
        assertFalse(pay.isFinishing());
    }

    @Test
    public void memberPageLoadsFollowsLinksAndGoesBackInThePage() {
        openMain();
        String address = PAGES + "member/member.html?from=center";
        // The JSON address field gives the page that MemberPayActivity loads.
        bridge(main).deleteJavaPay("{\"address\":\"" + address + "\"}");
        MemberPayActivity member = follow(MemberPayActivity.class);
        WebView page = webView(member);
        assertEquals(address, shadowOf(page).getLastLoadedUrl());

        ProgressBar progress = (ProgressBar) member.findViewById(R.id.webview_progressbar);
        // Below 100 the bar is shown with the value; 100 hides it.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // Returning true means the WebView does not load the link itself: tel: links become a VIEW
        // intent for the dialer, and other links load in the same WebView.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:4008001234"));
        Intent dial = nextScreen();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());
        String plan = PAGES + "member/plan.html?id=301";
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, plan));
        assertEquals(plan, shadowOf(page).getLastLoadedUrl());

        // Two history entries let the first back press go back within the page; the second press
        // finds nothing to go back to and closes the screen.
        shadowOf(page).pushEntryToHistory(address);
        shadowOf(page).pushEntryToHistory(plan);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(member.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(member.isFinishing());
        assertTrue(member.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(member.isFinishing());
    }

    @Test
    public void memberPageClosesOnThePagesBackPrevOrWithoutAddress() {
        openMain();
        bridge(main).deleteJavaPay("{\"address\":\"" + PAGES + "member/member.html\"}");
        MemberPayActivity member = follow(MemberPayActivity.class);
        WebView page = webView(member);
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        // backPrev closes only the member screen; the main screen stays.
        bridge(member).backPrev();
        // The main looper must run its pending tasks before the finish can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(member.isFinishing());
        assertFalse(main.isFinishing());

        // An empty address shows a toast and closes the screen at once.
        bridge(main).deleteJavaPay("{\"address\":\"\"}");
        MemberPayActivity empty = follow(MemberPayActivity.class);
        assertEquals("数据错误，请重试", latestToast());
        assertTrue(empty.isFinishing());
    }
}
