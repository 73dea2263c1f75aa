// A stand-in for the TrainInfoService web service (and the app's version.txt and trace.php), which cannot be
// had here. It answers every request from its data file, stubs/server/traininfo-data.txt (read relative to
// the working directory, the repo root), and the clock. JDK only, one file.
// Run alone from the repo root: java stubs/server/TrainInfoService.java [port]
// The app reaches it as its HTTP proxy (http.proxyHost/http.proxyPort), so only the URI's path is routed on.
package dk.garriria.traininfo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrainInfoService {
	/** Every request as "path?rawquery" (or the path alone), in arrival order. */
	public static final List<String> requests = new CopyOnWriteArrayList<>();
	/** The body of each POST to /android/trace.php. */
	public static final List<String> traces = new CopyOnWriteArrayList<>();

	static final Path DATA = Path.of("stubs", "server", "traininfo-data.txt");
	static final Charset LATIN1 = StandardCharsets.ISO_8859_1;
	static final String XML = "text/xml; charset=ISO-8859-1";

	record Station(int id, String name, double lat, double lon, String types, String address, List<String> aliases) {}

	record Stop(Station station, String arrival, String departure) {
		// the time the train is at this stop (arrival, or departure on the first stop)
		String time() {
			return arrival != null ? arrival : departure;
		}
	}

	record Train(String number, String type, int updated, String status, String note, List<Stop> stops) {
		// the stop the train is at now: the last whose time is <= now
		int current(String now) {
			int at = 0;
			for (int i = 0; i < stops.size(); i++) {
				if (stops.get(i).time().compareTo(now) <= 0) {
					at = i;
				}
			}
			return at;
		}
	}

	record Metro(String line, int interval, String first, String last, List<Station> stations) {}

	// the parsed data file
	static final class Data {
		int version;
		final Map<Integer, Station> stations = new LinkedHashMap<>();
		final List<Train> trains = new ArrayList<>();
		final List<Metro> metros = new ArrayList<>();
		final Map<String, String> metroTexts = new HashMap<>();
		final Map<Integer, List<String>> notices = new HashMap<>();

		static Data load(Path file) throws IOException {
			Data d = new Data();
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				if (line.isBlank() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split(";", -1);
				switch (f[0]) {
				case "version" -> d.version = Integer.parseInt(f[1].trim());
				case "station" -> {
					List<String> aliases = new ArrayList<>();
					for (String a : f[7].split(",")) {
						if (!a.isBlank()) {
							aliases.add(a.trim());
						}
					}
					int id = Integer.parseInt(f[1]);
					d.stations.put(id, new Station(id, f[2], Double.parseDouble(f[3]), Double.parseDouble(f[4]), f[5], f[6], aliases));
				}
				case "train" -> {
					List<Stop> stops = new ArrayList<>();
					String[] s = f[6].trim().split(" +");
					for (int i = 0; i < s.length; i++) {
						String[] idTimes = s[i].split("@");
						String[] times = idTimes[1].split("-");
						String arr = times[0], dep = times.length > 1 ? times[1] : times[0];
						stops.add(new Stop(d.station(idTimes[0]), i == 0 ? null : arr, i == s.length - 1 ? null : dep));
					}
					d.trains.add(new Train(f[1], f[2], Integer.parseInt(f[3]), empty(f[4]), empty(f[5]), stops));
				}
				case "metro" -> {
					List<Station> served = new ArrayList<>();
					for (String id : f[5].split(",")) {
						served.add(d.station(id));
					}
					d.metros.add(new Metro(f[1], Integer.parseInt(f[2]), f[3], f[4], served));
				}
				case "metrotext" -> d.metroTexts.put(f[1], f[2]);
				case "notice" -> d.notices.computeIfAbsent(Integer.parseInt(f[1]), k -> new ArrayList<>()).add(f[2]);
				default -> throw new IOException("Unknown record in " + file + ": " + line);
				}
			}
			return d;
		}

		Station station(String id) throws IOException {
			Station s = stations.get(Integer.parseInt(id.trim()));
			if (s == null) {
				throw new IOException("Unknown station id in data: " + id);
			}
			return s;
		}
	}

	static String empty(String s) {
		return s == null || s.isBlank() ? null : s;
	}

	public static HttpServer start(int port) throws IOException {
		Data data = Data.load(DATA);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ex -> handle(ex, data));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("TrainInfoService stand-in listening on port " + server.getAddress().getPort());
	}

	static void handle(HttpExchange ex, Data d) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String path = uri.getPath(), query = uri.getRawQuery();
			requests.add(query == null ? path : path + "?" + query);
			Map<String, String> q = params(query);
			String now = LocalTime.now().toString().substring(0, 5);
			boolean post = "POST".equals(ex.getRequestMethod());
			switch (path) {
			case "/TrainInfoService/LocateStations" -> reply(ex, 200, XML, stations(d, q));
			case "/TrainInfoService/DepartureServlet" -> reply(ex, 200, XML, departures(d, q, now));
			case "/TrainInfoService/TimetableServlet" -> reply(ex, 200, XML, timetable(d, q, now));
			case "/TrainInfoService/MetroServlet" -> reply(ex, 200, XML, metro(d, q, LocalTime.now()));
			case "/android/traininfo/version.txt" -> reply(ex, 200, "text/plain; charset=ISO-8859-1", d.version + "\n");
			case "/android/trace.php" -> {
				if (!post) {
					reply(ex, 404, "text/plain", "Not found\n");
					break;
				}
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				System.out.println("trace.php: " + body);
				traces.add(body);
				reply(ex, 200, "text/plain", "OK");
			}
			default -> reply(ex, 404, "text/plain", "Not found\n");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", "Error: " + e + "\n");
		} finally {
			ex.close();
		}
	}

	static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(LATIN1);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	// query parameters, decoded as ISO-8859-1 (as the app encodes them)
	static Map<String, String> params(String rawQuery) {
		Map<String, String> q = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
				q.put(URLDecoder.decode(k, LATIN1), URLDecoder.decode(v, LATIN1));
			}
		}
		return q;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String el(String name, Object value) {
		return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
	}

	// the elements of a station, as StationEntry reads them
	static String stationBody(Station s, int dist) {
		StringBuilder b = new StringBuilder();
		b.append(el("id", s.id())).append(el("name", s.name())).append(el("latitude", s.lat())).append(el("longitude", s.lon()));
		b.append(el("regional", s.types().contains("R"))).append(el("strain", s.types().contains("S")));
		b.append(el("metro", s.types().contains("M"))).append(el("address", s.address())).append(el("calcdist", dist));
		b.append("<aliases length=\"").append(s.aliases().size()).append("\">");
		for (String a : s.aliases()) {
			b.append(el("string", a));
		}
		return b.append("</aliases>").toString();
	}

	// LocateStations: dump=1, latitude+longitude, name or list
	static String stations(Data d, Map<String, String> q) {
		Map<Station, Integer> found = new LinkedHashMap<>();
		if ("1".equals(q.get("dump"))) {
			d.stations.values().forEach(s -> found.put(s, 0));
		} else if (q.containsKey("latitude") && q.containsKey("longitude")) {
			double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
			d.stations.values().stream().sorted(Comparator.comparingDouble(s -> distance(lat, lon, s.lat(), s.lon()))).limit(8)
					.forEach(s -> found.put(s, (int) distance(lat, lon, s.lat(), s.lon())));
		} else if (q.containsKey("name")) {
			String name = q.get("name").toLowerCase();
			for (Station s : d.stations.values()) {
				String lower = s.name().toLowerCase();
				String intl = lower.replace("\u00e6", "ae").replace("\u00f8", "oe").replace("\u00e5", "aa");
				if (lower.startsWith(name) || intl.startsWith(name) || s.aliases().stream().anyMatch(a -> a.startsWith(name))) {
					found.put(s, 0);
				}
			}
		} else if (q.containsKey("list")) {
			List<String> ids = List.of(q.get("list").split(","));
			d.stations.values().stream().filter(s -> ids.contains(String.valueOf(s.id()))).forEach(s -> found.put(s, 0));
		}
		StringBuilder b = new StringBuilder(head()).append("<stations fuzzystrmatch=\"false\">");
		found.forEach((s, dist) -> b.append("<station>").append(stationBody(s, dist)).append("</station>"));
		return b.append("</stations>").toString();
	}

	// great-circle distance in metres
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// DepartureServlet: trains of a type leaving (arrival=0) or reaching (arrival=1) a station
	static String departures(Data d, Map<String, String> q, String now) {
		Station st = d.stations.get(parseInt(q.get("station")));
		if (st == null) {
			return head() + "<departureinfo station=\"\" arrival=\"false\" errorCode=\"1\"/>";
		}
		boolean arrival = "1".equals(q.get("arrival"));
		String type = q.get("type");
		record Row(String time, Train train) {}
		List<Row> rows = new ArrayList<>();
		for (Train t : d.trains) {
			if (type != null && !type.equalsIgnoreCase(t.type())) {
				continue;
			}
			for (Stop s : t.stops()) {
				String time = arrival ? s.arrival() : s.departure();
				if (s.station() == st && time != null) {
					rows.add(new Row(time, t));
				}
			}
		}
		rows.sort(Comparator.comparing(Row::time));
		StringBuilder b = new StringBuilder(head());
		b.append("<departureinfo station=\"").append(esc(st.name())).append("\" arrival=\"").append(arrival).append("\">");
		for (Row r : rows) {
			Train t = r.train();
			List<Stop> stops = t.stops();
			b.append("<train>").append(el("time", r.time())).append(el("destination", stops.get(stops.size() - 1).station().name()));
			b.append(el("origin", stops.get(0).station().name())).append(el("trainNumber", t.number())).append(el("type", t.type()));
			b.append(el("location", stops.get(t.current(now)).station().name())).append(el("updated", t.updated()));
			if (t.status() != null) {
				b.append(el("status", t.status()));
			}
			if (t.note() != null) {
				b.append(el("note", t.note()));
			}
			b.append("</train>");
		}
		for (String n : d.notices.getOrDefault(st.id(), List.of())) {
			b.append(el("string", n));
		}
		return b.append("</departureinfo>").toString();
	}

	// TimetableServlet: the stops of the train whose number ends in the word given
	static String timetable(Data d, Map<String, String> q, String now) {
		String number = q.getOrDefault("train", "").trim();
		Train train = d.trains.stream().filter(t -> t.number().endsWith(" " + number) || t.number().equals(number)).findFirst().orElse(null);
		if (train == null) {
			return head() + "<timetable/>";
		}
		StringBuilder b = new StringBuilder(head()).append("<timetable>");
		int current = train.current(now);
		for (int i = 0; i < train.stops().size(); i++) {
			Stop s = train.stops().get(i);
			b.append("<entry current=\"").append(i == current).append("\">").append(el("station", s.station().name()));
			if (s.arrival() != null) {
				b.append(el("arrival", s.arrival()));
			}
			if (s.departure() != null) {
				b.append(el("departure", s.departure()));
			}
			b.append(el("stationId", s.station().id()));
			b.append("<stationEntry>").append(stationBody(s.station(), 0)).append("</stationEntry></entry>");
		}
		return b.append("</timetable>").toString();
	}

	// MetroServlet: the next three departures of each metro line and direction at a station
	static String metro(Data d, Map<String, String> q, LocalTime time) {
		Station st = d.stations.get(parseInt(q.get("station")));
		StringBuilder plan = new StringBuilder("Dag-/aftendrift.");
		StringBuilder entries = new StringBuilder();
		int now = time.getHour() * 60 + time.getMinute();
		for (Metro m : d.metros) {
			plan.append(" ").append(m.line()).append(" kører hvert ").append(m.interval()).append(". minut mellem ");
			plan.append(m.first()).append(" og ").append(m.last()).append(".");
			int i = st == null ? -1 : m.stations().indexOf(st), n = m.stations().size();
			if (i < 0) {
				continue;
			}
			// trains leave the first terminus at whole multiples of the interval and take 2 minutes a stop
			String[][] directions = { { m.last(), String.valueOf(2 * i) }, { m.first(), String.valueOf(2 * (n - 1 - i) + 1) } };
			for (String[] dir : directions) {
				if (dir[0].equals(st.name())) {
					continue;
				}
				int wait = Math.floorMod(Integer.parseInt(dir[1]) - now, m.interval());
				String minutes = wait + " " + (wait + m.interval()) + " " + (wait + 2 * m.interval());
				entries.append("<entry>").append(el("metro", m.line())).append(el("destination", "Mod " + dir[0]));
				entries.append(el("minutes", minutes)).append("</entry>");
			}
		}
		String head = d.metroTexts.getOrDefault("head", "{station}").replace("{station}", st == null ? "" : st.name()).trim();
		return head() + "<metrodepatures>" + el("head", head) + el("plan", plan) + el("operations", d.metroTexts.getOrDefault("operations", ""))
				+ "<entries>" + entries + "</entries></metrodepatures>";
	}

	static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	static String head() {
		return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n";
	}
}
