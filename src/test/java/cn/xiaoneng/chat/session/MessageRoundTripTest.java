/*
 * Checks that a chat session turns each server message back into the object the send path packed.
 * A message is built with RequestBuilder.buildPacket, wrapped in a remoteSendMessage JSON call and
 * passed to ChatSession.onMessage. A proxy listener collects what the session reports through
 * notifyHistory, and the test then compares the fields. receive looks at the collected list right
 * after onMessage returns, so a message counts as shown only if it is delivered during that call.
 */
package cn.xiaoneng.chat.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.xiaoneng.client.XnSdkCore;
import cn.xiaoneng.core.message.ChatEventListener;
import cn.xiaoneng.core.message.MessageSender;
import cn.xiaoneng.message.BaseMessage;
import cn.xiaoneng.message.FileMessage;
import cn.xiaoneng.message.PictureMessage;
import cn.xiaoneng.message.RequestBuilder;
import cn.xiaoneng.message.RichTextMessage;
import cn.xiaoneng.message.SystemMessage;
import cn.xiaoneng.message.TextMessage;
import cn.xiaoneng.message.VideoMessage;
import cn.xiaoneng.message.VoiceMessage;
import testsupport.ChatCore;

/**
 * Each kind of message is packed as the send path packs it (RequestBuilder.buildPacket) and handed to a chat
 * session as the MQTT layer hands a server message on (ChatSession.onMessage "remoteSendMessage"); what the
 * session shows the UI must be the message that was sent.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageRoundTripTest {

	/**
	 * The sender id in every call receive builds; roundTrip expects it back as both userId and
	 * settingId of the parsed message.
	 */
	private static final String VISITOR = "kf_1000_ISME9754_guest7";
	private static final String FILES = "http://chat.backend.example/files/";
	/**
	 * Each message the proxy listener gets as the third argument of notifyHistory is appended here
	 * in arrival order, and receive reads it by index.
	 */
	private final List<BaseMessage> shown = new CopyOnWriteArrayList<>();
	private ChatSession session;

	@Before
	public void startChat() {
		ChatCore.loggedIn();
		ChatEventListener ui = (ChatEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ChatEventListener.class }, (proxy, method, args) -> {
					// equals, hashCode and toString on the proxy are answered by the shown list,
					// so the proxy acts as an ordinary object.
					if (method.getDeclaringClass() == Object.class) {
						return method.invoke(shown, args);
					}
					// Only notifyHistory with a non-null message is recorded; every other listener
					// callback is ignored and returns null.
					if (method.getName().equals("notifyHistory") && args[2] != null) {
						shown.add((BaseMessage) args[2]);
					}
					return null;
				});
		session = new ChatSession((XnSdkCore) MessageSender.getInstance(), true, "s1", ui, VISITOR, "guest7", null, null);
	}

	@After
	public void stopChat() {
		session.destroy();
	}

	@Test
	public void everyKindComesBackAsItWasSent() throws Exception {
		TextMessage text = new TextMessage();
		text.text = "hello";
		text.color = "0xff0000";
		text.bold = true;
		text.underline = true;
		TextMessage gotText = roundTrip(text, "t1");
		assertEquals("hello", gotText.text);
		assertEquals("0xff0000", gotText.color);
		assertTrue(gotText.bold && gotText.underline && !gotText.italic);
		// The user name is not in the packet; it comes from the JSON username object that receive
		// puts in the third parameter.
		assertEquals("Guest 7", gotText.userName);

		PictureMessage picture = new PictureMessage();
		picture.pictureThumb = FILES + "p1.jpg?id=1&sw=300&sh=300";
		picture.pictureSource = FILES + "p1.jpg?id=1";
		picture.pictureName = "p1.jpg";
		picture.pictureType = "jpg";
		picture.fileSize = "5120";
		PictureMessage gotPicture = roundTrip(picture, "p1");
		// Only a prefix of the thumbnail URL is required, so query text added on receipt still
		// passes; the source URL must match exactly.
		assertTrue(gotPicture.pictureThumb.startsWith(picture.pictureThumb));
		assertEquals(picture.pictureSource, gotPicture.pictureSource);
		assertEquals("p1.jpg|jpg|5120", gotPicture.pictureName + "|" + gotPicture.pictureType + "|" + gotPicture.fileSize);

		VoiceMessage voice = new VoiceMessage();
		voice.voiceUrl = FILES + "v1.amr?id=2";
		voice.voiceMp3Url = FILES + "v1.mp3?id=2";
		voice.fileSize = "2048";
		voice.voiceLength = 7;
		VoiceMessage gotVoice = roundTrip(voice, "v1");
		assertEquals(voice.voiceUrl + "|" + voice.voiceMp3Url + "|2048|7",
				gotVoice.voiceUrl + "|" + gotVoice.voiceMp3Url + "|" + gotVoice.fileSize + "|" + gotVoice.voiceLength);

		VideoMessage video = new VideoMessage();
		video.videoUrl = FILES + "m1.mp4?id=3";
		video.pictureUrl = FILES + "m1.jpg?id=4";
		video.videoType = "mp4";
		video.fileSize = "90000";
		video.videoLength = 12;
		VideoMessage gotVideo = roundTrip(video, "m1");
		assertEquals(video.videoUrl + "|" + video.pictureUrl + "|mp4|90000|12", gotVideo.videoUrl + "|"
				+ gotVideo.pictureUrl + "|" + gotVideo.videoType + "|" + gotVideo.fileSize + "|" + gotVideo.videoLength);

		FileMessage file = new FileMessage();
		file.fileUrl = FILES + "get?id=5&name=report.pdf";
		file.fileName = "report.pdf";
		file.fileType = "pdf";
		file.fileSize = "777";
		FileMessage gotFile = roundTrip(file, "f1");
		assertEquals(file.fileUrl + "|report.pdf|pdf|777",
				gotFile.fileUrl + "|" + gotFile.fileName + "|" + gotFile.fileType + "|" + gotFile.fileSize);

		SystemMessage evaluation = new SystemMessage();
		evaluation.msgType = 5;
		evaluation.subType = 53;
		evaluation.rating = 4;
		evaluation.problemId = 30;
		evaluation.proposal = "reply faster";
		SystemMessage gotEvaluation = roundTrip(evaluation, "e1");
		// Sent with subType 53, the evaluation is expected back with subType 511, while rating,
		// problem id and proposal pass through unchanged.
		assertEquals(511, gotEvaluation.subType);
		assertEquals("4|30|reply faster", gotEvaluation.rating + "|" + gotEvaluation.problemId + "|" + gotEvaluation.proposal);

		// Rich text is only received (the core builds none); this is the server's form of it.
		RichTextMessage rich = (RichTextMessage) receive("<msg type=\"7\" msgid=\"r1\"><title>Sale</title><desc>Two for one</desc>"
				+ "<image>" + FILES + "sale.jpg</image><url>" + FILES + "sale?id=6&amp;from=chat</url></msg>");
		// The "&amp;" inside the url element is expected as a plain "&" once parsed.
		assertEquals("Sale|Two for one|" + FILES + "sale.jpg|" + FILES + "sale?id=6&from=chat",
				rich.title + "|" + rich.desc + "|" + rich.image + "|" + rich.url);

		// Entities other than "&amp;" in the server's XML are decoded, and a bare "&" stays as it is.
		FileMessage quoted = (FileMessage) receive("<msg type=\"4\" msgid=\"f2\" url=\"" + FILES + "get?id=8\""
				+ " oldfile=\"&quot;Q3&quot; &lt;draft&gt; & notes.pdf\" size=\"9\" extension=\"pdf\">x</msg>");
		assertEquals("\"Q3\" <draft> & notes.pdf", quoted.fileName);
	}

	@Test
	public void messagesTheSessionCannotUseAreDroppedAndLaterOnesStillArrive() throws Exception {
		// Each null means the session showed nothing: the unknown type 9, a picture that has a
		// sourceurl but no url attribute, and a body that is not XML.
		assertNull("unknown type", receive("<msg type=\"9\" msgid=\"x1\">?</msg>"));
		assertNull("picture without its url", receive("<msg type=\"2\" msgid=\"x2\" sourceurl=\"" + FILES + "a.jpg\">图片消息</msg>"));
		assertNull("not xml", receive("hello"));
		String again = "<msg type=\"1\" msgid=\"g1\">hi</msg>";
		// Delivering a bad message first does not stop this valid one from being shown.
		assertEquals("hi", ((TextMessage) receive(again)).text);
		// The second delivery of msgid g1 is expected to show nothing, so duplicates are dropped
		// by message id.
		assertNull("the same message a second time", receive(again));
	}

	@SuppressWarnings("unchecked")
	private <T extends BaseMessage> T roundTrip(T sent, String msgId) throws Exception {
		// The id is set before packing so that the packet carries it and the check below can match
		// it.
		sent.msgId = msgId;
		BaseMessage got = receive(RequestBuilder.buildPacket(sent));
		// The class check makes the unchecked cast on return hold for the caller's type T.
		assertEquals(sent.getClass(), got.getClass());
		assertEquals(msgId, got.msgId);
		assertEquals(VISITOR, got.userId);
		assertEquals(VISITOR, got.settingId);
		return (T) got;
	}

	/** What the session shows the UI for one server message, or null. */
	private BaseMessage receive(String xml) throws Exception {
		// Anything the listener appends during the call below lands at this index.
		int before = shown.size();
		// Params in order: a timestamp, the sender id, a JSON object with the sender's username,
		// and the message XML.
		session.onMessage(new JSONObject().put("method", "remoteSendMessage").put("params", new JSONArray()
				.put(System.currentTimeMillis()).put(VISITOR).put("{\"username\":\"Guest 7\"}").put(xml)).toString());
		// Only the first message shown by this call is returned; the result is null for a dropped
		// or repeated message.
		return shown.size() > before ? shown.get(before) : null;
	}
}
