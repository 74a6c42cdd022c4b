/*
 * Two visitors arrive, one leaves, and the gone row is told apart by its avatar colour alone.
 * NATIVE graphics mode makes Robolectric draw real pixels, which grey reads. Bob's row staying
 * coloured shows the grey is per visitor.
 */
package cn.xiaoneng.t2dui.consultation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import cn.xiaoneng.AppResources.IdRes;
import standin.chat.ChatBackend;
import testsupport.App;
import testsupport.Consultation;
import testsupport.Env;

/** A visitor leaves the site: they stay in the consultation tab's list among the recent visitors, drawn as gone (grey). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisitorLeavesTest {

	@Test
	public void leavingVisitorStaysListedAsGone() throws Exception {
		ListView list = Consultation.open(App.logIn());
		ChatBackend backend = Env.startServers();
		String ann = backend.t2d.visitorArrives("Ann", "杭州");
		backend.t2d.visitorArrives("Bob", "上海");
		Consultation.row(list, "(上海)Bob");
		assertFalse(grey(list, "(杭州)Ann"));
		backend.t2d.visitorLeaves(ann);
		Env.waitUntil("Ann drawn as gone", () -> grey(list, "(杭州)Ann"));
		assertFalse(grey(list, "(上海)Bob"));
	}

	/** Whether the row's avatar is drawn without colour. */
	private static boolean grey(ListView list, String shownName) {
		Bitmap avatar = ((BitmapDrawable) ((ImageView) Consultation.row(list, shownName).findViewById(IdRes.nicon)).getDrawable()).getBitmap();
		// Only the centre pixel is sampled. Equal red, green and blue values mean a grey shade,
		// from black to white.
		int pixel = avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2);
		return Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel);
	}
}
