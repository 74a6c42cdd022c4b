package testsupport;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.calderio.bdyc.ui.MainActivity;

import cn.xiaoneng.AppResources.IdRes;
import cn.xiaoneng.leavemsg.LeaveMsgInfo;
import cn.xiaoneng.leavemsg.activity.LeaveMsgHandleActivity;

/** The merchant's leave messages (留言): opened from the consultation tab, their tabs and lists. */
public class LeaveMsgs {

	/** The consultation tab, then a tap on its status area (rl_status): the leave-message screen. */
	public static LeaveMsgHandleActivity open(MainActivity main) {
		Consultation.open(main);
		main.findViewById(IdRes.rl_status).performClick();
		return App.next(LeaveMsgHandleActivity.class);
	}

	/** Waits until the three tabs show these labels with their counts, e.g. "待处理(1)". */
	public static void waitForTabs(Activity screen, String all, String waiting, String handled) {
		Env.waitUntil("the tabs " + all + " " + waiting + " " + handled, () -> tab(screen, IdRes.all_leavemsg).equals(all)
				&& tab(screen, IdRes.un_leavemsg).equals(waiting) && tab(screen, IdRes.do_leavemsg).equals(handled));
	}

	/** The visitors' names in a list (leavelist_all, _wait, _over), top to bottom. */
	public static List<String> names(Activity screen, int list) {
		ListView view = screen.findViewById(list);
		List<String> names = new ArrayList<String>();
		for (int i = view.getHeaderViewsCount(); i < view.getCount(); i++) {
			names.add(((LeaveMsgInfo) view.getItemAtPosition(i)).getCustomerName());
		}
		return names;
	}

	/** Taps the list's row of the message at that index (0 the top one). */
	public static void tap(Activity screen, int list, int index) {
		ListView view = screen.findViewById(list);
		int position = view.getHeaderViewsCount() + index;
		view.performItemClick(view.getChildAt(position - view.getFirstVisiblePosition()), position, position);
	}

	private static String tab(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
