/*
 * Drives JsBridge methods as a page would, against a MainActivity started with a logged-in session
 * and with storage and camera permission granted. Each test calls one bridge method and reads the
 * effect back through the started intent, the latest dialog or toast, the WebView's last loaded
 * URL, files on disk or the requests the ApiServer recorded. The sharing tests install the WeChat
 * package first and inspect the ACTION_SEND intent aimed at it. The scan test runs the scanner
 * screen on a generated QR picture, then posts an empty result through EventBus.
 */
package com.ixrovex.rtaxhelp;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.activity.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixrovex.rtaxhelp.AppStart.Login_Activity;
import com.ixrovex.rtaxhelp.AppStart.RegisterPhone_Activity;
import com.ixrovex.rtaxhelp.BaseClass.SessionPrefs;
import com.ixrovex.rtaxhelp.JS.JsBridge;
import com.ixrovex.rtaxhelp.JS.MainActivity;
import com.ixrovex.rtaxhelp.JS.MemberPayActivity;
import com.ixrovex.rtaxhelp.JS.PayActivity;
import com.ixrovex.rtaxhelp.JS.VideoPlayActivity;
import com.ixrovex.rtaxhelp.Model.EventBusModel;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page's calls into the app, made through the bridge the main page registers after a login.
 */
public class JsBridgeTest extends AppTest {

    /**
     * Set in openMainPage before every test; main stays open underneath any screens a test opens
     * later.
     */
    private MainActivity main;
    private WebView webView;
    private JsBridge bridge;

    @Before
    public void openMainPage() {
        loggedIn("13800000061");
        // Both permissions are granted before the main screen starts, so it starts already holding
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        main = start(MainActivity.class);
        webView = (WebView) main.findViewById(R.id.webview);
        bridge = bridge(webView);
    }

    /**
     * Compares the full class name; an intent without a component would throw instead of failing
     * cleanly.
     */
    private static void assertScreen(Class<?> screen, Intent intent) {
        assertNotNull("nothing opened", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /**
     * Takes the next started intent and requires an ACTION_SEND aimed at the WeChat package; the
     * share details are read from its extras.
     */
    private Intent sentToWeChat() {
        Intent intent = nextScreen();
        assertNotNull("nothing shared", intent);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("com.tencent.mm", intent.getPackage());
        return intent;
    }

    /**
     * Takes arguments in pairs, key then value, and stores every value as a string. An odd count
     * throws ArrayIndexOutOfBoundsException at the last key. For example, json("a", "1", "b", "2")
     * gives an object with keys a and b, both holding strings.
     */
    private static String json(String... keysAndValues) throws Exception {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return object.toString();
    }

    /** A camera frame holding a QR code of the text, as a picture file. */
    private Uri qrPicture(String text) throws Exception {
        // Encodes the text at 300 by 300 and paints each module black or white into an ARGB
        // bitmap. It is saved as PNG in the files dir and handed back as a file URI for the
        // scanner screen.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File file = new File(app.getFilesDir(), "frame.png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return Uri.fromFile(file);
    }

    /**
     * Creates any missing parent folders, then writes size zero bytes; only the file's length
     * matters to the cache test.
     */
    private static void writeBytes(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(new byte[size]);
        } finally {
            out.close();
        }
    }

    @Test
    public void javaPayOpensPaymentWithTheDataAndAnEmptyPayloadShowsADialog() throws Exception {
        String payData = json("type", "5", "money", "99", "url", "https://app.service.example/pages/vip.html");
        // The payload reaches PayActivity unchanged as the payData string extra.
        bridge.javaPay(payData);
        Intent pay = nextScreen();
        assertScreen(PayActivity.class, pay);
        assertEquals(payData, pay.getStringExtra("payData"));

        // An empty payload starts no screen and shows a dialog carrying the error text instead.
        bridge.javaPay("");
        assertNull(nextScreen());
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("请求数据空，请刷新页面重试"));
    }

    @Test
    public void javaVideoOpensThePlayerWithTheData() throws Exception {
        String data = json("video_group_id", "101", "video_id", "7");
        bridge.javaVideo(data);
        Intent video = nextScreen();
        assertScreen(VideoPlayActivity.class, video);
        // The player gets type "20" along with the raw JSON as data.
        assertEquals("20", video.getStringExtra("type"));
        assertEquals(data, video.getStringExtra("data"));
    }

    @Test
    public void logoutClearsTheSessionOpensLoginAndClosesTheOtherScreens() {
        Intent memberIntent = new Intent(app, MemberPayActivity.class).putExtra("url", "https://app.service.example/pages/member.html");
        // A second screen is opened first, so the test can see logout finish screens other than
        // main.
        MemberPayActivity member = start(MemberPayActivity.class, memberIntent);

        bridge.logoutAndroid("13800000061");

        SessionPrefs prefs = SessionPrefs.getInstance();
        assertNull(prefs.getCkey());
        assertNull(prefs.getPkid());
        assertNull(prefs.getPhone());
        assertEquals(0, prefs.getLoginType());
        assertOpened(Login_Activity.class);
        assertTrue(member.isFinishing());
    }

    @Test
    public void scanLoadsTheInvoicePageAndAnEmptyResultToasts() throws Exception {
        String ckey = SessionPrefs.getInstance().getCkey();
        // The ckey is read before scanning because the invoice URL must end with it.
        bridge.scavenging("13800000061");
        Intent scan = nextScreen();
        assertScreen(CaptureActivity.class, scan);

        scan.setData(qrPicture("FP20240601001"));
        // With the picture's URI as its data, the scanner screen decodes the file and finishes;
        // the main page then loads the invoice page with the code and the stored ckey.
        CaptureActivity scanner = start(CaptureActivity.class, scan);
        assertTrue(scanner.isFinishing());
        assertEquals("https://app.service.example/pages/invoice/invoice_detail.html?code=FP20240601001&ckey=" + ckey,
                shadowOf(webView).getLastLoadedUrl());

        // The scanner library hands back an empty text.
        Bundle empty = new Bundle();
        empty.putString("resultString", "");
        // Type 4 with resultString in the bundle is the event posted here; an empty string must
        // raise the toast and load no new page.
        EventBusModel model = new EventBusModel();
        model.setEvenBusType(4);
        model.setBundle(empty);
        EventBus.getDefault().post(model);
        settle();
        assertEquals("扫描内容空", latestToast());
        // The last loaded URL still holds the earlier code, which shows the empty result loaded
        // nothing.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("code=FP20240601001"));
    }

    @Test
    public void shareFriendSendsAMiniProgramCardWithTheDownloadedCover() throws Exception {
        installWeChat();
        // A login type of 300 and a nick are set first because the card title is expected to start
        // with that nick.
        SessionPrefs.getInstance().setLoginType(300);
        SessionPrefs.getInstance().setNick("小林");

        bridge.shareFriend(json("content", server.base() + "images/cover-9.png", "title", "出口退税问答",
                "scene", "q9", "link_url", "/pages/answer/answer"));
        // A loading dialog shows while the cover downloads; settle lets the download finish, after
        // which the dialog must be closed.
        Dialog loading = latestDialog();
        assertTrue(loading.isShowing());
        assertTrue(texts(loading.getWindow().getDecorView()).contains("请稍后"));
        settle();

        assertNotNull(server.lastParams("images/cover-9.png"));
        assertFalse(loading.isShowing());
        Intent card = sentToWeChat();
        assertEquals("WEIXIN", card.getStringExtra("platform"));
        assertTrue(card.getStringExtra("title"), card.getStringExtra("title").startsWith("小林@你,一起分享"));
        // The card path is link_url with scene appended as a query parameter:
        // "/pages/answer/answer" plus "q9" gives "/pages/answer/answer?scene=q9".
        assertEquals("/pages/answer/answer?scene=q9", card.getStringExtra("path"));

        // Without link_url nothing is sent to WeChat, and the server never sees a request for the
        // cover.
        bridge.shareFriend(json("content", server.base() + "images/cover-10.png", "title", "出口退税问答", "scene", "q10"));
        settle();
        assertNull(nextScreen());
        assertNull(server.lastParams("images/cover-10.png"));
    }

    @Test
    public void shareFriendsSendsTheDownloadedImageToMoments() throws Exception {
        installWeChat();
        bridge.shareFriends(json("img_url", server.base() + "images/poster-3.png"));
        settle();

        Intent share = sentToWeChat();
        assertEquals("WEIXIN_CIRCLE", share.getStringExtra("platform"));
        Bitmap image = share.getParcelableExtra("image");
        assertNotNull(image);
        // The test expects the served poster to hold a QR code of its own file name, so decoding
        // the shared bitmap shows that the downloaded image is the one sent.
        assertEquals("poster-3.png", qr(image));
    }

    @Test
    public void lineShareSendsAWebCardToWeChatAndToMoments() throws Exception {
        installWeChat();
        String payload = json("link_url", "https://app.service.example/pages/news/12.html",
                "title", "新政解读", "content", "增值税留抵退税新规");

        // No settle is needed: the web card's intent is already queued when the call returns.
        bridge.lineShareFriend(payload);
        Intent friend = sentToWeChat();
        assertEquals("WEIXIN", friend.getStringExtra("platform"));
        assertEquals("https://app.service.example/pages/news/12.html", friend.getStringExtra("url"));
        assertEquals("新政解读", friend.getStringExtra("title"));
        assertEquals("增值税留抵退税新规", friend.getStringExtra("description"));

        bridge.lineShareFriends(payload);
        Intent circle = sentToWeChat();
        assertEquals("WEIXIN_CIRCLE", circle.getStringExtra("platform"));
        assertEquals("https://app.service.example/pages/news/12.html", circle.getStringExtra("url"));
        assertEquals("新政解读", circle.getStringExtra("title"));
        assertEquals("增值税留抵退税新规", circle.getStringExtra("description"));
    }

    @Test
    public void toChangePwdPageOpensThePasswordChange() {
        bridge.toChangePwdPage();
        Intent change = nextScreen();
        assertScreen(RegisterPhone_Activity.class, change);
        // The registration-phone screen opens with actionType "2" and mecenter "1" as extras.
        assertEquals("2", change.getStringExtra("actionType"));
        assertEquals("1", change.getStringExtra("mecenter"));
    }

    @Test
    public void clearAppcacheShowsTheSizeAndClearsOnConfirm() throws Exception {
        // 8192 bytes in a subfolder of the internal cache plus 4096 in the external cache give
        // 12288 bytes, which is 12.0KB, so the size shown must sum both dirs and include
        // subfolders.
        File internal = new File(app.getCacheDir(), "pages/page.bin");
        File external = new File(app.getExternalCacheDir(), "img.bin");
        writeBytes(internal, 8192);
        writeBytes(external, 4096);

        bridge.clearAppcache();
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("缓存数据：12.0KB"));

        // Confirming must delete both files, clear the first-install flag and toast success.
        tapInDialog(dialog, "清除");
        assertFalse(internal.exists());
        assertFalse(external.exists());
        assertFalse(SessionPrefs.getInstance().isFirstInstall());
        assertEquals("清除成功", latestToast());
    }

    @Test
    public void deleteJavaPayOpensTheMemberPageAndWithoutAddressNothing() throws Exception {
        bridge.deleteJavaPay(json("address", "https://app.service.example/pages/member/buy.html?id=3"));
        Intent member = nextScreen();
        assertScreen(MemberPayActivity.class, member);
        assertEquals("https://app.service.example/pages/member/buy.html?id=3", member.getStringExtra("url"));

        // A payload without an address key starts no screen.
        bridge.deleteJavaPay(json("id", "3"));
        assertNull(nextScreen());
    }

    @Test
    public void backPrevClosesTheMemberPageOnceItHasLoaded() throws Exception {
        bridge.deleteJavaPay(json("address", "https://app.service.example/pages/member/buy.html?id=3"));
        MemberPayActivity member = follow(MemberPayActivity.class);
        WebView memberView = (WebView) member.findViewById(R.id.webview);
        assertEquals("https://app.service.example/pages/member/buy.html?id=3", shadowOf(memberView).getLastLoadedUrl());
        JsBridge memberBridge = bridge(memberView);

        // Before the page reports full progress, backPrev leaves the member screen open.
        memberBridge.backPrev();
        assertFalse(member.isFinishing());

        // Progress 100 from the WebChromeClient marks the page as loaded; backPrev then finishes
        // only the member screen, and main stays open.
        shadowOf(memberView).getWebChromeClient().onProgressChanged(memberView, 100);
        memberBridge.backPrev();
        assertTrue(member.isFinishing());
        assertFalse(main.isFinishing());
    }
}
