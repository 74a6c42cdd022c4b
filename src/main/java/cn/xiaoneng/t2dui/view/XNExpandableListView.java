package cn.xiaoneng.t2dui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * The expandable list of the consultation-summary, phrase-book and transfer screens. Their
 * adapters expand each group as they draw it through this type.
 */
public class XNExpandableListView extends ExpandableListView {

	public XNExpandableListView(Context context) {
		super(context);
	}

	/**
	 * The two-argument constructor is the one layout inflation calls; both only pass through.
	 */
	public XNExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
