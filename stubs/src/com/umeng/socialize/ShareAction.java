// Stand-in for the Umeng share SDK's share call: hands the card or image to WeChat by an ACTION_SEND intent.
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseMediaObject;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMMin;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMShareListener callback;
    private BaseMediaObject card;
    private UMImage image;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withMedia(UMMin min) {
        card = min;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        card = web;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.image = image;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    /** May be null. */
    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public void share() {
        if (!UMShareAPI.get(activity).isInstall(activity, platform)) {
            if (callback != null) {
                callback.onError(platform, new Throwable("WeChat is not installed"));
            }
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(UMShareAPI.WECHAT_PACKAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("platform", platform.name());
        if (card != null) {
            intent.putExtra("title", card.getTitle());
            intent.putExtra("description", card.getDescription());
            intent.putExtra("url", card.getUrl());
            if (card instanceof UMMin) {
                intent.putExtra("path", ((UMMin) card).getPath());
            }
        } else if (image != null) {
            intent.putExtra("image", image.getBitmap());
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (callback != null) {
                callback.onError(platform, e);
            }
            return;
        }
        // Unlike the Umeng SDK, which reports onResult only once WeChat returns from the share,
        // this stub calls onStart and then onResult as soon as the intent starts, so a share the
        // user abandons still counts as done.
        if (callback != null) {
            callback.onStart(platform);
            callback.onResult(platform);
        }
    }
}
