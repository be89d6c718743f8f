/*
 * Loads faxian-goods.json from the classpath once per start() into one JSONObject, which the
 * single handler on "/" reads for every request. The handler picks its answer by path alone. For
 * goods, it counts only those of the asked category and keeps those whose running index falls in
 * page N. stop() closes the server at once and clears it, so start() can bind the port again.
 */
package com.belrenex.screenshort.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the goods server that FaxianActivity reads (http://demo-server.example:65525/fliao_web/...),
 * which can't be had: a small HTTP server on loopback port 65525 answering from its data file faxian-goods.json.
 * GET /fliao_web/tbGoods/getTBGameGoodsTypeList: the categories (favorites_id, favorites_title) as a JSON array.
 * GET /fliao_web/tbGoods/getTBGameGoodsList?pageNo=N&favorites_id=F: page N (from 1, PAGE_SIZE goods a page)
 * of the goods of category F (title, zk_final_price, click_url) as a JSON array. Any other path: 404.
 * Tests call start()/stop(); run alone with main().
 */
public class GoodsServer {

    public static final int PORT = 65525;
    public static final int PAGE_SIZE = 6;
    private static HttpServer server;

    public static void main(String[] args) throws IOException, JSONException {
        start();
        System.out.println("goods server on 127.0.0.1:" + PORT);
    }

    public static synchronized void start() throws IOException, JSONException {
        final JSONObject data = new JSONObject(readData());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/fliao_web/tbGoods/getTBGameGoodsTypeList")) {
                    send(exchange, 200, data.optJSONArray("categories").toString());
                } else if (path.equals("/fliao_web/tbGoods/getTBGameGoodsList")) {
                    String query = exchange.getRequestURI().getQuery();
                    int pageNo = Integer.parseInt(param(query, "pageNo"));
                    long favoritesId = Long.parseLong(param(query, "favorites_id"));
                    JSONArray goods = data.optJSONArray("goods");
                    JSONArray page = new JSONArray();
                    int index = 0;
                    for (int i = 0; i < goods.length(); i++) {
                        JSONObject good = goods.optJSONObject(i);
                        if (good.optLong("favorites_id") == favoritesId) {
                            if (index / PAGE_SIZE == pageNo - 1) {
                                page.put(good);
                            }
                            index++;
                        }
                    }
                    send(exchange, 200, page.toString());
                } else {
                    send(exchange, 404, "not found");
                }
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/json; charset=utf-8" : "text/plain");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String readData() throws IOException {
        InputStream in = GoodsServer.class.getResourceAsStream("/faxian-goods.json");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
