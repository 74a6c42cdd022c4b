/*
 * Checks how AppState.fetchServers parses a server-info answer and caches it per site, and when
 * getServers serves that cache. A result code of 0 or 1 is cached, while result 5 and a non-XML
 * error page are not. A cached entry is dropped once it is more than 15 minutes old. AppState is a
 * shared singleton, so the two tests use different site ids to keep their cache entries apart.
 */
package cn.xiaoneng.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The server-info answer as the fetch hands its body on (AppState.fetchServers, from XnSdkCore.init and
 * ChatSession's server handler), and the cache both read before they fetch again (AppState.getServers).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerInfoTest {

	/**
	 * Builds a flashserver answer around the given result code. The MQTT field lists two addresses
	 * separated by ';'.
	 */
	private static String answer(String result) {
		return "<flashserver><result>" + result + "</result><t2dstatus>1</t2dstatus>"
				+ "<tchatgourl>http://chat.backend.example/tchatgo</tchatgourl>"
				+ "<tchatmqttserver>tcp://127.0.0.1:1883/tchat;tcp://10.0.0.9:1883/tchat</tchatmqttserver>"
				+ "<fileserver>http://chat.backend.example</fileserver>"
				+ "<manageserver>http://chat.backend.example/</manageserver>"
				+ "<trailserver>http://chat.backend.example/trail</trailserver></flashserver>";
	}

	@Test
	public void theAnswerIsParsedAndServedFromTheCache() {
		ServerInfo info = AppState.getInstance().fetchServers("kf_1000", answer("0"));
		assertEquals(0, info.resultCode);
		assertEquals("http://chat.backend.example/tchatgo", info.tchatGoUrl);
		// Only the first address of the ';' list is kept.
		assertEquals("tcp://127.0.0.1:1883/tchat", info.tchatMqttServer);
		assertEquals("http://chat.backend.example | http://chat.backend.example/ | http://chat.backend.example/trail",
				info.fileServer + " | " + info.manageServer + " | " + info.trailServer);
		// The cache returns the same object the fetch returned, and a site never fetched gets
		// null.
		assertSame(info, AppState.getInstance().getServers("kf_1000"));
		assertNull(AppState.getInstance().getServers("kf_3000"));
	}

	@Test
	public void answersThatCannotBeUsedAndStaleOnesAreFetchedAgain() {
		AppState state = AppState.getInstance();
		// Result 5 is not cached, and neither is the error page below.
		state.fetchServers("kf_2000", answer("5"));
		assertNull("a failed result", state.getServers("kf_2000"));
		state.fetchServers("kf_2000", "<html><body><h1>502 Bad Gateway</h1></body></html>");
		assertNull("an error page", state.getServers("kf_2000"));
		ServerInfo info = state.fetchServers("kf_2000", answer("1"));
		assertSame(info, state.getServers("kf_2000"));
		// Moving the timestamp back 16 minutes puts it past the 15-minute limit, so getServers no
		// longer returns it.
		info.timestamp -= 16 * 60 * 1000;
		assertNull("older than 15 minutes", state.getServers("kf_2000"));
	}
}
