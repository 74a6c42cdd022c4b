/*
 * A ListView with a pull-down header for refresh. initView measures the header, hides it with a
 * negative top padding equal to its height, and adds it as a non-selectable header. onScroll
 * records the first visible position so that touches can tell when the list is at the top. Pull
 * handling in onTouchEvent starts only once setonRefreshListener has been called. It moves
 * headerState through pulling, release-to-refresh and refreshing, and calls the listener on
 * release; resetHeader hides the header again. Every event still goes on to ListView's own touch
 * handling.
 */
package cn.xiaoneng.tchatui.uiview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.xiaoneng.AppResources;

public class XNListView extends ListView implements AbsListView.OnScrollListener {

	PointF downPoint = new PointF();
	PointF movePoint = new PointF();
	private OnRefreshListener refreshListener;
	private LayoutInflater inflater;
	private LinearLayout headerView;

	private TextView loadMoreText;
	private ProgressBar progressBar;
	private RotateAnimation arrowUpAnimation;
	private RotateAnimation arrowDownAnimation;
	private int headerWidth;
	private int headerHeight;
	/**
	 * The Y position where the current pull began. It is set once per gesture, while isLoading is
	 * false and the first position is visible.
	 */
	private int startY;
	private int firstItemIndex;
	private int headerState;// 0松开刷新，1下拉中，2正在刷新，3收起
	private boolean isBack;
	/**
	 * True from the start of a pull at the top until ACTION_UP. It keeps startY fixed for the rest
	 * of the gesture.
	 */
	private boolean isLoading;
	/**
	 * Stays false until setonRefreshListener is called. Until then onTouchEvent skips all pull
	 * handling.
	 */
	private boolean refreshEnabled;
	private Context context;

	public int getFirstItemIndex() {
		return firstItemIndex;
	}

	public void setFirstItemIndex(int firstItemIndex) {
		this.firstItemIndex = firstItemIndex;
	}

	public XNListView(Context context) {
		super(context);
		initView(context);
		this.context = context;
	}

	public XNListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		this.context = context;
	}

	private void initView(Context context) {
		setCacheColorHint(context.getResources().getColor(AppResources.ColorRes.xn_transparent));
		inflater = LayoutInflater.from(context);
		headerView = (LinearLayout) inflater.inflate(AppResources.LayoutRes.xn_listview_head,
				null);
		progressBar = (ProgressBar) headerView.findViewById(AppResources.IdRes.pb_loadmore);
		loadMoreText = (TextView) headerView.findViewById(AppResources.IdRes.tv_loadmore);

		// The header is measured by hand because it is not attached yet, so its height is known
		// before the first layout pass.
		measureView(headerView);
		headerHeight = headerView.getMeasuredHeight();
		headerWidth = headerView.getMeasuredWidth();

		// A top padding of minus the header height pushes the header's content out of sight. For
		// example, a 60 px header gets a padding of -60.
		headerView.setPadding(0, -1 * headerHeight, 0, 0);
		headerView.invalidate();

		// The false flag makes the header unselectable, and null attaches no data object to it.
		addHeaderView(headerView, null, false);
		setOnScrollListener(this);

		arrowUpAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		arrowUpAnimation.setInterpolator(new LinearInterpolator());
		arrowUpAnimation.setDuration(250);
		arrowUpAnimation.setFillAfter(true);

		arrowDownAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		arrowDownAnimation.setInterpolator(new LinearInterpolator());
		arrowDownAnimation.setDuration(200);
		arrowDownAnimation.setFillAfter(true);

		headerState = 3;
		refreshEnabled = false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		this.firstItemIndex = firstVisibleItem;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshEnabled) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A pull counts only if it starts with the first position visible. Later down or
				// move events then leave startY alone until the finger lifts.
				if (firstItemIndex == 0 && !isLoading) {
					isLoading = true;
					startY = (int) ev.getY();
				}
				downPoint.x = ev.getX();
				downPoint.y = ev.getY();
				break;
			case MotionEvent.ACTION_UP:
				// On release, states 2 and 4 are left unchanged. From 1 (not pulled far enough)
				// the header hides again. From 0 it goes to refreshing, shows in full, and calls
				// the listener.
				if (headerState != 2 && headerState != 4) {

					if (headerState == 3) {
					}

					if (headerState == 1) {
						headerState = 3;
						updateHeaderState();
					}
					if (headerState == 0) {
						headerState = 2;
						updateHeaderState();
						invokeRefresh();
					}
				}
				isLoading = false;
				isBack = false;

				if (downPoint.x == movePoint.x) {
					if (downPoint.y > movePoint.y) {
					} else if (downPoint.y == movePoint.y) {
					} else {
					}
				} else {
				}
				break;
			case MotionEvent.ACTION_MOVE:

				int tempY = (int) ev.getY();

				if (!isLoading && firstItemIndex == 0) {
					isLoading = true;
					startY = tempY;
				}
				if (headerState != 2 && isLoading && headerState != 4) {
					if (headerState == 0) {
						// From release-to-refresh, a drag that falls back under the threshold
						// returns to pulling, and a drag at or above the start point hides the
						// header.
						if ((tempY - startY) / 3 < headerHeight && (tempY - startY) > 0) {
							headerState = 1;
							updateHeaderState();
						} else if (tempY - startY <= 0) {
							headerState = 3;
							updateHeaderState();
						}
					}
					if (headerState == 1) {
						// The drag distance is divided by three, so the finger must travel three
						// header heights. For example, with headerHeight 60, a 150 px drag gives
						// 50 and stays pulling, while a 180 px drag gives 60 and switches to
						// release-to-refresh.
						if ((tempY - startY) / 3 >= headerHeight) {
							headerState = 0;
							isBack = true;
							updateHeaderState();
						} else if (tempY - startY <= 0) {
							headerState = 3;
							updateHeaderState();
						}
					}
					// A downward drag from the hidden state starts pulling.
					if (headerState == 3 && tempY - startY > 0) {
						headerState = 1;
						updateHeaderState();
					}
					if (headerState == 1) {
						// The padding follows the pull. With headerHeight 60 and a 90 px drag, the
						// top padding is -60 + 30 = -30, so half the header shows.
						headerView.setPadding(0, -1 * headerHeight + (tempY - startY) / 3, 0, 0);
					}
					if (headerState == 0) {
						headerView.setPadding(0, (tempY - startY) / 3 - headerHeight, 0, 0);
					}
				}
				break;
			default:
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	private void updateHeaderState() {
		switch (headerState) {
		case 0:
			break;
		case 1:
			if (isBack) {
				isBack = false;

			} else {
			}
			break;
		case 2:
			// Zero padding shows the whole header while refreshing. onTouchEvent never leaves
			// state 2, so resetHeader is the only way back to the hidden state.
			headerView.setPadding(0, 0, 0, 0);
			break;
		case 3:
			headerView.setPadding(0, -1 * headerHeight, 0, 0);
			break;
		default:
			break;

		}
	}

	public void resetHeader() {
		headerState = 3;
		updateHeaderState();
	}

	/**
	 * true sets the header text to the more-info string, and false sets it to the no-more-info
	 * string.
	 */
	public void setHasMoreStatus(boolean bl) {
		if (bl) {
			loadMoreText.setText(getResources().getString(AppResources.StringRes.xn_sdk_moreinfo));
		} else {
			loadMoreText.setText(getResources().getString(AppResources.StringRes.xn_sdk_nomoreinfo));
		}
	}

	/**
	 * The width spec comes from getChildMeasureSpec with a parent size of zero. The height is
	 * exact when the layout params give a positive height and unspecified otherwise, so a
	 * wrap-content header reports its natural height. Missing params default to match-parent width
	 * and wrap-content height.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
		// Setting a listener is the only place in this class that turns on pull handling.
		refreshEnabled = true;
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

	private void invokeRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}
}
