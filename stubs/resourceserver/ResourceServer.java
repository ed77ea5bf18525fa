/*
 * Stand-in for the game's resource server, which can't be had here: a small working server on the
 * JDK's HTTP server, on this machine's loopback address. GET /resource?app_id=..&code=.. answers
 * {"msg": "", "data": {"path": ..., "size": ...}} for the zip it serves, or a msg and no data for
 * an unknown app_id; GET /files/<name> serves that zip, honouring Range (206, and 416 past the end).
 */
package resourceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ResourceServer {

    private final HttpServer server;
    private final String appId;
    private final File zip;

    public ResourceServer(int port, String appId, File zip) throws IOException {
        this.appId = appId;
        this.zip = zip;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/resource", this::answerResource);
        server.createContext("/files/", this::serveZip);
        server.start();
    }

    /** The address to give the app as its resource server. */
    public String resourceUrl() {
        return address() + "/resource";
    }

    private String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answerResource(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        JSONObject answer = new JSONObject();
        try {
            if (query != null && ("&" + query + "&").contains("&app_id=" + appId + "&")) {
                answer.put("msg", "");
                answer.put("data", new JSONObject()
                        .put("path", address() + "/files/" + zip.getName())
                        .put("size", zip.length()));
            } else {
                answer.put("msg", "没有找到该游戏的资源");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveZip(HttpExchange exchange) throws IOException {
        long length = zip.length();
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            start = Long.parseLong(range.substring(6, range.indexOf('-')));
            if (start >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        exchange.sendResponseHeaders(range == null ? 200 : 206, length - start);
        try (RandomAccessFile in = new RandomAccessFile(zip, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        }
    }
}
