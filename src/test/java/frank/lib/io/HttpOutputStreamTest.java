/*
 * Runs an in-process HTTP server on a free loopback port and checks that HttpOutputStream delivers
 * what is written to it as the body of a POST, whether the stream is built directly or returned by
 * IoLib.getOutputStream. The handler records the method and body of each request in a list that is
 * safe for its server threads. The test also expects null and one listener report when nothing
 * listens on the port, and null for an ftp URL.
 */
package frank.lib.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import frank.lib.IoLib;
import frank.lib.SimpleExceptionListener;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class HttpOutputStreamTest {

    @Test
    void postsWhatIsWrittenToAnHttpServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> received = new CopyOnWriteArrayList<>();
        server.createContext("/in", exchange -> {
            received.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes()));
            // The response length 2 matches the "ok" body written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/in");
            OutputStream out = new HttpOutputStream(url);
            out.write("direct".getBytes());
            out.close();
            // A second close must send nothing more: the list holds exactly two requests
            // afterwards.
            out.close();

            IoLib io = new IoLib();
            OutputStream viaIoLib = io.getOutputStream((Object) url, true);
            assertInstanceOf(HttpOutputStream.class, viaIoLib);
            viaIoLib.write("through IoLib".getBytes());
            // closeAll closes the streams IoLib handed out, and the check right after expects the
            // second body to have arrived by then.
            io.closeAll();
            assertEquals(List.of("POST direct", "POST through IoLib"), received);

            SimpleExceptionListener listener = new SimpleExceptionListener();
            // Opening and closing a socket yields a port on which nothing listens, so the
            // connection is refused.
            ServerSocket closed = new ServerSocket(0);
            closed.close();
            assertNull(new IoLib(listener).getOutputStream(new URL("http://127.0.0.1:" + closed.getLocalPort() + "/"), true));
            assertEquals(1, listener.N());
            assertNull(io.getOutputStream(new URL("ftp://127.0.0.1/x"), true));
        } finally {
            server.stop(0);
        }
    }
}
