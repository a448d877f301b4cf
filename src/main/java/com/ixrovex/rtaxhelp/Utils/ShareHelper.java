/*
 * Shares content to WeChat through the Umeng share SDK, either as a mini-program card or a
 * timeline image after downloading a picture with OkHttpUtils, or as a web link card built
 * directly from a ShareContentModel. One lazily created instance keeps the most recently passed
 * Activity in a static field, and every share, toast and loading dialog uses it, so getInstance
 * must be called with the current Activity before sharing. The download callbacks show a loading
 * dialog before the request and dismiss it once the body is parsed or the request fails. Each
 * share reports its outcome through the private ShareListener, which logs it and forwards it to
 * the ShareStateListener set by setListener, if there is one.
 */
package com.ixrovex.rtaxhelp.Utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ixrovex.rtaxhelp.BaseClass.BaseActivity;
import com.ixrovex.rtaxhelp.BaseClass.SessionPrefs;
import com.ixrovex.rtaxhelp.CustomView.LoadingDialog;
import com.ixrovex.rtaxhelp.Model.ShareContentModel;
import com.ixrovex.rtaxhelp.R;
import com.ixrovex.rtaxhelp.network.UrlBuilder;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMMin;
import com.umeng.socialize.media.UMWeb;

import java.util.Map;

import okhttp.okhttputils.OkHttpUtils;
import okhttp.okhttputils.callback.Callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class ShareHelper {
    public static String defaultPagePath = "/pages/index/index";
    public static String shareExtra = "";
    private static ShareHelper instance;
    static Activity activity;
    BitmapCallback bitmapCallback;

    /**
     * Receives forwarded share events. While it is null, start, error and cancel events are only
     * logged and result events are dropped.
     */
    private ShareStateListener listener;

    /**
     * Each call replaces the shared Activity even when the instance already exists, because the
     * instance itself is created only once.
     */
    public static ShareHelper getInstance(Activity activity) {
        ShareHelper.activity = activity;
        if (instance == null) {
            instance = new ShareHelper();
        }
        return instance;
    }

    /**
     * 构建需要分享的Url
     */
    public String buildShareUrl(int type, String id) {
        // Both branches call the same endpoint with type=2 and append the session's ckey. Type 1
        // sends id as video_id and type 2 as question_id, e.g. type 1 with id "42" gives base +
        // "customer/share_v?type=2&video_id=42&ckey=" + ckey. Any other type returns null.
        if (type == 1) {
            return UrlBuilder.buildUrl("customer/share_v") + "?type=2&video_id="
                    + id + "&ckey=" + SessionPrefs.getInstance().getCkey();
        } else if (type == 2) {
            return UrlBuilder.buildUrl("customer/share_v") + "?type=2&question_id="
                    + id + "&ckey=" + SessionPrefs.getInstance().getCkey();
        } else {
            return null;
        }
    }

    /**
     * shareMiniProgram:分享小程序到微信好友
     *
     * @param type        1video,2answer
     * @param webUrl      type是1时为视频id,type是2时为封面图片地址
     * @param pagePath    未使用
     * @param description 卡片内容
     * @param scene       小程序页面的scene参数
     * @param WXurl       小程序页面路径,为空时使用首页
     */
    public void shareMiniProgram(int type, String webUrl, String pagePath, String description, String scene, String WXurl) {
        // An empty URL or type 0 stops before any request. The toast is posted through
        // runOnUiThread on the held Activity cast to BaseActivity, and nothing is shown if no
        // Activity has been set.
        if (StringUtils.isEmpty(webUrl) || type == 0) {
            if (activity != null) {
                ((BaseActivity) activity).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(activity, "内容错误，请重试");
                    }
                });
            }
            return;
        }
        // Type 1 turns the video id into the share_v URL, type 2 keeps webUrl as the image address
        // to download, and any other nonzero type leaves an empty URL.
        if (type == 1) {
            webUrl = buildShareUrl(type, webUrl);
        } else if (type != 2) {
            webUrl = "";
        }

        // Downloads the image that becomes the card's thumbnail. The request is tagged with this
        // helper and given id 2000, which the callbacks receive but do not use.
        OkHttpUtils.get().url(webUrl)
                .tag(this)
                .id(2000)
                .build()
                .execute(new Callback() {

                    @Override
                    public void onResponse(Object response, int id) {
                        handleBitmap((Bitmap) response, id);
                    }

                    @Override
                    public Object parseNetworkResponse(Response response, int id) {
                        return parseBitmap(response, id);
                    }

                    // Dismisses the loading dialog as soon as a response arrives, then decodes the
                    // body. BitmapFactory.decodeStream returns null when the bytes are not a
                    // decodable image.
                    public Bitmap parseBitmap(Response response, int id) {
                        LoadingDialog.getInstance(activity).dismiss();
                        return BitmapFactory.decodeStream(response.body().byteStream());
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // On a failed request the user sees a retry toast, the dialog shown in
                        // onBefore is closed, and no share is started.
                        ToastUtils.show(activity, "获取分享数据失败,请重试");
                        LoadingDialog.getInstance(activity).dismiss();
                        e.printStackTrace();
                    }

                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        // Shown before the request starts, and closed again by parseBitmap or
                        // onError.
                        LoadingDialog.getInstance(activity).show("请稍后");
                    }

                    @Override
                    public void onParams(Map map) {
                        super.onParams(map);
                        Log.i("share", "请求参数==" + map);
                    }

                    public void handleBitmap(Bitmap bitmap, int id) {
                        UMImage image = new UMImage(activity, bitmap);
                        image.compressStyle = UMImage.CompressStyle.QUALITY;
                        UMMin umMin = new UMMin("https://app.example/pages/lead/lead.html");
                        // 小程序消息封面图片
                        umMin.setThumb(image);
                        // For login type 300 the title starts with the user's nickname; for any
                        // other type it is the bare invitation text.
                        int loginType = SessionPrefs.getInstance().getLoginType();
                        // 小程序消息title
                        umMin.setTitle(loginType == 300 ?
                                SessionPrefs.getInstance().getNick() + "@你,一起分享贸税帮" : "@你,一起分享贸税帮");
                        // 小程序消息描述
                        umMin.setDescription(description);
                        String pagesPath;
                        // The page path always carries the scene query. Without WXurl the index
                        // page is used, e.g. scene "abc" gives "/pages/index/index?scene=abc". The
                        // pagePath parameter is never read.
                        if (StringUtils.isEmpty(WXurl)) {
                            pagesPath = "/pages/index/index?scene=" + scene;
                            Log.i("share", "WXurl=pages空了==" + pagesPath);
                        } else {
                            pagesPath = WXurl + "?scene=" + scene;
                            Log.i("share", "WXurl=pages有值==" + pagesPath);
                        }

                        // 小程序页面路径
                        umMin.setPath(pagesPath);
                        // 小程序原始id
                        umMin.setUserName("YOUR_MINI_PROGRAM_ID");
                        // Sends the card to a WeChat contact. The outcome arrives through a new
                        // ShareListener.
                        new ShareAction(activity)
                                .withMedia(umMin)
                                .setPlatform(SHARE_MEDIA.WEIXIN)
                                .setCallback(new ShareListener())
                                .share();
                    }
                });

    }

    /**
     * download the image at url and share it to weChatCircle
     */
    public void shareWeChatCircle(String url) {
        // Same guard as in shareMiniProgram: an empty URL shows a toast on the UI thread and
        // returns without a request.
        if (StringUtils.isEmpty(url)) {
            if (activity != null) {
                ((BaseActivity) activity).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(activity, "内容错误，请重试");
                    }
                });
            }
            return;
        }
        // The URL is fetched exactly as given, with no rewriting through buildShareUrl.
        OkHttpUtils.get().url(url)
                .tag(this)
                .id(2000)
                .build()
                .execute(new Callback() {

                    @Override
                    public void onResponse(Object response, int id) {
                        handleBitmap((Bitmap) response, id);
                    }

                    @Override
                    public Object parseNetworkResponse(Response response, int id) {
                        return parseBitmap(response, id);
                    }

                    public Bitmap parseBitmap(Response response, int id) {
                        LoadingDialog.getInstance(activity).dismiss();
                        return BitmapFactory.decodeStream(response.body().byteStream());
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        ToastUtils.show(activity, "获取分享数据失败,请重试");
                        LoadingDialog.getInstance(activity).dismiss();
                        e.printStackTrace();
                    }

                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        LoadingDialog.getInstance(activity).show("请稍后");
                    }

                    @Override
                    public void onParams(Map map) {
                        super.onParams(map);
                        Log.i("share", "请求参数==" + map);
                    }

                    public void handleBitmap(Bitmap bitmap, int id) {
                        // A failed decode shows the error toast and shares nothing. The loading
                        // dialog was already dismissed in parseBitmap.
                        if (bitmap == null) {
                            ToastUtils.show(activity, "获取分享数据失败,请重试");
                            return;
                        }
                        UMImage image = new UMImage(activity, bitmap);
                        image.compressStyle = UMImage.CompressStyle.QUALITY;
                        //分享图片到微信朋友圈
                        new ShareAction(activity)
                                .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                                .withMedia(image)
                                .setCallback(new ShareListener())
                                .share();
                    }
                });
    }


    /**
     * 分享网页到 微信好友
     */
    public void shareWebToFriend(ShareContentModel model) {
        // No download is needed here: the thumbnail is the bundled logo_share resource, and the
        // link, title and description come straight from the model.
        UMWeb web = new UMWeb(model.getLink_url());
        web.setTitle(model.getTitle());//标题
        web.setThumb(new UMImage(activity, R.mipmap.logo_share));  //缩略图
        web.setDescription(model.getContent());//描述
        new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN).withMedia(web)
                .setCallback(new ShareListener())
                .share();
    }

    /**
     * 分享网页到 微信朋友圈
     */
    public void shareWebToCircle(ShareContentModel model) {
        // Identical to shareWebToFriend except that the target is the WeChat timeline.
        UMWeb web = new UMWeb(model.getLink_url());
        web.setTitle(model.getTitle());//标题
        web.setThumb(new UMImage(activity, R.mipmap.logo_share));  //缩略图
        web.setDescription(model.getContent());//描述
        new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).withMedia(web)
                .setCallback(new ShareListener())
                .share();
    }

    /**
     * Declared as an inner class so that it reads the helper's listener field at event time, which
     * means a listener set after share() was called still gets later events.
     */
    private class ShareListener implements UMShareListener {

        @Override
        public void onStart(SHARE_MEDIA share_media) {
            Log.e("shareWeChatQuan", "onStart==" + share_media.getName());
            if (listener != null) {
                listener.onStart(share_media);
            }
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            // 分享结果
            if (listener != null) {
                // Unlike the other three events, a success result is forwarded without being
                // logged.
                listener.onResult(platform);
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            // The Throwable is logged only here; if its message is null, the log reads "null".
            Log.e("shareWeChatQuan", "onError==" + platform.getName() + " t==" + t.getMessage());
            // 分享结果
            if (listener != null) {
                listener.onError(platform);
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Log.e("shareWeChatQuan", "onCancel==" + platform.getName());
            // 分享结果
            if (listener != null) {
                listener.onCancel(platform);
            }
        }
    }

    /**
     * Mirrors UMShareListener, except that onError gets only the platform. The Throwable is only
     * logged.
     */
    public interface ShareStateListener {

        void onStart(SHARE_MEDIA share_media);

        void onResult(SHARE_MEDIA platform);

        void onError(SHARE_MEDIA platform);

        void onCancel(SHARE_MEDIA platform);
    }

    /**
     * Replaces any earlier listener, and passing null stops forwarding. Because the helper is a
     * singleton, the listener stays attached across Activities until it is replaced.
     */
    public void setListener(ShareStateListener listener) {
        this.listener = listener;
    }

    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }
}
