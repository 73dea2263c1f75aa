/*
 * Pins down HttpUtil's query handling: decoding, encoding as UTF-8, and the last path segment of a
 * URL.
 */
package dk.garriria.genericjavautils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class HttpUtilTest {

	@Test
	public void decodesQueryStrings() {
		assertTrue(HttpUtil.decodeUri("http://h/p").isEmpty());
		assertTrue(HttpUtil.decodeUri("http://h/p?").isEmpty());
		// Only the first ? starts the query, so a later ? stays in the value, and %C3%A6 decodes
		// as UTF-8.
		assertEquals(Map.of("a", "1?", "b", "x\u00e6y"), HttpUtil.decodeUri("http://h/p?a=1?&b=x%C3%A6y"));
		Map<String, String> m = HttpUtil.decodeParams("a&b=c=d&e=1&e=2");
		// A bare key and a pair with two = signs both map to null, and a repeated key keeps its
		// last value, which gives three keys.
		assertTrue(m.containsKey("a") && m.get("a") == null);
		assertTrue(m.containsKey("b") && m.get("b") == null);
		assertEquals("2", m.get("e"));
		assertEquals(3, m.size());
	}

	@Test
	public void encodesParamsAsUtf8WithNullEmpty() {
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("a", null);
		p.put("b", "\u00e6 &");
		// A null value is written as empty, a space becomes +, and & is escaped so the value
		// survives decoding.
		assertEquals("a=&b=%C3%A6+%26", HttpUtil.encodeParams(p));
		assertEquals("\u00e6 &", HttpUtil.decodeParams(HttpUtil.encodeParams(p)).get("b"));
	}

	@Test
	public void lastPartOfUrl() {
		assertEquals("TimetableServlet", HttpUtil.getLastPart("http://h/TrainInfoService/TimetableServlet"));
	}
}
