// Stand-in for the servers that MoveTracker calls and that can't be had here: the position
// server (/geo_rbl/jsp/PosWrite7.jsp) and the route search service (/api.do, /download.do).
// stubs/hosts points their host names at this machine.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StubServer {
	static final long ALIVE_MILLIS = 5 * 60 * 1000;

	/** Last position of each send key: latitude, longitude and the time it came in. */
	public final Map<String, String[]> positions = new ConcurrentHashMap<>();
	private final HttpServer server;
	private final File gpxFolder;

	public StubServer(int port, File gpxFolder) throws IOException {
		this.gpxFolder = gpxFolder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/geo_rbl/jsp/PosWrite7.jsp", this::posWrite);
		server.createContext("/api.do", this::searchTracks);
		server.createContext("/download.do", this::download);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new StubServer(80, new File(args.length > 0 ? args[0] : "."));
		System.out.println("stub servers listening on port 80");
	}

	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void posWrite(HttpExchange exchange) throws IOException {
		Map<String, String> params = query(exchange);
		String key = params.get("sendkey");
		StringBuilder page = new StringBuilder();
		if (key == null || key.isEmpty()) {
			page.append("Wrong sendkey\n");
		} else {
			long now = System.currentTimeMillis();
			positions.put(key, new String[] { params.get("lat"), params.get("lon"), String.valueOf(now) });
			page.append("OK!\n");
			for (Map.Entry<String, String[]> e : positions.entrySet()) {
				if (!e.getKey().equals(key)) {
					String[] p = e.getValue();
					boolean alive = now - Long.parseLong(p[2]) <= ALIVE_MILLIS;
					page.append("0;" + e.getKey() + ";" + p[0] + ";" + p[1] + ";" + (alive ? 1 : 0) + "\n");
				}
			}
		}
		answer(exchange, "text/plain", page.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A GPX file's points (latitude, longitude, elevation), its first name and its type. */
	static class Gpx {
		List<double[]> points = new ArrayList<>();
		String name;
		String type;

		Gpx(File file) throws Exception {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(file);
			NodeList trkpts = doc.getElementsByTagName("trkpt");
			for (int i = 0; i < trkpts.getLength(); i++) {
				Element p = (Element) trkpts.item(i);
				NodeList ele = p.getElementsByTagName("ele");
				points.add(new double[] { Double.parseDouble(p.getAttribute("lat")), Double.parseDouble(p.getAttribute("lon")),
						ele.getLength() > 0 ? Double.parseDouble(ele.item(0).getTextContent().trim()) : Double.NaN });
			}
			name = text(doc, "name", file.getName().replaceFirst("\\.gpx$", ""));
			type = text(doc, "type", null);
		}

		static String text(Document doc, String tag, String fallback) {
			NodeList nodes = doc.getElementsByTagName(tag);
			return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : fallback;
		}
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	private File[] gpxFiles() {
		File[] files = gpxFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".gpx"));
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	private void searchTracks(HttpExchange exchange) throws IOException {
		Map<String, String> params = query(exchange);
		double lat = Double.parseDouble(params.getOrDefault("lat", "0"));
		double lon = Double.parseDouble(params.getOrDefault("lon", "0"));
		double perimeter = Double.parseDouble(params.getOrDefault("perimeter", "20")) * 1000;
		int limit = Integer.parseInt(params.getOrDefault("limit", "20"));
		List<String> types = Arrays.asList(params.getOrDefault("trackTypes", "").split(","));
		String host = exchange.getRequestHeaders().getFirst("Host");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpsies><tracks>\n");
		int found = 0;
		for (File file : gpxFiles()) {
			Gpx gpx;
			try {
				gpx = new Gpx(file);
			} catch (Exception e) {
				continue;
			}
			if (found >= limit || gpx.points.isEmpty()
					|| distance(lat, lon, gpx.points.get(0)[0], gpx.points.get(0)[1]) > perimeter
					|| (gpx.type != null && !types.contains(gpx.type))) {
				continue;
			}
			double length = 0;
			double ascent = 0;
			for (int i = 1; i < gpx.points.size(); i++) {
				double[] a = gpx.points.get(i - 1);
				double[] b = gpx.points.get(i);
				length += distance(a[0], a[1], b[0], b[1]);
				if (b[2] > a[2]) {
					ascent += b[2] - a[2];
				}
			}
			String link = "http://" + host + "/download.do?file=" + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8);
			xml.append("<track><title>" + escape(gpx.name) + "</title><downloadLink>" + escape(link) + "</downloadLink>"
					+ "<trackLengthM>" + Math.round(length) + "</trackLengthM><countTrackpoints>" + gpx.points.size()
					+ "</countTrackpoints><totalAscentM>" + Math.round(ascent) + "</totalAscentM></track>\n");
			found++;
		}
		xml.append("</tracks></gpsies>\n");
		answer(exchange, "text/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private void download(HttpExchange exchange) throws IOException {
		Map<String, String> params = query(exchange);
		File file = null;
		for (File f : gpxFiles()) {
			if (f.getName().equals(params.get("file"))) {
				file = f;
			}
		}
		if (file == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String max = params.get("maxTrackpoints");
		if (max == null) {
			answer(exchange, "application/gpx+xml", Files.readAllBytes(file.toPath()));
			return;
		}
		List<double[]> points;
		try {
			points = new Gpx(file).points;
		} catch (Exception e) {
			throw new IOException(e);
		}
		// keep at most max points, spread evenly from the first to the last
		int keep = Math.max(1, Math.min(points.size(), Integer.parseInt(max)));
		StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\"><trk><trkseg>\n");
		for (int k = 0; k < keep; k++) {
			double[] p = points.get(keep == 1 ? 0 : (int) Math.round(k * (points.size() - 1) / (double) (keep - 1)));
			gpx.append("<trkpt lat=\"" + p[0] + "\" lon=\"" + p[1] + "\">"
					+ (Double.isNaN(p[2]) ? "" : "<ele>" + p[2] + "</ele>") + "</trkpt>\n");
		}
		gpx.append("</trkseg></trk></gpx>\n");
		answer(exchange, "application/gpx+xml", gpx.toString().getBytes(StandardCharsets.UTF_8));
	}
}
