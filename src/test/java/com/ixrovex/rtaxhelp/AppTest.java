/*
 * Prepares every test on a clean slate and gives subclasses shared helpers. Before each test,
 * freshInstall starts and resets the ApiServer, then uses reflection to set a list of named static
 * fields back to null, zero or a fixed string. Screens open through start, which builds the
 * activity and then calls settle to run the main looper until OkHttp's dispatcher has nothing
 * running or queued, so network callbacks have landed before any assertion. The other helpers read
 * back what the app did: the next started intent, the latest toast or dialog, the visible texts of
 * a view tree, the registered JS bridge and the text inside a QR picture. withServerDown and
 * installWeChat change the environment for one action or one test.
 */
package com.ixrovex.rtaxhelp;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixrovex.rtaxhelp.BaseClass.BaseActivity;
import com.ixrovex.rtaxhelp.BaseClass.SessionPrefs;
import com.ixrovex.rtaxhelp.JS.JsBridge;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.umeng.socialize.UMShareAPI;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import apistub.ApiServer;
import okhttp.okhttputils.OkHttpUtils;
import okhttp3.Dispatcher;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a fresh install (app statics as a new process has them), the API
 * stand-in running, and helpers to wait for requests and read what a screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    /**
     * Set before every test in freshInstall; withServerDown puts its base() back into the api.base
     * property.
     */
    protected ApiServer server;
    protected Application app;

    @Before
    public void freshInstall() throws Exception {
        server = ApiServer.start();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // A new process: the app's singletons and statics start empty.
        resetStatic("com.ixrovex.rtaxhelp.BaseClass.SessionPrefs", "instance", null);
        resetStatic("com.ixrovex.rtaxhelp.BaseClass.AppManager", "instance", null);
        resetStatic("com.ixrovex.rtaxhelp.CustomView.LoadingDialog", "instance", null);
        resetStatic("com.ixrovex.rtaxhelp.Utils.ToastUtils", "toast", null);
        resetStatic("com.ixrovex.rtaxhelp.Utils.ToastUtils", "lastMessage", null);
        // lastClickTime is a primitive long, so it gets 0L rather than null: Field.set unboxes the
        // value, and a null for a primitive field would throw.
        resetStatic("com.ixrovex.rtaxhelp.Utils.AppUtils", "lastClickTime", 0L);
        resetStatic("com.ixrovex.rtaxhelp.Utils.ShareHelper", "instance", null);
        resetStatic("com.ixrovex.rtaxhelp.Utils.ShareUtils", "instance", null);
        resetStatic("com.ixrovex.rtaxhelp.Utils.ShareUtils", "sharedBitmap", null);
        resetStatic("com.ixrovex.rtaxhelp.Utils.ShareUtils", "loadedBitmap", null);
        // sceneParam and sharePage get these strings rather than null, so every test starts from
        // the same values.
        resetStatic("com.ixrovex.rtaxhelp.Utils.ShareUtils", "sceneParam", "");
        resetStatic("com.ixrovex.rtaxhelp.Utils.ShareUtils", "sharePage", "/pages/index/index");
        resetStatic("com.ixrovex.rtaxhelp.Utils.UpdateChecker", "updateFlag", false);
        resetStatic("com.ixrovex.rtaxhelp.Utils.UpdateChecker", "updateUrl", "");
        resetStatic("com.ixrovex.rtaxhelp.Utils.OrientationHelper", "instance", null);
        resetStatic("com.ixrovex.rtaxhelp.BaseClass.UrlParams", "enabled", false);
        // Dropping EventBus's default instance means the next getDefault builds a new bus, so
        // subscribers an earlier test's activities registered get no more posts.
        resetStatic("org.greenrobot.eventbus.EventBus", "defaultInstance", null);
        UMShareAPI.setWeChatProfile(null);
    }

    /**
     * Sets a static field by class and field name; setAccessible lets private fields be written.
     * An unknown class or field throws, so freshInstall fails instead of leaving old state in
     * place. A primitive field needs a boxed value of the matching type.
     */
    private static void resetStatic(String className, String fieldName, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Logs an account in as the app stores it, and returns its pkid. */
    protected String loggedIn(String phone) {
        // The account is added on the server first, so the stored pkid names an account the server
        // knows; openSession gives the ckey stored alongside it.
        String pkid = server.addAccount(phone, "abc123");
        SessionPrefs prefs = SessionPrefs.getInstance();
        // Marking the guide as seen lets a launch skip it. 200 is the login type stored here, and
        // JsBridgeTest changes it to 300 where it needs another.
        prefs.setGuide(true);
        prefs.setPkid(pkid);
        prefs.setPhone(phone);
        prefs.setLoginType(200);
        prefs.setCkey(server.openSession(pkid));
        return pkid;
    }

    protected <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(app, screen));
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume; settle then lets any
        // requests those steps began finish.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the main thread until no request is in flight and nothing is left to run. */
    protected static void settle() {
        // Only requests made through the shared OkHttpUtils client show up in this dispatcher's
        // counts.
        Dispatcher dispatcher = OkHttpUtils.getOkHttpClient().dispatcher();
        long end = System.currentTimeMillis() + 10000;
        // quiet counts back-to-back passes with no call running or queued. Three are needed
        // because a response handled during one idle can start a new request. For example, idle
        // runs a callback that enqueues call B: that pass counts 1, quiet drops to 0, and settle
        // returns only after B ends and three more empty passes follow.
        int quiet = 0;
        while (quiet < 3) {
            shadowOf(Looper.getMainLooper()).idle();
            if (dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0) {
                quiet++;
            } else {
                quiet = 0;
            }
            // The 10 second deadline is checked after each pass; fail throws an AssertionError,
            // which ends the loop.
            if (System.currentTimeMillis() > end) {
                fail("requests still running");
            }
            // The 20 ms sleep gives OkHttp's worker threads time to finish calls between idles, so
            // with three quiet passes settle takes at least about 60 ms.
            sleep(20);
        }
    }

    /** Waits (running the main thread) until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before any idle, so one that already holds returns at once
        // without running the looper; anything it throws goes on to the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    /**
     * Turns an interrupt into an unchecked exception so callers need no throws clause.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The screen the app asked to open next, or null. */
    protected Intent nextScreen() {
        // Each call takes the intent off the shadow's queue, so two calls return different
        // screens, and a loop until null empties it.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Takes the next started intent and compares its component's full class name. A null intent,
     * or one without a component, fails with the intent shown in the message.
     */
    protected void assertOpened(Class<?> screen) {
        Intent intent = nextScreen();
        assertTrue("expected " + screen.getSimpleName() + " but got " + intent,
                intent != null && intent.getComponent() != null
                        && intent.getComponent().getClassName().equals(screen.getName()));
    }

    /** Opens the screen the app asked for, with its intent. */
    protected <T extends Activity> T follow(Class<T> screen) {
        // Same check as assertOpened; the screen is then started with the app's own intent, so its
        // extras reach the new activity.
        Intent intent = nextScreen();
        assertTrue("expected " + screen.getSimpleName() + " but got " + intent,
                intent != null && intent.getComponent() != null
                        && intent.getComponent().getClassName().equals(screen.getName()));
        return start(screen, intent);
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The texts a view tree shows. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /**
     * A view that is not VISIBLE cuts off its whole subtree, and TextViews with empty text are
     * skipped. Buttons are TextViews, so their labels are collected too, depth-first in child
     * order.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** WeChat (package com.tencent.mm) installed on the device. */
    protected void installWeChat() {
        // Registers a minimal package record with the shadow package manager, so a lookup of that
        // package name finds it.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    /** The bridge a page reaches the app through, as the screen registered it. */
    protected static JsBridge bridge(WebView page) {
        // Returns the object the screen added with addJavascriptInterface under
        // BaseActivity.JS_BRIDGE_NAME, or null if none was added; anything other than a JsBridge
        // fails the cast.
        return (JsBridge) shadowOf(page).getJavascriptInterface(BaseActivity.JS_BRIDGE_NAME);
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Runs the action with the API unreachable. */
    protected void withServerDown(Runnable action) {
        // Requests aimed at localhost port 1 are expected to find nothing listening. The finally
        // restores server.base() even if the action throws.
        System.setProperty("api.base", "http://localhost:1/api/");
        try {
            action.run();
        } finally {
            System.setProperty("api.base", server.base());
        }
    }

    /** The text of the QR code in a picture. */
    protected static String qr(Bitmap bitmap) throws Exception {
        // Copies the ARGB pixels row by row, with stride w, into one array for RGBLuminanceSource.
        // HybridBinarizer turns them to black and white, and QRCodeReader throws if it finds no
        // code.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    /** Taps the dialog's button with that text. */
    protected static void tapInDialog(Dialog dialog, String text) {
        // Finds a visible TextView whose text matches exactly and clicks it, then idles the main
        // looper so work the click posted runs before the test checks the result.
        View button = find(dialog.getWindow().getDecorView(), text);
        assertTrue("no button " + text, button != null);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search on the full text. Unlike collect, it still descends into hidden groups;
     * only the matched view itself must be visible.
     */
    protected static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
