/*
 * Binds a phone number to the current session, which is identified by the stored ckey. The
 * get-code button validates only the phone (checkInput(1)) and posts request 100; the login button
 * validates every field (checkInput(2)) and posts request 200 with an MD5 of the password.
 * handleResponse starts a countdown on a successful 100 reply; on a successful 200 reply it saves
 * the binding and the new ckey, then opens MainActivity. One TextWatcher shared by all three
 * fields keeps the button colour and the clear controls in step, while Back clears the session and
 * returns to login.
 */
package com.ixrovex.rtaxhelp.AppStart;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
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
import com.ixrovex.rtaxhelp.Model.BinDingModel;
import com.ixrovex.rtaxhelp.Model.ResponseModel;
import com.ixrovex.rtaxhelp.R;
import com.ixrovex.rtaxhelp.Utils.CodeCountdown;
import com.ixrovex.rtaxhelp.Utils.StringUtils;
import com.ixrovex.rtaxhelp.Utils.ToastUtils;
import com.ixrovex.rtaxhelp.network.UrlBuilder;

import okhttp.okhttputils.OkHttpUtils;
import okhttp.okhttputils.utils.MD5Utils;

/**
 * The activity itself is the TextWatcher for all three fields, so onTextChanged must work out
 * which field changed, which it does with isInputMethodTarget.
 */
public class LoginBinDing_Activity extends BaseActivity implements TextWatcher {

    private EditText phoneEditText;
    private ImageView clearPhoneView;
    private EditText codeEditText;
    private TextView getCodeView;
    private EditText passwordEditText;
    private LinearLayout passwordLayout;
    private ImageView clearPasswordView;
    private CheckBox showPasswordCheckBox;
    private Button loginButton;

    /**
     * These are filled by checkInput and read by the request builders, so checkInput must run
     * before each post; after full validation, password holds the MD5 hash, not the typed text.
     */
    private String phone, authCode, password;
    private CodeCountdown countDown;

    @Override
    public int getLayoutId() {
        return R.layout.activity_loginbinding_layout;
    }

    @Override
    public String getTitleText() {
        return getString(R.string.binding);
    }

    @Override
    public void initViews() {
        setStatusBarStyle(this, true, false);

        initTitleBar(true);
        phoneEditText = (EditText) findViewById(R.id.bindingphone_phonenum_textview);
        clearPhoneView = (ImageView) findViewById(R.id.bindingphone_clearphone_imageview);
        clearPhoneView.setOnClickListener(this);
        codeEditText = (EditText) findViewById(R.id.bindingphone_code_textview);
        getCodeView = (TextView) findViewById(R.id.bindingphone_getcode_textview);
        getCodeView.setOnClickListener(this);
        passwordEditText = (EditText) findViewById(R.id.bindingphone_pw_textview);
        passwordLayout = (LinearLayout) findViewById(R.id.bindingphone_pw_linearlayout);
        clearPasswordView = (ImageView) findViewById(R.id.bindingphone_clearpw_imageview);
        clearPasswordView.setOnClickListener(this);
        showPasswordCheckBox = (CheckBox) findViewById(R.id.bindingphone_seepw_checkbox);
        loginButton = (Button) findViewById(R.id.bindingphone_login_button);
        loginButton.setOnClickListener(this);

        // Switches between plain and masked text, then moves the cursor back to the end of the
        // password after the change.
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                passwordEditText.setSelection(passwordEditText.length());
            }
        });
        phoneEditText.addTextChangedListener(this);
        codeEditText.addTextChangedListener(this);
        passwordEditText.addTextChangedListener(this);
    }

    /**
     * 点击事件
     *
     * @param view view id
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.title_back_textview:
                backToLogin();
                break;
            // Skip opens MainActivity without binding, clearing prefs or calling unregisterEvents.
            case R.id.title_right_textview://跳过
                startActivity(new Intent(this, MainActivity.class));
                break;
            case R.id.bindingphone_login_button://登陆
                bindPhone();
                break;
            case R.id.bindingphone_getcode_textview://获取验证码
                requestAuthCode();
                break;
            case R.id.bindingphone_clearpw_imageview://清理密码
                if (passwordEditText != null) {
                    passwordEditText.setText("");
                }
                break;
            case R.id.bindingphone_clearphone_imageview://清理手机号
                if (phoneEditText != null) {
                    phoneEditText.setText("");
                }
                break;
        }
    }

    /**
     * 绑定
     */
    private void bindPhone() {
        // checkInput(2) runs every check, and only on success are phone, authCode and the hashed
        // password ready to send.
        if (checkInput(2)) {
            OkHttpUtils.post()
                    .url(UrlBuilder.buildUrl("customer/bindMobile"))
                    .addParams("phone_number", phone)
                    .addParams("ckey", SessionPrefs.getInstance().getCkey())
                    .addParams("authcode", authCode)
                    .addParams("customer_password", password)
                    .tag(this)
                    .id(200)
                    .build().execute(new HttpCallback(true, "正在绑定"));
        }
    }

    /**
     * 获取验证码
     */
    private void requestAuthCode() {
        // checkInput(1) stops after the phone checks, so an empty code or password does not block
        // sending a code.
        if (checkInput(1)) {
            OkHttpUtils.post()
                    .url(UrlBuilder.buildUrl("customer/sendAuthcode"))
                    .addParams("phone", phone)
                    .addParams("ckey", SessionPrefs.getInstance().getCkey())
                    .tag(this)
                    .id(100)
                    .build().execute(new HttpCallback(true, "正在获取验证码"));
        }
    }

    /**
     * 登录处理返回
     *
     * @param response response
     * @param id       请求id
     */
    @Override
    public void handleResponse(ResponseModel response, int id) {
        super.handleResponse(response, id);
        logInfo("绑定返回==" + response.toString());
        // Unsuccessful replies get no toast or navigation here, leaving any feedback to the base
        // class.
        if (response.isSuc()) {
            if (id == 100) {//验证码
                if (getCodeView != null) {
                    // The countdown and the toast both run only while the get-code view still
                    // exists.
                    countDown = new CodeCountdown(getCodeView);
                    ToastUtils.show(this, "请查收验证码");
                }
            } else if (id == 200) {
                ToastUtils.show(this, "绑定成功");

                //保存绑定信息
                BinDingModel binDingModel = new BinDingModel();
                binDingModel.setBindingphone(phone);
                binDingModel.setWxname(SessionPrefs.getInstance().getNick());
                binDingModel.setWxopenid(SessionPrefs.getInstance().getOpenid());
                SessionPrefs.getInstance().setBinDing(binDingModel);
                // The ckey returned by the bind call replaces the one that was sent.
                SessionPrefs.getInstance().setCkey(response.getCkey());
                startActivity(new Intent(this, MainActivity.class));
                unregisterEvents();
            }
        }
    }

    /**
     * 验证输入信息
     *
     * @return true-> 输入信息正确
     */
    private boolean checkInput(int index) {
        //获取手机号
        phone = phoneEditText.getText().toString().trim();
        // Checks run in order and the first failure shows its own toast and returns false, so the
        // user sees one message at a time; the phone is trimmed first.
        if (StringUtils.isEmpty(phone)) {
            ToastUtils.show(this, "请输入手机号");
            return false;
        }

        //判断手机号码是否正确
        if (!StringUtils.isPhoneNumber(phone)) {
            ToastUtils.show(this, "手机号格式不正确");
            return false;
        }

        // Index 1 is the get-code path and needs only a valid phone; any other value goes on to
        // the code and password checks.
        if (index == 1) {
            return true;
        }

        //获取验证码
        authCode = codeEditText.getText().toString().trim();
        if (StringUtils.isEmpty(authCode)) {
            ToastUtils.show(this, "请输入验证码");
            return false;
        }

        //获取密码
        password = passwordEditText.getText().toString().trim();
        if (StringUtils.isEmpty(password)) {
            ToastUtils.show(this, "请输入密码");
            return false;
        }

        //判断密码是否合法
        if (!StringUtils.isValidPassword(password) || password.length() < 6) {
            ToastUtils.show(this, "密码6-20位字母、数字组合");
            return false;
        }

        //对密码进行加密
        password = MD5Utils.md5(password);
        // The hash is taken from the freshly read field text each time, so calling checkInput
        // again never hashes an already hashed value.
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The button colour is recomputed on every change in any of the three fields.
        updateLoginButton();
        if (phoneEditText.isInputMethodTarget()) {//当前处理的是手机号文本框
            if (s.length() > 0) {
                if (clearPhoneView.getVisibility() == View.GONE) {
                    clearPhoneView.setVisibility(View.VISIBLE);
                }
            } else {
                if (clearPhoneView.getVisibility() == View.VISIBLE) {
                    clearPhoneView.setVisibility(View.GONE);
                }
            }
        } else if (codeEditText.isInputMethodTarget()) { // 当前处理的是验证码文本框

        } else if (passwordEditText.isInputMethodTarget()) { // 当前处理的是密码文本框
            if (s.length() > 0) {
                // The password controls row is visible while the password field has text and
                // hidden when it becomes empty.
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

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void updateLoginButton() {
        int code = codeEditText.getText().toString().trim().length();
        int phone = phoneEditText.getText().toString().trim().length();
        int password = passwordEditText.getText().toString().trim().length();

        // Thresholds are on trimmed lengths: for example, an 11-digit phone, a 4-digit code and a
        // 6-character password turn the button blue, and one digit less anywhere turns it grey.
        // Only the background changes, so taps still reach bindPhone, where checkInput decides.
        if (code < 4 || phone < 11 || password < 6) {
            loginButton.setBackgroundResource(R.drawable.gray_button);
        } else {
            loginButton.setBackgroundResource(R.drawable.bule_press_button);
        }
    }

    /**
     * 点击返回键处理
     *
     * @param keyCode keyCode
     * @param event   event
     * @return true-> 拦截返回事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 是否触发按键为back键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Hardware Back behaves the same as the title back button.
            backToLogin();
            return true;
        } else {
            // Other keys return false without calling super, so they are not passed on to the base
            // class handling.
            return false;
        }
    }

    /**
     * 返回登陆页面
     */
    private void backToLogin() {
        // Every session preference is cleared, including ckey, so returning here means logging in
        // again.
        SessionPrefs.getInstance().clear();
        startActivity(new Intent(this, Login_Activity.class));
        unregisterEvents();
    }
}
