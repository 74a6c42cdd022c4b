package cn.xiaoneng.storage;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.xiaoneng.client.AppState;
import cn.xiaoneng.core.message.MessageSender;
import cn.xiaoneng.message.BaseMessage;
import cn.xiaoneng.message.FileMessage;
import cn.xiaoneng.message.PictureMessage;
import cn.xiaoneng.message.RichTextMessage;
import cn.xiaoneng.message.TextMessage;
import cn.xiaoneng.message.VideoMessage;
import cn.xiaoneng.message.VoiceMessage;
import testsupport.ChatCore;
import testsupport.Env;

/**
 * A chat's messages saved and read back as MessageRouter does it (AppState.chatDao.saveMessage on each new or
 * changed message, loadMessages when a chat opens), in the database the core makes when a chat starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatDatabaseTest {

	private static final String VISITOR = "kf_1000_ISME9754_guest7";
	private static final String OTHER = "kf_1000_ISME9754_guest8";
	private final List<String> chats = new ArrayList<>();
	/**
	 * One base time, so each message's timestamp is this plus its second.
	 */
	private final long now = System.currentTimeMillis();

	@Before
	public void logIn() {
		ChatCore.loggedIn();
	}

	@After
	public void closeChats() {
		// Runs for every chat the test started, even when the test fails.
		for (String id : chats) {
			MessageSender.getInstance().setUid(id);
		}
	}

	@Test
	public void aChatsMessagesOfEveryKindComeBackInOrder() {
		startChat(VISITOR);
		VideoMessage video = new VideoMessage();
		video.videoUrl = "http://f/m5.mp4";
		VoiceMessage voice = new VoiceMessage();
		voice.voiceUrl = "http://f/v3.amr";
		voice.voiceLength = 7;
		FileMessage file = new FileMessage();
		file.fileUrl = "http://f/get?id=4";
		file.fileName = "report.pdf";
		PictureMessage picture = new PictureMessage();
		picture.pictureSource = "http://f/p2.jpg";
		RichTextMessage rich = new RichTextMessage();
		rich.url = "http://f/sale";
		// Each message is saved on its own thread, so they reach the database in any order.
		save(VISITOR, video, "m5", 5);
		save(VISITOR, voice, "v3", 3);
		save(VISITOR, text("hello"), "t1", 1);
		save(VISITOR, rich, "r6", 6);
		save(VISITOR, file, "f4", 4);
		save(VISITOR, picture, "p2", 2);

		// Messages load by timestamp, not by save order: seconds 1 to 6 give t1 p2 v3 f4 m5 r6.
		List<BaseMessage> got = load(VISITOR, "t1 p2 v3 f4 m5 r6");
		assertEquals("hello", got.get(0).text);
		assertEquals("http://f/p2.jpg", ((PictureMessage) got.get(1)).pictureSource);
		assertEquals("http://f/v3.amr 7", ((VoiceMessage) got.get(2)).voiceUrl + " " + ((VoiceMessage) got.get(2)).voiceLength);
		assertEquals("http://f/get?id=4 report.pdf", ((FileMessage) got.get(3)).fileUrl + " " + ((FileMessage) got.get(3)).fileName);
		assertEquals("http://f/m5.mp4", ((VideoMessage) got.get(4)).videoUrl);
		assertEquals("http://f/sale", ((RichTextMessage) got.get(5)).url);
	}

	@Test
	public void anAckedMessageKeepsOneRowAndEachChatKeepsItsOwnMessages() {
		startChat(VISITOR);
		TextMessage sent = text("first");
		sent.sendStatus = 1;
		// Saved first with sendStatus 1.
		save(VISITOR, sent, "a1", 1);
		startChat(OTHER);
		save(OTHER, text("other"), "b1", 2);
		// The first chat's router goes on saving after the second chat has opened the database for itself.
		sent.sendStatus = 2;
		// Saving the same msgid again replaces the row, so a1 loads once, with status 2.
		save(VISITOR, sent, "a1", 1);
		// Saved after the second chat was opened, and it still lands in the first chat.
		save(VISITOR, text("second"), "a2", 3);

		assertEquals(2, load(VISITOR, "a1 a2").get(0).sendStatus);
		assertEquals("other", load(OTHER, "b1").get(0).text);
	}

	/** Starts a chat with a visitor as the consultation list does; the core makes its table and stores the chat. */
	private void startChat(String visitor) {
		// sendFile with only the visitor and a name starts the chat; its returned id is kept for
		// closeChats.
		chats.add(MessageSender.getInstance().sendFile(visitor, "guest", null, null, null));
		// Saves must wait until the chat is stored.
		Env.waitUntil("the chat stored", () -> AppState.getInstance().chatDao.isChatSessionExist(visitor));
	}

	private static TextMessage text(String text) {
		TextMessage message = new TextMessage();
		message.text = text;
		return message;
	}

	private void save(String visitor, BaseMessage message, String msgId, int second) {
		message.msgId = msgId;
		// Second 3 gives now + 3000 ms; the long factor keeps the product in long.
		message.timestamp = now + second * 1000L;
		// Both ids are the visitor, as a received message carries them.
		message.userId = visitor;
		message.settingId = visitor;
		AppState.getInstance().chatDao.saveMessage(message, visitor);
	}

	/** Loads a chat's messages and checks their ids, in order. */
	private static List<BaseMessage> load(String visitor, String ids) {
		List<BaseMessage> got = AppState.getInstance().chatDao.loadMessages(visitor);
		StringBuilder idsGot = new StringBuilder();
		for (BaseMessage message : got) {
			// Ids are joined by single spaces, to compare with the expected string.
			idsGot.append(idsGot.length() == 0 ? "" : " ").append(message.msgId);
		}
		assertEquals(ids, idsGot.toString());
		return got;
	}
}
