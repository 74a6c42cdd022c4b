package com.calderio.bdyc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calderio.bdyc.R;
import com.calderio.bdyc.common.PrefHelper;

import standin.mall.MallServer;
import testsupport.App;
import testsupport.Env;

/** The home tab: the mall's figures and service tiles, pull-to-refresh, a tile's page, an ended session. */
@RunWith(RobolectricTestRunner.class)
public class IndexFragmentTest {

	/**
	 * A view that isn't visible reads as "hidden", so one list checks each figure's visibility and
	 * text together.
	 */
	private static String text(MainActivity main, int id) {
		TextView view = main.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "hidden";
	}

	@Test
	public void homeShowsTheMallsFiguresAndTilesAndATileOpensItsPage() throws Exception {
		MainActivity main = App.logIn();
		assertEquals("卡德里奥旗舰店", text(main, R.id.index_tv_name));
		assertEquals(List.of("5", "2", "1"), List.of(text(main, R.id.index_tv_seller), text(main, R.id.index_tv_store), text(main, R.id.index_tv_off)));
		assertEquals(List.of("2", "1", "3", "4", "hidden"), List.of(text(main, R.id.index_order_tv_payment), text(main, R.id.index_order_tv_delivery),
				text(main, R.id.index_order_tv_shipped), text(main, R.id.index_order_tv_completed), text(main, R.id.index_order_tv_cancel)));
		assertEquals(List.of("1", "hidden", "2", "hidden"), List.of(text(main, R.id.index_tv_pre_money), text(main, R.id.index_tv_after_money),
				text(main, R.id.index_tv_pre_goods), text(main, R.id.index_tv_after_goods)));
		assertTrue(App.texts(main).containsAll(List.of("发布商品", "店铺装修", "促销活动", "评价管理")));

		((View) App.find(main.getWindow().getDecorView(), "店铺装修").getParent()).performClick();
		assertEquals("https://s.shop.example/mobile/index.php?act=sellerwap_store&op=decoration",
				App.started(WebActivity.class).getStringExtra("webview_url"));
		((View) App.find(main.getWindow().getDecorView(), "发布商品").getParent()).performClick();
		// "发布商品" opens a form page, where "店铺装修" above opens a plain WebActivity.
		Intent form = App.started(FormWebActivity.class);
		assertEquals("https://s.shop.example/mobile/index.php?act=seller_center&op=seller_goods&state=add", form.getStringExtra("webview_url"));
	}

	@Test
	public void pullToRefreshReloadsTheFigures() throws Exception {
		MainActivity main = App.logIn();
		// The count is read before the order, so the wait checks one more than whatever the mall
		// started with.
		int unpaid = Integer.parseInt(text(main, R.id.index_order_tv_payment));
		MallServer.placeOrder(App.USER);
		App.pull(main.findViewById(R.id.cyht_swipe));
		Env.waitUntil("the new order's figure", () -> text(main, R.id.index_order_tv_payment).equals(String.valueOf(unpaid + 1)));
	}

	@Test
	public void anEndedSessionLogsOut() throws Exception {
		MainActivity main = App.logIn();
		// the seller logs out on the mall's web site: the app's session ends there
		App.redirect("https://s.mall.example/mobile/index.php?act=seller_center&op=logout&sessionid=" + PrefHelper.get(main, "sessionid", ""));
		// Only the refresh asks the mall, so this is where the ended session is found.
		App.pull(main.findViewById(R.id.cyht_swipe));
		Env.waitUntil("the logout", main::isFinishing);
		assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
		App.started(LogoutActivity.class);
		// The logout drops the session id but keeps the login name.
		assertEquals("", PrefHelper.get(main, "sessionid", ""));
		assertEquals(App.USER, PrefHelper.get(main, "loginname", ""));
	}
}
