/*
 * Builds a confirm/cancel prompt in code and shows it inside an AlertDialog. The constructor
 * assembles a vertical layout with a centered gray message above a row of two fixed-size buttons.
 * The chained setters fill in the message and the button labels, and show() installs the layout
 * and sizes the window from dimension resources. Callers configure the dialog with setMessage,
 * setConfirmButton and setCancelButton before calling show(). Pressing a button set up through its
 * setter dismisses the dialog, and only the confirm button forwards to a listener.
 */
package com.calderio.bdyc.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calderio.bdyc.R;

/**
 * 确定/取消提示框
 */
public class ConfirmDialog {

    /**
     * Kept for the resource and density lookups in dpToPx and show(), which also run after
     * construction.
     */
    private Context context;
    /**
     * Created once in the constructor and reused for every show(); the click handlers dismiss this
     * same instance.
     */
    private AlertDialog dialog;
    private LinearLayout rootLayout;
    private TextView messageView;
    private Button confirmButton;
    private Button cancelButton;

    public ConfirmDialog(Context context) {
        this.context = context;
        dialog = new AlertDialog.Builder(this.context).create();
        // The whole view tree is built once here and installed by show(), so later setter calls
        // change views that are already in place.
        rootLayout = new LinearLayout(context);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        rootLayout.setBackgroundColor(ContextCompat.getColor(this.context, R.color.cyht_white_item_color));
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout messageLayout = new LinearLayout(context);
        // Zero height with weight 1 gives the message area all the height left above the button
        // row, so the text sits centered in the fixed window height set in show().
        LinearLayout.LayoutParams messageLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        messageLayout.setPadding(dpToPx(35), dpToPx(15), dpToPx(35), dpToPx(7));
        messageLayout.setGravity(Gravity.CENTER);
        rootLayout.addView(messageLayout, messageLayoutParams);

        messageView = new TextView(context);
        LinearLayout.LayoutParams messageViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        messageView.setTextColor(Color.GRAY);
        messageLayout.addView(messageView, messageViewParams);

        LinearLayout buttonLayout = new LinearLayout(context);
        // The button row wraps its two buttons and keeps 15dp below and at the sides. The root's
        // CENTER_HORIZONTAL gravity centers it.
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.bottomMargin = dpToPx(15);
        buttonLayoutParams.leftMargin = dpToPx(15);
        buttonLayoutParams.rightMargin = dpToPx(15);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.addView(buttonLayout, buttonLayoutParams);

        // Cancel is added first, so it sits on the left, and confirm follows 35dp to its right.
        cancelButton = new Button(context);
        LinearLayout.LayoutParams cancelButtonParams = new LinearLayout.LayoutParams(dpToPx(85), dpToPx(30));
        cancelButton.setTextColor(Color.GRAY);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        // The background drawable is resolved by name at run time instead of through a generated R
        // constant.
        cancelButton.setBackgroundResource(context.getResources().getIdentifier("button_quit_cancel_selector", "drawable", context.getPackageName()));
        // Zero padding lets the label use the full 85x30dp area instead of the background's
        // default padding.
        cancelButton.setPadding(0, 0, 0, 0);
        buttonLayout.addView(cancelButton, cancelButtonParams);

        confirmButton = new Button(context);
        LinearLayout.LayoutParams confirmButtonParams = new LinearLayout.LayoutParams(dpToPx(85), dpToPx(30));
        confirmButtonParams.leftMargin = dpToPx(35);
        confirmButton.setTextColor(Color.WHITE);
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        confirmButton.setBackgroundResource(context.getResources().getIdentifier("button_quit_ok_selector", "drawable", context.getPackageName()));
        confirmButton.setPadding(0, 0, 0, 0);
        buttonLayout.addView(confirmButton, confirmButtonParams);

        // Touches outside the window leave the dialog open, so it closes through the buttons or a
        // back-key cancel.
        dialog.setCanceledOnTouchOutside(false);
    }

    public ConfirmDialog setMessage(String message) {
        messageView.setText(message);
        return this;
    }

    public void show() {
        if (null != dialog) {
            // show() runs first because AlertDialog installs its own content when it is created.
            // Content set before that point would be replaced. The window attributes below are
            // then applied to the window that now exists.
            dialog.show();
            dialog.setContentView(rootLayout);
            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams dialogLayoutParams = dialogWindow.getAttributes();
            // Width and height are pixel sizes from dimension resources, and they replace the size
            // the dialog theme would give.
            dialogLayoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.dialog_width);
            dialogLayoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.dialog_height);
            dialogLayoutParams.gravity = Gravity.CENTER;
            dialogWindow.setAttributes(dialogLayoutParams);
        }
    }

    public void dismiss() {
        if (null != dialog) {
            dialog.dismiss();
        }
    }

    public ConfirmDialog setConfirmButton(String text, final OnConfirmListener listener) {

        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setText(text);
        // Each call replaces the previous click listener, so only the latest confirm action is
        // kept.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is dismissed before the callback, so the listener runs with the
                // dialog already closed.
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        return this;
    }

    public ConfirmDialog setCancelButton(String text) {
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setText(text);
        // Cancel only dismisses the dialog, and no callback reaches the caller.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        return this;
    }

    /**
     * Callback for the confirm button. It is invoked after the dialog has been dismissed.
     */
    public interface OnConfirmListener {
        void onConfirm();
    }

    /**
     * dp转px
     */
    private int dpToPx(float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel. At density 1.5, 15dp gives
        // 22.5 + 0.5 = 23px; at density 2.0, 35dp gives 70.5, which truncates to 70.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
