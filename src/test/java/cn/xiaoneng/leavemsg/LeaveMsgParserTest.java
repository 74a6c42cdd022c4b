/*
 * Feeds LeaveMsgParser.parse raw list answers and checks how it fills three caller-owned lists:
 * every message, those with isread "0" (waiting) and those with isread "1" (handled). A failure
 * result or a body that is not JSON must return null and add nothing.
 */
package cn.xiaoneng.leavemsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import cn.xiaoneng.leavemsg.data.LeaveMsgParser;

/** The list answer as LeaveMsgManager reads it: sorted by isread, HTML entities turned back into text. */
public class LeaveMsgParserTest {

	/**
	 * Filled by parse itself; JUnit makes a new test instance per method, so each test starts with
	 * empty lists.
	 */
	private final List<LeaveMsgInfo> all = new ArrayList<>(), waiting = new ArrayList<>(), handled = new ArrayList<>();

	@Test
	public void sortsByIsReadAndDecodesEntities() {
		// The numeric "time" must come back as the string "1797168221", and "deal" is read back
		// through getDealContent.
		LeaveMsgParser.parse("{\"result\":1,\"return\":[{\"msgid\":\"1\",\"message\":\"&lt;42&gt; &amp; 43\",\"isread\":\"0\",\"time\":1797168221},"
				+ "{\"msgid\":\"2\",\"message\":\"ok\",\"isread\":\"1\",\"deal\":\"done\"}]}", all, waiting, handled);
		assertEquals(2, all.size());
		assertEquals("1", waiting.get(0).getMsgId());
		assertEquals("<42> & 43", waiting.get(0).getContent());
		assertEquals("1797168221", waiting.get(0).getCreateTime());
		assertEquals(List.of("2", "done"), List.of(handled.get(0).getMsgId(), handled.get(0).getDealContent()));
	}

	@Test
	public void aFailedOrBrokenAnswerGivesNothing() {
		// The result-0 answer still carries an entry in "return", so the emptiness check below
		// shows that entry was not added.
		assertNull(LeaveMsgParser.parse("{\"result\":0,\"return\":[{\"msgid\":\"1\",\"isread\":\"0\"}]}", all, waiting, handled));
		assertNull(LeaveMsgParser.parse("<html>502</html>", all, waiting, handled));
		assertTrue(all.isEmpty() && waiting.isEmpty() && handled.isEmpty());
	}
}
