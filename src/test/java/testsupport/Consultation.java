package testsupport;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calderio.bdyc.R;
import com.calderio.bdyc.ui.MainActivity;

import cn.xiaoneng.AppResources.IdRes;

/**
 * The main screen's consultation tab (客服, ConsultationFragment) as the merchant sees it: its visitor list, each
 * row drawn by the list's own adapter as the list draws it.
 */
public class Consultation {

	/** Shows the consultation tab; returns its visitor list. */
	public static ListView open(MainActivity main) {
		main.findViewById(R.id.bottommenu3_second_button).performClick();
		Env.waitUntil("the visitor list", () -> main.findViewById(IdRes.msglist2) != null
				&& ((ListView) main.findViewById(IdRes.msglist2)).getAdapter() != null);
		return main.findViewById(IdRes.msglist2);
	}

	/** The list position (as a tap reports it) of the row showing that name, -1 if none. */
	public static int position(ListView list, String shownName) {
		ListAdapter adapter = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			if (shownName.equals(text(adapter.getView(i, null, list), IdRes.nname))) {
				return i;
			}
		}
		return -1;
	}

	/** The row showing that name, drawn now; waits until the list has it. */
	public static View row(ListView list, String shownName) {
		Env.waitUntil(shownName + " in the list", () -> position(list, shownName) >= 0);
		return list.getAdapter().getView(position(list, shownName), null, list);
	}

	/** The text of a row's view, "" while the row hides it (it or a view around it not visible). */
	public static String text(View row, int id) {
		View view = row.findViewById(id);
		for (View shown = view; shown != null; shown = shown == row ? null : (View) shown.getParent()) {
			if (shown.getVisibility() != View.VISIBLE) {
				return "";
			}
		}
		return view instanceof TextView ? ((TextView) view).getText().toString() : "";
	}
}
