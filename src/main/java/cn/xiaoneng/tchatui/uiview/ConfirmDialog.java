/*
 * Shows a confirm dialog that the back key and outside touches can't close; its title comes from a
 * string resource, and its message, confirm text and cancel text come from the constructor. The
 * constructor only stores the texts. onCreate inflates the layout, looks up the views and writes
 * the stored texts into them. The cancel button and its divider appear only when a listener and a
 * cancel text are both present. Each button calls the listener, if any, with an empty string and
 * then dismisses the dialog.
 */
package cn.xiaoneng.tchatui.uiview;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import cn.xiaoneng.AppResources;

/**
 * view : 用于显示提示信息
 */
public class ConfirmDialog extends AlertDialog {

    private ChatDialogListener listener;
    /**
     * The literal is only a default: the constructor always replaces it with the resource string
     * before onCreate reads it.
     */
    private String titleText = "提    示";
    private String message = null;
    private String cancelText = null;
    private String confirmText = null;
    TextView titleView, contentView, confirmView, cancelView;
    View divider;

    public interface ChatDialogListener {
        void onConfirm(String content);

        void onCancel(String content);
    }

    public ConfirmDialog(Context context, int themeId, String content,
            String confirm, String cancel, ChatDialogListener listener) {
        super(context, themeId);
        this.listener = listener;
        // With both flags off, only the two buttons can close the dialog, since each one calls
        // dismiss.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        titleText = context.getResources().getString(AppResources.StringRes.xnchatui_dialog_titel);
        message = content;
        cancelText = cancel;
        confirmText = confirm;
        if (titleView != null)
            titleView.setText(titleText);
        if (contentView != null)
            contentView.setText(message);
        if (cancelView != null)
            cancelView.setText(cancelText);
        if (confirmView != null)
            confirmView.setText(confirmText);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(AppResources.LayoutRes.xn_normal_dialog);
        titleView = (TextView) findViewById(AppResources.IdRes.tv_title);
        contentView = (TextView) findViewById(AppResources.IdRes.tv_contents);
        titleView.setText(titleText);
        // A scrolling movement method lets a message taller than the content view be scrolled
        // inside it.
        contentView.setMovementMethod(new ScrollingMovementMethod());
        contentView.setText(message);

        confirmView = (TextView) findViewById(AppResources.IdRes.tv_toconfirm);
        cancelView = (TextView) findViewById(AppResources.IdRes.tv_tocancel);

        divider = findViewById(AppResources.IdRes.view1);

        confirmView.setText(confirmText);

        cancelView.setText(cancelText);

        // Both conditions must hold. A null cancel text hides the cancel button and divider even
        // when a listener is set, and with no listener there is no cancel button at all.
        if (listener != null && cancelText != null) {
            cancelView.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.GONE);
            cancelView.setVisibility(View.GONE);
        }
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The callbacks always receive an empty string, not the message text.
                    listener.onConfirm("");
                }
                dismiss();
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel("");
                }
                dismiss();
            }
        });
    }
}
