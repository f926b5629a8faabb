// Stand-in for the panic and POI SOAP services (stubs/, see README).
package servicestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the two SOAP services the app calls (the panic service and the POI service), which
 * can't be had here. SOAP 1.1 on this machine, namespace http://tempuri.org/. It works on the data
 * files beside it: members.txt (one registered phone number a line) and pois.csv
 * (category;name;address;latitude;longitude). Panics are kept in memory while it runs.
 *
 * Start: java stubs/server/servicestub/ServiceStub.java [port [data folder]]
 */
public class ServiceStub {
	private static final String NS = "http://tempuri.org/";
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private final Set<String> members = new TreeSet<String>();
	private final List<String> pois;
	/** Open panics: reference to the member's phone number. */
	public final Map<String, String> openPanics = new ConcurrentHashMap<String, String>();
	private final HttpServer server;

	public ServiceStub(int port, File data) throws IOException {
		for (String line : Files.readAllLines(new File(data, "members.txt").toPath()))
			if (line.trim().length() > 0)
				members.add(line.trim());
		pois = Files.readAllLines(new File(data, "pois.csv").toPath());

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/PanicService.svc", new Service(NS + "IPanicService/"));
		server.createContext("/PoiStub.PoiServiceStub.svc", new Service(NS + "IServiceStub/"));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		new ServiceStub(port, new File(args.length > 1 ? args[1] : "stubs/server"));
		System.out.println("Service stand-in on http://127.0.0.1:" + port + "/");
	}

	private class Service implements HttpHandler {
		private final String action;

		Service(String action) {
			this.action = action;
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			String reply;
			int status = 200;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Element body = child(factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement(), "Body");
				Element call = child(body, null);
				Map<String, String> params = new HashMap<String, String>();
				for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
					if (n instanceof Element)
						params.put(n.getLocalName(), n.getTextContent());

				String soapAction = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
				if (!NS.equals(call.getNamespaceURI()) || !soapAction.equals(action + call.getLocalName()))
					throw new IllegalArgumentException("Unknown action " + soapAction);
				reply = answer(call.getLocalName(), params);
			} catch (Exception e) {
				status = 500;
				reply = "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
						+ "</faultstring></s:Fault>";
			}
			byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + ENV + "\"><s:Body>"
					+ reply + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(status, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}

		private String answer(String method, Map<String, String> p) {
			Map<String, String> result = new LinkedHashMap<String, String>();
			if (action.endsWith("IPanicService/") && method.equals("IsARegisteredUser")) {
				return response(method, String.valueOf(members.contains(p.get("msisdn"))));
			} else if (action.endsWith("IPanicService/") && method.equals("SendPanic")) {
				if (!members.contains(p.get("msisdn")))
					throw new IllegalArgumentException("Not a member: " + p.get("msisdn"));
				String reference = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
				openPanics.put(reference, p.get("msisdn"));
				result.put("PanicReference", reference);
				boolean noPosition = Double.parseDouble(p.get("lat")) == 0 && Double.parseDouble(p.get("lon")) == 0;
				result.put("MessageOptional", noPosition ? null
						: p.get("panicType") + " help requested at " + p.get("lat") + ", " + p.get("lon") + ".");
			} else if (action.endsWith("IPanicService/") && method.equals("CancelPanic")) {
				String reference = p.get("panicReference");
				if (!String.valueOf(p.get("msisdn")).equals(openPanics.get(reference)))
					throw new IllegalArgumentException("No open panic " + reference);
				openPanics.remove(reference);
				result.put("PanicReference", reference);
			} else if (action.endsWith("IServiceStub/") && method.equals("GetPOIByCategory")) {
				StringBuilder found = new StringBuilder();
				for (String line : pois) {
					String[] poi = line.split(";");
					if (poi.length == 5 && poi[0].equals(p.get("Category"))
							&& km(p.get("latitude"), p.get("longitude"), poi[3], poi[4]) <= Double.parseDouble(p.get("radius")))
						found.append("<POI><Name>").append(escape(poi[1])).append("</Name><Address>").append(escape(poi[2]))
								.append("</Address><Latitude>").append(poi[3]).append("</Latitude><Longitude>").append(poi[4])
								.append("</Longitude></POI>");
				}
				return response(method, found.toString());
			} else {
				throw new IllegalArgumentException("Unknown method " + method);
			}
			StringBuilder fields = new StringBuilder();
			for (Map.Entry<String, String> field : result.entrySet())
				fields.append(field.getValue() == null
						? "<" + field.getKey() + " xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" i:nil=\"true\"/>"
						: "<" + field.getKey() + ">" + escape(field.getValue()) + "</" + field.getKey() + ">");
			return response(method, fields.toString());
		}
	}

	private static String response(String method, String result) {
		return "<" + method + "Response xmlns=\"" + NS + "\"><" + method + "Result>" + result + "</" + method + "Result></"
				+ method + "Response>";
	}

	/** First child element, of that local name when one is given. */
	private static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (name == null || name.equals(n.getLocalName())))
				return (Element) n;
		throw new IllegalArgumentException("No " + (name == null ? "element" : name) + " in " + parent.getLocalName());
	}

	/** Great-circle distance in kilometres. */
	private static double km(String lat1, String lon1, String lat2, String lon2) {
		double a1 = Math.toRadians(Double.parseDouble(lat1)), a2 = Math.toRadians(Double.parseDouble(lat2));
		double dLat = a2 - a1, dLon = Math.toRadians(Double.parseDouble(lon2) - Double.parseDouble(lon1));
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(a1) * Math.cos(a2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
