/*
 * Stand-in for the ID server, which is the maker's own and can't be had here. JDK only. It
 * answers the two requests that this SDK sends, in a SOAP 1.1 envelope:
 * - GetReportRQ for GET_OCR_TEMPLATES: the templates file, read on each request, as one row;
 * - ThirdPartyFormUpdateRQ: decodes the proof of address with the request's FormKey and keeps
 *   the request as <FormKey>.xml and the proof's bytes as <FormKey>.proof in its folder.
 * Start: java stubs/idserver/IdServerStub.java PORT TEMPLATES_FILE FOLDER
 */
package idserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class IdServerStub {
	private final Path templates;
	private final Path folder;

	private IdServerStub(Path templates, Path folder) {
		this.templates = templates;
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]));
		System.out.println("ID server stand-in on port " + server.getAddress().getPort() + ", keeping requests in " + args[2]);
	}

	/** Listens on this machine's loopback; port 0 takes a free port, and the address tells which. */
	public static HttpServer start(int port, Path templates, Path folder) throws IOException {
		Files.createDirectories(folder);
		IdServerStub stub = new IdServerStub(templates, folder);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", stub::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String response;
		try {
			byte[] request = exchange.getRequestBody().readAllBytes();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request));
			if (doc.getElementsByTagNameNS("*", "GetReportRQ").getLength() > 0) {
				response = report(doc);
			} else if (doc.getElementsByTagNameNS("*", "ThirdPartyFormUpdateRQ").getLength() > 0) {
				response = formUpdate(doc, request);
			} else {
				response = "<Fault><Status>ERROR</Status><Message>Unknown request</Message></Fault>";
			}
		} catch (Exception e) {
			response = "<Fault><Status>ERROR</Status><Message>" + escape(String.valueOf(e)) + "</Message></Fault>";
		}
		byte[] body = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ response + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String report(Document doc) throws IOException {
		if (text(doc, "Login_Id").isEmpty() || text(doc, "Password").isEmpty()
				|| !"GET_OCR_TEMPLATES".equals(text(doc, "Report_Name"))) {
			return "<GetReportRS><Status>ERROR</Status><Message>Login failed or unknown report</Message></GetReportRS>";
		}
		String templateDefinitions = Base64.getEncoder().encodeToString(Files.readAllBytes(templates));
		return "<GetReportRS><Status>SUCCESS</Status><Field_Names>Id, TemplateDefinations</Field_Names>"
				+ "<Field_Values>1||" + templateDefinitions + "</Field_Values></GetReportRS>";
	}

	private String formUpdate(Document doc, byte[] request) throws IOException {
		String formKey = text(doc, "FormKey");
		if (!formKey.matches("[\\w-]+")) {
			return formStatus("ERROR", "FormKey missing or malformed", formKey);
		}
		byte[] proof;
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(formKey.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
			byte[] base64 = cipher.doFinal(Base64.getDecoder().decode(text(doc, "Proof_of_Address")));
			proof = Base64.getMimeDecoder().decode(base64);
		} catch (Exception e) {
			return formStatus("ERROR", "Proof_of_Address can't be decoded: " + e, formKey);
		}
		Files.write(folder.resolve(formKey + ".xml"), request);
		Files.write(folder.resolve(formKey + ".proof"), proof);
		return formStatus("SUCCESS", "Proof of address received", formKey);
	}

	private static String formStatus(String status, String message, String formKey) {
		return "<ThirdPartyFormUpdateRS><Status>" + status + "</Status><Message>" + escape(message)
				+ "</Message><FormKey>" + escape(formKey) + "</FormKey></ThirdPartyFormUpdateRS>";
	}

	private static String text(Document doc, String name) {
		NodeList nodes = doc.getElementsByTagNameNS("*", name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
