/*
 * Checks the timetable query and its one-minute cache. A local HttpServer behind the http proxy
 * properties records every request's path and query and answers with an empty timetable. The tests
 * then count requests while Robolectric's clock moves.
 */
package dk.garriria.traininfo.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlTimetableProviderTest {

	static final String PATH = "/TrainInfoService/TimetableServlet?";

	HttpServer server;
	/**
	 * Copy-on-write because the server thread adds entries while the test thread reads them.
	 */
	List<String> requests = new CopyOnWriteArrayList<String>();
	XmlTimetableProvider provider = new XmlTimetableProvider();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			URI uri = ex.getRequestURI();
			requests.add(uri.getPath() + "?" + uri.getQuery());
			byte[] body = "<timetable/>".getBytes("ISO-8859-1");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// Every http request goes through the local server, whatever host the provider names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void queriesTheTrainNumberOnly() {
		// Only the number is sent: "IC 123" gives 123, "S-tog 15121" gives 15121, and "6023" is
		// sent unchanged.
		assertNotNull(provider.lookupTimetable("REGIONAL", "IC 123"));
		provider.lookupTimetable("REGIONAL", "6023");
		provider.lookupTimetable("STOG", "S-tog 15121");
		assertEquals(List.of(PATH + "train=123&type=REGIONAL", PATH + "train=6023&type=REGIONAL",
				PATH + "train=15121&type=STOG"), requests);
	}

	@Test
	public void cachesByTypeAndTrainForAMinute() {
		provider.lookupTimetable("REGIONAL", "IC 123");
		// At 59 s the entry is still served from the cache.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertNotNull(provider.lookupTimetable("REGIONAL", "IC 123"));
		assertEquals(1, requests.size());
		// The same train under another type is a separate cache key, so it makes a second request.
		provider.lookupTimetable("STOG", "IC 123");
		assertEquals(2, requests.size());
		// 61 s in all is past the minute, so the next lookup makes a third request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		provider.lookupTimetable("REGIONAL", "IC 123");
		assertEquals(3, requests.size());
	}
}
