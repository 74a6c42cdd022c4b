/*
 * Runs the media features of a merchant's chat end to end. Each test starts servers, has a visitor
 * arrive, logs in and opens that chat. It then feeds media into the app (album and camera results,
 * and microphone and video files the test writes itself) or has the backend send media from the
 * visitor. Sent media is checked at the backend: the test finds the visitor's received XML of a
 * message type and fetches the stored file through one of its URL attributes. Received media is
 * checked through the chat's views and its ChatMsgAdapter. The helpers at the end wait for these
 * states, send touches, build JPEG and AMR bytes, and store pictures in the media store.
 */
package cn.xiaoneng.tchatui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.VideoView;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import cn.xiaoneng.AppResources.IdRes;
import cn.xiaoneng.AppResources.StringRes;
import cn.xiaoneng.message.PictureMessage;
import cn.xiaoneng.message.VoiceMessage;
import cn.xiaoneng.t2dui.init.SdkHelper;
import cn.xiaoneng.tchatui.activity.ChatActivity;
import cn.xiaoneng.tchatui.activity.ShowAlbumActivity;
import cn.xiaoneng.tchatui.activity.ShowCameraActivity;
import cn.xiaoneng.tchatui.activity.ShowPictureActivity;
import cn.xiaoneng.tchatui.adapter.ChatMsgAdapter;
import cn.xiaoneng.tchatui.audio.VoiceRecorder;
import cn.xiaoneng.tchatui.image.ImageLoader;
import cn.xiaoneng.tchatui.video.MovieRecorderView;
import cn.xiaoneng.tchatui.video.RecordVideoActivity;
import cn.xiaoneng.tchatui.video.VideoPreviewActivity;
import cn.xiaoneng.tchatui.video.XNVideoPlayer;
import standin.chat.ChatBackend;
import testsupport.App;
import testsupport.Chat;
import testsupport.Env;

/**
 * Pictures, voice, video and the goods card in the merchant's chat with a visitor, from the logged-in program:
 * the chat opened from the consultation tab, its function panel, the chat backend storing what is uploaded and
 * playing the visitor. The camera, the microphone and the gallery are Robolectric's stand-ins, answered here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {

	/**
	 * Replaced before each test; its files part has a down flag that makes the file server
	 * unreachable.
	 */
	private ChatBackend backend;

	@Before
	public void servers() throws Exception {
		backend = Env.startServers();
		// Marks external storage as mounted, so the media code finds a place to write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void logout() {
		// Clears the down flag after every test, including a test that failed before it could
		// bring the server back.
		backend.files.down = false;
		SdkHelper.getInstance().logout();
	}

	@Test
	public void pictureFromTheAlbumReachesTheVisitor() throws Exception {
		String ann = backend.t2d.visitorArrives("Ann", "杭州");
		ChatActivity chat = Chat.open(App.logIn(), ann);
		// 64x48 with no EXIF orientation, so no rotation is expected.
		byte[] photo = jpeg(64, 48, 0);
		Uri picked = store(photo);
		Activity album = Chat.function(chat, StringRes.xnchatui_function_name_image, ShowAlbumActivity.class);
		// The album screen asks the system gallery with ACTION_PICK; the test answers that request
		// itself with the stored picture.
		IntentForResult pick = shadowOf(album).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(album).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// A successful pick finishes the album screen at once.
		assertTrue(album.isFinishing());
		// The visitor's type 2 message must point through sourceurl to a file holding exactly the
		// picked bytes.
		assertArrayEquals(photo, backend.files.served(attribute(sentToTheVisitor(ann, 2), "sourceurl")));
		// The image row must be visible with its sending spinner gone.
		Env.waitUntil("the picture shown sent", () -> shownSent(chat, IdRes.i_tv_chatimage, IdRes.pb_imagei));
	}

	/** Two pictures of the same name from two folders each get their own thumbnail. */
	@Test
	public void picturesOfTheSameNameFromTwoFoldersKeepTheirOwnThumbnails() throws Exception {
		String ann = backend.t2d.visitorArrives("Ann", "杭州");
		ChatActivity chat = Chat.open(App.logIn(), ann);
		// Same file name in two folders with swapped dimensions, so the two thumbnails differ only
		// if more than the name keeps them apart.
		for (String folder : new String[] { "wide", "tall" }) {
			File picture = new File(App.app().getExternalFilesDir(folder), "photo.jpg");
			Files.write(picture.toPath(), folder.equals("wide") ? jpeg(64, 48, 0) : jpeg(48, 64, 0));
			if (folder.equals("wide")) {
				Chat.tapFunction(chat, StringRes.xnchatui_function_name_image);
			} else {
				// The panel opened by the first pick stays open, so its function button is clicked
				// directly.
				clickFunction(chat, StringRes.xnchatui_function_name_image); // the panel is still open
			}
			Activity album = App.next(ShowAlbumActivity.class);
			shadowOf(album).receiveResult(shadowOf(album).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().setData(Uri.fromFile(picture)));
		}
		Env.waitUntil("both pictures shown", () -> thumbnailSizes(chat).size() == 2);
		// Both thumbnails are scaled to a width of 160: 64x48 gives 160x120 and 48x64 gives
		// 160x213 (64 × 160 / 48 = 213.3, cut down).
		assertEquals(List.of("160x120", "160x213"), thumbnailSizes(chat));
	}

	/** Two views asking for one picture while it is still downloading both show it once it is there. */
	@Test
	public void twoViewsOfOnePictureBothShowItOnceItIsDownloaded() throws Exception {
		ChatActivity chat = Chat.open(App.logIn(), backend.t2d.visitorArrives("Ann", "杭州"));
		byte[] photo = jpeg(64, 48, 0);
		// This route answers only after 500 ms, so both display calls below are made while the
		// first download is still running.
		backend.route("/slow/", (exchange, query) -> {
			SystemClock.sleep(500);
			exchange.sendResponseHeaders(200, photo.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(photo);
			}
		});
		String url = ChatBackend.HTTP + "/slow/shared.jpg";
		// Both calls below name the same local path and URL, so the second asks for a picture
		// already being fetched.
		String local = new File(chat.getCacheDir(), "shared.jpg").getPath();
		ImageView first = new ImageView(chat);
		ImageView second = new ImageView(chat);
		ImageLoader.getInstance(chat).display(2, local, url, first, null, 0, 0, null);
		ImageLoader.getInstance(chat).display(2, local, url, second, null, 0, 0, null);
		// Both views must end up with a bitmap, not only the one whose request started the
		// download.
		Env.waitUntil("both views show the picture",
				() -> first.getDrawable() instanceof BitmapDrawable && second.getDrawable() instanceof BitmapDrawable);
	}

	/** A photo taken upright (EXIF: turned 90°) shows upright in the chat. */
	@Test
	public void photoFromTheCameraReachesTheVisitorUpright() throws Exception {
		String bob = backend.t2d.visitorArrives("Bob", "上海");
		ChatActivity chat = Chat.open(App.logIn(), bob);
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.android.camera";
		camera.activityInfo.name = "Camera";
		// Registering an activity for ACTION_IMAGE_CAPTURE lets the package manager resolve the
		// capture intent, so the app finds a camera to start.
		shadowOf(chat.getPackageManager()).addResolveInfoForIntent(capture, camera);
		chat.findViewById(IdRes.btn_plus).performClick();
		// Lets the function panel open before one of its buttons is clicked.
		Chat.later(200);
		clickFunction(chat, StringRes.xnchatui_function_name_camera);
		// the merchant allows the camera
		String[] asked = shadowOf(chat).getLastRequestedPermission().requestedPermissions;
		// Grants exactly the permissions that were asked for.
		shadowOf(App.app()).grantPermissions(asked);
		// A fresh int array is all zeros, and zero is PERMISSION_GRANTED, so every permission is
		// reported as granted.
		chat.onRequestPermissionsResult(shadowOf(chat).getLastRequestedPermission().requestCode, asked, new int[asked.length]);
		Activity shot = App.next(ShowCameraActivity.class);
		IntentForResult taking = shadowOf(shot).getNextStartedActivityForResult();
		// The capture intent carries the URI the app chose; the test writes the photo there as a
		// camera app would.
		Uri output = taking.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// 64x48 with EXIF orientation 6, so an upright display is 48 wide and 64 high.
		byte[] photo = jpeg(64, 48, 6);
		try (OutputStream out = shot.getContentResolver().openOutputStream(output)) {
			out.write(photo);
		}
		// No data intent comes back: the app has to read the photo from its own output URI.
		shadowOf(shot).receiveResult(taking.intent, Activity.RESULT_OK, null);
		assertTrue(shot.isFinishing());
		assertArrayEquals(photo, backend.files.served(attribute(sentToTheVisitor(bob, 2), "sourceurl")));
		Env.waitUntil("the photo shown sent", () -> shownSent(chat, IdRes.i_tv_chatimage, IdRes.pb_imagei));
		Env.waitUntil("the photo shown", () -> shownBitmap(chat.findViewById(IdRes.i_tv_chatimage)) != null);
		Bitmap shown = shownBitmap(chat.findViewById(IdRes.i_tv_chatimage));
		// Turned by 90°, the wider-than-high photo must come out higher than wide.
		assertTrue("upright: " + shown.getWidth() + "x" + shown.getHeight(), shown.getHeight() > shown.getWidth());
	}

	@Test
	public void visitorsPictureOpensFullScreen() throws Exception {
		String cat = backend.t2d.visitorArrives("Cat", "北京");
		ChatActivity chat = Chat.open(App.logIn(), cat);
		// The backend stores the 120x90 JPEG and has the visitor send a picture message that
		// points to it.
		backend.files.visitorSendsPicture(cat, backend.files.keep("shoes.jpg", jpeg(120, 90, 0)));
		Env.waitUntil("the picture in the chat", () -> shownBitmap(chat.findViewById(IdRes.l_tv_chatimage)) != null);
		chat.findViewById(IdRes.l_tv_chatimage).performClick();
		ShowPictureActivity picture = App.next(ShowPictureActivity.class);
		ImageView full = picture.findViewById(IdRes.show_image_item);
		Env.waitUntil("the picture full screen", () -> shownBitmap(full) != null && full.getScaleType() == ImageView.ScaleType.MATRIX);
		// Width 120 is the original's width, so the full-screen view holds the stored picture and
		// not a smaller thumbnail.
		assertEquals(120, shownBitmap(full).getWidth());
	}

	@Test
	public void recordedVoiceReachesTheVisitor() throws Exception {
		String dan = backend.t2d.visitorArrives("Dan", "广州");
		ChatActivity chat = Chat.open(App.logIn(), dan);
		chat.findViewById(IdRes.btn_voice).performClick();
		View record = chat.findViewById(IdRes.btn_record);
		touch(record, MotionEvent.ACTION_DOWN, 200);
		// the microphone records 1.5 s into the file the recorder was given
		Object recorder = ReflectionHelpers.getField(VoiceRecorder.getInstance(), "recorder");
		MediaRecorder microphone = ReflectionHelpers.getField(recorder, "recorder");
		// 75 frames of 20 ms are 1.5 s of audio, matching the idle time below.
		byte[] voice = amr(75);
		Files.write(new File(shadowOf(microphone).getOutputPath()).toPath(), voice);
		// Lets 1.5 s pass on the clock while the button is held, so the recording measures that
		// long.
		Env.idleFor(1500);
		touch(record, MotionEvent.ACTION_UP, 190);
		String sent = sentToTheVisitor(dan, 6);
		assertArrayEquals(voice, backend.files.served(attribute(sent, "sourceurl")));
		// 1.5 s of recording is sent with a length of 2 whole seconds.
		assertEquals("2", attribute(sent, "length"));
		Env.waitUntil("the voice shown sent", () -> shownSent(chat, IdRes.i_tv_chatcc, IdRes.pb_voice));
	}

	@Test
	public void visitorsVoicePlaysAfterItsDownload() throws Exception {
		String eve = backend.t2d.visitorArrives("Eve", "深圳");
		ChatActivity chat = Chat.open(App.logIn(), eve);
		// 150 frames of 20 ms are 3 s, which the chat shows as 3″.
		byte[] voice = amr(150);
		backend.files.visitorSendsVoice(eve, backend.files.keep("hello.amr", voice));
		Env.waitUntil("the voice in the chat", () -> Chat.shows(chat, "3″ "));
		// The tap on the visitor's voice row starts its download; isVoicePlaying turns true once
		// the file is there and playing.
		chat.findViewById(IdRes.i_tv_chatccl).performClick();
		Env.waitUntil("the voice playing", () -> adapter(chat).isVoicePlaying);
		// The local file the message now points at must hold exactly the visitor's bytes.
		assertArrayEquals(voice, Files.readAllBytes(new File(voiceShown(chat).voiceLocal).toPath()));
	}

	@Test
	public void recordedVideoIsPreviewedAndReachesTheVisitor() throws Exception {
		String fay = backend.t2d.visitorArrives("Fay", "成都");
		ChatActivity chat = Chat.open(App.logIn(), fay);
		// Granted up front so the recording screen opens without a permission request.
		shadowOf(App.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		RecordVideoActivity recording = Chat.function(chat, StringRes.xnchatui_function_name_video, RecordVideoActivity.class);
		MovieRecorderView camera = recording.findViewById(IdRes.movieRecorderView);
		View shoot = recording.findViewById(IdRes.button_shoot);
		touch(shoot, MotionEvent.ACTION_DOWN, 100);
		// the camera records into the file the recorder was given; its first frame is a picture
		byte[] video = "a recorded mp4".getBytes();
		Files.write(camera.getRecordFile().toPath(), video);
		Bitmap frame = Bitmap.createBitmap(40, 64, Bitmap.Config.ARGB_8888);
		// Registers a 40x64 frame at time 1 for the recording file; it becomes the preview image
		// and the thumbnail.
		ShadowMediaMetadataRetriever.addFrame(camera.getRecordFile().getAbsolutePath(), 1, frame);
		// A time count above 2 means the recorder counted at least three seconds before the
		// release.
		Env.waitUntil("three seconds recorded", () -> camera.getTimeCount() > 2);
		touch(shoot, MotionEvent.ACTION_UP, 100);
		// The recording screen may start other activities for a result first; startedForResult
		// passes over them until it finds the preview.
		IntentForResult preview = startedForResult(recording, VideoPreviewActivity.class);
		// The test starts the preview itself from the captured intent.
		VideoPreviewActivity previewing = App.start(preview.intent);
		// Width 40 shows that the preview image is the frame registered above.
		assertEquals(40, shownBitmap(previewing.findViewById(IdRes.imageView_show)).getWidth());
		previewing.findViewById(IdRes.button_done).performClick();
		// Hands the preview's result code back to the recording screen, which then finishes and
		// sends the video.
		shadowOf(recording).receiveResult(preview.intent, shadowOf(previewing).getResultCode(), null);
		assertTrue(recording.isFinishing());
		String sent = sentToTheVisitor(fay, 8);
		// The video goes to the url attribute and its thumbnail to pictureurl; the thumbnail's
		// height of 64 matches the frame.
		assertArrayEquals(video, backend.files.served(attribute(sent, "url")));
		byte[] thumbnail = backend.files.served(attribute(sent, "pictureurl"));
		assertEquals(64, BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length).getHeight());
		// The view is looked up on every check, because the row may not exist yet.
		Env.waitUntil("the video shown", () -> chat.findViewById(IdRes.left_vv) != null && chat.findViewById(IdRes.left_vv).isShown());
	}

	@Test
	public void visitorsVideoPlaysAfterItsDownload() throws Exception {
		String gus = backend.t2d.visitorArrives("Gus", "武汉");
		ChatActivity chat = Chat.open(App.logIn(), gus);
		byte[] video = "the visitor's mp4".getBytes();
		// The visitor's video comes with a stored mp4 and a 64x48 cover picture.
		backend.files.visitorSendsVideo(gus, backend.files.keep("clip.mp4", video), backend.files.keep("clip.jpg", jpeg(64, 48, 0)));
		Env.waitUntil("the video in the chat", () -> shownBitmap(chat.findViewById(IdRes.left_vv)) != null);
		chat.findViewById(IdRes.left_vv).performClick();
		XNVideoPlayer player = App.next(XNVideoPlayer.class);
		VideoView view = player.findViewById(IdRes.videoplayer);
		Env.waitUntil("the video playing", () -> shadowOf(view).getCurrentVideoState() == ShadowVideoView.START);
		// The player must be started on a downloaded local file that holds the visitor's bytes.
		assertArrayEquals(video, Files.readAllBytes(new File(shadowOf(view).getVideoPath()).toPath()));
	}

	@Test
	public void visitorsGoodsShowsItsNameAndPrice() throws Exception {
		String hal = backend.t2d.visitorArrives("Hal", "南京");
		ChatActivity chat = Chat.open(App.logIn(), hal);
		assertTrue(backend.files.visitorViewsGoods(hal, "2"));
		// The card text joins the goods name and its price with a space.
		Env.waitUntil("the goods card", () -> Chat.shows(chat, "防水登山鞋 299.00"));
	}

	/** While the file server is down nothing is lost: a picture shows failed and is uploaded again when resent; a voice is downloaded on the next tap. */
	@Test
	public void whileTheFileServerIsDownPicturesAreResentAndVoicesDownloadedLater() throws Exception {
		String ivy = backend.t2d.visitorArrives("Ivy", "西安");
		ChatActivity chat = Chat.open(App.logIn(), ivy);
		byte[] voice = amr(100);
		backend.files.visitorSendsVoice(ivy, backend.files.keep("later.amr", voice));
		// 100 frames are 2 s, shown as 2″; the voice arrives while the server is up, and its file
		// is only fetched later by a tap.
		Env.waitUntil("the voice in the chat", () -> Chat.shows(chat, "2″ "));
		// From here the file server is down until the flag is cleared.
		backend.files.down = true;
		byte[] photo = jpeg(64, 48, 0);
		Uri picked = store(photo);
		Activity album = Chat.function(chat, StringRes.xnchatui_function_name_image, ShowAlbumActivity.class);
		shadowOf(album).receiveResult(shadowOf(album).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
		// The failed-send mark replaces the spinner on the picture row.
		Env.waitUntil("the picture shown failed", () -> chat.findViewById(IdRes.iv_ri_falsei).isShown());
		chat.findViewById(IdRes.i_tv_chatccl).performClick();
		Env.idleFor(1000);
		// A second of idle time gives a started playback time to show; without its file the voice
		// must not play.
		assertFalse(adapter(chat).isVoicePlaying);
		backend.files.down = false;
		// Tapping the failed mark resends the picture, and it is uploaded again now that the
		// server is back.
		chat.findViewById(IdRes.iv_ri_falsei).performClick();
		assertArrayEquals(photo, backend.files.served(attribute(sentToTheVisitor(ivy, 2), "sourceurl")));
		Env.waitUntil("the picture shown sent", () -> shownSent(chat, IdRes.i_tv_chatimage, IdRes.pb_imagei) && !chat.findViewById(IdRes.iv_ri_falsei).isShown());
		// The same voice row, tapped again, now downloads and plays.
		chat.findViewById(IdRes.i_tv_chatccl).performClick();
		Env.waitUntil("the voice playing", () -> adapter(chat).isVoicePlaying);
		assertArrayEquals(voice, Files.readAllBytes(new File(voiceShown(chat).voiceLocal).toPath()));
	}

	// ---- steps ----

	/** What the activity started for a result, of the type (others started before it are passed over). */
	private static IntentForResult startedForResult(Activity activity, Class<? extends Activity> type) {
		// A one-element array lets the lambda store the match it finds.
		IntentForResult[] started = new IntentForResult[1];
		Env.waitUntil(type.getSimpleName() + " started", () -> {
			// Reads started intents until one names the type; each intent that does not match is
			// consumed and not offered again.
			for (IntentForResult next; null == started[0] && null != (next = shadowOf(activity).getNextStartedActivityForResult());) {
				started[0] = type.getName().equals(next.intent.getComponent().getClassName()) ? next : null;
			}
			return null != started[0];
		});
		return started[0];
	}

	/** A finger on the view at the height y, as the action. */
	private static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now; x is fixed at 10 and metaState is 0.
		MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
		view.dispatchTouchEvent(event);
		// Returns the event to the platform's pool once the view has handled it.
		event.recycle();
	}

	private static ChatMsgAdapter adapter(ChatActivity chat) {
		// The chat list has header views, so its adapter is a HeaderViewListAdapter wrapping the
		// ChatMsgAdapter.
		return (ChatMsgAdapter) ((HeaderViewListAdapter) ((ListView) chat.findViewById(IdRes.xn_chat_list)).getAdapter()).getWrappedAdapter();
	}

	/** The sizes of the thumbnails of the pictures the chat shows, in order. */
	private static List<String> thumbnailSizes(ChatActivity chat) {
		List<String> sizes = new ArrayList<>();
		for (int i = 0; i < adapter(chat).getCount(); i++) {
			if (adapter(chat).getItem(i) instanceof PictureMessage) {
				BitmapFactory.Options size = new BitmapFactory.Options();
				// Reads only the thumbnail's size, without decoding its pixels.
				size.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(((PictureMessage) adapter(chat).getItem(i)).pictureThumbLocal, size);
				sizes.add(size.outWidth + "x" + size.outHeight);
			}
		}
		return sizes;
	}

	/** The (last) voice message the chat shows. */
	private static VoiceMessage voiceShown(ChatActivity chat) {
		VoiceMessage voice = null;
		for (int i = 0; i < adapter(chat).getCount(); i++) {
			// Keeps overwriting, so the last voice message in adapter order is returned.
			voice = adapter(chat).getItem(i) instanceof VoiceMessage ? (VoiceMessage) adapter(chat).getItem(i) : voice;
		}
		return voice;
	}

	/** AMR-NB audio of the given number of 20 ms frames (12.2 kbit/s: a header byte and 31 bytes each). */
	private static byte[] amr(int frames) {
		ByteArrayOutputStream amr = new ByteArrayOutputStream();
		// Six header bytes, then 32 bytes for each frame: 75 frames make 6 + 75 × 32 = 2406 bytes.
		amr.writeBytes("#!AMR\n".getBytes());
		for (int i = 0; i < frames; i++) {
			amr.write(0x3c);
			amr.writeBytes(new byte[31]);
		}
		return amr.toByteArray();
	}

	private static void clickFunction(ChatActivity chat, int label) {
		// Finds the function's label inside the panel and clicks the button that shares its
		// parent.
		View name = App.find(chat.findViewById(IdRes.ll_facechoose), chat.getString(label));
		((View) name.getParent()).findViewById(IdRes.messageFunctionBtn).performClick();
	}

	/** The message of the type the visitor received from the merchant (its XML), once it is there. */
	private String sentToTheVisitor(String visitorId, int type) {
		String[] found = new String[1];
		Env.waitUntil("a message of type " + type + " at the visitor", () -> {
			List<String> received = backend.tchat.received(visitorId);
			for (String xml : received) {
				// Matches the type attribute as a substring; a later match overwrites an earlier
				// one, so the last message of that type is returned.
				if (xml.contains("type=\"" + type + "\"")) {
					found[0] = xml;
				}
			}
			return null != found[0];
		});
		return found[0];
	}

	private static String attribute(String xml, String name) {
		// \b keeps a name from matching inside a longer one: url does not match in pictureurl=,
		// because the u follows a letter there.
		Matcher value = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(xml);
		assertTrue(name + " in " + xml, value.find());
		// Undoes the &amp; escaping of XML attributes, so the value is the plain URL the file
		// server is asked for.
		return value.group(1).replace("&amp;", "&");
	}

	/** Whether the shown message row with the view has neither its sending spinner nor its failed mark up. */
	private static boolean shownSent(ChatActivity chat, int view, int sending) {
		View shown = chat.findViewById(view);
		// True when the row's view exists and is shown and the view passed as sending is not
		// shown.
		return null != shown && shown.isShown() && !chat.findViewById(sending).isShown();
	}

	/** The picture the view shows (not its placeholder), or null. */
	private static Bitmap shownBitmap(View view) {
		ImageView image = (ImageView) view;
		// The placeholder is told apart from a loaded picture only by comparing its intrinsic
		// width with the pic_icon drawable's width.
		return null != image && image.getDrawable() instanceof BitmapDrawable && image.getDrawable().getIntrinsicWidth() != image.getResources()
				.getDrawable(cn.xiaoneng.AppResources.DrawableRes.pic_icon).getIntrinsicWidth() ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}

	/** A JPEG of the size, with an EXIF orientation when one is given (6: turned 90°). */
	private static byte[] jpeg(int width, int height, int orientation) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 60, 30));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		byte[] bytes = jpeg.toByteArray();
		// With orientation 0 the encoder's JPEG is returned as it is.
		if (orientation != 0) {
			// APP1 "Exif": a little-endian TIFF header, one IFD with the one entry Orientation (0x0112, SHORT)
			byte[] app1 = { (byte) 0xff, (byte) 0xe1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'I', 'I', 42, 0, 8, 0, 0, 0, 1, 0,
					0x12, 0x01, 3, 0, 1, 0, 0, 0, (byte) orientation, 0, 0, 0, 0, 0, 0, 0 };
			ByteArrayOutputStream withExif = new ByteArrayOutputStream();
			// The APP1 segment goes right after the 2-byte start-of-image marker, before the
			// encoder's own segments.
			withExif.write(bytes, 0, 2);
			withExif.write(app1);
			withExif.write(bytes, 2, bytes.length - 2);
			bytes = withExif.toByteArray();
		}
		return bytes;
	}

	/** A picture put into the device's media store (the gallery); its content URI. */
	private static Uri store(byte[] jpeg) throws Exception {
		ContentValues picture = new ContentValues();
		picture.put(MediaStore.MediaColumns.DISPLAY_NAME, "album.jpg");
		picture.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
		// Inserting into the external images table gives a content URI that the album pick can
		// return as its data.
		Uri uri = App.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
		try (OutputStream out = App.app().getContentResolver().openOutputStream(uri)) {
			out.write(jpeg);
		}
		return uri;
	}
}
