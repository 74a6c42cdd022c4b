/*
 * Opens a chat with a visitor whose two page views are recorded in the backend, then taps the
 * visitor's picture. It checks three things in the popup: the latest page as a tappable link, the
 * list of viewed pages, and the search source shown by name. The visitor's message is awaited
 * before the tap.
 */
package cn.xiaoneng.tchatui.uiview;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.widget.ListView;

import cn.xiaoneng.AppResources.IdRes;
import cn.xiaoneng.tchatui.activity.ChatActivity;
import cn.xiaoneng.tchatui.activity.XNExplorerActivity;
import cn.xiaoneng.tchatui.tracking.PageInfo;
import standin.chat.ChatBackend;
import testsupport.App;
import testsupport.Chat;
import testsupport.Env;

/** In a chat, a tap on the visitor's picture shows the visitor's trail (the latest page) and the pages viewed. */
@RunWith(RobolectricTestRunner.class)
public class GuestPopupTest {

	@Test
	public void popupShowsTrailAndRecords() throws Exception {
		ChatBackend backend = Env.startServers();
		String visitor = backend.t2d.visitorArrives("Ann", "杭州");
		// The first view carries a search referrer and the second an empty one. The records list
		// below shows each page as its title followed by its remark, which here is that referrer.
		backend.trail.visitorViews(visitor, "首页", "http://s.shop.example/index", "https://www.baidu.com/s?wd=shoes");
		backend.trail.visitorViews(visitor, "跑鞋", "http://s.shop.example/goods/8", "");
		ChatActivity chat = Chat.open(App.logIn(), visitor);
		backend.tchat.visitorSays(visitor, "在吗");
		View screen = chat.getWindow().getDecorView();
		Env.waitUntil("the visitor's message", () -> App.find(screen, "在吗") != null);
		chat.findViewById(IdRes.div_userhead).performClick();
		Env.waitUntil("the trail", () -> App.find(screen, "http://s.shop.example/goods/8") != null);
		// Tapping the trail link must start the in-app browser with the page address as its
		// urlintextmsg extra.
		App.find(screen, "http://s.shop.example/goods/8").performClick();
		assertEquals("http://s.shop.example/goods/8", App.started(XNExplorerActivity.class).getStringExtra("urlintextmsg"));
		ListView records = chat.findViewById(IdRes.guest_record_list);
		// The list count includes its header views, so records exist only once the count exceeds
		// the header count; the loop likewise starts after the headers.
		Env.waitUntil("the records", () -> records.getCount() > records.getHeaderViewsCount());
		List<String> pages = new ArrayList<String>();
		for (int i = records.getHeaderViewsCount(); i < records.getCount(); i++) {
			PageInfo page = (PageInfo) records.getItemAtPosition(i);
			pages.add(page.getPageTitle() + " " + page.getRemark());
		}
		// Newest first: the goods page with an empty remark, then the home page with its referrer.
		assertEquals(List.of("跑鞋 ", "首页 https://www.baidu.com/s?wd=shoes"), pages);
		// The referrer's host is expected to be shown as the engine's name.
		Env.waitUntil("the source shown by name", () -> App.find(screen, "百度") != null);
	}
}
