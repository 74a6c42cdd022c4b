/*
 * EditText subclass with no added behaviour. It declares only the (Context, AttributeSet)
 * constructor that layout inflation calls.
 */
package com.calderio.bdyc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 登录页的输入框
 */
public class XEditText extends EditText {

    public XEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
