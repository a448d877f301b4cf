/*
 * Builds a two-button confirm dialog whose texts are set by chained setters before show. show
 * inflates the layout, fills the views, wires the buttons and displays a full-screen,
 * non-cancelable dialog. Each button dismisses it, calls the listener and then runs reset, which
 * clears the per-show state so the object can be shown again. Title, confirm and cancel texts
 * survive reset, but the message, listener and hidden-cancel flag must be set again.
 */
package com.ixrovex.rtaxhelp.CustomView;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixrovex.rtaxhelp.BaseClass.BaseActivity;
import com.ixrovex.rtaxhelp.R;

/**
 * 通用消息对话框
 */

public class MessageDialog {

    private String title;
    private String message;
    private String sureText;
    private String cancelText;
    /**
     * Cleared by reset after either button, so it serves only one show.
     */
    private ButtonListener listener;
    private Dialog dialog;
    private boolean hideCancel;
    private int titleResId;
    private int messageResId;
    private Context context;
    private TextView titleView;
    private TextView messageView;
    private TextView lineView;
    private TextView sureView;
    private TextView cancelView;

    /**
     * The field is always null at this point, so the given context is stored. show later casts it
     * to BaseActivity.
     */
    public MessageDialog(Context context) {
        if(this.context == null){
            this.context = context;
        }
    }

    public MessageDialog setHideCancel(boolean hide){
        hideCancel = hide;
        return this;
    }

    public MessageDialog setTitle(String title){
        this.title = title;
        return this;
    }

    public MessageDialog setMessage(String message){
        this.message = message;
        return this;
    }

    public MessageDialog setSureText(String sureText){
        this.sureText = sureText;
        return this;
    }

    public MessageDialog setCancelText(String cancelText){
        this.cancelText = cancelText;
        return this;
    }

    public MessageDialog setListener(ButtonListener listener){
        this.listener = listener;
        return this;
    }

    /**
     * Needs a BaseActivity context, or the cast throws ClassCastException. It returns early while
     * the activity is finishing or this dialog is still showing, so repeated calls don't stack
     * dialogs.
     */
    public void show(){
        if(context != null){
            if(((BaseActivity)context).isFinishing()){
                return;
            }
            if(dialog != null){
                if(dialog.isShowing()){
                    return;
                }
            }
            dialog = new Dialog(context,R.style.Dialog_Fullscreen);

            View view = LayoutInflater.from(context).inflate(R.layout.dialog_message_layout,null);
            titleView = (TextView) view.findViewById(R.id.title);
            messageView = (TextView) view.findViewById(R.id.message);
            sureView = (TextView) view.findViewById(R.id.sure);
            lineView = (TextView) view.findViewById(R.id.line);
            cancelView = (TextView) view.findViewById(R.id.cancel);
            //设置属性
            if(titleResId > 0){
                titleView.setText(titleResId);
            }
            if (title != null){
                titleView.setText(title);
            }
            if(messageResId > 0){
                messageView.setText(messageResId);
            }
            if (message != null){
                // Turns a literal backslash followed by n into a line break, so text holding a\nb
                // with a real backslash shows a and b on two lines.
                if(message.contains("\\n")){
                    message = message.replace("\\n","\n");
                }
                messageView.setText(message);
            }
            if (sureText != null){
                sureView.setText(sureText);
            }
            if (cancelText != null){
                cancelView.setText(cancelText);
            }
            // The dialog is dismissed before the callback and reset runs after it. The cancel
            // button follows the same order.
            sureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (listener != null){
                        listener.onConfirm();
                    }
                    reset();
                }
            });
            if(!hideCancel){
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        if (listener != null){
                            listener.onCancel();
                        }
                        reset();
                    }
                });
            } else {
                // With the cancel button gone, the divider is hidden too. No cancel listener is
                // wired, so onCancel is never called.
                cancelView.setVisibility(View.GONE);
                lineView.setVisibility(View.GONE);
            }
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(view);
            dialog.show();
        }
    }

    /**
     * Returns per-show fields to their defaults. Views and the dialog are rebuilt on the next
     * show, hideCancel goes back to false, and both resource ids go back to 0.
     */
    private void reset(){
        if (dialog != null){
            dialog = null;
        }
        hideCancel = false;
        if (listener != null){
            listener = null;
        }
        titleResId = 0;
        messageResId = 0;
        titleView = null;
        messageView = null;
        lineView = null;
        cancelView = null;
        sureView = null;
        if(message != null){
            message = null;
        }
    }

    /**
     * onConfirm runs for the confirm button. onCancel runs for the cancel button, and only when
     * cancel is not hidden.
     */
    public interface ButtonListener{
        void onConfirm();
        void onCancel();
    }
}
