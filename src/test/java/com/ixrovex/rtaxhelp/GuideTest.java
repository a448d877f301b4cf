/*
 * Checks what the launcher activity does in each start state. With nothing stored it shows a
 * six-page guide whose last page leads to login, and back exits. With the guide seen but no
 * account it goes to login. With a stored pkid it runs a quick login against the server and opens
 * the main page, or clears the session and goes to login when the login fails or the server can't
 * be reached. The last test launches twice in one process and checks that the second main page
 * owns the dialog its bridge opens.
 */
package com.ixrovex.rtaxhelp;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.ixrovex.rtaxhelp.AppStart.Guide_Activity;
import com.ixrovex.rtaxhelp.AppStart.Login_Activity;
import com.ixrovex.rtaxhelp.BaseClass.SessionPrefs;
import com.ixrovex.rtaxhelp.JS.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher screen: the guide on a first start, the login screen or a quick login later.
 */
public class GuideTest extends AppTest {

    /** The app's start as the host does it: the launcher activity of the manifest. */
    private Guide_Activity launch() {
        // The intent comes from the manifest's launcher entry and is checked to name
        // Guide_Activity, so the tests cover the real entry point.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Guide_Activity.class.getName(), launcher.getComponent().getClassName());
        return start(Guide_Activity.class, launcher);
    }

    @Test
    public void firstStartShowsTheGuideAndItsLastPageLeadsToLogin() {
        Guide_Activity guide = launch();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
        // The adapter has six pages and the indicator has six dots; at the start, the first dot
        // uses the selected drawable and the second the plain one.
        assertEquals(6, pager.getAdapter().getCount());
        LinearLayout dots = (LinearLayout) guide.findViewById(R.id.indicate_linearlayout);
        assertEquals(6, dots.getChildCount());
        assertTrue(texts(pager.getChildAt(0)).size() > 0);
        assertEquals(R.drawable.guide_point_select, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.guide_point, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());

        // Jumps to the last page without a smooth scroll; settle lets the change take effect, so
        // dot 5 shows the selected drawable before the button is tapped.
        pager.setCurrentItem(5, false);
        settle();
        assertEquals(R.drawable.guide_point_select, shadowOf(dots.getChildAt(5).getBackground()).getCreatedFromResId());
        guide.findViewById(R.id.welcome_button).performClick();

        assertTrue(SessionPrefs.getInstance().isGuide());
        assertOpened(Login_Activity.class);
        assertTrue(guide.isFinishing());
    }

    @Test
    public void backOnTheGuideExitsTheApp() {
        Guide_Activity guide = launch();
        // onKeyDown is called directly with a back key-down event, so no window dispatch is
        // involved.
        guide.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void laterStartWithoutAccountOpensLogin() {
        SessionPrefs.getInstance().setGuide(true);
        Guide_Activity guide = launch();
        assertOpened(Login_Activity.class);
        assertTrue(guide.isFinishing());
    }

    @Test
    public void quickLoginWithStoredPkidOpensMain() {
        String pkid = loggedIn("13800000001");
        String oldCkey = SessionPrefs.getInstance().getCkey();
        // Only create() runs here, not the full setup, so the loading dialog is checked while the
        // quick-login request is still pending; settle then lets it finish.
        Guide_Activity guide = Robolectric.buildActivity(Guide_Activity.class).create().get();
        assertTrue(latestDialog().isShowing());
        settle();

        String ckey = SessionPrefs.getInstance().getCkey();
        // After the quick login the stored ckey must differ from the one loggedIn stored, and the
        // server must have received the stored pkid.
        assertFalse(ckey.equals(oldCkey));
        assertEquals(pkid, server.lastParams("webs/login_fast_app").get("pkid"));
        // The push library's registration id is expected both in the prefs and on the server's
        // record of the account.
        String registrationId = JPushInterface.getRegistrationID(app);
        assertEquals(registrationId, SessionPrefs.getInstance().getRegistrationId());
        assertEquals(registrationId, server.account(pkid).registrationId);
        assertOpened(MainActivity.class);
        assertTrue(guide.isFinishing());
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void failedQuickLoginClearsTheSessionAndOpensLogin() {
        loggedIn("13800000002");
        // Replaces the stored pkid with one the server was never given, so the quick login is
        // refused.
        SessionPrefs.getInstance().setPkid("404");
        launch();
        assertNull(SessionPrefs.getInstance().getCkey());
        assertNull(SessionPrefs.getInstance().getPkid());
        assertOpened(Login_Activity.class);
    }

    @Test
    public void unreachableServerClearsTheSessionAndOpensLogin() {
        loggedIn("13800000003");
        // launch runs inside withServerDown, so its settle waits out the failed request before
        // api.base is restored.
        withServerDown(new Runnable() {
            @Override
            public void run() {
                launch();
            }
        });
        assertNull(SessionPrefs.getInstance().getPkid());
        assertOpened(Login_Activity.class);
    }

    @Test
    public void pageOfAnotherStartInTheSameProcessActsOnItsOwnHomePage() {
        loggedIn("13800000004");
        launch();
        MainActivity first = follow(MainActivity.class);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back is pressed twice before the test checks that the first main page is finishing.
        first.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        first.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(first.isFinishing());
        // Empties the intent queue left by the first start, so the next follow sees the
        // MainActivity of the second launch.
        while (nextScreen() != null) {
            // the first start's permission request
        }

        launch();
        MainActivity again = follow(MainActivity.class);
        bridge((WebView) again.findViewById(R.id.webview)).clearAppcache();
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's context unwraps to the second MainActivity, not the finished first one.
        assertSame(again, ((ContextWrapper) dialog.getContext()).getBaseContext());
    }
}
