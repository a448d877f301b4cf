/*
 * Drives a phone-number login screen where one input field serves two modes: mode 1 posts an
 * MD5-hashed password, and mode 2 posts an SMS code requested beforehand. Clicks route through
 * onClick to switchMode, sendVerifyCode or submitLogin. Every request first passes validateInput,
 * which fills the phone and secret fields that the request then reads. Replies reach
 * handleResponse keyed by request id (100 code login, 200 code sent, 300 password login); a
 * successful login with a non-empty ckey stores the session in SessionPrefs and opens
 * MainActivity. One text watcher on both fields recolours the login button and shows or hides the
 * clear-phone icon and password layout.
 */
package com.ixrovex.rtaxhelp.AppStart;

import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrovex.rtaxhelp.BaseClass.BaseActivity;
import com.ixrovex.rtaxhelp.BaseClass.SessionPrefs;
import com.ixrovex.rtaxhelp.JS.MainActivity;
import com.ixrovex.rtaxhelp.Model.ResponseModel;
import com.ixrovex.rtaxhelp.R;
import com.ixrovex.rtaxhelp.Utils.CodeCountdown;
import com.ixrovex.rtaxhelp.Utils.StringUtils;
import com.ixrovex.rtaxhelp.Utils.ToastUtils;
import com.ixrovex.rtaxhelp.network.UrlBuilder;
import com.umeng.analytics.MobclickAgent;

import okhttp.okhttputils.OkHttpUtils;
import okhttp.okhttputils.utils.MD5Utils;

/**
 * 描述：登录界面,包括手机登录和密码登录功能
 */

public class LoginPhone_Activity extends BaseActivity implements TextWatcher {

    /**
     * Set only after a successful code request (id 200); onDestroy stops it if present.
     */
    private CodeCountdown countdown;
    /**
     * 1 is password login and 2 is code login; submitLogin, onTextChanged and
     * updateLoginButtonState all branch on it.
     */
    private int mode = 1;
    private TextView typeText;
    private TextView areaCodeText;
    private EditText phoneEdit;
    private EditText codeEdit;
    private TextView getCodeText;
    private Button loginButton;
    private TextView agreementText;
    private LinearLayout passwordLayout;
    private ImageView clearPasswordImage;
    private CheckBox seePasswordCheckBox;
    private TextView forgetPasswordText;
    private ImageView clearPhoneImage;
    /**
     * Filled by validateInput and read by the request builders and by handleResponse when the
     * login reply arrives.
     */
    private String phone;
    /**
     * Trimmed text of codeEdit; in password mode validateInput replaces it with its MD5 hash
     * before it is posted.
     */
    private String secret;

    @Override
    public String getTitleText() {
        // No title text; the title bar's right-hand text acts as the mode toggle handled in
        // onClick.
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_loginphone_layout;
    }

    @Override
    public void initViews() {
        setStatusBarStyle(this, true, false);
        initTitleBar(true);
        typeText = (TextView) findViewById(R.id.loginphone_type_textview);
        areaCodeText = (TextView) findViewById(R.id.loginphone_areacode_textview);
        phoneEdit = (EditText) findViewById(R.id.loginphone_phonenum_textview);
        clearPhoneImage = (ImageView) findViewById(R.id.loginphone_clearphone_imageview);
        clearPhoneImage.setOnClickListener(this);
        codeEdit = (EditText) findViewById(R.id.loginphone_code_textview);
        passwordLayout = (LinearLayout) findViewById(R.id.loginphone_pw_linearlayout);
        clearPasswordImage = (ImageView) findViewById(R.id.loginphone_clearpw_imageview);
        clearPasswordImage.setOnClickListener(this);
        seePasswordCheckBox = (CheckBox) findViewById(R.id.loginphone_seepw_checkbox);
        getCodeText = (TextView) findViewById(R.id.loginphone_getcode_textview);
        getCodeText.setOnClickListener(this);
        forgetPasswordText = (TextView) findViewById(R.id.loginphone_forgetpw_textview);
        forgetPasswordText.setOnClickListener(this);
        loginButton = (Button) findViewById(R.id.loginphone_login_button);
        loginButton.setOnClickListener(this);
        agreementText = (TextView) findViewById(R.id.loginphone_useragreenment_textview);
        agreementText.setOnClickListener(this);

        // Changing the transformation method moves the cursor, so setSelection puts it back at the
        // end of the text.
        seePasswordCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    codeEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    codeEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                codeEdit.setSelection(codeEdit.length());
            }
        });
        // Both fields share this activity as their watcher, so onTextChanged tells them apart by
        // which one is the input-method target.
        phoneEdit.addTextChangedListener(this);
        codeEdit.addTextChangedListener(this);
        // Runs after every view is found, because the setText calls in switchMode fire
        // onTextChanged, which reads those views.
        switchMode(mode);
        getAndSaveRegistrationId();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_right_textview:
                // Flips between mode 1 and mode 2; switchMode also empties the secret field.
                switchMode(mode == 1 ? 2 : 1);
                break;
            case R.id.loginphone_clearpw_imageview:
                if (codeEdit != null) {
                    codeEdit.setText("");
                }
                break;
            case R.id.loginphone_clearphone_imageview:
                if (phoneEdit != null) {
                    phoneEdit.setText("");
                }
                break;
            case R.id.loginphone_getcode_textview:
                sendVerifyCode();
                break;
            case R.id.loginphone_login_button:
                submitLogin();
                break;
            case R.id.loginphone_forgetpw_textview:
                // Opens RegisterPhone_Activity with actionType "2"; the registration button on
                // Login_Activity passes "1" instead.
                Intent intent = new Intent(this, RegisterPhone_Activity.class);
                intent.putExtra("actionType", "2");
                startActivity(intent);
                break;
            case R.id.loginphone_useragreenment_textview:
                startActivity(new Intent(this, UserProtocolActivity.class));
                break;
        }
    }


    /**
     * 获取验证码
     */
    private void sendVerifyCode() {
        // actionType 3 checks only the phone, so a code can be requested while the code field is
        // empty; id 200 routes the reply to the countdown branch.
        if (!validateInput(3)) return;
        OkHttpUtils.post()
                .url(UrlBuilder.buildUrl("webs/sendValidateCode"))
                .addParams("mobile", phone)
                .tag(this)
                .id(200)
                .build()
                .execute(new HttpCallback(true, "获取验证码"));
    }

    /**
     * 登录
     */
    private void submitLogin() {
        // secret here is already the MD5 hash set by validateInput(1); the reply comes back with
        // id 300, while code login below uses id 100.
        if (mode == 1) {//密码登录
            if (validateInput(1)) {
                OkHttpUtils.post()
                        .url(UrlBuilder.buildUrl("webs/login31"))
                        .addParams("mobile", phone)
                        .addParams("password", secret)
                        .addParams("mobileType", "android")
                        .addParams("registration_id", SessionPrefs.getInstance().getRegistrationId())
                        .tag(this)
                        .id(300)
                        .build()
                        .execute(new HttpCallback(true, "正在登录"));
            }
        } else if (mode == 2) {//验证码登录
            if (validateInput(2)) {
                OkHttpUtils.post()
                        .url(UrlBuilder.buildUrl("webs/login3"))
                        .addParams("mobile", phone)
                        .addParams("code", secret)
                        .addParams("mobileType", "android")
                        .addParams("registration_id", SessionPrefs.getInstance().getRegistrationId())
                        .tag(this)
                        .id(100)
                        .build()
                        .execute(new HttpCallback(true, "正在登录"));
            }
        }
    }

    /**
     * A reply whose isSuc() is false gets no handling here beyond the superclass. A successful
     * login with an empty ckey stores nothing and stays on this screen.
     */
    @Override
    public void handleResponse(ResponseModel result, int id) {
        super.handleResponse(result, id);
        logInfo("登录返回==" + result.toString() + " id==" + id);
        if (result.isSuc()) {
            if (id == 100) {//验证码登录
                // The analytics sign-in is recorded before the ckey check, so it is logged even
                // when no session is stored.
                MobclickAgent.onProfileSignIn(phone);
                if (!StringUtils.isEmpty(result.getCkey())) {
                    // Login type 100 marks code login and 200 marks password login; pkid is stored
                    // as the raw data string, unparsed.
                    SessionPrefs.getInstance().setLoginType(100);
                    SessionPrefs.getInstance().setCkey(result.getCkey());
                    SessionPrefs.getInstance().setPhone(phone);
                    SessionPrefs.getInstance().setPkid(result.getData());
                    startActivity(new Intent(this, MainActivity.class));
                    unregisterEvents();
                }
            } else if (id == 200) {//请求验证码
                if (getCodeText != null) {
                    // Kept in a field so onDestroy can stop it.
                    countdown = new CodeCountdown(getCodeText);
                    ToastUtils.show(this, "请查收验证码");
                }
            } else if (id == 300) {//密码登录
                MobclickAgent.onProfileSignIn(phone);
                if (!StringUtils.isEmpty(result.getCkey())) {
                    SessionPrefs.getInstance().setLoginType(200);
                    SessionPrefs.getInstance().setCkey(result.getCkey());
                    SessionPrefs.getInstance().setPhone(phone);
                    SessionPrefs.getInstance().setPkid(result.getData());
                    startActivity(new Intent(this, MainActivity.class));
                    unregisterEvents();
                }
            }
        }
    }


    /**
     * 切换登录模式
     *
     * @param mode 登录模式 1-密码登录；2-验证码登录
     */
    private void switchMode(int mode) {
        // The parameter shadows the field, so the field has to be assigned explicitly.
        this.mode = mode;
        // Clearing fires onTextChanged, which recomputes the button colour for the new mode.
        codeEdit.setText("");
        if (mode == 1) {
            setRightTitle("手机注册/登录");
            typeText.setText("账户密码登录");
            setupPasswordMode();
        } else {
            setRightTitle("账户密码登录");
            typeText.setText("手机注册/登录");
            setupCodeMode();
        }
        // The local variable shadows the phone field. It prefills the phone saved by the last
        // login and puts the cursor at its end.
        String phone = SessionPrefs.getInstance().getPhone();
        if (StringUtils.isNotEmpty(phone)) {
            if (phoneEdit != null) {
                phoneEdit.setText(phone);
                phoneEdit.setSelection(phone.length());
            }
        }
    }

    /**
     * 设置密码登录状态：隐藏获取验证码，显示忘记密码，输入框改为密码
     */
    private void setupPasswordMode() {
        // The button turns grey first. The later phone setText in switchMode fires the watcher,
        // which turns it blue again if the input already qualifies.
        loginButton.setBackgroundResource(R.drawable.gray_button);
        if (getCodeText.getVisibility() == View.VISIBLE) {
            getCodeText.setVisibility(View.GONE);
        }
        if (forgetPasswordText.getVisibility() == View.GONE) {
            forgetPasswordText.setVisibility(View.VISIBLE);
        }
        if (codeEdit.getText().toString().trim().length() > 0 && passwordLayout.getVisibility() == View.GONE) {
            passwordLayout.setVisibility(View.VISIBLE);
        }
        // The input type only switches the field to a password variation; the transformation
        // method below is set explicitly so the text is masked.
        codeEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        codeEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        codeEdit.setHint("密码(6-20位字母、数字组合)");
    }

    /**
     * 设置验证码登录状态：显示获取验证码，隐藏忘记密码，输入框改为数字
     */
    private void setupCodeMode() {
        loginButton.setBackgroundResource(R.drawable.gray_button);
        if (getCodeText.getVisibility() == View.GONE) {
            getCodeText.setVisibility(View.VISIBLE);
        }
        if (forgetPasswordText.getVisibility() == View.VISIBLE) {
            forgetPasswordText.setVisibility(View.GONE);
        }
        if (passwordLayout.getVisibility() == View.VISIBLE) {
            passwordLayout.setVisibility(View.GONE);
        }
        // A numeric keyboard for codes; passwordLayout is hidden because the see/clear controls
        // apply only in password mode.
        codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeEdit.setHint("验证码");
    }

    /**
     * 验证输入
     *
     * @param actionType 1-密码登录；2-验证码登录；3-获取验证码
     */
    private boolean validateInput(int actionType) {
        // Checks run in order: phone empty, phone format, then for actions 1 and 2 secret empty
        // and, for passwords only, the password rule. The first failure shows a toast and returns
        // false.
        phone = phoneEdit.getText().toString().trim();
        if (StringUtils.isEmpty(phone)) {
            ToastUtils.show(this, "请输入手机号");
            return false;
        } else if (!StringUtils.isPhoneNumber(phone)) {
            ToastUtils.show(this, "手机号格式不正确");
            return false;
        }
        if (actionType == 3) {
            return true;
        }
        secret = codeEdit.getText().toString().trim();
        if (StringUtils.isEmpty(secret)) {
            ToastUtils.show(this, actionType == 1 ? "请输入密码" : "请输入验证码");
            return false;
        } else if (actionType == 1) {
            // Example: "abc12" fails on length below 6 even if isValidPassword accepts it. Codes
            // need only be non-empty here, although the button turns blue only at 4 characters.
            if (!StringUtils.isValidPassword(secret) || secret.length() < 6) {
                ToastUtils.show(this, "密码6-20位字母、数字组合");
                return false;
            }
            // The hash overwrites secret, so the plain password is never posted.
            secret = MD5Utils.md5(secret);
        }
        return true;
    }

    /**
     * Views are nulled after super.onDestroy(), and any countdown is stopped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        typeText = null;
        areaCodeText = null;
        phoneEdit = null;
        codeEdit = null;
        getCodeText = null;
        loginButton = null;
        agreementText = null;
        passwordLayout = null;
        clearPasswordImage = null;
        seePasswordCheckBox = null;
        forgetPasswordText = null;
        clearPhoneImage = null;
        if (countdown != null) {
            countdown.stop();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Fires for both fields. If phoneEdit has focus, the clear icon follows whether s is empty.
     * Otherwise, in mode 1 with codeEdit focused, passwordLayout follows it. In mode 2 only the
     * button colour changes.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateLoginButtonState();
        if (phoneEdit.isInputMethodTarget()) {
            if (s.length() > 0) {
                if (clearPhoneImage.getVisibility() == View.GONE) {
                    clearPhoneImage.setVisibility(View.VISIBLE);
                }
            } else {
                if (clearPhoneImage.getVisibility() == View.VISIBLE) {
                    clearPhoneImage.setVisibility(View.GONE);
                }
            }
        } else {
            if (mode == 1) {
                if (codeEdit.isInputMethodTarget()) {
                    if (s.length() > 0) {
                        if (passwordLayout.getVisibility() == View.GONE) {
                            passwordLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (passwordLayout.getVisibility() == View.VISIBLE) {
                            passwordLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * 更新登录按钮状态
     */
    private void updateLoginButtonState() {
        String password = codeEdit.getText().toString().trim();
        String phone = phoneEdit.getText().toString().trim();
        // Example: phone "13800000000" (11 chars) with password "abc123" (6) in mode 1 gives blue;
        // in mode 2 a 4-char code such as "1234" suffices. Only the colour changes; submitLogin
        // still validates the input.
        boolean status = (phone.length() >= 11) && (mode == 1 ? (password.length() >= 6) : (password.length() >= 4));
        if (status) {
            loginButton.setBackgroundResource(R.drawable.bule_press_button);
        } else {
            loginButton.setBackgroundResource(R.drawable.gray_button);
        }
    }
}
