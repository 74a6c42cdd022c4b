/*
 * A horizontal pair of radio-style options built entirely in code, each a 30 dp button followed by
 * a single-line label, with the two halves sharing the width equally. Selection is shown through
 * the buttons' selected state and kept in selectedPosition. A click on either button updates both
 * without notifying anyone, and callers read the result with getSelectedPosition or
 * getSelectedItem. Labels come from setContent, which must succeed before getSelectedItem returns
 * anything but null.
 */
package com.calderio.bdyc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 两项单选
 */

public class Radio1 extends LinearLayout {

    private Context context;
    private Button firstButton;
    private Button secondButton;
    private TextView firstText;
    private TextView secondText;
    private String[] items;
    private int selectedPosition = 0;

    public Radio1(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setGravity(Gravity.CENTER_VERTICAL);
        setOrientation(HORIZONTAL);
        // Width 0 with weight 1 gives each half the same share of the row, whatever the label
        // length.
        LayoutParams layoutParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        LinearLayout layout1 = new LinearLayout(context);
        layout1.setOrientation(HORIZONTAL);
        layout1.setGravity(Gravity.CENTER_VERTICAL);
        addView(layout1, layoutParams);

        firstButton = new Button(context);
        LayoutParams layoutParams1 = new LayoutParams(dpToPx(30), dpToPx(30));
        // The drawable is resolved by name at runtime, so it must exist under this name in the app
        // package.
        firstButton.setBackgroundResource(getResources().getIdentifier("radio1_button_selector", "drawable", context.getPackageName()));

        layout1.addView(firstButton, layoutParams1);

        firstText = new TextView(context);
        LayoutParams layoutParams2 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams2.leftMargin = dpToPx(3);
        firstText.setSingleLine(true);
        layout1.addView(firstText, layoutParams2);

        LinearLayout layout2 = new LinearLayout(context);
        LayoutParams layoutParams3 = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        layout2.setOrientation(HORIZONTAL);
        layout2.setGravity(Gravity.CENTER_VERTICAL);
        addView(layout2, layoutParams3);

        secondButton = new Button(context);
        LayoutParams layoutParams4 = new LayoutParams(dpToPx(30), dpToPx(30));
        secondButton.setBackgroundResource(getResources().getIdentifier("radio1_button_selector", "drawable", context.getPackageName()));
        layout2.addView(secondButton, layoutParams4);

        secondText = new TextView(context);
        LayoutParams layoutParams5 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams5.leftMargin = dpToPx(3);

        secondText.setSingleLine(true);
        layout2.addView(secondText, layoutParams5);

        setBtnBackgroup(firstButton);
        // Each listener carries a fixed index, so a click needs no lookup of which button was
        // pressed.
        firstButton.setOnClickListener(new ItemClickListener(0));
        secondButton.setOnClickListener(new ItemClickListener(1));
    }

    public void setSelection(int position) {
        // The position is taken modulo 2, so 3 selects the second option. It should be
        // non-negative: -1 gives -1, which matches no case but is still stored.
        selectedPosition = position % 2;
        switch (selectedPosition) {
            case 0:
                setBtnBackgroup(firstButton);
                break;
            case 1:
                setBtnBackgroup(secondButton);
                break;
            default:
                break;
        }
    }

    public void setTextSize(int size) {
        firstText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        secondText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setTextColor(int color) {
        firstText.setTextColor(color);
        secondText.setTextColor(color);
    }

    /**
     * A null array or one shorter than two leaves labels and items untouched. Entries past the
     * second are stored but never shown.
     */
    public void setContent(String[] content) {
        if (content == null) {
            return;
        }
        if (content.length < 2) {
            return;
        }
        items = content;
        firstText.setText(content[0]);
        secondText.setText(content[1]);
    }

    class ItemClickListener implements OnClickListener {
        private int index;

        public ItemClickListener(int index) {
            this.index = index;
        }

        public void onClick(View v) {
            selectedPosition = index;
            setBtnBackgroup((Button) v);
        }
    }

    private void setBtnBackgroup(Button button) {
        firstButton.setSelected(false);
        secondButton.setSelected(false);
        button.setSelected(true);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public String getSelectedItem() {
        if (items == null) {
            return null;
        }
        // Indexes the stored array by selectedPosition, which clicks keep at 0 or 1.
        return items[selectedPosition];
    }

    private int dpToPx(float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 30 dp at
        // density 2.0 gives 60.5, so 60 px, and 3 dp at density 1.5 gives 5.0, so 5 px.
        return (int) (dp * metrics.density + 0.5f);
    }

}
