package com.mirero.articlereader;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Test helper: a small HTTP server on 127.0.0.1 that serves the pages a test puts in it, so the
 * app's own fetch code runs against real responses.
 */
public final class PageServer implements AutoCloseable {
    private final HttpServer mServer;
    private final Map<String, byte[]> mPages = new HashMap<>();
    private final Map<String, String> mTypes = new HashMap<>();

    public PageServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            byte[] body = mPages.get(exchange.getRequestURI().getPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", mTypes.get(exchange.getRequestURI().getPath()));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        mServer.start();
    }

    /** Serves the bytes at path with the content type; returns the page's full URL. */
    public String put(String path, String contentType, byte[] body) {
        mPages.put(path, body);
        mTypes.put(path, contentType);
        return url(path);
    }

    public String putHtml(String path, String html) {
        return put(path, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** An article page: a title and enough paragraphs that the reader takes it for an article. */
    public String putArticle(String path, String title) {
        StringBuilder paragraphs = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            paragraphs.append("<p>Paragraph ").append(i + 1).append(" of ").append(title)
                    .append(". The quick brown fox jumps over the lazy dog, and the reader keeps")
                    .append(" reading this long paragraph of text until it ends here.</p>");
        }
        return putHtml(path, "<html><head><title>" + title + "</title></head><body><nav>Home</nav>"
                + "<article><h1>" + title + "</h1>" + paragraphs + "</article></body></html>");
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
