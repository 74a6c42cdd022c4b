/*
 * A four-tab bottom bar built on RadioGroup from a layout and view ids looked up by name, with a
 * hint beside each tab. Selection is shown through each button's selected state, and the first tab
 * starts selected. A click only records the tab index and notifies the OnPositionClickListener; it
 * does not move the highlight. The listener or another caller must call setSelection to change
 * which button looks selected.
 */
package com.calderio.bdyc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

public class Bottommenu3 extends RadioGroup {

    private Button firstButton;
    private Button secondButton;
    private ImageView firstHint;
    /**
     * The second hint is a TextView so it can hold text, while the other three hints are
     * ImageViews.
     */
    private TextView secondHint;
    /**
     * Index of the last tab chosen by a click or by setSelection.
     */
    protected int selectedIndex = 0;
    protected OnPositionClickListener listener;
    private Button thirdButton;
    private Button fourthButton;
    private ImageView thirdHint;
    private ImageView fourthHint;

    public Bottommenu3(Context context) {
        this(context, null);
    }

    public Bottommenu3(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout and ids are resolved by name in the app's package at runtime, so renaming
        // them in resources is not caught at compile time and breaks this constructor.
        View view = LayoutInflater.from(context).inflate(getResources().getIdentifier("bottommenu3", "layout", context.getPackageName()), this, true);
        firstButton = (Button) view.findViewById(context.getResources().getIdentifier("bottommenu3_first_button", "id", context.getPackageName()));
        secondButton = (Button) view.findViewById(context.getResources().getIdentifier("bottommenu3_second_button", "id", context.getPackageName()));
        thirdButton = (Button) view.findViewById(context.getResources().getIdentifier("bottommenu3_third_button", "id", context.getPackageName()));
        fourthButton = (Button) view.findViewById(context.getResources().getIdentifier("bottommenu3_fourth_button", "id", context.getPackageName()));
        firstHint = (ImageView) view.findViewById(context.getResources().getIdentifier("bottommenu3_first_hint", "id", context.getPackageName()));
        secondHint = (TextView) view.findViewById(context.getResources().getIdentifier("bottommenu3_second_hint", "id", context.getPackageName()));
        thirdHint = (ImageView) view.findViewById(context.getResources().getIdentifier("bottommenu3_third_hint", "id", context.getPackageName()));
        fourthHint = (ImageView) view.findViewById(context.getResources().getIdentifier("bottommenu3_fourth_hint", "id", context.getPackageName()));
        // clickListener is already set here, because field initializers run before the constructor
        // body once super returns.
        firstButton.setOnClickListener(clickListener);
        secondButton.setOnClickListener(clickListener);
        thirdButton.setOnClickListener(clickListener);
        fourthButton.setOnClickListener(clickListener);
        setBtnBackgroup(firstButton);
    }

    /**
     * Only index 1 has a text hint; any other index is ignored.
     */
    public void setHintText(int index, String text) {
        if (index == 1) {
            secondHint.setText(text);
        } else {
            return;
        }
    }

    /**
     * Indexes outside 0 to 3 fall to default and change nothing.
     */
    public void setHintVisible(int index, boolean visible) {
        switch (index) {
            case 0:
                if (visible) {
                    firstHint.setVisibility(View.VISIBLE);
                } else {
                    firstHint.setVisibility(View.GONE);
                }
                break;
            case 1:
                if (visible) {
                    secondHint.setVisibility(View.VISIBLE);
                } else {
                    secondHint.setVisibility(View.GONE);
                }
                break;
            case 2:
                if (visible) {
                    thirdHint.setVisibility(View.VISIBLE);
                } else {
                    thirdHint.setVisibility(View.GONE);
                }
                break;
            case 3:
                if (visible) {
                    fourthHint.setVisibility(View.VISIBLE);
                } else {
                    fourthHint.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The index is taken modulo 4, so 5 selects the second tab (5 % 4 = 1). A negative value such
     * as -1 gives -1, which matches no case: no button changes, yet selectedIndex still holds -1.
     */
    public void setSelection(int position) {
        selectedIndex = position % 4;
        switch (selectedIndex) {
            case 0:
                setBtnBackgroup(firstButton);
                break;
            case 1:
                setBtnBackgroup(secondButton);
                break;
            case 2:
                setBtnBackgroup(thirdButton);
                break;
            case 3:
                setBtnBackgroup(fourthButton);
                break;
            default:
                break;
        }
    }

    /**
     * A view that is none of the four buttons leaves selectedIndex as it was, and the listener is
     * still called with that value.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == firstButton) {
                selectedIndex = 0;
            } else if (v == secondButton) {
                selectedIndex = 1;
            } else if (v == thirdButton) {
                selectedIndex = 2;
            } else if (v == fourthButton) {
                selectedIndex = 3;
            }
            if (listener != null) {
                listener.onPositionClick(selectedIndex, (Button) v);
            }
        }
    };

    public interface OnPositionClickListener {
        public void onPositionClick(int position, Button btn);
    }

    /**
     * All four are cleared first so only the given button ends up selected; a button not among the
     * four would leave no tab selected.
     */
    public void setBtnBackgroup(Button button) {
        firstButton.setSelected(false);
        secondButton.setSelected(false);
        thirdButton.setSelected(false);
        fourthButton.setSelected(false);
        button.setSelected(true);
    }

    public void setOnPositionClickListener(OnPositionClickListener l) {
        listener = l;
    }

}
