/*
 * Shows a centered dialog whose image plays a frame animation. The constructor sets the layout and
 * centers the window. Each change of window focus looks up the image, applies bgRes as its
 * background when bgRes is non-zero, and starts that background as an AnimationDrawable.
 */
package cn.xiaoneng.tchatui.uiview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;

import cn.xiaoneng.AppResources;

public class LoadingDialog extends Dialog {

    private Context context = null;
    private int backgroundRes = 0;

    public LoadingDialog(Context context, int theme, int bgRes) {
        super(context, theme);
        this.backgroundRes = bgRes;
        setContentView(AppResources.LayoutRes.custom_progress_dialog);
        getWindow().getAttributes().gravity = Gravity.CENTER;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            ImageView imageView = (ImageView) findViewById(AppResources.IdRes.iv_loading);
            // A zero bgRes keeps the layout's own background, which must also be an
            // AnimationDrawable. A background of any other kind throws a ClassCastException, which
            // is caught below and only printed.
            if (backgroundRes != 0) {
                imageView.setBackgroundResource(backgroundRes);
            }
            AnimationDrawable animationDrawable = (AnimationDrawable) imageView
                    .getBackground();
            animationDrawable.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
