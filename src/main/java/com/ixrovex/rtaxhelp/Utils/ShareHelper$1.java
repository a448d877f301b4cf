package com.ixrovex.rtaxhelp.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ixrovex.rtaxhelp.CustomView.LoadingDialog;

import java.util.Map;

import okhttp.okhttputils.callback.Callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 下载图片并交给 BitmapCallback
 */
class ShareHelper$1 extends Callback {
    /**
     * Used only in the log line in handleBitmap.
     */
    String type;
    ShareHelper helper;

    @Override
    public void onResponse(Object response, int id) {
        handleBitmap((Bitmap) response, id);
    }

    @Override
    public Object parseNetworkResponse(Response response, int id) {
        return parseBitmap(response, id);
    }

    /**
     * The dialog is closed before decoding. A body that is not an image decodes to null, and
     * handleBitmap treats that as an error.
     */
    public Bitmap parseBitmap(Response response, int id) {
        LoadingDialog.getInstance(ShareHelper.activity).dismiss();
        return BitmapFactory.decodeStream(response.body().byteStream());
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        ToastUtils.show(ShareHelper.activity, "获取分享数据失败,请重试");
        LoadingDialog.getInstance(ShareHelper.activity).dismiss();
        e.printStackTrace();
    }

    @Override
    public void onBefore(Request request, int id) {
        super.onBefore(request, id);
        LoadingDialog.getInstance(ShareHelper.activity).show("请稍后");
    }

    @Override
    public void onParams(Map map) {
        super.onParams(map);
        Log.i("share", "请求参数==" + map);
    }

    public void handleBitmap(Bitmap bitmap, int id) {
        Log.i("share", "onResponse==" + bitmap + " type==" + type);
        // Both a registered bitmapCallback on helper and a non-null bitmap are required. If either
        // is missing, only a toast is shown.
        if (helper.bitmapCallback != null && bitmap != null) {
            helper.bitmapCallback.onBitmapLoaded(bitmap);
        } else {
            ToastUtils.show(ShareHelper.activity, "获取数据错误,请重试");
        }
    }
}
