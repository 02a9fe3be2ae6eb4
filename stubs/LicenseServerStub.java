// Stand-in for the licence server that the app registers with: it always refuses (403), so the
// licence check stays in force.
// Run: java stubs/LicenseServerStub.java PORT

package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LicenseServerStub {
    private final HttpServer server;

    public LicenseServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> 403");
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        LicenseServerStub stub = new LicenseServerStub(Integer.parseInt(args[0]));
        stub.start();
        System.out.println("Licence server stub on http://127.0.0.1:" + stub.getPort() + " (always refuses)");
    }
}
