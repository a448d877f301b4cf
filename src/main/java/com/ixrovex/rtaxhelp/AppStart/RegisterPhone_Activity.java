/*
 * Drives one form that either registers a new account by phone or resets a password, chosen by the
 * actionType extra ("1" or "2"). initViews binds the views and labels the form, and all three text
 * fields share one TextWatcher that greys or colours the submit button and toggles the clear
 * controls. Tapping get-code or submit runs checkInput, which copies the trimmed inputs into the
 * phone, verifyCode and password fields, then posts a request tagged with id 100, 200 or 300.
 * handleResponse branches on that id, and a successful registration stores session values and
 * opens MainActivity.
 */
package com.ixrovex.rtaxhelp.AppStart;

import android.content.Intent;
import android.text.Editable;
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
 * 手机号注册  修改密码
 */
public class RegisterPhone_Activity extends BaseActivity implements TextWatcher {

    private TextView titleText ;

    private EditText phoneInput ;
    private ImageView clearPhoneButton ;

    private TextView codeInput ;
    private TextView getCodeButton ;

    private EditText passwordInput ;
    private ImageView clearPasswordButton ;
    private LinearLayout passwordLayout ;
    private CheckBox showPasswordCheckBox ;

    private Button registerButton ;
    private TextView userAgreementText ;

    /**
     * Filled by checkInput from the trimmed inputs and read by the request built right after it;
     * after a full check, password holds the MD5 digest, not the typed text.
     */
    private String phone , verifyCode , password ;
    /**
     * Created anew each time a code request succeeds, with getCodeButton as its view.
     */
    private CodeCountdown countDown ;

    /**
     * Replaced by the intent extra in initViews; only "1" and "2" change the form, and any other
     * value leaves the default labels and makes submitForm send nothing.
     */
    private String actionType = "1";//1：注册账号 2：修改密码
    /**
     * Read only when actionType is "2"; a non-empty value lets setupActionType fill the phone from
     * the stored binding record.
     */
    private String mecenter ;//公众号修改密码时传入

    @Override
    public void initViews() {
        setStatusBarStyle(this,true,false);
        initTitleBar(true);//加载标题栏

        //获取传递参数
        actionType = getIntent().getExtras().getString("actionType");
        // A rejected action type stops setup here, before any view is bound or any listener
        // attached.
        if (StringUtils.isEmpty(actionType)){
            ToastUtils.show(this,"数据异常，请重试");
            unregisterEvents();
            return ;
        }

        //微信公众号修改密码--显示手机号
        if (actionType.equals("2")&&getIntent().getExtras().getString("mecenter")!=null){
            mecenter = getIntent().getExtras().getString("mecenter");
        }


        getAndSaveRegistrationId();


        titleText = (TextView) findViewById(R.id.registerphone_type_textview);
        phoneInput = (EditText) findViewById(R.id.registerphone_phonenum_textview);
        clearPhoneButton = (ImageView) findViewById(R.id.registerphone_clearphone_imageview);
        clearPhoneButton.setOnClickListener(this);

        codeInput = (TextView) findViewById(R.id.registerphone_code_textview);
        getCodeButton = (TextView) findViewById(R.id.registerphone_getcode_textview);
        getCodeButton.setOnClickListener(this);

        passwordInput = (EditText) findViewById(R.id.registerphone_pw_textview);
        passwordLayout = (LinearLayout) findViewById(R.id.registerphone_pw_linearlayout);
        clearPasswordButton = (ImageView) findViewById(R.id.registerphone_clearpw_imageview);
        clearPasswordButton.setOnClickListener(this);
        showPasswordCheckBox = (CheckBox) findViewById(R.id.registerphone_seepw_checkbox);

        registerButton = (Button) findViewById(R.id.registerphone_register_button);
        registerButton.setOnClickListener(this);

        userAgreementText = (TextView) findViewById(R.id.loginphone_useragreenment_textview);
        userAgreementText.setOnClickListener(this);

        // Runs before the text watchers are attached, so a phone prefilled for a password reset
        // does not pass through onTextChanged; the button colour and clear icon are not updated
        // for it until the user edits a field.
        setupActionType();

        phoneInput.addTextChangedListener(this);
        codeInput.addTextChangedListener(this);
        passwordInput.addTextChangedListener(this);

        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checked shows the password as plain text and unchecked masks it again; swapping
                // the transformation can move the cursor, so it is put back at the end afterwards.
                if(b){
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }else{
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                passwordInput.setSelection(passwordInput.length());//光标移到末尾
            }
        });
    }

    /**
     * 加载界面  判断历史手机号
     */
    private void setupActionType() {
        if (actionType.equals("1")){//注册账号
            titleText.setText("账号密码注册");
            registerButton.setText("注 册");
        }else if (actionType.equals("2")){//修改密码
            titleText.setText("修改密码");
            registerButton.setText("确 认");

            //获取当前的登陆手机号
            String phone = SessionPrefs.getInstance().getPhone() ;
            if (!StringUtils.isEmpty(phone)){
                phoneInput.setText(phone);//加载当前手机号
                phoneInput.setSelection(phone.length());//光标移到末尾
            }

            //公众号  密码加载绑定手机号
            if (!StringUtils.isEmpty(mecenter)) {
                BinDingModel binDingModel = SessionPrefs.getInstance().getBinDing();
                String openid = SessionPrefs.getInstance().getOpenid();
                String nick = SessionPrefs.getInstance().getNick();
                // The bound phone is used only when the record's name and openid both equal the
                // session's nick and openid; any null among these values keeps the session phone.
                if (binDingModel != null && openid != null && nick != null) {
                    if (binDingModel.getWxname() != null && binDingModel.getWxopenid() != null && binDingModel.getBindingphone() != null) {
                        if (binDingModel.getWxname().equals(nick) && binDingModel.getWxopenid().equals(openid)) {
                            if (phoneInput != null) {//加载手机号
                                phoneInput.setText(binDingModel.getBindingphone());
                                phoneInput.setSelection(binDingModel.getBindingphone().length());//光标移到末尾
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_registerphone_layout;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.registerphone_register_button:  //注册  确认
                submitForm();
                break;
            case R.id.registerphone_clearphone_imageview:
                if (phoneInput!=null){
                    // Clearing goes through onTextChanged, which hides the clear icon when this
                    // field holds input focus.
                    phoneInput.setText("");
                }
                break;
            case R.id.registerphone_clearpw_imageview:
                if (passwordInput!=null){
                    passwordInput.setText("");
                }
                break;
            case R.id.registerphone_getcode_textview:
                requestVerifyCode();
                break;
            case R.id.loginphone_useragreenment_textview://用户协议
                Intent intent = new Intent(RegisterPhone_Activity.this,UserProtocolActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Runs the full check (flag 2) before posting; the request id (200 register, 300 reset) is
     * what handleResponse switches on. Registration also sends the platform name and the stored
     * registration id, and the reset sends neither.
     */
    private void submitForm(){
        if (checkInput(2)){
            if (actionType.equals("1")){//注册账号
                OkHttpUtils.post()
                        .url(UrlBuilder.buildUrl("webs/registion"))//注册
                        .addParams("mobile" , phone)
                        .addParams("code" , verifyCode)
                        .addParams("mobileType" , "android")
                        .addParams("password" , password)
                        .addParams("registration_id" , SessionPrefs.getInstance().getRegistrationId())
                        .tag(this)
                        .id(200)
                        .build().execute(new HttpCallback(true , "请稍后"));
            }else if (actionType.equals("2")){//修改密码
                OkHttpUtils.post()
                        .url(UrlBuilder.buildUrl("webs/resetpassword"))//重置密码
                        .addParams("mobile" , phone)
                        .addParams("code" , verifyCode)
                        .addParams("password" , password)
                        .tag(this)
                        .id(300)
                        .build().execute(new HttpCallback(true , "请稍后"));
            }
        }
    }

    /**
     * 获取验证码
     */
    private void requestVerifyCode(){
        // Flag 1 validates only the phone, so a code can be requested before the code and password
        // are typed.
        if (checkInput(1)){
            OkHttpUtils.post()
                    .url(UrlBuilder.buildUrl("webs/sendValidateCode"))
                    .addParams("mobile",phone)
                    .tag(this)
                    .id(100)
                    .build().execute(new HttpCallback(true,"正在获取验证码"));
        }
    }

    @Override
    public void handleResponse(ResponseModel result, int reqId) {
        super.handleResponse(result, reqId);
        logInfo("注册修改密码==" + result.toString() +"  id=="+reqId);

        // A failed result changes nothing in this method.
        if (result.isSuc()){
            // These ids match those set in requestVerifyCode (100) and submitForm (200, 300).
            if (reqId == 100){//获取验证码  倒计时
                if (getCodeButton!=null){
                    countDown = new CodeCountdown(getCodeButton) ;//倒计时
                    ToastUtils.show(RegisterPhone_Activity.this,"请查收验证码");
                }
            }else if (reqId == 200){//注册登录
                SessionPrefs prefs = SessionPrefs.getInstance() ;
                // Registration doubles as login: login type 200, the returned ckey, the phone and
                // the pkid taken from the response data are stored before MainActivity starts.
                prefs.setLoginType(200);//登录方式
                prefs.setCkey(result.getCkey());
                prefs.setPhone(phone);//手机号码
                prefs.setPkid(result.getData());
                Intent intent = new Intent(RegisterPhone_Activity.this, MainActivity.class) ;
                startActivity(intent);
                unregisterEvents();
            }else if (reqId == 300){//重置密码
                ToastUtils.show(RegisterPhone_Activity.this,"重置密码成功");
                unregisterEvents();
            }

        }

    }

    /**
     * 判断手机号  验证码  密码是否合法
     *
     */
    private boolean checkInput(int flag){
        // Each call re-reads the inputs, so the stored password is hashed once per check and never
        // twice.
        phone = phoneInput.getText().toString().trim() ;
        if (StringUtils.isEmpty(phone)){
            ToastUtils.show(this,"请输入手机号");
            return false;
        }else{
            if (!StringUtils.isPhoneNumber(phone)) {
                ToastUtils.show(this, "手机号格式不正确");
                return false;
            }
        }

        // Flag 1 (code request) stops after the phone; any other value also checks the code and
        // the password.
        if(flag == 1){
            return true;
        }

        verifyCode = codeInput.getText().toString().trim() ;
        if (StringUtils.isEmpty(verifyCode)){
            ToastUtils.show(this,"请输入验证码");
            return false;
        }

        password = passwordInput.getText().toString().trim() ;
        if (StringUtils.isEmpty(password)){
            ToastUtils.show(this,"请设置密码");
            return false;
        }else{
            // The password is trimmed before this test, so surrounding spaces neither count toward
            // the six characters nor get hashed. For example, "  abc123 " becomes "abc123", six
            // characters, which then goes to isValidPassword.
            if (!StringUtils.isValidPassword(password)||password.length()<6){
                ToastUtils.show(RegisterPhone_Activity.this,"密码6-20位字母、数字组合");
                return false ;
            }else{
                // From here the field holds the digest, and that is what both requests send.
                password = MD5Utils.md5(password);//md5加密
            }
        }
        return true ;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // One watcher serves all three fields, so the button state is recomputed from all of them
        // on any edit.
        refreshRegisterButton();//手机号 验证码  密码输入框
        // The callback does not say which field changed, so the field holding input-method focus
        // is taken as the source; a text change made from code is credited to whichever field has
        // focus.
        if (phoneInput.isInputMethodTarget()){
            if (s.length()>0){
                if (clearPhoneButton.getVisibility() == View.GONE){
                    clearPhoneButton.setVisibility(View.VISIBLE);
                }
            }else{
                if (clearPhoneButton.getVisibility() == View.VISIBLE){
                    clearPhoneButton.setVisibility(View.GONE);
                }
            }
        }else if (codeInput.isInputMethodTarget()){

        }else if (passwordInput.isInputMethodTarget()){
            // The password layout is shown only while the focused password field has text.
            if (s.length()>0){
                if (passwordLayout.getVisibility() == View.GONE){
                    passwordLayout.setVisibility(View.VISIBLE);
                }
            }else{
                if (passwordLayout.getVisibility() == View.VISIBLE){
                    passwordLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * 点击注册  登录按钮的变化  验证输入条件
     */
    private void refreshRegisterButton() {
        // The colour is only a hint, because submitForm still runs checkInput whatever the
        // background. The checks go code, phone, password, and the first short field turns the
        // button grey. For example, an 11-digit phone, code "123" and an 8-character password give
        // grey, because the code has only three characters.
        String temp = codeInput.getText().toString().trim();
        if (temp.length()<4){
            registerButton.setBackgroundResource(R.drawable.gray_button);
            return ;
        }

        temp = phoneInput.getText().toString().trim();
        if (temp.length()<11){
            registerButton.setBackgroundResource(R.drawable.gray_button);
            return ;
        }

        temp = passwordInput.getText().toString().trim();
        if (temp.length()<6){
            registerButton.setBackgroundResource(R.drawable.gray_button);
            return ;
        }
        // Reached only with a code of at least 4, a phone of at least 11 and a password of at
        // least 6 characters, each trimmed.
        registerButton.setBackgroundResource(R.drawable.bule_press_button);
    }

    @Override
    public String getTitleText() {
        // Returns null; the visible heading is set on titleText in setupActionType.
        return null;
    }
}
