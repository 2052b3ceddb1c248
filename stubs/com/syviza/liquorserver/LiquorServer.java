// Stand-in for the Liquor Server, the app's companion web service, which can't be had: one JDK
// HttpServer on port 80 that answers every .example host name the app calls, routing by path, and
// keeps its state in memory. A hosts file maps those names to 127.0.0.1 (see the README).
package com.syviza.liquorserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class LiquorServer {
    private static HttpServer server;
    /** Barcode to the name last stored for it. */
    private static final Map<String, String> barcodes = new HashMap<String, String>();
    /** Shared ratings, each the query of its share request. */
    private static final List<Map<String, String>> shared = new ArrayList<Map<String, String>>();
    /** Uploaded photos by file name. */
    private static final Map<String, byte[]> pics = new HashMap<String, byte[]>();
    /** Backups in the app's import format, by nickname and email. */
    private static final Map<String, String> backups = new HashMap<String, String>();

    /** Starts the server once; a server that another class loader started is used as it is. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        } catch (BindException e) {
            System.err.println("LiquorServer: port 80 is taken, using the server already there");
            return;
        }
        server.createContext("/", LiquorServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            query.putAll(parse(new String(body, StandardCharsets.UTF_8)));
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] reply;
        String type = "text/plain; charset=utf-8";
        synchronized (LiquorServer.class) {
            if (path.contains("/pics/")) {
                reply = pics.get(name);
                type = "image/jpeg";
            } else if (name.endsWith(".php") && !name.equals("export.php")) {
                reply = upload(contentType, body);
            } else {
                String text = route(path, name, query);
                if (text != null && text.startsWith("<html>")) {
                    type = "text/html; charset=utf-8";
                }
                reply = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
            }
        }
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private static String route(String path, String name, Map<String, String> query) {
        String code = query.getOrDefault("code", "");
        switch (name) {
            case "barcode":
                return barcodes.getOrDefault(code, "notfound");
            case "addBarcode":
                barcodes.put(code, query.getOrDefault("item", ""));
                return "success";
            case "share":
                shared.add(query);
                if (!code.equals("") && !code.equals("null")) {
                    barcodes.put(code, query.getOrDefault("name", ""));
                }
                return "success";
            case "export.php":
                backups.put(query.get("nickname") + "\n" + query.get("email"),
                        restoreData(query.getOrDefault("export", ""), query.getOrDefault("wishexport", "")));
                return "success";
            case "import":
                return importPage(query.getOrDefault("nickname", ""), query.getOrDefault("email", ""));
            case "onlineSearch":
                return page("Search results", search(query.getOrDefault("search", ""), query.getOrDefault("category", ""), code));
            case "history":
                return page("My shared ratings", byDevice(query.getOrDefault("key", "")));
            case "":
                if (path.endsWith("/a10/")) {
                    return page("Ratings shared by everybody", shared);
                }
        }
        return null;
    }

    /** Stores the file of a multipart upload under its base name. */
    private static byte[] upload(String contentType, byte[] body) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int file = text.indexOf("filename=\"");
        if (file < 0) {
            return null;
        }
        String fileName = text.substring(file + 10, text.indexOf('"', file + 10));
        fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
        int start = text.indexOf("\r\n\r\n", file) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        byte[] data = new byte[end - start];
        System.arraycopy(body, start, data, 0, data.length);
        pics.put(fileName, data);
        return "success".getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The app's import format from an export: "category,rating,name,note,barcode;…|name,note,barcode;…"
     * from the ratings rows (fields 3, 4, 1, 7, 8) and the wish list rows (fields 1, 7, 8). Only , ; and |
     * are dropped from the values, as the format cannot carry them; the page escapes the rest.
     */
    private static String restoreData(String export, String wishExport) {
        return rows(export, 22, new int[] {3, 4, 1, 7, 8}) + "|" + rows(wishExport, 9, new int[] {1, 7, 8});
    }

    private static String rows(String export, int fieldCount, int[] fields) {
        StringBuilder data = new StringBuilder();
        for (String row : export.split("\\|")) {
            String[] values = row.split("~", -1);
            if (values.length < fieldCount) {
                continue;
            }
            if (data.length() > 0) {
                data.append(';');
            }
            for (int i = 0; i < fields.length; i++) {
                data.append(i == 0 ? "" : ",").append(values[fields[i]].replaceAll("[,;|]", ""));
            }
        }
        return data.toString();
    }

    private static String importPage(String nickname, String email) {
        String data = backups.get(nickname + "\n" + email);
        if (data == null) {
            return "<html><body><p>No backup was found for " + html(nickname) + " with that email.</p></body></html>";
        }
        return "<html><body><p>Backup of " + html(nickname) + " found.</p><button onclick=\"pBridge.three("
                + js(data) + "," + js(nickname) + ")\">Import</button></body></html>";
    }

    private static List<Map<String, String>> search(String text, String category, String code) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        String lower = text.toLowerCase();
        for (Map<String, String> rating : shared) {
            boolean matches = (rating.getOrDefault("name", "") + "\n" + rating.getOrDefault("note", "")).toLowerCase().contains(lower)
                    && (category.equals("") || category.equals("0") || category.equals(rating.get("category")))
                    && (code.equals("") || code.equals(rating.get("code")));
            if (matches) {
                found.add(rating);
            }
        }
        return found;
    }

    private static List<Map<String, String>> byDevice(String guid) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (Map<String, String> rating : shared) {
            if (guid.equals(rating.get("guid"))) {
                found.add(rating);
            }
        }
        return found;
    }

    /** A page that lists shared ratings, each with a link that adds it to the wish list. */
    private static String page(String title, List<Map<String, String>> ratings) {
        StringBuilder page = new StringBuilder("<html><body><h3>" + html(title) + "</h3>");
        if (ratings.isEmpty()) {
            page.append("<p>No ratings found</p>");
        }
        for (Map<String, String> rating : ratings) {
            String name = rating.getOrDefault("name", "");
            page.append("<div><b>").append(html(name)).append("</b> by ").append(html(rating.getOrDefault("author", "")))
                    .append(", ").append(html(rating.getOrDefault("rating", "0"))).append(" stars<br>")
                    .append(html(rating.getOrDefault("note", ""))).append("<br><a href=\"#\" onclick=\"pBridge.two(")
                    .append(js(name)).append(",").append(js(rating.getOrDefault("code", ""))).append(");return false;\">add to wish list</a></div>");
        }
        return page.append("</body></html>").toString();
    }

    /** A JavaScript string literal, for use inside a double-quoted HTML attribute. */
    private static String js(String text) {
        return html("'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'");
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> values = new HashMap<String, String>();
        if (query == null || query.isEmpty()) {
            return values;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }
}
