/*
 * Stand-in for the received-fax service that RFaxReceiver polls; not the real service.
 * It serves one account's received faxes, read at its start from a folder: <folder>/list.txt holds
 * one fax a line, SEQ|RFaxNumber|ReceiveDate|ReceiveSEQ|ReceivePage|SenderName|SenderNumber|FileName,
 * and <folder>/<RFaxNumber>/<file> the documents.
 *   POST /Linkage/RFax/RFax_Module.php  Action=List, or Action=DataRead with SEQ, RFaxNumber, Action_Del=Y
 *   GET  /Module/RFax/Docs/<RFaxNumber>/<file>
 * Start: java stubs/RFaxServer.java <port> <UserID> <UserPW> <folder>
 */
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RFaxServer {
	public static final String MODULE_PATH = "/Linkage/RFax/RFax_Module.php";
	public static final String DOCS_PATH = "/Module/RFax/Docs/";
	static final Charset EUC_KR = Charset.forName("EUC-KR");

	public static HttpServer start(int port, String userID, String userPW, Path folder) throws IOException {
		List<String> faxes = new CopyOnWriteArrayList<String>();
		for (String line : Files.readAllLines(folder.resolve("list.txt"), EUC_KR)) {
			if (!line.isBlank()) {
				faxes.add(line.trim());
			}
		}

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(MODULE_PATH, exchange -> {
			Map<String, String> form = new HashMap<String, String>();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			for (String pair : body.split("&")) {
				String[] nameValue = pair.split("=", 2);
				if (nameValue.length == 2) {
					form.put(URLDecoder.decode(nameValue[0], EUC_KR), URLDecoder.decode(nameValue[1], EUC_KR));
				}
			}

			String answer;
			if (!exchange.getRequestMethod().equals("POST")) {
				answer = "ERROR:Request";
			} else if (!userID.equals(form.get("UserID")) || !userPW.equals(form.get("UserPW"))) {
				answer = "ERROR:User 1";
			} else if ("List".equals(form.get("Action"))) {
				StringBuilder list = new StringBuilder();
				for (String fax : faxes) {
					list.append(fax).append("\n");
				}
				answer = list.toString();
			} else if ("DataRead".equals(form.get("Action")) && "Y".equals(form.get("Action_Del"))
					&& faxes.removeIf(fax -> fax.startsWith(form.get("SEQ") + "|" + form.get("RFaxNumber") + "|"))) {
				answer = "OK";
			} else {
				answer = "ERROR:Request";
			}
			send(exchange, 200, answer.getBytes(EUC_KR));
		});
		server.createContext(DOCS_PATH, exchange -> {
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(DOCS_PATH.length()));
			if (Files.isRegularFile(file)) {
				send(exchange, 200, Files.readAllBytes(file));
			} else {
				send(exchange, 404, new byte[0]);
			}
		});
		server.start();
		return server;
	}

	static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], Path.of(args[3]));
		System.out.println("RFax service stand-in on http://127.0.0.1:" + server.getAddress().getPort() + MODULE_PATH);
	}
}
