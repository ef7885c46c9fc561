// Stand-in for the license server that BradetorSignedLicenseManager posts to: it always refuses,
// answering every request with HTTP 403 and no unlock code. The tests and the start reach it as
// license.example through the JVM's hosts file (stubs/licenseserver/hosts).
package licenseserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class RefusingLicenseServer {
	private static HttpServer server;

	/** Starts the server on 127.0.0.1:80 once for the whole JVM. */
	public static synchronized void start() throws IOException {
		if (server != null) return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
		});
		server.start();
	}
}
