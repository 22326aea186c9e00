// Stand-in for the iSchool DSA host (not to be had): serves one service class over HTTP on localhost,
// POST /<method> with the request content as XML body.
package ischool.dsa;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;

public class Server {
	/** args: service class 名稱、port。 */
	public static void main(String[] args) throws Exception {
		Class<?> type = Class.forName(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
		server.createContext("/", exchange -> {
			int status = 200;
			String body;
			try {
				// 每個 request 一個新的 service。
				DocumentService service = (DocumentService) type.getDeclaredConstructor().newInstance();
				service.request.setContent(XmlHelper.parse(exchange.getRequestBody()));
				try {
					type.getMethod(exchange.getRequestURI().getPath().substring(1)).invoke(service);
				} catch (InvocationTargetException ex) {
					throw ex.getCause();
				}
				body = XmlHelper.convertToString(service.response.getContent());
			} catch (DSAServiceException ex) {
				status = 500;
				Element error = XmlUtil.createElement("Error");
				error.setAttribute("Code", ex.getCode());
				error.setTextContent(ex.getMessage());
				body = XmlHelper.convertToString(error);
			} catch (Throwable ex) {
				status = 400;
				body = String.valueOf(ex);
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		System.out.println("serving " + args[0] + " on http://localhost:" + args[1] + "/");
	}
}
