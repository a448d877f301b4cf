/*
 * Shows one shared, non-cancelable loading dialog while an HTTP request runs, or a toast when
 * there is no network. getInstance stores the context in a static field and returns the single
 * instance. show builds the dialog from that context. dismiss closes the dialog and clears the
 * context, so each show needs a fresh getInstance call before it.
 */
package com.ixrovex.rtaxhelp.CustomView;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixrovex.rtaxhelp.R;
import com.ixrovex.rtaxhelp.Utils.NetworkUtils;
import com.ixrovex.rtaxhelp.Utils.StringUtils;
import com.ixrovex.rtaxhelp.Utils.ToastUtils;

/**
 * http请求的进度对话框
 */

public class LoadingDialog {

    private static LoadingDialog instance;
    private Dialog dialog;
    private TextView messageView;
    private static Context appContext;

    public static LoadingDialog getInstance(Context context){
        // Replaced on every call, even when the instance already exists, so the dialog uses
        // whichever context was passed last.
        appContext = context;
        if(instance == null){
            synchronized (LoadingDialog.class){
                if(instance == null){
                    instance = new LoadingDialog();
                }
            }
        }
        return instance;
    }

    public void show(String info){
        try {
            // Does nothing while a dialog is held, so a second show keeps the first message. It is
            // also skipped after dismiss until getInstance supplies a context again.
            if(dialog == null && appContext != null){
                boolean networkAvailable = NetworkUtils.isNetworkAvailable(appContext);
                if(networkAvailable){
                    View view = LayoutInflater.from(appContext).inflate(R.layout.dialog_httploading_layout,null);
                    dialog = new Dialog(appContext, R.style.loading_dialog_style);
                    dialog.setCancelable(false);
                    dialog.show();
                    // The content is set after show. If show throws BadTokenException, dialog
                    // stays assigned, so later calls are skipped until dismiss.
                    dialog.setContentView(view);
                    messageView = (TextView) view.findViewById(R.id.httploading_message_textview);
                    if(StringUtils.isEmpty(info)){
                        messageView.setText("正在加载数据...");
                    } else {
                        messageView.setText(info);
                    }
                } else {
                    ToastUtils.show(appContext,"无网络连接,请检查网络");
                }
            }
        } catch (WindowManager.BadTokenException e){
            e.printStackTrace();
        }
    }

    public void dismiss(){
        if(dialog != null){
            if(dialog.isShowing()){
                dialog.dismiss();
            }
            dialog = null;
        }
        if(appContext != null){
            appContext = null;
        }
        if(messageView != null){
            messageView = null;
        }
    }
}
