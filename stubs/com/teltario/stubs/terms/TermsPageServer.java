// Stand-in for the vendor's web site that serves the terms of use and privacy pages
// (www.vendor.example / www.vendor-cn.example), which can't be reached here. A small HTTP server on
// this machine: PUT stores a page under its path, GET returns it, HEAD answers 200 for a stored
// page and 404 for any other path. The settings' KEY_TERMS_HOST points the gallery at it.
package com.teltario.stubs.terms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TermsPageServer {
    private final HttpServer mServer;
    private final Map<String, byte[]> mPages = new ConcurrentHashMap<>();

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public TermsPageServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mServer.start();
    }

    /** Scheme, host and port, the value for the gallery's terms host setting. */
    public String getHost() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            if ("PUT".equals(method)) {
                mPages.put(path, readAll(exchange.getRequestBody()));
                exchange.sendResponseHeaders(201, -1);
                return;
            }
            byte[] page = mPages.get(path);
            if (page == null) {
                exchange.sendResponseHeaders(404, -1);
            } else if ("HEAD".equals(method)) {
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, -1);
            } else if ("GET".equals(method)) {
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, page.length);
                OutputStream out = exchange.getResponseBody();
                out.write(page);
                out.close();
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the server: TermsPageServer PORT [PATH FILE]... stores each file under its path. */
    public static void main(String[] args) throws IOException {
        TermsPageServer server = new TermsPageServer(Integer.parseInt(args[0]));
        for (int i = 1; i + 1 < args.length; i += 2) {
            server.mPages.put(args[i], java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(args[i + 1])));
        }
        System.out.println("terms pages at " + server.getHost());
    }
}
