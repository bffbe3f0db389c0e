/*
 * Stand-in for the STMS server, which cannot be reached here. It knows the orders in
 * stubs/server/orders.csv and answers the app's services from them, recording what it is sent:
 *   /stms/service/do.query.service         order look-up (form field indata)
 *   /stms/service/mk.edi.service           operation message (form field indata)
 *   /stms/services/receiptUpload.jws       SOAP receiptUpload(USERNAME, PASSWORD, CONTENT)
 *   /app-stms/service/app.interface.service multipart photo upload
 * Run: java stubs/server/standin/StmsServer.java [port] [orders file]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class StmsServer {
	/** An operation that mk.edi.service recorded against an order. */
	public static final class Operation {
		public final String operation, orderId, time, operator;

		Operation(String operation, String orderId, String time, String operator) {
			this.operation = operation;
			this.orderId = orderId;
			this.time = time;
			this.operator = operator;
		}

		@Override
		public String toString() {
			return operation + " " + orderId + " by " + operator + " at " + time;
		}
	}

	/** A photo that app.interface.service stored for an order. */
	public static final class Photo {
		public final String type, consignorCode;
		public final byte[] bytes;

		Photo(String type, String consignorCode, byte[] bytes) {
			this.type = type;
			this.consignorCode = consignorCode;
			this.bytes = bytes;
		}
	}

	private final Map<String, String[]> orders = new LinkedHashMap<>();
	public final List<Operation> operations = Collections.synchronizedList(new ArrayList<>());
	public final Map<String, String> receipts = Collections.synchronizedMap(new LinkedHashMap<>());
	public final Map<String, Photo> photos = Collections.synchronizedMap(new LinkedHashMap<>());
	private final HttpServer server;

	public StmsServer(int port, String ordersFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(ordersFile), StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				String[] order = line.split(",", -1);
				orders.put(order[0], order);
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/stms/service/do.query.service", this::query);
		server.createContext("/stms/service/mk.edi.service", this::operation);
		server.createContext("/stms/services/receiptUpload.jws", this::receipt);
		server.createContext("/app-stms/service/app.interface.service", this::photo);
		server.start();
	}

	/** The known order's columns: id, code, shipper, destination city, receiver; null if unknown. */
	public String[] order(String id) {
		return orders.get(id);
	}

	public void stop() {
		server.stop(0);
	}

	private void query(HttpExchange exchange) throws IOException {
		Element params = xml(form(exchange).get("indata"));
		if (params == null) {
			answer(exchange, 400, "text/xml", "<XML><ERROR>unreadable request</ERROR></XML>");
			return;
		}
		String[] order = orders.get(text(params, "ORDER_ID"));
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><XML>");
		if (order != null) {
			body.append("<ORDER>");
			String[] tags = { "ORDERID", "ORDERCODE", "SHIPPER", "TOLOCATION", "TORECEIVER" };
			for (int i = 0; i < tags.length; i++) {
				body.append('<').append(tags[i]).append('>').append(escape(order[i]))
						.append("</").append(tags[i]).append('>');
			}
			body.append("</ORDER>");
		}
		answer(exchange, 200, "text/xml", body.append("</XML>").toString());
	}

	private void operation(HttpExchange exchange) throws IOException {
		Element message = xml(form(exchange).get("indata"));
		Element detail = message == null ? null : xml(text(message, "MESSAGEDETAIL"));
		String id = detail == null ? null : text(detail, "ID");
		if (id == null || text(detail, "OPERATION") == null) {
			answer(exchange, 400, "text/xml", "<XML><RESULT>unreadable message</RESULT></XML>");
		} else if (!orders.containsKey(id)) {
			answer(exchange, 404, "text/xml", "<XML><RESULT>unknown order</RESULT></XML>");
		} else {
			Operation done = new Operation(text(detail, "OPERATION"), id,
					text(detail, "OPERATION_TIME"), text(detail, "OPERATOR"));
			operations.add(done);
			System.out.println("recorded " + done);
			answer(exchange, 200, "text/xml", "<XML><RESULT>" + escape(done.toString()) + "</RESULT></XML>");
		}
	}

	private void receipt(HttpExchange exchange) throws IOException {
		Element envelope = xml(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String user = envelope == null ? null : text(envelope, "USERNAME");
		String content = envelope == null ? null : text(envelope, "CONTENT");
		String env = "<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Body>";
		if (user == null || content == null || text(envelope, "PASSWORD") == null) {
			answer(exchange, 500, "text/xml", env + "<v:Fault><faultcode>v:Client</faultcode>"
					+ "<faultstring>USERNAME, PASSWORD and CONTENT are required</faultstring></v:Fault></v:Body></v:Envelope>");
			return;
		}
		receipts.put(user, content);
		System.out.println("stored receipt of " + user + ": " + content);
		answer(exchange, 200, "text/xml", env + "<receiptUploadResponse><receiptUploadReturn>stored "
				+ content.length() + " characters for " + escape(user)
				+ "</receiptUploadReturn></receiptUploadResponse></v:Body></v:Envelope>");
	}

	private void photo(HttpExchange exchange) throws IOException {
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		int at = contentType.indexOf("boundary=");
		Map<String, byte[]> parts = at < 0 ? Collections.emptyMap()
				: multipart(exchange.getRequestBody().readAllBytes(),
						contentType.substring(at + 9).split(";")[0].replace("\"", "").trim());
		byte[] file = parts.get("file");
		if (file == null || file.length == 0) {
			answer(exchange, 200, "application/json", "{\"result\":\"error\",\"message\":\"no file\"}");
			return;
		}
		String order = string(parts.get("orderCode")), type = string(parts.get("type"));
		photos.put(order, new Photo(type, string(parts.get("consignorCode")), file));
		System.out.println("stored " + file.length + " bytes of " + type + " for " + order);
		answer(exchange, 200, "application/json", "{\"result\":\"success\",\"orderCode\":\"" + json(order)
				+ "\",\"type\":\"" + json(type) + "\",\"bytes\":" + file.length + "}");
	}

	/** The parts of a multipart/form-data body by their field names. */
	private static Map<String, byte[]> multipart(byte[] body, String boundary) {
		Map<String, byte[]> parts = new LinkedHashMap<>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, headersStart);
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			if (next < 0 || headersEnd < 0 || headersEnd > next) {
				break;
			}
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			int name = headers.indexOf("name=\"");
			if (name >= 0) {
				parts.put(headers.substring(name + 6, headers.indexOf('"', name + 6)),
						Arrays.copyOfRange(body, headersEnd + 4, next - 2));
			}
			start = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new LinkedHashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	/** The document element of an XML text (leading blanks allowed), or null if it is not XML. */
	private static Element xml(String text) {
		if (text == null) {
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document document = factory.newDocumentBuilder()
					.parse(new ByteArrayInputStream(text.trim().getBytes(StandardCharsets.UTF_8)));
			return document.getDocumentElement();
		} catch (Exception e) {
			return null;
		}
	}

	/** The trimmed text of the first element of that local name under root, or null. */
	private static String text(Element root, String name) {
		NodeList found = root.getElementsByTagNameNS("*", name);
		return found.getLength() == 0 ? null : found.item(0).getTextContent().trim();
	}

	private static String string(byte[] part) {
		return part == null ? null : new String(part, StandardCharsets.UTF_8);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String json(String s) {
		return String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + ";charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7786;
		StmsServer stms = new StmsServer(port, args.length > 1 ? args[1] : "stubs/server/orders.csv");
		System.out.println("STMS server stand-in on 127.0.0.1:" + port + ", orders " + stms.orders.keySet());
	}
}
