/*
 * Receives the result of a WeChat Pay request. The open SDK delivers its intent to this activity,
 * and handleIntent dispatches it to onResp. A pay response is posted on EventBus as an
 * EventBusModel of type 1 whose bundle holds the error code as text under "result". The activity
 * finishes after every response, whether it was a pay response or not.
 */
package com.ixrovex.rtaxhelp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixrovex.rtaxhelp.Model.EventBusModel;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信支付结果回调页面：把结果码交给 PayActivity 后关闭
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the intent being handled when an existing
        // instance receives a new one.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Bundle bundle = new Bundle();
            // The code is stored as a string, e.g. 0 → "0". The SDK uses 0 for success, -1 for a
            // general error and -2 for a cancel by the user.
            bundle.putString("result", String.valueOf(resp.errCode));
            EventBusModel model = new EventBusModel();
            model.setEvenBusType(1);
            model.setBundle(bundle);
            EventBus.getDefault().post(model);
        }
        // Finishing for every response type means this screen never stays open after the SDK has
        // called back.
        finish();
    }
}
