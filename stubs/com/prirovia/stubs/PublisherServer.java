// Stand-in for the publisher's server (market2.php, the alerts feed and its banners) and the ad network's install ping.
package com.prirovia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

/**
 * One HTTP server for every host the app asks: runs point the JVM's http.proxyHost/http.proxyPort
 * at it, so requests come with absolute URIs and are routed by path.
 * market2.php?p=: "<intent data>{$$$}<md5 of salt + intent data>", the intent data being
 * "uri:<p>" for a link (it has a ':') and "uri:market://details?id=<p>" for a product.
 * alerts.php: the first alert of the data file that this device (do=) has not answered (a=),
 * in the lines AlertManager.fetchAlerts reads; banner.php?a=: that alert's banner as a PNG.
 * /aac/: the install ping, "200ok!" for an app and a SHA-1 device hash, else "400bad".
 */
public final class PublisherServer {
    /** MarketLaunchThread's salt. */
    public static String salt = "SALT_PLACEHOLDER";
    public static Path alerts = Paths.get("stubs/alerts.txt");
    /** The requests answered since start, as their URIs. */
    public static final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private static final Map<String, Set<String>> answered = new HashMap<>();
    private static HttpServer server;

    /** Starts afresh on the port (0: a free one) of 127.0.0.1; returns the port. */
    public static synchronized int start(int port) throws IOException {
        log.clear();
        answered.clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PublisherServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Serving on 127.0.0.1:" + port + "; run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        log.add(uri.toString());
        Map<String, String> q = new HashMap<>();
        for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
            int eq = pair.indexOf('=');
            q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        byte[] body = null;
        String path = uri.getPath();
        if (path.endsWith("/market2.php") && q.containsKey("p")) {
            String data = q.get("p").contains(":") ? "uri:" + q.get("p") : "uri:market://details?id=" + q.get("p");
            body = (data + "{$$$}" + hex("MD5", salt + data)).getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith("/alerts.php")) {
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            body = alert(q, "http://" + host + path.replace("alerts.php", "banner.php?a=")).getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith("/banner.php")) {
            body = banner(q.get("a"));
        } else if (path.startsWith("/aac/")) {
            boolean ok = q.get("app") != null && q.get("app").length() > 0 && String.valueOf(q.get("hid_sha1")).matches("[0-9a-f]{40}");
            body = (ok ? "200ok!" : "400bad").getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    /** The data file's alerts, each split into its fields. */
    private static List<String[]> alerts() throws IOException {
        List<String[]> all = new ArrayList<>();
        for (String line : Files.readAllLines(alerts, StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && line.trim().length() > 0) {
                all.add(line.split("\\|", -1));
            }
        }
        return all;
    }

    private static synchronized String alert(Map<String, String> q, String bannerUrl) throws IOException {
        Set<String> done = answered.computeIfAbsent(String.valueOf(q.get("do")), k -> new HashSet<>());
        if (q.get("a") != null) {
            done.add(q.get("a"));
        }
        for (String[] f : alerts()) {
            String id = f[0].trim();
            if (!done.contains(id)) {
                StringBuilder reply = new StringBuilder(id);
                reply.append('\n').append(f[1].trim()).append('\n').append(f[2].trim());
                reply.append('\n').append(f[3].trim().length() > 0 ? bannerUrl + id : "");
                for (int i = 3; i < f.length; i++) {
                    reply.append('\n').append(f[i].trim());
                }
                return reply.toString();
            }
        }
        return "";
    }

    /** The banner of the alert: its box's size, in a colour of its own, framed, with its title. */
    private static byte[] banner(String id) throws IOException {
        for (String[] f : alerts()) {
            if (f[0].trim().equals(id) && f[3].trim().length() > 0) {
                String[] box = f[3].trim().split(",");
                BufferedImage image = new BufferedImage(Integer.parseInt(box[2].trim()), Integer.parseInt(box[3].trim()), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(new Color(Color.HSBtoRGB(id.hashCode() * 0.17f, 0.6f, 0.9f)));
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                g.setColor(Color.WHITE);
                g.drawRect(1, 1, image.getWidth() - 3, image.getHeight() - 3);
                g.setColor(Color.BLACK);
                g.setFont(g.getFont().deriveFont(java.awt.Font.BOLD, image.getHeight() / 2.5f));
                g.drawString(f[1].trim(), 8, image.getHeight() * 2 / 3);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "png", out);
                return out.toByteArray();
            }
        }
        return null;
    }

    private static String hex(String algorithm, String text) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                out.append(String.format("%02x", b & 0xff));
            }
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
