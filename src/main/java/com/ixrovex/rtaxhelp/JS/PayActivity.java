/*
 * Runs a payment screen: it reads a JSON payload of order parameters from the launching intent and
 * asks the server for the price and bean balance (request id 1000). On a tap it places an order
 * (request id 2000), then either pays through the WeChat SDK or, when beans are chosen, shows
 * success directly. Both replies come back through handleResponse and are told apart by their id.
 * The WeChat result arrives later as an EventBus event of type 1, and the activity registers for
 * it only just before sending the pay request. A confirmed success posts a type 2 event carrying
 * the order type and callback URL, then unregisters.
 */
package com.ixrovex.rtaxhelp.JS;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ixrovex.rtaxhelp.BaseClass.BaseActivity;
import com.ixrovex.rtaxhelp.BaseClass.SessionPrefs;
import com.ixrovex.rtaxhelp.CustomView.MessageDialog;
import com.ixrovex.rtaxhelp.Model.EventBusModel;
import com.ixrovex.rtaxhelp.Model.JSModel;
import com.ixrovex.rtaxhelp.Model.PayDataModel;
import com.ixrovex.rtaxhelp.Model.ResponseModel;
import com.ixrovex.rtaxhelp.Model.WXPayModel;
import com.ixrovex.rtaxhelp.R;
import com.ixrovex.rtaxhelp.Utils.StringUtils;
import com.ixrovex.rtaxhelp.network.UrlBuilder;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import okhttp.okhttputils.OkHttpUtils;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PayActivity extends BaseActivity {
    private TextView titleTextView;

    //腾讯微信
    private IWXAPI wxApi;
    /**
     * Parsed from the intent extra in initViews and read by both request builders; its type
     * decides which order endpoint createOrder calls and whether the bean flag is sent.
     */
    private JSModel payData;

    private LinearLayout useBeanLayout;//是否使用融豆的view
    private CheckBox useBeanCheckBox;//使用融豆的按钮
    private TextView myBeanTextView;
    private TextView amountTextView;//应付金额
    private Button payButton;

    /**
     * handleResponse reads this again when the order reply arrives, to choose between the success
     * dialog ("1") and launching WeChat (empty), so it must still hold the value that was sent.
     */
    private String useBeanFlag = "";//进入界面默认不用        在下单接口时使用
    /**
     * Starts true and is only ever turned off, by bindPayData; once false, updateBeanAmount
     * refuses to leave the checkbox ticked.
     */
    private boolean canUseBean = true;//是否能用融豆

    /**
     * Price string from the getPayParams reply, put back into the amount label when the bean
     * checkbox is unticked.
     */
    private String amount;

    @Override
    public String getTitleText() {
        return getString(R.string.topay);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_pay_layout;
    }

    @Override
    public void initViews() {
        setStatusBarStyle(this, true, false);
        initTitleBar(true);

        titleTextView = (TextView) findViewById(R.id.pay_title_textview);
        amountTextView = (TextView) findViewById(R.id.pay_amount_textview);
        myBeanTextView = (TextView) findViewById(R.id.pay_mybean_textview);
        useBeanLayout = (LinearLayout) findViewById(R.id.pay_usebean_linearlayout);
        useBeanCheckBox = (CheckBox) findViewById(R.id.pay_usebean_checkbox);
        payButton = (Button) findViewById(R.id.pay_button);
        payButton.setOnClickListener(this);

        // The API object is created and registered here, used by launchWeChatPay and unregistered
        // in onDestroy.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        // The intent must carry extras with a payData JSON string, and the parsed model must have
        // a type, since loadPayParams and createOrder call equals on it directly.
        String payDataStr = getIntent().getExtras().getString("payData");//上个页面传入的支付参数
        logInfo("支付页面====" + payDataStr);
        payData = JSON.parseObject(payDataStr, JSModel.class);

        if (!StringUtils.isEmpty(payData.getVipId())) {//VIP课程支付界面
            titleTextView.setVisibility(View.GONE);
            myBeanTextView.setVisibility(View.GONE);
        }
        // For type "6" the amount from the intent is shown at once; bindPayData overwrites it if
        // the server reply carries a non-empty amount.
        if (!StringUtils.isEmpty(payData.getType())) {
            if (payData.getType().equals("6")) {
                amountTextView.setText("￥" + payData.getAmount());
            }
        }

        // The reply arrives in handleResponse with id 1000 and fills the title, amount and bean
        // views.
        loadPayParams();
        useBeanCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateBeanAmount(b);
            }
        });


    }

    /**
     * When beans are unusable, ticking shows a message and unticks the box; that setChecked(false)
     * re-enters this method with false and returns at the same guard, leaving the flag empty.
     * Otherwise ticking sets the flag to "1" and shows ￥0.00 as the amount due, while unticking
     * clears the flag and restores the stored amount.
     */
    private void updateBeanAmount(boolean isChecked) {
        if (!canUseBean) {//融豆数量不足本次使用
            if (isChecked) {
                showMessageDialog("您的融豆不可用");
                useBeanCheckBox.setChecked(false);
            }
            return;
        }

        if (isChecked) {
            useBeanFlag = "1";
            if (amountTextView != null) {
                amountTextView.setText("￥0.00");
            }
        } else {
            useBeanFlag = "";
            if (amountTextView != null) {
                amountTextView.setText("￥" + amount);
            }
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.pay_button) {
            createOrder();
        }
    }

    /**
     * Disables the pay button so repeated taps cannot send a second order; it is re-enabled only
     * on an order error or retry, or when the WeChat result event arrives. Types "6" and "8" go to
     * the membership endpoint, any other type to the unified-order endpoint with the current bean
     * flag, and both use id 2000 so handleResponse treats them alike.
     */
    private void createOrder() {
        if (payButton != null) {
            payButton.setClickable(false);
        }

        if (payData.getType().equals("6") || payData.getType().equals("8")) {//购买会员
            // Clearing the flag also makes handleResponse launch WeChat for this order, even when
            // the bean box was ticked.
            useBeanFlag = "";//强制为不使用融豆
            OkHttpUtils.post().url(UrlBuilder.buildUrl("wechatPay/buyMembershipForApp"))
                    .addParams("type", payData.getType() == null ? "" : payData.getType())
                    .addParams("vipId", payData.getVipId())
                    .addParams("ckey", SessionPrefs.getInstance().getCkey())
                    .id(2000).tag(this).build()
                    .execute(new HttpCallback(true, "正在获取信息"));
        } else {
            OkHttpUtils.post().url(UrlBuilder.buildUrl("wechatPay/createUnifiedOrderForApp"))
                    .addParams("type", payData.getType() == null ? "" : payData.getType())
                    .addParams("eovgid", payData.getEovgid() == null ? "" : payData.getEovgid())
                    .addParams("check", useBeanFlag)
                    .addParams("qaaId", payData.getQaaId() == null ? "" : payData.getQaaId())
                    .addParams("ckey", SessionPrefs.getInstance().getCkey())
                    .id(2000).tag(this).build()
                    .execute(new HttpCallback(true, "正在获取信息"));
        }
    }


    /**
     * For type "8" the vipId is copied into eovgid so this lookup identifies the item by it. Null
     * fields are sent as empty strings. Called from initViews and again from the refresh button of
     * the error dialog.
     */
    private void loadPayParams() {
        if (payData.getType().equals("8")) {
            payData.setEovgid(payData.getVipId());//将服务包ID设置为vipId
        }
        OkHttpUtils.post().url(UrlBuilder.buildUrl("wechatPay/getPayParams"))
                .addParams("type", payData.getType() == null ? "" : payData.getType())
                .addParams("eovgid", payData.getEovgid() == null ? "" : payData.getEovgid())
                .addParams("qaaId", payData.getQaaId() == null ? "" : payData.getQaaId())
                .addParams("ckey", SessionPrefs.getInstance().getCkey())
                .tag(this).id(1000)
                .build().execute(new HttpCallback(true, "正在获取数据"));
    }

    /**
     * Id 1000 binds price and bean data; id 2000 is the order reply, handled according to the bean
     * flag. Unsuccessful replies are ignored in this method, and any exception thrown while
     * parsing or binding is printed and swallowed.
     */
    @Override
    public void handleResponse(ResponseModel response, int requestCode) {
        super.handleResponse(response, requestCode);
        logInfo("id==" + requestCode + "   支付页面数据==" + response.toString());
        try {
            if (response.isSuc()) {
                if (requestCode == 1000) {
                    PayDataModel payDataModel = JSON.parseObject(response.getData(), PayDataModel.class);
                    bindPayData(payDataModel);

                } else if (requestCode == 2000) {
                    if (StringUtils.isEmpty(useBeanFlag)) {
                        launchWeChatPay(response);
                    } else if (useBeanFlag.equals("1")) {//使用融豆
                        showPaySuccessDialog();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPaySuccessDialog() {
        new MessageDialog(this).setHideCancel(true).setMessage("支付成功").setListener(new MessageDialog.ButtonListener() {
            @Override
            public void onConfirm() {
                notifyPayFinished();
            }

            @Override
            public void onCancel() {

            }
        }).show();
    }

    /**
     * A retry of the order request re-enables the button and reports failure; other ids get only
     * the base-class handling.
     */
    @Override
    public void onRequestRetry(int requestCode) {
        super.onRequestRetry(requestCode);
        if (requestCode == 2000) {
            if (payButton != null) {
                payButton.setClickable(true);
            }
            showMessageDialog("支付失败");
        }
    }

    /**
     * An order failure re-enables the button; a failed price lookup offers Refresh, which reruns
     * loadPayParams, or Close, which calls unregisterEvents.
     */
    @Override
    public void handleRequestError(Call call, Exception e, int requestCode) {
        super.handleRequestError(call, e, requestCode);
        if (requestCode == 2000) {
            if (payButton != null) {
                payButton.setClickable(true);
            }
            showMessageDialog("支付失败");
        } else {
            new MessageDialog(this).setMessage("请求服务器失败").setSureText("刷新").setCancelText("关闭").setListener(new MessageDialog.ButtonListener() {
                @Override
                public void onConfirm() {
                    loadPayParams();
                }

                @Override
                public void onCancel() {
                    unregisterEvents();
                }
            }).show();
        }
    }


    /**
     * Example: myscore "80" and useScore "100" gives 80 >= 100 false, so beans are disabled;
     * myscore "200" with useScore "0" also disables them, since nothing is required. Both strings
     * must be integers, or parseInt throws into handleResponse's catch and the order-type
     * visibility below is never applied.
     */
    private void bindPayData(PayDataModel payDataModel) {
        titleTextView.setText(payDataModel.getOrderName());

        amount = payDataModel.getAmount();
        if (!StringUtils.isEmpty(amount)) {
            amountTextView.setText("￥" + amount);
        }

        String myScore = payDataModel.getMyscore();
        String userScore = payDataModel.getUseScore();//本次消费所需融豆

        if (!StringUtils.isEmpty(myScore) && !StringUtils.isEmpty(userScore)) {//返回有值时
            myBeanTextView.setText("(我的融豆：" + payDataModel.getMyscore() + "，本次支付需使用" + payDataModel.getUseScore() + "融豆)");
            //我的融豆少于本次所需融豆或本次无需融豆时不可用
            if (!(Integer.parseInt(myScore) >= Integer.parseInt(userScore)) || Integer.parseInt(userScore) == 0) {
                canUseBean = false;
            }
        }

        //以下订单类型显示是否使用融豆选项
        if (payDataModel.getOrderType() != null && (
                payDataModel.getOrderType().equals("1") ||
                        payDataModel.getOrderType().equals("2") ||
                        payDataModel.getOrderType().equals("3") ||
                        payDataModel.getOrderType().equals("4") ||
                        payDataModel.getOrderType().equals("4.1") ||
                        payDataModel.getOrderType().equals("4.2") ||
                        payDataModel.getOrderType().equals("5"))) {
            // The bean option and balance label are shown only for order types "1", "2", "3", "4",
            // "4.1", "4.2" and "5"; for any other type, including null, their visibility is left
            // as it was.
            useBeanLayout.setVisibility(View.VISIBLE);
            myBeanTextView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Registers for EventBus first so that the result event raised after WeChat returns can reach
     * WXPayResult. The reply's data is copied field by field into a PayReq, with the package value
     * fixed to "Sign=WXPay"; if data is null, nothing is sent.
     */
    private void launchWeChatPay(ResponseModel response) {
        registerEventBus(this);
        if (response.getData() != null) {
            WXPayModel model = JSON.parseObject(response.getData(), WXPayModel.class);
            logInfo("JSON.toJSONString(model)===" + JSON.toJSONString(model));
            PayReq request = new PayReq();
            request.appId = model.getAppid();
            request.nonceStr = model.getNoncestr();
            request.packageValue = "Sign=WXPay";
            request.partnerId = model.getPartnerid();
            request.prepayId = model.getPrepayid();
            //签名信息
            request.sign = model.getSign();
            request.timeStamp = model.getTimestamp();
            //发送请求到微信 等待微信返回结果
            wxApi.sendReq(request);
        }
    }

    /**
     * Acts only on type 1 events, whose bundle must hold a "result" string. "0" shows a success
     * dialog whose confirm posts the finish event, "-2" reports a cancel and "-1" a payment error;
     * any other code only re-enables the button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void WXPayResult(EventBusModel model) {
        if (model == null) {
            return;
        }

        if (model.getEvenBusType() == 1) {//支付结果
            Bundle bundle = model.getBundle();
            String state = bundle.getString("result");
            logInfo("微信支付结果===" + state);
            Log.e("wxpay", "返回了3333 result==" + state);
            //打开按钮点击
            if (payButton != null) {
                payButton.setClickable(true);
            }
            if (state.equals("0")) {
                new MessageDialog(this).setHideCancel(true).setMessage("支付成功").setListener(new MessageDialog.ButtonListener() {
                    @Override
                    public void onConfirm() {
                        notifyPayFinished();
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show();
            } else if (state.equals("-2")) {
                showMessageDialog("支付取消");
            } else if (state.equals("-1")) {
                showMessageDialog("支付错误,请重新支付!");

            }
        }
    }


    /**
     * 通知各个Activity
     */
    private void notifyPayFinished() {
        // Sends a type 2 event with the order type and callback URL, which VideoActivity handles,
        // then unregisters this activity from events. Nothing is posted once onDestroy has cleared
        // payData.
        if (payData != null) {
            Bundle data = new Bundle();
            data.putString("type", payData.getType());
            data.putString("url", payData.getCallbackUrl());

            EventBusModel ebm = new EventBusModel();
            ebm.setEvenBusType(2);
            ebm.setBundle(data);
            EventBus.getDefault().post(ebm);
            unregisterEvents();
        }
    }

    /**
     * Drops the WeChat registration made in initViews, then clears the view and data references
     * held by the fields.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wxApi != null) {
            wxApi.unregisterApp();
            wxApi = null;
        }

        payData = null;
        payButton = null;
        useBeanCheckBox = null;
        myBeanTextView = null;
        amountTextView = null;
        titleTextView = null;
        useBeanFlag = null;
        useBeanLayout = null;
        amount = null;
    }
}
