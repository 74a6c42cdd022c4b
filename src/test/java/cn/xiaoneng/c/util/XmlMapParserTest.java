package cn.xiaoneng.c.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlMapParserTest {

	@Test
	public void flattensAMessagesAttributesAndText() {
		Map<String, String> map = XmlMapParser.parseXmlToMap("<msg type=\"1\" msgid=\"g1\" bold=\"0\">a & b</msg>", null);
		assertEquals("1", map.get("type"));
		assertEquals("g1", map.get("msgid"));
		assertEquals("a & b", map.get("msg"));
	}

	@Test
	public void noInputGivesNull() {
		assertNull(XmlMapParser.parseXmlToMap("  ", null));
	}
}
