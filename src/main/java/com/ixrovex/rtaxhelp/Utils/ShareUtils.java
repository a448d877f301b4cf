/*
 * Downloads share images and mini-program share parameters over HTTP and passes them to the Umeng
 * share SDK. loadImage and loadImageCallback decode a downloaded bitmap into the static
 * sharedBitmap or loadedBitmap. fetchShareScene writes the page path and scene string into the
 * static sharePage and sceneParam. shareMiniProgram takes its thumbnail from sharedBitmap, so the
 * image shown is whatever loadImage last stored, and it takes the scene and page as arguments. All
 * of this state is static and shared by every caller.
 */
package com.ixrovex.rtaxhelp.Utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ixrovex.rtaxhelp.BaseClass.BaseActivity;
import com.ixrovex.rtaxhelp.BaseClass.SessionPrefs;
import com.ixrovex.rtaxhelp.network.JsonCallback;
import com.ixrovex.rtaxhelp.network.UrlBuilder;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMMin;

import java.util.HashMap;

import okhttp.okhttputils.OkHttpUtils;
import okhttp.okhttputils.callback.Callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareUtils {

    private static ShareUtils instance;
    public static Bitmap sharedBitmap;
    public static Bitmap loadedBitmap;

    //分享到微信小程序的参数
    public static String sceneParam = "";
    //小程序页面路径
    public static String sharePage = "/pages/index/index";

    /**
     * The instance is created on the first call and the same object is returned afterwards; the
     * shared data lives in static fields, not in the instance.
     */
    public static ShareUtils getInstance() {
        if (instance == null) {
            instance = new ShareUtils();
        }
        return instance;
    }

    /**
     * ImageCallback and BitmapCallback both receive the decoded bitmap after it has been stored in
     * its static field; a null callback is skipped.
     */
    public interface ImageCallback {
        void onLoaded(Bitmap bitmap);
    }


    public interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
    }


    /**
     * Called with the page and scene only after fetchShareScene has written them to sharePage and
     * sceneParam.
     */
    public interface ShareSceneCallback{
        void onSceneLoaded(String page, String scene);
    }


    /**
     * Stores the downloaded bitmap in sharedBitmap and passes it on to the callback, if any. It
     * toasts and returns when typeId is empty or type is 0.
     */
    public void loadImage(final Context context, final int type, String typeId, final ImageCallback callback) {
        if (StringUtils.isEmpty(typeId) || type == 0) {
            ToastUtils.show(context, "参数有误");
            return;
        }
        // type 1 builds the share url, types 2 and 9999 use typeId as the url itself
        String url = typeId;
        if (type == 1) {
            url = buildShareUrl(type,typeId);
        }else if (type != 2 && type != 9999) {
            // Because only type 1 calls buildShareUrl, only its video_id branch is reached from
            // here.
            url = "";
        }
        OkHttpUtils.get()
                .url(url)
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
                        return decodeBitmap(response, id);
                    }


                    public Bitmap decodeBitmap(Response response, int id) {
                        return BitmapFactory.decodeStream(response.body().byteStream());
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A failed request is only logged, so sharedBitmap keeps its earlier value
                        // and the callback is never called.
                        e.printStackTrace();
                    }

                    public void handleBitmap(Bitmap bitmap, int id) {
                        sharedBitmap = bitmap;
                        if (callback != null) {
                            callback.onLoaded(bitmap);
                        }

                    }

                });


    }


    /**
     * Works like loadImage, but the url always comes from buildAppUrl, which uses type=1 in the
     * query. The result goes to loadedBitmap and BitmapCallback instead of sharedBitmap.
     */
    public void loadImageCallback(final Context context, final int type, String typeId, final BitmapCallback callback) {
        if (StringUtils.isEmpty(typeId) || type == 0) {
            ToastUtils.show(context, "参数有误");
            return;
        }
        String url = buildAppUrl(type, typeId);
        OkHttpUtils.get()
                .url(url)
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
                        return decodeBitmap(response, id);
                    }


                    public Bitmap decodeBitmap(Response response, int id) {
                        return BitmapFactory.decodeStream(response.body().byteStream());
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();

                    }

                    public void handleBitmap(Bitmap bitmap, int id) {
                        loadedBitmap = bitmap;
                        if (callback != null) {
                            callback.onBitmap(bitmap);
                        }

                    }

                });


    }



     /**
      * Asks the share endpoint for a video's mini-program page and scene, using type=3 and the
      * session ckey.
      */
     public void fetchShareScene(String videoId, final  ShareSceneCallback callback) {

         OkHttpUtils.get()
                .url(UrlBuilder.buildUrl("customer/share_v"))
                .addParams("type", "3")
                .addParams("video_id", videoId)
                .addParams("ckey", SessionPrefs.getInstance().getCkey())
                .tag(this)
                .id(2000)
                .build()
                .execute(new JsonCallback(){

                    @Override
                    public void onResponse(Object response, int id) {
                        // The parsed response is cast to a HashMap, so JsonCallback must deliver
                        // one or this cast throws.
                        handleScene((HashMap<String,Object>) response, id);
                    }


                    public void handleScene(HashMap<String, Object> response, int id) {
                        Log.i("share","获取scene =="+response);
                        if(response != null && response.get("data") != null){
                            try {
                                // The data value is parsed again from its toString form, so it
                                // must print as a JSON object. getString throws JSONException for
                                // a missing key, so the catch skips the rest and the callback; a
                                // page stored before the failure stays stored.
                                JSONObject data = new JSONObject(response.get("data").toString());
                                if(data.getString("page") != null){
                                    sharePage = data.getString("page");
                                }
                                if(data.getString("scene") != null){
                                    sceneParam = data.getString("scene");
                                }
                                if(callback != null){
                                    callback.onSceneLoaded(sharePage,sceneParam);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                    }

                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);

                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // On error the failure is only logged and the callback is not called, so
                        // sharePage and sceneParam keep their earlier values.
                        super.onError(call, e, id);
                        e.printStackTrace();

                    }


                });
    }


    /**
     * Builds a query with type=2 and appends the id as is, as video_id for type 1 or question_id
     * for type 2; any other type gives null.
     */
    public String buildShareUrl(int type, String id) {
        String url = "";
        if (type == 1) {
            url = UrlBuilder.buildUrl("customer/share_v") + "?type=2&video_id=" + id + "&ckey=" + SessionPrefs.getInstance().getCkey();
        } else if (type == 2) {
            url = UrlBuilder.buildUrl("customer/share_v") + "?type=2&question_id=" + id + "&ckey=" + SessionPrefs.getInstance().getCkey();
        } else {
            url = null;
        }
        return url;
    }

    /**
     * Same as buildShareUrl but with type=1 in the query. It returns null for type 0, an empty id
     * or any type other than 1 and 2.
     */
    public String buildAppUrl(int type, String id) {
        if (type == 0 || StringUtils.isEmpty(id)) {
            return null;
        }
        String url = "";
        if (type == 1) {
            url = UrlBuilder.buildUrl("customer/share_v") + "?type=1&video_id=" + id + "&ckey=" + SessionPrefs.getInstance().getCkey();
        } else if (type == 2) {
            url = UrlBuilder.buildUrl("customer/share_v") + "?type=1&question_id=" + id + "&ckey=" + SessionPrefs.getInstance().getCkey();
        } else {
            url = null;
        }
        return url;
    }


    /**
     * Returns without a message when name, username or context is missing, and shows a toast and
     * returns when desc or title is empty.
     */
    public void shareMiniProgram(Context context, String name, String username, String title, String desc,String scene,String page) {
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(username)) {
            return;
        }
        if (context == null) {
            return;
        }
        if (StringUtils.isEmpty(desc)) {
            ToastUtils.show(context, "分享内容不能为空");
            return;
        }

        if (StringUtils.isEmpty(title)) {
            ToastUtils.show(context, "分享标题不能为空");
            return;
        }
        // The thumbnail is the static sharedBitmap, so it is the last image loadImage stored, or
        // null if no download has finished.
        UMImage thumb = new UMImage(context, sharedBitmap);
        thumb.compressStyle = UMImage.CompressStyle.QUALITY;

        UMMin umMin = new UMMin("https://app.share.example/pages/lead/lead.html");

        umMin.setThumb(thumb);
        // Login type 300 puts the user's nick in front of the fixed title text.
        umMin.setTitle(SessionPrefs.getInstance().getLoginType() == 300? SessionPrefs.getInstance().getNick()+"@你,一起分享贸税帮":"@你,一起分享贸税帮");
        umMin.setDescription(desc);
        String url = "";
        // An empty page falls back to the index page, and the scene is added either way; page
        // "/pages/a/a" with scene "x1" gives "/pages/a/a?scene=x1".
        if(StringUtils.isEmpty(page)){
            url = "/pages/index/index?scene=" + scene;
            Log.i("share","WXurl=pages空了=="+url);
        }else {
            url = page + "?scene=" + scene;
            Log.i("share","WXurl=pages有值=="+url);
        }

        umMin.setPath(url);
        umMin.setUserName("YOUR_MINIPROGRAM_USERNAME");
        // The context is cast to BaseActivity, so a context of any other kind throws
        // ClassCastException here.
        new ShareAction((BaseActivity) context)
                .withMedia(umMin)
                .setPlatform(SHARE_MEDIA.WEIXIN)
                .setCallback(new ShareListener())
                .share();
    }


    /**
     * Shares the bitmap itself as an image to WEIXIN_CIRCLE. The context must be an Activity
     * because of the cast below.
     */
    public void shareToWechatCircle(Context context, Bitmap image) {
        if (context == null || image == null) {
            return;
        }
        UMImage thumb = new UMImage(context, image);
        thumb.compressStyle = UMImage.CompressStyle.QUALITY;
        new ShareAction((Activity) context)
                .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                .withMedia(thumb)
                .setCallback(new ShareListener())
                .share();

    }

    /**
     * Only logs start, error and cancel events; a successful result does nothing.
     */
    private class ShareListener implements UMShareListener {

        @Override
        public void onStart(SHARE_MEDIA share_media) {
            Log.e("shareWeChatQuan", "onStart==" + share_media.getName());
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {

        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable t) {
            Log.e("shareWeChatQuan", "onError==" + share_media.getName() + " t==" + t.getMessage());
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            Log.e("shareWeChatQuan", "onCancel==" + share_media.getName());

        }
    }



}
