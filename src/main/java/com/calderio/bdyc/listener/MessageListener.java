/*
 * Single-method callback that takes each android.os.Message handed to it.
 */
package com.calderio.bdyc.listener;

import android.os.Message;

/**
 * WeakHandler 把收到的消息交给它
 */
public interface MessageListener {

    void onMessage(Message message);

}
