/*
 * Robolectric tests drive the home page, the update download service, JPush broadcasts and the
 * notification page through their WebView clients, dialogs and broadcasts. They then check the
 * loaded URLs, started intents, toasts and stored session values. The helpers below build each
 * test's state. acceptUpdate must run before completeDownload, because completeDownload reads the
 * service controller that acceptUpdate stores in updateService. signInstalledApp sets the
 * installed package's signature and returns the archive description that the install check
 * compares against it. push builds broadcasts whose extras nest one JSON string inside another.
 */
package com.ixrovex.rtaxhelp;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ixrovex.rtaxhelp.AppStart.LoginBinDing_Activity;
import com.ixrovex.rtaxhelp.AppStart.Login_Activity;
import com.ixrovex.rtaxhelp.BaseClass.BaseActivity;
import com.ixrovex.rtaxhelp.BaseClass.SessionPrefs;
import com.ixrovex.rtaxhelp.JS.MainActivity;
import com.ixrovex.rtaxhelp.JS.NotificationActivity;
import com.ixrovex.rtaxhelp.JS.VideoPlayActivity;
import com.ixrovex.rtaxhelp.Utils.AppUtils;
import com.ixrovex.rtaxhelp.Utils.UpdataApk_Service;
import com.ixrovex.rtaxhelp.Utils.UpdateChecker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home page (MainActivity), the app update, push notifications and the notification page.
 */
public class MainPageTest extends AppTest {

    /**
     * Web page base; tests expect every loaded URL to start with it, followed by the page path and
     * the appended ckey and source parameters.
     */
    private static final String PAGES = "https://app.service.example/pages/";
    /**
     * Two distinct signatures: OURS on both the installed app and the archive is the accepted
     * case, while OTHERS on the archive is refused.
     */
    private static final Signature OURS = new Signature("3082010a0282010100c3");
    private static final Signature OTHERS = new Signature("3082010a0282010100d4");

    /**
     * Set by acceptUpdate and read by completeDownload; calling completeDownload without a
     * preceding acceptUpdate would dereference a null controller.
     */
    private ServiceController<UpdataApk_Service> updateService;

    /** Starts the home page with storage and camera already allowed, so no permission request is pending. */
    private MainActivity startMain() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        return start(MainActivity.class);
    }

    private static WebView webView(Activity screen, int id) {
        return (WebView) screen.findViewById(id);
    }

    /**
     * Writes a small file under the cache's webview folder; whether it still exists after a start
     * shows whether the home page cleared its web cache. mkdirs is needed because the folder may
     * not exist yet.
     */
    private File cachedPage() throws Exception {
        File file = new File(app.getCacheDir(), "webview/page.html");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write("<html></html>".getBytes("UTF-8"));
        out.close();
        return file;
    }

    /**
     * Reads the whole response body into memory in 4096-byte chunks; read returns -1 at end of
     * stream, which ends the loop.
     */
    private static byte[] fetch(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    /** Taps "更新" in the update dialog and runs the service it starts; returns the queued download's id. */
    private long acceptUpdate(Dialog dialog) {
        tapInDialog(dialog, "更新");
        assertEquals("正在后台下载!", latestToast());
        // The service intent is only recorded by the shadow, so the test must build and run the
        // service itself for the download to be queued.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UpdataApk_Service.class.getName(), service.getComponent().getClassName());
        // Runs create and then startCommand with flags 0 and start id 1, as the system would for a
        // first start.
        updateService = Robolectric.buildService(UpdataApk_Service.class, service).create().startCommand(0, 1);
        Cursor cursor = ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        // Keeps the id of the last row the query returns; it starts at -1, so the assert fails
        // when nothing was queued.
        long id = -1;
        while (cursor.moveToNext()) {
            id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        }
        cursor.close();
        assertTrue(id >= 0);
        return id;
    }

    /** Does what the host's DownloadManager does: fetches the file into the destination and broadcasts completion. */
    private File completeDownload(long id, PackageInfo archive) throws Exception {
        // Looks up the request the service queued under this id, to learn its source URL and
        // destination.
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
        File file = new File(shadowOf(request).getDestination().getPath());
        // Fetches from the request's URI on the test server and writes the bytes to the requested
        // destination.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(fetch(shadowOf(request).getUri().toString()));
        out.close();
        // Marked successful before the broadcast, so a status query made while handling completion
        // reports success.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // With a null archive no package info is registered for the file, so the install check has
        // nothing to verify.
        if (archive != null) {
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(file.getAbsolutePath(), archive);
        }
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Runs the completion receivers queued on the main looper before the asserts below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(updateService.get()).isStoppedBySelf());
        updateService.destroy();
        return file;
    }

    private PackageInfo signInstalledApp(Signature installed, String archivePackage, Signature archiveSignature) {
        // Replaces the installed package's signatures. The matching pair (OURS, own package, OURS)
        // should pass the check; another signature or another package name should fail it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{installed};
        PackageInfo archive = new PackageInfo();
        archive.packageName = archivePackage;
        archive.signatures = new Signature[]{archiveSignature};
        return archive;
    }

    private void push(String action, String nextUrl) throws Exception {
        // The broadcast is limited to this app's package and also carries the package name as a
        // category.
        Intent intent = new Intent(action).addCategory(app.getPackageName()).setPackage(app.getPackageName());
        if (nextUrl != null) {
            // The next_url goes into an inner JSON object, which is serialized and stored as a
            // string under "android extras" in the outer object. For example, "tel:4008001234"
            // yields {"android extras":"{\"next_url\":\"tel:4008001234\"}"}.
            String extras = new JSONObject().put("next_url", nextUrl).toString();
            intent.putExtra(JPushInterface.EXTRA_EXTRA, new JSONObject().put("android extras", extras).toString());
        }
        app.sendBroadcast(intent);
        // Lets the receivers handle the broadcast before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homePageLoadsIndexWithSessionAndBridgeAndClearsWebCacheOnNewVersion() throws Exception {
        loggedIn("13800000051");
        SessionPrefs prefs = SessionPrefs.getInstance();
        String ckey = prefs.getCkey();
        int installed = AppUtils.getVersionCode(app);
        // Publishes the installed version itself with flag "0", so the check finds nothing newer
        // and shows no dialog.
        server.publishVersion(installed, "同一版本", "0");
        File cached = cachedPage();

        // Uses start rather than startMain, so no permissions are granted; that is why a
        // permission request is the first next screen below.
        MainActivity main = start(MainActivity.class);
        WebView webView = webView(main, R.id.webview);
        // The index page gets the session ckey and source=android appended as query parameters.
        assertEquals(PAGES + "index.html?ckey=" + ckey + "&source=android", shadowOf(webView).getLastLoadedUrl());
        assertTrue(bridge(webView) != null);
        // The first start clears the web cache, stores the installed version code and sets the
        // first-install flag.
        assertFalse(cached.exists());
        assertEquals(installed, prefs.getVersionCode());
        assertTrue(prefs.isFirstInstall());
        // The server's version is not newer and the account has a phone: no dialog, no other screen.
        assertEquals("1", server.lastParams("webs/queryAppVersion").get("type"));
        assertNull(latestDialog());
        assertEquals(ckey, server.lastParams("sy/userinfo_detail").get("ckey"));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextScreen().getAction());
        assertNull(nextScreen());

        ProgressBar progress = (ProgressBar) main.findViewById(R.id.webview_progressbar);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Below 100 the bar is shown with that progress; at 100 it is hidden.
        chrome.onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // Same version and flag still set: a second start leaves the cache alone.
        cached = cachedPage();
        start(MainActivity.class);
        assertTrue(cached.exists());

        // Clearing through the bridge, once confirmed, resets the flag, so the next start clears
        // the cache and sets the flag again.
        bridge(webView).clearAppcache();
        tapInDialog(latestDialog(), "清除");
        assertFalse(prefs.isFirstInstall());
        cached = cachedPage();
        start(MainActivity.class);
        assertFalse(cached.exists());
        assertTrue(prefs.isFirstInstall());

        // Raising the installed version code above the stored one also clears the cache and
        // updates the stored code.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = installed + 1;
        cached = cachedPage();
        start(MainActivity.class);
        assertFalse(cached.exists());
        assertEquals(installed + 1, prefs.getVersionCode());
    }

    @Test
    public void optionalUpdateDownloadsTheNewVersionAndOpensTheInstaller() throws Exception {
        loggedIn("13800000052");
        // Started without the update intent, the service has no download address and only shows a
        // toast.
        Robolectric.buildService(UpdataApk_Service.class).create().startCommand(0, 1);
        assertEquals("未获取到更新地址,请重试!", latestToast());
        // One version above the installed code is enough to trigger the update dialog.
        int version = AppUtils.getVersionCode(app) + 1;
        server.publishVersion(version, "修复了若干问题", "0");
        startMain();

        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        List<String> shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("发现新版", "修复了若干问题", "更新", "取消")));
        // User info is not queried while the dialog is open; the decline test shows the query
        // comes after cancel.
        assertNull(server.lastParams("sy/userinfo_detail"));

        long id = acceptUpdate(dialog);
        assertFalse(dialog.isShowing());
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
        // The download URL is files/update-<version>.apk on the test server, and it is saved under
        // the app's external Downloads folder with a name ending in the version.
        assertEquals(server.base() + "files/update-" + version + ".apk", shadowOf(request).getUri().toString());
        assertTrue(UpdateChecker.apkFileName.endsWith(version + ".apk"));
        File expected = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), UpdateChecker.apkFileName);
        assertEquals(expected.getAbsolutePath(), shadowOf(request).getDestination().getPath());

        // Same package name and same signature as the installed app, so the check passes and the
        // installer opens.
        File apk = completeDownload(id, signInstalledApp(OURS, app.getPackageName(), OURS));

        Intent installer = nextScreen();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue((installer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Uri uri = installer.getData();
        // The APK is handed over as a content URI from the app's file provider under /download/,
        // with read permission granted.
        assertEquals("content", uri.getScheme());
        assertEquals("com.ixrovex.rtaxhelp.fileProvider", uri.getAuthority());
        assertEquals("/download/" + apk.getName(), uri.getPath());
    }

    @Test
    public void forcedUpdateHidesCancelAndTheInstallCheckRefusesFilesThatAreNotThisApp() throws Exception {
        loggedIn("13800000053");
        // Flag "1" makes the update forced: the dialog has no cancel button and ignores back.
        server.publishVersion(AppUtils.getVersionCode(app) + 1, "必须更新后使用", "1");
        startMain();

        Dialog dialog = latestDialog();
        List<String> shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("发现新版", "必须更新后使用", "更新")));
        assertFalse(shown.contains("取消"));
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        // A downloaded file with no readable package info is refused with a toast, and no
        // installer opens.
        completeDownload(acceptUpdate(dialog), null);
        assertEquals("更新包校验失败,请重试!", latestToast());
        assertNull(nextScreen());

        // Retried on the next start: this package signed by someone else, then another package.
        PackageInfo foreign = signInstalledApp(OURS, app.getPackageName(), OTHERS);
        startMain();
        completeDownload(acceptUpdate(latestDialog()), foreign);
        assertEquals("更新包校验失败,请重试!", latestToast());
        assertNull(nextScreen());

        // Matching signature but another package name is refused too, so both the package name and
        // the signature must match.
        PackageInfo otherApp = signInstalledApp(OURS, "com.example.other", OURS);
        startMain();
        completeDownload(acceptUpdate(latestDialog()), otherApp);
        assertEquals("更新包校验失败,请重试!", latestToast());
        assertNull(nextScreen());
    }

    @Test
    public void accountWithoutPhoneIsSentToBindingAfterTheUpdateIsDeclined() {
        String pkid = loggedIn("13800000054");
        // Clears the phone so that, after the update dialog is declined, the user info check finds
        // none.
        server.account(pkid).phone = null;
        server.publishVersion(AppUtils.getVersionCode(app) + 1, "新版本", "0");
        startMain();
        assertNull(server.lastParams("sy/userinfo_detail"));

        tapInDialog(latestDialog(), "取消");
        // Lets the user info request finish; only then is the binding screen opened.
        settle();
        assertEquals(SessionPrefs.getInstance().getCkey(), server.lastParams("sy/userinfo_detail").get("ckey"));
        assertOpened(LoginBinDing_Activity.class);
    }

    @Test
    public void pageLinksOpenTheVideoPlayerTheDialerOrLoadInThePage() {
        loggedIn("13800000055");
        MainActivity main = startMain();
        WebView webView = webView(main, R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A video_detail page opens the player with type "10", the unchanged URL and the group id
        // from video_group_id, here "g12".
        String video = PAGES + "video/video_detail.html?video_group_id=g12&from=list";
        assertTrue(client.shouldOverrideUrlLoading(webView, video));
        Intent player = nextScreen();
        assertEquals(VideoPlayActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("10", player.getStringExtra("type"));
        assertEquals(video, player.getStringExtra("videourl"));
        assertEquals("g12", player.getStringExtra("groupid"));

        // A tel: link is handed to the system as a view intent, not loaded in the page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:4008001234"));
        Intent dialer = nextScreen();
        assertEquals(Intent.ACTION_VIEW, dialer.getAction());
        assertEquals("tel:4008001234", dialer.getDataString());

        String other = PAGES + "question/list.html?page=2";
        // Any other URL is still reported as handled, but is loaded into the same WebView and
        // opens no screen.
        assertTrue(client.shouldOverrideUrlLoading(webView, other));
        assertEquals(other, shadowOf(webView).getLastLoadedUrl());
        assertNull(nextScreen());
    }

    @Test
    public void serverErrorInThePageClearsTheSessionAndOpensLogin() {
        loggedIn("13800000056");
        MainActivity main = startMain();
        WebView webView = webView(main, R.id.webview);
        final Uri page = Uri.parse(PAGES + "index.html");
        // A one-element array so the anonymous request reads a value the test changes between the
        // two calls.
        final boolean[] mainFrame = {false};
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return page; }
            public boolean isForMainFrame() { return mainFrame[0]; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        WebResourceResponse error = new WebResourceResponse("text/html", "utf-8", 500, "Internal Server Error",
                Collections.<String, String>emptyMap(), null);

        // An error on a sub-resource is ignored: the session stays and no screen opens.
        shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, request, error);
        assertNotNull(SessionPrefs.getInstance().getCkey());
        assertNull(nextScreen());
        mainFrame[0] = true;
        // A main-frame error toasts the status code, clears ckey and pkid, opens login and
        // finishes the home page.
        shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, request, error);
        assertEquals("网页加载错误，状态码：500", latestToast());
        assertNull(SessionPrefs.getInstance().getCkey());
        assertNull(SessionPrefs.getInstance().getPkid());
        assertOpened(Login_Activity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void pageFileChooserPicksAnImageForThePage() {
        loggedIn("13800000057");
        MainActivity main = startMain();
        WebView webView = webView(main, R.id.webview);
        // Holder for whatever the page's callback receives, reset by each delivery.
        final Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                received[0] = value;
            }
        };

        // The chooser wraps a GET_CONTENT intent for openable images.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null));
        Intent chooser = nextScreen();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));

        Uri picked = Uri.parse("content://media/external/images/media/42");
        // An OK result with data delivers the picked Uri to the page as a one-element array.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);

        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null));
        // A cancelled result still calls the callback, with null, which overwrites the earlier
        // array.
        shadowOf(main).receiveResult(nextScreen(), Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    @Test
    public void longPressOnAnImageSavesItOrToastsTheFailure() throws Exception {
        loggedIn("13800000058");
        MainActivity main = startMain();
        WebView webView = webView(main, R.id.webview);

        String image = server.base() + "images/poster-7.png";
        // An image hit under a long press offers to save the image; saving runs in the background,
        // so the test polls for the toast.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        Dialog dialog = latestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("保存图片到相册"));
        tapInDialog(dialog, "保存");
        waitFor(() -> "保存成功".equals(latestToast()));

        Intent scan = null;
        // Keeps the last media-scan broadcast. The saved file takes the URL's last segment as its
        // name and sits one folder below external storage, and it must decode as a bitmap.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction())) {
                scan = sent;
            }
        }
        File saved = new File(scan.getData().getPath());
        assertEquals("poster-7.png", saved.getName());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
                saved.getParentFile().getParentFile().getAbsolutePath());
        byte[] bytes = Files.readAllBytes(saved.toPath());
        assertTrue(BitmapFactory.decodeByteArray(bytes, 0, bytes.length) != null);

        // An image inside a link is handled the same way; a URL that returns no file ends in a
        // failure toast.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(
                WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, server.base() + "files/missing.png"));
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        tapInDialog(latestDialog(), "保存");
        waitFor(() -> latestToast().startsWith("保存失败"));
    }

    @Test
    public void backGoesBackInThePageThenTwoPressesExit() {
        loggedIn("13800000059");
        MainActivity main = startMain();
        WebView webView = webView(main, R.id.webview);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // While the page can go back, back navigates in the WebView and shows no toast.
        shadowOf(webView).setCanGoBack(true);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertNull(latestToast());

        shadowOf(webView).setCanGoBack(false);
        // At the first page, the first press only toasts and the second press within the window
        // finishes the activity.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出", latestToast());
        assertFalse(main.isFinishing());
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(main.isFinishing());
    }

    @Test
    public void openedPushRoutesItsNextUrlThroughTheHomePageAndConnectionStoresTheRegistrationId() throws Exception {
        loggedIn("13800000060");
        String ckey = SessionPrefs.getInstance().getCkey();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Keeps the controller so later intents reach this same activity instance through
        // newIntent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        WebView webView = webView(controller.get(), R.id.webview);

        String message = PAGES + "message/detail.html?id=7";
        // An opened notification starts the home page with exactly NEW_TASK and CLEAR_TOP,
        // carrying next_url as the "url" extra.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, message);
        Intent opened = nextScreen();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, opened.getFlags());
        assertEquals(message, opened.getStringExtra("url"));
        controller.newIntent(opened);
        // Because the URL already has a query, ckey and source are appended with "&".
        assertEquals(message + "&ckey=" + ckey + "&source=android", shadowOf(webView).getLastLoadedUrl());

        String video = PAGES + "video/video_detail.html?video_group_id=g3&from=push";
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, video);
        // A video URL from a push is routed on to the player with ckey and source appended, unlike
        // a tapped video link, which is passed unchanged.
        controller.newIntent(nextScreen());
        Intent player = nextScreen();
        assertEquals(VideoPlayActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("10", player.getStringExtra("type"));
        assertEquals("g3", player.getStringExtra("groupid"));
        assertEquals(video + "&ckey=" + ckey + "&source=android", player.getStringExtra("videourl"));

        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "tel:4008001234");
        controller.newIntent(nextScreen());
        assertEquals("tel:4008001234", nextScreen().getDataString());

        // With the stored id cleared, a connection change stores JPush's registration id again.
        SessionPrefs.getInstance().setRegistrationId(null);
        push(JPushInterface.ACTION_CONNECTION_CHANGE, null);
        assertEquals(JPushInterface.getRegistrationID(app), SessionPrefs.getInstance().getRegistrationId());
    }

    @Test
    public void openedPushWithoutSessionOpensLogin() throws Exception {
        // No account is logged in, only the guide flag is set, so an opened push goes to login in
        // a new task and nothing else starts.
        SessionPrefs.getInstance().setGuide(true);
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, PAGES + "message/detail.html?id=8");
        Intent opened = nextScreen();
        assertEquals(Login_Activity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(nextScreen());
    }

    @Test
    public void notificationPageShowsItsUrlWithCkeyAndBackReturnsHome() throws Exception {
        loggedIn("13800000061");
        String url = PAGES + "message/detail.html?id=9";
        ActivityController<NotificationActivity> controller = Robolectric.buildActivity(NotificationActivity.class,
                new Intent(app, NotificationActivity.class).putExtra("url", url)).setup();
        NotificationActivity page = controller.get();
        WebView webView = webView(page, R.id.nofitication_webview);
        // The notification page appends only ckey, not source, and registers no JS bridge.
        assertEquals(url + "&ckey=" + SessionPrefs.getInstance().getCkey(), shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(webView).getJavascriptInterface(BaseActivity.JS_BRIDGE_NAME));

        // Back opens the home page and finishes this page instead of navigating in the WebView.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertOpened(MainActivity.class);
        assertTrue(page.isFinishing());
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // A progress callback arriving after destroy must not throw, or the test fails here.
        controller.destroy();
        chrome.onProgressChanged(webView, 50);

        // The extras hold an empty inner object and there is no "url" extra, so the page shows an
        // error dialog instead of loading.
        String extras = new JSONObject().put("android extras", "{}").toString();
        start(NotificationActivity.class,
                new Intent(app, NotificationActivity.class).putExtra(JPushInterface.EXTRA_EXTRA, extras));
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("数据错误"));
    }
}
