/*
 * Shows short centered toasts through one reused Toast. The first call creates it, later calls
 * with a new message replace its text and show it, and a repeat of the last message is shown again
 * without changing the text.
 */
package cn.xiaoneng.c.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 系统Toast工具类
 */
public class Toaster {
    protected Toast toast = null;
    private long lastShowTime = 0;
    private long currentShowTime = 0;
    private String lastMessage;;
    
    public void show(Context context, String aMsg){
        
        if (toast == null){
            toast =  Toast.makeText(context, aMsg, Toast.LENGTH_SHORT);
            // The y offset of 40 shifts the centered toast down by 40 pixels.
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 40);
            toast.show();
            lastShowTime = System.currentTimeMillis();
        }else{
            currentShowTime = System.currentTimeMillis();
            if(aMsg.equals(lastMessage)){
                if (currentShowTime - lastShowTime > 0){
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 40);
                    toast.show();
                }
            } else {
                lastMessage = aMsg;
                toast.setText(aMsg);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 40);
                toast.show();
           }
        }
        
        lastShowTime = currentShowTime;
    }
}
