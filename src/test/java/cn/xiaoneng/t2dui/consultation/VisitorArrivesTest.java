package cn.xiaoneng.t2dui.consultation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calderio.bdyc.R;
import com.calderio.bdyc.ui.MainActivity;

import cn.xiaoneng.AppResources.IdRes;
import standin.chat.ChatBackend;
import testsupport.App;
import testsupport.Consultation;
import testsupport.Env;

/** A visitor arrives on the backend and writes: the consultation tab lists them with the unread count, the tab has the badge. */
@RunWith(RobolectricTestRunner.class)
public class VisitorArrivesTest {

	@Test
	public void arrivingVisitorIsListedWithUnreadCountAndTabBadge() throws Exception {
		MainActivity main = App.logIn();
		ChatBackend backend = Env.startServers();
		ListView list = Consultation.open(main);
		String ann = backend.t2d.visitorArrives("Ann", "杭州");
		assertEquals("", Consultation.text(Consultation.row(list, "(杭州)Ann"), IdRes.n_text1_total));
		backend.t2d.visitorAsks(ann, "在吗");
		backend.t2d.visitorAsks(ann, "什么时候发货");
		Env.waitUntil("two unread", () -> "2".equals(Consultation.text(Consultation.row(list, "(杭州)Ann"), IdRes.n_text1_total)));
		assertEquals("什么时候发货", Consultation.text(Consultation.row(list, "(杭州)Ann"), IdRes.ncontent));
		TextView badge = main.findViewById(R.id.bottommenu3_second_hint);
		// Both visibility and text are checked, because a hidden TextView can still hold "2".
		Env.waitUntil("the tab's badge", () -> badge.getVisibility() == View.VISIBLE && "2".equals(badge.getText().toString()));
	}
}
