/*
 * Shows a share dialog with a preview image, a close button and two share targets, then hands the
 * chosen target to ShareUtils. showShare stores the title, text, URL and type for later clicks,
 * then builds the view and shows it. onClick routes each button, and shareTo either shares at once
 * from data cached in ShareUtils or first loads that data through a callback. The dialog closes as
 * soon as sharing starts, before any callback returns.
 */
package com.ixrovex.rtaxhelp.CustomView;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrovex.rtaxhelp.BaseClass.UrlParams;
import com.ixrovex.rtaxhelp.R;
import com.ixrovex.rtaxhelp.Utils.ScreenUtils;
import com.ixrovex.rtaxhelp.Utils.ShareUtils;
import com.ixrovex.rtaxhelp.Utils.StringUtils;

/**
 * 分享对话框
 */

public class ShareDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private String shareTitle;
    private String shareText;
    private String shareUrl;
    private int shareType;
    private ImageView closeView;
    private ImageView contentView;
    private TextView pyqView;
    private TextView wxView;

    public ShareDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    /**
     * Inflates a new layout on every call, so a second call replaces the views and listeners of
     * the first.
     */
    public void showShare(int shareType, String title, String message, String url, Bitmap bitmap) {
        //设置共享数据
        this.shareType = shareType;
        this.shareTitle = title;
        this.shareText = message;
        this.shareUrl = url;
        //填充布局
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_share_layout, null);
        //获取到相关的视图
        closeView = (ImageView) view.findViewById(R.id.share_close_imageview);
        closeView.setOnClickListener(this);  //关闭按钮
        contentView = (ImageView) view.findViewById(R.id.share_content_imageview);
        if(bitmap != null){
            contentView.setImageBitmap(bitmap);
            ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
            int screenWidth = ScreenUtils.getScreenWidth(context);
            // Makes the preview square and 250 pixels narrower than the screen. On a
            // 1080-pixel-wide screen it becomes 830 by 830. Without a bitmap, the layout's own
            // size stays.
            layoutParams.width = layoutParams.height = screenWidth - 250;
            contentView.setLayoutParams(layoutParams);
        }
        pyqView = (TextView) view.findViewById(R.id.share_pyq_textview);
        pyqView.setOnClickListener(this);
        wxView = (TextView) view.findViewById(R.id.share_wx_textview);
        wxView.setOnClickListener(this);
        //显示对话框
        show();
        //设置内容视图
        setContentView(view);

    }

    @Override
    public void onClick(View view) {
        // Only a shareType of 1 starts a share. Any other type sets the counter but leaves the
        // dialog open.
        switch (view.getId()){
            case R.id.share_close_imageview:
                dismiss();
                break;
            case R.id.share_pyq_textview:
                UrlParams.count = 2;
                if (shareType == 1){
                    shareTo(1);
                }
                break;
            case R.id.share_wx_textview:
                UrlParams.count = 2;
                if (shareType == 1){
                    shareTo(2);
                }
                break;
        }
    }

    /**
     * Mode 2 shares a mini program and mode 1 posts an image with shareToWechatCircle. Any other
     * mode only dismisses.
     */
    private void shareTo(int mode){
        //根据不同的模式分享不同的内容
        if (mode == 2){
            //分享到微信
            if(StringUtils.isEmpty(ShareUtils.sceneParam) || StringUtils.isEmpty(ShareUtils.sharePage)){
                // When either cached scene value is empty, the scene and page are fetched first,
                // and sharing happens in the callback with the fetched values.
                ShareUtils.getInstance().fetchShareScene(shareTitle, new ShareUtils.ShareSceneCallback() {
                    @Override
                    public void onSceneLoaded(String page, String scene) {
                        ShareUtils.getInstance().shareMiniProgram(context,shareTitle,"1",shareText,shareUrl,scene,page);
                    }
                });
            } else {
                ShareUtils.getInstance().shareMiniProgram(context,shareTitle,"1",shareText,shareUrl,ShareUtils.sceneParam,ShareUtils.sharePage);
            }
        } else if (mode == 1){
            //分享朋友圈
            if(ShareUtils.loadedBitmap == null){
                // With no cached bitmap, the image is loaded first and shared when the callback
                // delivers it.
                ShareUtils.getInstance().loadImageCallback(context, 1, shareTitle, new ShareUtils.BitmapCallback() {
                    @Override
                    public void onBitmap(Bitmap bitmap) {
                        ShareUtils.getInstance().shareToWechatCircle(context,bitmap);
                    }
                });
            } else {
                ShareUtils.getInstance().shareToWechatCircle(context,ShareUtils.loadedBitmap);
            }
        }
        // Runs right after the share is started or queued, so the dialog closes even while a fetch
        // is pending. The callbacks keep using the stored context.
        dismiss();
    }
}
