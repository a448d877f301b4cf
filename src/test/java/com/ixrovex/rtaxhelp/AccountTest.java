/*
 * Robolectric tests that drive the account screens through their views and check the UI together
 * with what the test API server received. Each test starts a screen, types into fields and taps
 * buttons, then checks toasts, button backgrounds, the parameters sent to endpoints, the values
 * stored in SessionPrefs and which screen opens next. The server, screen starting, waiting and
 * toast lookup come from AppTest; the private helpers here add typing, tapping and background
 * lookup. Login type values seen in the assertions are 200 for password login and registration,
 * 100 for code login and 300 for WeChat login.
 */
package com.ixrovex.rtaxhelp;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrovex.rtaxhelp.AppStart.LoginBinDing_Activity;
import com.ixrovex.rtaxhelp.AppStart.LoginPhone_Activity;
import com.ixrovex.rtaxhelp.AppStart.Login_Activity;
import com.ixrovex.rtaxhelp.AppStart.RegisterPhone_Activity;
import com.ixrovex.rtaxhelp.AppStart.UserProtocolActivity;
import com.ixrovex.rtaxhelp.BaseClass.SessionPrefs;
import com.ixrovex.rtaxhelp.JS.JsBridge;
import com.ixrovex.rtaxhelp.JS.MainActivity;
import com.ixrovex.rtaxhelp.Model.BinDingModel;
import com.umeng.socialize.UMShareAPI;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import apistub.ApiServer;
import cn.jpush.android.api.JPushInterface;
import okhttp.okhttputils.utils.MD5Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account screens: login, phone login, registration, password reset, phone binding,
 * the user agreement and WeChat login.
 */
public class AccountTest extends AppTest {

    /**
     * Eleven digits starting with 1, a number that passes every phone check, unlike the malformed
     * variants in the input-order tests.
     */
    private static final String PHONE = "13912345678";

    /**
     * setText runs the field's text watchers right away, so a button's background can be asserted
     * directly after typing.
     */
    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static void tap(Activity screen, int id) {
        // settle runs after every click, so the assertions see what the click started, such as
        // requests and screen changes.
        screen.findViewById(id).performClick();
        settle();
    }

    private static int background(Activity screen, int id) {
        // Reads, through the Robolectric shadow, which drawable resource the background came from;
        // the tests compare it with gray_button and bule_press_button.
        return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static void assertCountsDown(final TextView button) throws Exception {
        // Waits until the button text is digits followed by s, e.g. "58s"; while counting down the
        // button must not be clickable, and the sent-code toast must have appeared.
        waitFor(() -> button.getText().toString().matches("\\d+s"));
        assertFalse(button.isClickable());
        assertEquals("请查收验证码", latestToast());
    }

    /**
     * Builds the profile map that UMShareAPI hands back for a WeChat login. The avatar URL
     * contains ? and & and unionid is built from the openid, so the tests can check that both
     * values reach the server unchanged.
     */
    private Map<String, String> weChatProfile(String openid, String name) {
        Map<String, String> profile = new HashMap<>();
        profile.put("name", name);
        profile.put("profile_image_url", "https://wx.example/head/" + openid + ".png?size=132&v=2");
        profile.put("gender", "男");
        profile.put("city", "深圳");
        profile.put("province", "广东");
        profile.put("country", "中国");
        profile.put("openid", openid);
        profile.put("unionid", "u-" + openid);
        return profile;
    }

    /** Taps WeChat login on the login screen with WeChat installed and giving that profile. */
    private Login_Activity weChatLogin(Map<String, String> profile) {
        // installWeChat is needed here; without it the login screen asks for WeChat to be
        // installed and sends nothing.
        installWeChat();
        UMShareAPI.setWeChatProfile(profile);
        Login_Activity login = start(Login_Activity.class);
        tap(login, R.id.login_weixin_button);
        return login;
    }

    @Test
    public void loginScreenOpensPhoneLoginAndRegistrationAndBackExits() {
        Login_Activity login = start(Login_Activity.class);
        tap(login, R.id.login_phone_button);
        assertOpened(LoginPhone_Activity.class);
        tap(login, R.id.login_newuser_button);
        Intent register = nextScreen();
        assertEquals(RegisterPhone_Activity.class.getName(), register.getComponent().getClassName());
        assertEquals("1", register.getStringExtra("actionType"));

        // A true result from onKeyDown means the screen handled back itself instead of leaving it
        // to the default behaviour.
        assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(login.isFinishing());
    }

    @Test
    public void passwordLoginSendsMd5AndStoresTheSession() {
        // The server account keeps the password, and the MD5 the client sends must match it.
        String pkid = server.addAccount(PHONE, "abc123");
        Login_Activity login = start(Login_Activity.class);
        tap(login, R.id.login_phone_button);
        LoginPhone_Activity phoneLogin = follow(LoginPhone_Activity.class);
        assertEquals("账户密码登录", text(phoneLogin, R.id.loginphone_type_textview));
        assertEquals(View.VISIBLE, phoneLogin.findViewById(R.id.loginphone_forgetpw_textview).getVisibility());

        // In password mode the second field is a masked text input.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ((TextView) phoneLogin.findViewById(R.id.loginphone_code_textview)).getInputType());
        type(phoneLogin, R.id.loginphone_phonenum_textview, PHONE);
        // Five characters keep the login button gray and six turn it blue, so six is the shortest
        // password that enables login.
        type(phoneLogin, R.id.loginphone_code_textview, "abc12");
        assertEquals(R.drawable.gray_button, background(phoneLogin, R.id.loginphone_login_button));
        type(phoneLogin, R.id.loginphone_code_textview, "abc123");
        assertEquals(R.drawable.bule_press_button, background(phoneLogin, R.id.loginphone_login_button));
        tap(phoneLogin, R.id.loginphone_login_button);

        // Password login posts to webs/login31 with the MD5 of the password rather than the plain
        // text, along with mobileType and the JPush registration id.
        Map<String, String> sent = server.lastParams("webs/login31");
        assertEquals(PHONE, sent.get("mobile"));
        assertEquals(MD5Utils.md5("abc123"), sent.get("password"));
        assertEquals("android", sent.get("mobileType"));
        assertEquals(JPushInterface.getRegistrationID(app), sent.get("registration_id"));
        SessionPrefs prefs = SessionPrefs.getInstance();
        // 200 marks a password login, and the session keeps the phone number and the pkid issued
        // by the server.
        assertEquals(200, prefs.getLoginType());
        assertNotNull(prefs.getCkey());
        assertEquals(PHONE, prefs.getPhone());
        assertEquals(pkid, prefs.getPkid());
        assertOpened(MainActivity.class);
        assertTrue(phoneLogin.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheAnswerAndStaysOnTheScreen() {
        server.addAccount(PHONE, "abc123");
        LoginPhone_Activity phoneLogin = start(LoginPhone_Activity.class);
        type(phoneLogin, R.id.loginphone_phonenum_textview, PHONE);
        type(phoneLogin, R.id.loginphone_code_textview, "abc999");
        tap(phoneLogin, R.id.loginphone_login_button);

        // The server's msg is shown as a toast, no session values are stored and no next screen is
        // started.
        assertEquals("密码错误", latestToast());
        assertNull(SessionPrefs.getInstance().getCkey());
        assertNull(SessionPrefs.getInstance().getPkid());
        assertNull(nextScreen());
        assertFalse(phoneLogin.isFinishing());
    }

    @Test
    public void codeLoginRegistersANewPhoneAndStoresTheSession() throws Exception {
        LoginPhone_Activity phoneLogin = start(LoginPhone_Activity.class);
        tap(phoneLogin, R.id.title_right_textview);
        assertEquals("手机注册/登录", text(phoneLogin, R.id.loginphone_type_textview));
        assertEquals("账户密码登录", text(phoneLogin, R.id.title_right_textview));
        assertEquals(View.VISIBLE, phoneLogin.findViewById(R.id.loginphone_getcode_textview).getVisibility());
        assertEquals(View.GONE, phoneLogin.findViewById(R.id.loginphone_forgetpw_textview).getVisibility());
        tap(phoneLogin, R.id.title_right_textview);
        assertEquals("账户密码登录", text(phoneLogin, R.id.loginphone_type_textview));
        assertEquals(View.GONE, phoneLogin.findViewById(R.id.loginphone_getcode_textview).getVisibility());
        tap(phoneLogin, R.id.title_right_textview);

        type(phoneLogin, R.id.loginphone_phonenum_textview, PHONE);
        // Requesting a code posts the phone number to webs/sendValidateCode and starts the
        // countdown.
        tap(phoneLogin, R.id.loginphone_getcode_textview);
        assertEquals(PHONE, server.lastParams("webs/sendValidateCode").get("mobile"));
        assertCountsDown((TextView) phoneLogin.findViewById(R.id.loginphone_getcode_textview));

        // lastCode reads the code the server issued for this phone, so the test types the real
        // value.
        String code = server.lastCode(PHONE);
        type(phoneLogin, R.id.loginphone_code_textview, code);
        assertEquals(R.drawable.bule_press_button, background(phoneLogin, R.id.loginphone_login_button));
        tap(phoneLogin, R.id.loginphone_login_button);

        // Code login posts to webs/login3 and creates an account for a phone number the server did
        // not know before.
        Map<String, String> sent = server.lastParams("webs/login3");
        assertEquals(PHONE, sent.get("mobile"));
        assertEquals(code, sent.get("code"));
        SessionPrefs prefs = SessionPrefs.getInstance();
        // 100 marks a code login.
        assertEquals(100, prefs.getLoginType());
        assertNotNull(prefs.getCkey());
        assertEquals(PHONE, prefs.getPhone());
        assertEquals(PHONE, server.account(prefs.getPkid()).phone);
        assertOpened(MainActivity.class);
        assertTrue(phoneLogin.isFinishing());
    }

    @Test
    public void registrationSendsMd5PasswordAndLogsIn() throws Exception {
        Login_Activity login = start(Login_Activity.class);
        tap(login, R.id.login_newuser_button);
        RegisterPhone_Activity register = follow(RegisterPhone_Activity.class);
        // Without extras from a caller, the login screen's registration entry shows the
        // registration title and button text.
        assertEquals("账号密码注册", text(register, R.id.registerphone_type_textview));
        assertEquals("注 册", text(register, R.id.registerphone_register_button));

        type(register, R.id.registerphone_phonenum_textview, PHONE);
        tap(register, R.id.registerphone_getcode_textview);
        assertEquals(PHONE, server.lastParams("webs/sendValidateCode").get("mobile"));
        assertCountsDown((TextView) register.findViewById(R.id.registerphone_getcode_textview));

        String code = server.lastCode(PHONE);
        type(register, R.id.registerphone_code_textview, code);
        type(register, R.id.registerphone_pw_textview, "pass99");
        assertEquals(R.drawable.bule_press_button, background(register, R.id.registerphone_register_button));
        tap(register, R.id.registerphone_register_button);

        // Registration posts to webs/registion with the code, the MD5 of the password and the
        // JPush registration id.
        Map<String, String> sent = server.lastParams("webs/registion");
        assertEquals(PHONE, sent.get("mobile"));
        assertEquals(code, sent.get("code"));
        assertEquals("android", sent.get("mobileType"));
        assertEquals(MD5Utils.md5("pass99"), sent.get("password"));
        assertEquals(JPushInterface.getRegistrationID(app), sent.get("registration_id"));
        SessionPrefs prefs = SessionPrefs.getInstance();
        // Registering also logs in, stored as a password login (200), and the server keeps only
        // the password's MD5.
        assertEquals(200, prefs.getLoginType());
        assertNotNull(prefs.getCkey());
        assertEquals(PHONE, prefs.getPhone());
        ApiServer.Account account = server.account(prefs.getPkid());
        assertEquals(PHONE, account.phone);
        assertEquals(MD5Utils.md5("pass99"), account.passwordMd5);
        assertOpened(MainActivity.class);
        assertTrue(register.isFinishing());
    }

    @Test
    public void registrationWithoutActionTypeShowsItsToastAndCloses() {
        // An empty actionType is rejected during startup: a toast appears and the screen finishes.
        RegisterPhone_Activity register = start(RegisterPhone_Activity.class,
                new Intent(app, RegisterPhone_Activity.class).putExtra("actionType", ""));
        assertEquals("数据异常，请重试", latestToast());
        assertTrue(register.isFinishing());
    }

    @Test
    public void passwordResetPrefillsTheStoredPhoneAndTheNewPasswordLogsIn() throws Exception {
        // loggedIn stores a session for PHONE, which the phone-login screen uses to prefill its
        // phone field.
        String pkid = loggedIn(PHONE);
        LoginPhone_Activity phoneLogin = start(LoginPhone_Activity.class);
        assertEquals(PHONE, text(phoneLogin, R.id.loginphone_phonenum_textview));
        tap(phoneLogin, R.id.loginphone_forgetpw_textview);
        Intent intent = shadowOf(app).peekNextStartedActivity();
        // actionType "2" switches RegisterPhone_Activity to password reset, with its own title and
        // button text and the phone prefilled.
        assertEquals("2", intent.getStringExtra("actionType"));
        RegisterPhone_Activity reset = follow(RegisterPhone_Activity.class);
        assertEquals("修改密码", text(reset, R.id.registerphone_type_textview));
        assertEquals("确 认", text(reset, R.id.registerphone_register_button));
        assertEquals(PHONE, text(reset, R.id.registerphone_phonenum_textview));

        tap(reset, R.id.registerphone_getcode_textview);
        assertCountsDown((TextView) reset.findViewById(R.id.registerphone_getcode_textview));
        String code = server.lastCode(PHONE);
        type(reset, R.id.registerphone_code_textview, code);
        type(reset, R.id.registerphone_pw_textview, "new456");
        tap(reset, R.id.registerphone_register_button);

        // Reset posts to webs/resetpassword, shows a success toast and finishes, and the server
        // then holds the new password's MD5.
        Map<String, String> sent = server.lastParams("webs/resetpassword");
        assertEquals(PHONE, sent.get("mobile"));
        assertEquals(code, sent.get("code"));
        assertEquals(MD5Utils.md5("new456"), sent.get("password"));
        assertEquals("重置密码成功", latestToast());
        assertTrue(reset.isFinishing());
        assertEquals(MD5Utils.md5("new456"), server.account(pkid).passwordMd5);

        // Back on the phone-login screen, which is still open, the new password logs in through
        // webs/login31.
        type(phoneLogin, R.id.loginphone_code_textview, "new456");
        tap(phoneLogin, R.id.loginphone_login_button);
        assertEquals(MD5Utils.md5("new456"), server.lastParams("webs/login31").get("password"));
        assertOpened(MainActivity.class);
    }

    @Test
    public void passwordChangeFromThePagePrefillsTheBoundPhoneOfThisWeChat() {
        String pkid = server.addAccount(PHONE, "abc123");
        server.account(pkid).openid = "o-bound";
        weChatLogin(weChatProfile("o-bound", "小明"));
        MainActivity main = follow(MainActivity.class);
        WebView page = (WebView) main.findViewById(R.id.webview);
        JsBridge bridge = bridge(page);

        bridge.toChangePwdPage();
        Intent intent = shadowOf(app).peekNextStartedActivity();
        assertEquals("2", intent.getStringExtra("actionType"));
        assertEquals("1", intent.getStringExtra("mecenter"));
        RegisterPhone_Activity reset = follow(RegisterPhone_Activity.class);
        assertEquals(PHONE, text(reset, R.id.registerphone_phonenum_textview));

        SessionPrefs.getInstance().setNick("小红");
        bridge.toChangePwdPage();
        RegisterPhone_Activity other = follow(RegisterPhone_Activity.class);
        assertEquals("", text(other, R.id.registerphone_phonenum_textview));
    }

    @Test
    public void weChatLoginWithoutWeChatAsksToInstallIt() {
        // WeChat is not installed here, so the tap shows an install dialog, sends no webs/login2
        // request and leaves the login screen open.
        UMShareAPI.setWeChatProfile(weChatProfile("o-1", "小明"));
        Login_Activity login = start(Login_Activity.class);
        tap(login, R.id.login_weixin_button);
        assertTrue(latestDialog().isShowing());
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("请先安装微信"));
        assertNull(server.lastParams("webs/login2"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void weChatLoginWithABoundPhoneStoresTheSessionAndOpensMain() {
        String pkid = server.addAccount(PHONE, "abc123");
        server.account(pkid).openid = "o-bound";
        // The nick contains spaces and &, + and = characters to check that it arrives at the
        // server unchanged.
        Map<String, String> profile = weChatProfile("o-bound", "小明 & Co+1=2");
        Login_Activity login = weChatLogin(profile);

        // webs/login2 receives each profile field under its own key, e.g. name as nickName and
        // profile_image_url as avatarUrl.
        Map<String, String> sent = server.lastParams("webs/login2");
        assertEquals(profile.get("name"), sent.get("nickName"));
        assertEquals(profile.get("profile_image_url"), sent.get("avatarUrl"));
        assertEquals("男", sent.get("gender"));
        assertEquals("深圳", sent.get("city"));
        assertEquals("广东", sent.get("province"));
        assertEquals("中国", sent.get("country"));
        assertEquals("o-bound", sent.get("openid"));
        assertEquals("u-o-bound", sent.get("unionid"));
        SessionPrefs prefs = SessionPrefs.getInstance();
        // 300 marks a WeChat login; the avatar URL is kept under the raw preferences key "header",
        // next to the openid, nick and pkid.
        assertEquals(300, prefs.getLoginType());
        assertNotNull(prefs.getCkey());
        assertEquals(profile.get("profile_image_url"), prefs.getPreferences().getString("header", null));
        assertEquals("o-bound", prefs.getOpenid());
        assertEquals(profile.get("name"), prefs.getNick());
        assertEquals(pkid, prefs.getPkid());
        // For an account that already has a phone, the server's bound phone is stored as a
        // BinDingModel together with the WeChat name and openid.
        BinDingModel binding = prefs.getBinDing();
        assertEquals(PHONE, binding.getBindingphone());
        assertEquals(profile.get("name"), binding.getWxname());
        assertEquals("o-bound", binding.getWxopenid());
        assertOpened(MainActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void weChatLoginWithoutPhoneBindsOneAndOpensMain() throws Exception {
        Login_Activity login = weChatLogin(weChatProfile("o-new", "小明"));
        SessionPrefs prefs = SessionPrefs.getInstance();
        String ckey = prefs.getCkey();
        assertEquals("o-new", server.account(prefs.getPkid()).openid);
        assertNull(prefs.getBinDing());
        assertTrue(login.isFinishing());
        LoginBinDing_Activity binding = follow(LoginBinDing_Activity.class);
        assertEquals("绑定手机号", text(binding, R.id.title));

        type(binding, R.id.bindingphone_phonenum_textview, PHONE);
        tap(binding, R.id.bindingphone_getcode_textview);
        // Binding uses customer/ endpoints with the ckey from the WeChat login and other parameter
        // names: phone for the code request, then phone_number, authcode and customer_password.
        Map<String, String> sent = server.lastParams("customer/sendAuthcode");
        assertEquals(PHONE, sent.get("phone"));
        assertEquals(ckey, sent.get("ckey"));
        assertCountsDown((TextView) binding.findViewById(R.id.bindingphone_getcode_textview));

        String code = server.lastCode(PHONE);
        type(binding, R.id.bindingphone_code_textview, code);
        type(binding, R.id.bindingphone_pw_textview, "bind12");
        assertEquals(R.drawable.bule_press_button, background(binding, R.id.bindingphone_login_button));
        tap(binding, R.id.bindingphone_login_button);

        sent = server.lastParams("customer/bindMobile");
        assertEquals(PHONE, sent.get("phone_number"));
        assertEquals(ckey, sent.get("ckey"));
        assertEquals(code, sent.get("authcode"));
        assertEquals(MD5Utils.md5("bind12"), sent.get("customer_password"));
        assertEquals("绑定成功", latestToast());
        BinDingModel saved = prefs.getBinDing();
        assertEquals(PHONE, saved.getBindingphone());
        assertEquals("小明", saved.getWxname());
        assertEquals("o-new", saved.getWxopenid());
        // After binding, the stored ckey is unchanged, the binding record is saved, and the server
        // account now has the phone.
        assertEquals(ckey, prefs.getCkey());
        assertEquals(PHONE, server.account(prefs.getPkid()).phone);
        assertOpened(MainActivity.class);
        assertTrue(binding.isFinishing());
    }

    @Test
    public void bindingCanBeSkippedAndBackClearsTheSession() {
        weChatLogin(weChatProfile("o-new", "小明"));
        LoginBinDing_Activity binding = follow(LoginBinDing_Activity.class);
        tap(binding, R.id.title_right_textview);
        assertOpened(MainActivity.class);
        assertNotNull(SessionPrefs.getInstance().getCkey());

        tap(binding, R.id.title_back_textview);
        assertNull(SessionPrefs.getInstance().getCkey());
        assertNull(SessionPrefs.getInstance().getPkid());
        assertNull(SessionPrefs.getInstance().getOpenid());
        assertEquals(0, SessionPrefs.getInstance().getLoginType());
        assertOpened(Login_Activity.class);
        assertTrue(binding.isFinishing());

        // The hardware back key does the same after a phone login: it clears the session and opens
        // the login screen.
        loggedIn(PHONE);
        binding = start(LoginBinDing_Activity.class);
        assertTrue(binding.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNull(SessionPrefs.getInstance().getCkey());
        assertOpened(Login_Activity.class);
        assertTrue(binding.isFinishing());
    }

    @Test
    public void phoneLoginChecksItsInputsInOrder() {
        LoginPhone_Activity phoneLogin = start(LoginPhone_Activity.class);
        tap(phoneLogin, R.id.loginphone_login_button);
        assertEquals("请输入手机号", latestToast());
        // Eleven digits, but starting with 2, so the format check fails.
        type(phoneLogin, R.id.loginphone_phonenum_textview, "23912345678");
        tap(phoneLogin, R.id.loginphone_login_button);
        assertEquals("手机号格式不正确", latestToast());
        type(phoneLogin, R.id.loginphone_phonenum_textview, PHONE);
        tap(phoneLogin, R.id.loginphone_login_button);
        assertEquals("请输入密码", latestToast());
        // Six letters with no digit break the letter-and-digit rule.
        type(phoneLogin, R.id.loginphone_code_textview, "abcdef");
        tap(phoneLogin, R.id.loginphone_login_button);
        assertEquals("密码6-20位字母、数字组合", latestToast());
        tap(phoneLogin, R.id.title_right_textview);
        tap(phoneLogin, R.id.loginphone_login_button);
        assertEquals("请输入验证码", latestToast());
        assertNull(server.lastParams("webs/login31"));
        assertNull(server.lastParams("webs/login3"));
    }

    @Test
    public void registrationChecksItsInputsInOrder() {
        Intent intent = new Intent(app, RegisterPhone_Activity.class).putExtra("actionType", "1");
        RegisterPhone_Activity register = start(RegisterPhone_Activity.class, intent);
        tap(register, R.id.registerphone_getcode_textview);
        assertEquals("请输入手机号", latestToast());
        type(register, R.id.registerphone_phonenum_textview, "1391234567");
        tap(register, R.id.registerphone_getcode_textview);
        assertEquals("手机号格式不正确", latestToast());
        type(register, R.id.registerphone_phonenum_textview, PHONE);
        tap(register, R.id.registerphone_register_button);
        assertEquals("请输入验证码", latestToast());
        type(register, R.id.registerphone_code_textview, "1234");
        tap(register, R.id.registerphone_register_button);
        assertEquals("请设置密码", latestToast());
        type(register, R.id.registerphone_pw_textview, "123456");
        tap(register, R.id.registerphone_register_button);
        assertEquals("密码6-20位字母、数字组合", latestToast());
        assertNull(server.lastParams("webs/sendValidateCode"));
        assertNull(server.lastParams("webs/registion"));
    }

    @Test
    public void bindingChecksItsInputsInOrder() {
        LoginBinDing_Activity binding = start(LoginBinDing_Activity.class);
        tap(binding, R.id.bindingphone_getcode_textview);
        assertEquals("请输入手机号", latestToast());
        type(binding, R.id.bindingphone_phonenum_textview, "139-1234-567");
        tap(binding, R.id.bindingphone_login_button);
        assertEquals("手机号格式不正确", latestToast());
        type(binding, R.id.bindingphone_phonenum_textview, PHONE);
        tap(binding, R.id.bindingphone_login_button);
        assertEquals("请输入验证码", latestToast());
        type(binding, R.id.bindingphone_code_textview, "1234");
        tap(binding, R.id.bindingphone_login_button);
        assertEquals("请输入密码", latestToast());
        type(binding, R.id.bindingphone_pw_textview, "ab1");
        tap(binding, R.id.bindingphone_login_button);
        assertEquals("密码6-20位字母、数字组合", latestToast());
        assertNull(server.lastParams("customer/sendAuthcode"));
        assertNull(server.lastParams("customer/bindMobile"));
    }

    @Test
    public void userAgreementLoadsItsPageAndHidesTheProgressWhenDone() {
        LoginPhone_Activity phoneLogin = start(LoginPhone_Activity.class);
        tap(phoneLogin, R.id.loginphone_useragreenment_textview);
        UserProtocolActivity agreement = follow(UserProtocolActivity.class);
        WebView page = (WebView) agreement.findViewById(R.id.webview);
        ProgressBar progress = (ProgressBar) agreement.findViewById(R.id.webview_progressbar);
        assertEquals("https://app.example/pages/pact/pact.html", shadowOf(page).getLastLoadedUrl());

        shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(View.GONE, progress.getVisibility());
    }
}
