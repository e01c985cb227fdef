// Stand-in for the app's check server and the ad API, reached as an HTTP proxy.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StandInServer {
    private final HttpServer server;
    private volatile String check = "status=0";
    private volatile int adStatus = 200;
    private volatile String adBody = "{\"result\":\"ok\"}";

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** port 0 = any free port */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** the check answer: "status=0" (default), "status=1" or "reg" */
    public void setCheck(String answer) {
        check = answer;
    }

    public void setAd(int status, String body) {
        adStatus = status;
        adBody = body;
    }

    // Requests come as a proxy gets them (absolute URIs); only the path counts.
    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if ( path.equals("/docomo/check") ) {
            reply(ex, 200, check);
        } else if ( path.startsWith("/adfurikun/") ) {
            reply(ex, adStatus, adBody);
        } else {
            reply(ex, 404, "not found");
        }
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, b.length);
        try ( OutputStream out = ex.getResponseBody() ) {
            out.write(b);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server on 127.0.0.1:" + s.getPort());
        System.out.println("Point the app at it: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.getPort());
    }
}
