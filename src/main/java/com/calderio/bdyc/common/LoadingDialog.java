/*
 * Wraps a Dialog that shows an animated loading image and keeps the frame animation and the dialog
 * in step: show starts the animation and opens the dialog, dismiss stops both. The context passed
 * in must be an Activity, because show casts it.
 */
package com.calderio.bdyc.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.calderio.bdyc.R;

public class LoadingDialog {

    private Dialog dialog;
    private AnimationDrawable animation;
    private Context context;

    public LoadingDialog(Context context) {

        this.context = context;
        dialog = new Dialog(this.context, R.style.dialog);
        LayoutInflater factory = LayoutInflater.from(context);
        View view = factory.inflate(R.layout.loading, null);
        ImageView iconView = (ImageView) view.findViewById(R.id.loading_img);
        // The loading image's background must be an AnimationDrawable, or this cast throws while
        // the dialog is being built.
        animation = (AnimationDrawable) iconView.getBackground();
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * 是否显示
     */
    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * 显示dialog对话框
     */
    public void show() {
        if (animation != null && !animation.isRunning())
            animation.start();
        // Showing is skipped once the activity is finishing, since a dialog cannot be attached to
        // a window that is going away; the animation is still started above.
        if (!((Activity) context).isFinishing() && dialog != null && !dialog.isShowing())
            dialog.show();
    }

    /**
     * 关闭dialog对话框
     */
    public void dismiss() {
        if (animation != null && animation.isRunning())
            animation.stop();
        // Both guards make dismiss safe to call repeatedly or when nothing is showing.
        if (dialog != null && isShowing())
            dialog.dismiss();
    }

}
