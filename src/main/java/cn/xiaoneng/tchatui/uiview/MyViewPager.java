package cn.xiaoneng.tchatui.uiview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Paging is off by default because scanScroll starts false. Touches are ignored until
 * setScanScroll(true) is called; scrollTo, and so setCurrentItem, passes only while paging is off.
 */
public class MyViewPager extends ViewPager {

    public MyViewPager(Context context) {
        super(context);

    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    private boolean scanScroll = false;

    public void setScanScroll(boolean scanScroll) {
        this.scanScroll = scanScroll;
    }

    @Override
    public void scrollTo(int x, int y) {
        // scrollTo passes only while paging is off, so that setCurrentItem still moves the page.
        if (!scanScroll)
            super.scrollTo(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scanScroll) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		super.setCurrentItem(item, smoothScroll);
	}

	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(item);
	}

	/**
	 * Returning false passes touches on to the child views instead of starting a swipe.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scanScroll) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }

	}

}
