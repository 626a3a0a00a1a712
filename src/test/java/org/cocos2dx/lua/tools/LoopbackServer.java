/*
 * Lets tests see each request made by the code under test and serve fixed bytes for a path. The
 * handler runs on the server's own thread, so tests read requests with a timed poll, and each test
 * calls stop when done.
 */
package org.cocos2dx.lua.tools;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A JDK HttpServer on 127.0.0.1 that keeps each request as "METHOD path range=… body" and answers
 * with the bytes set for the path, else 404.
 */
class LoopbackServer {
    /**
     * Thread-safe queue because the handler adds from the server thread while tests poll from
     * theirs.
     */
    final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
    final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final HttpServer server;

    LoopbackServer() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is read fully before answering; a missing Range header is recorded as
            // range=null.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + " range=" + exchange.getRequestHeaders().getFirst("Range") + " " + body);
            byte[] file = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body; otherwise the exact byte count is
            // declared.
            exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            if (file != null) {
                exchange.getResponseBody().write(file);
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }
}
