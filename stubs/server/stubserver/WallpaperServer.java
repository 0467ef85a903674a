/*
 * Stand-in for the wallpaper service that the app talks to, which cannot be had here. It answers
 * the requests of ../shared/PROTOCOL.md on port 80 from the catalog in stubs/catalog.txt, and
 * draws every image from the catalog's colours. The app's host names reach it through the JVM
 * hosts file stubs/hosts (-Djdk.net.hosts.file). Run alone with its main, or call start().
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WallpaperServer {

    private static HttpServer server;
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, String> lastRequests = new ConcurrentHashMap<>();

    private final String version;
    private final List<String[]> categories = new ArrayList<>();
    private final List<String[]> wallpapers = new ArrayList<>();
    private final List<String[]> messages = new ArrayList<>();
    private final List<String[]> promotions = new ArrayList<>();
    private final List<String[]> news = new ArrayList<>();

    WallpaperServer(List<String> lines) {
        String v = "";
        for (String line : lines) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            String[] rest = Arrays.copyOfRange(f, 1, f.length);
            switch (f[0]) {
                case "version": v = f[1]; break;
                case "category": categories.add(rest); break;
                case "wallpaper": wallpapers.add(rest); break;
                case "message": messages.add(rest); break;
                case "promotion": promotions.add(rest); break;
                case "news": news.add(rest); break;
                default: throw new IllegalArgumentException("Unknown catalog line: " + line);
            }
        }
        version = v;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stand-in wallpaper server on 127.0.0.1:80");
    }

    /** Starts the server once per JVM; a server that already holds the port serves as well. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        String catalog = System.getProperty("stub.catalog", "stubs/catalog.txt");
        WallpaperServer stub = new WallpaperServer(Files.readAllLines(Paths.get(catalog), StandardCharsets.UTF_8));
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        } catch (BindException e) {
            return;
        }
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    /** The actions, or for GET the paths, of the requests received so far, in order. */
    public static List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The last request body seen for an action, or null. */
    public static String lastRequest(String action) {
        return lastRequests.get(action);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if ("GET".equals(exchange.getRequestMethod())) {
                requests.add(path);
                if (path.endsWith("/viewImage.php") && query.containsKey("idCategoria")) {
                    String[] c = find(categories, query.get("idCategoria"));
                    send(exchange, c == null ? null : image(c[4], 64, 64, "png"), "image/png");
                } else if (path.endsWith("/viewImage.notif.php") && query.containsKey("idNews")) {
                    String[] n = find(news, query.get("idNews"));
                    send(exchange, n == null ? null : image(String.format("%06X", n[0].hashCode() & 0xFFFFFF), 64, 64, "png"), "image/png");
                } else if (path.startsWith("/icons/")) {
                    String code = path.substring("/icons/".length()).replace(".png", "");
                    String[] p = find(promotions, code);
                    send(exchange, p == null ? null : image(String.format("%06X", code.hashCode() & 0xFFFFFF), 96, 96, "png"), "image/png");
                } else {
                    send(exchange, null, null);
                }
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
            Element request = doc.getDocumentElement();
            String action = text(request, "action");
            requests.add(action);
            lastRequests.put(action, new String(body, StandardCharsets.UTF_8));
            byte[] answer = answer(action, request);
            send(exchange, answer, (answer != null && answer[0] == '<') ? "text/xml" : "application/octet-stream");
        } catch (Exception e) {
            send(exchange, null, null);
        }
    }

    byte[] answer(String action, Element request) throws IOException {
        String category = text(request, "category");
        String device = text(request, "device");
        switch (action) {
            case "PopularPageNum":
                return xml("<pages num=\"" + popular(category).size() + "\"/>");
            case "RecentPageNum":
                return xml("<pages num=\"" + recent().size() + "\"/>");
            case "QuickId":
            case "RecentQuickId": {
                String[] w = at(action.equals("QuickId") ? popular(category) : recent(), text(request, "offset"));
                return xml("<result>" + (w == null ? "" : "<i id=\"" + w[0] + "\"/>") + "</result>");
            }
            case "QuickPopular":
            case "QuickRecent": {
                String[] w = at(action.equals("QuickPopular") ? popular(category) : recent(), text(request, "offset"));
                if (w == null) {
                    return null;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(String.format("%06d", Integer.parseInt(w[0])).getBytes(StandardCharsets.US_ASCII));
                out.write(wallpaperImage(w, device));
                return out.toByteArray();
            }
            case "Preview":
            case "Download": {
                String[] w = find(wallpapers, text(request, "id"));
                return w == null ? null : wallpaperImage(w, device);
            }
            case "Info": {
                String[] w = find(wallpapers, text(request, "id"));
                return w == null ? xml("<info/>") : xml("<info><owner_name>" + esc(w[2]) + "</owner_name><link>" + esc(w[3]) + "</link></info>");
            }
            case "Categories": {
                String tag = text(request, "tag");
                StringBuilder sb = new StringBuilder("<categories>");
                for (String[] c : categories) {
                    if (c[1].equals(tag)) {
                        sb.append("<category id=\"").append(c[0]).append("\" parent=\"").append(c[1])
                          .append("\" description=\"").append(esc(c[2])).append("\" numdownloads=\"").append(c[3]).append("\"/>");
                    }
                }
                return xml(sb.append("</categories>").toString());
            }
            case "Messages": {
                for (String[] m : messages) {
                    if (m[0].equals(text(request, "lang"))) {
                        return xml("<message><code>" + esc(m[1]) + "</code><text>" + esc(m[2]) + "</text><link>" + esc(m[3])
                                + "</link><title>" + esc(m[4]) + "</title></message>");
                    }
                }
                return xml("<message/>");
            }
            case "CrossPromotion": {
                List<String> shown = Arrays.asList(text(request, "cpcodes").split(","));
                for (String[] p : promotions) {
                    if (!shown.contains(p[0])) {
                        return xml("<cross><code>" + esc(p[0]) + "</code><text>" + esc(p[1]) + "</text><link>" + esc(p[2])
                                + "</link><title>" + esc(p[3]) + "</title>" + (p[4].isEmpty() ? "" : "<icon>" + esc(p[4]) + "</icon>") + "</cross>");
                    }
                }
                return xml("<cross/>");
            }
            case "NewsCount": {
                String since = text(request, "since");
                long count = news.stream().filter(n -> n[1].compareTo(since) > 0).count();
                return xml("<news><count value=\"" + count + "\"/><versione value=\"" + esc(version) + "\"/></news>");
            }
            case "News": {
                String since = text(request, "since");
                StringBuilder sb = new StringBuilder("<news>");
                for (String[] n : news) {
                    if (n[1].compareTo(since) > 0) {
                        sb.append("<new id=\"").append(n[0]).append("\" titolo=\"").append(esc(n[2])).append("\" data=\"").append(n[1])
                          .append("\" testo=\"").append(esc(n[3])).append("\" link=\"").append(esc(n[4])).append("\"/>");
                    }
                }
                return xml(sb.append("</news>").toString());
            }
            default:
                return null;
        }
    }

    /** Wallpapers of a category, or all of them, most downloaded first. */
    List<String[]> popular(String category) {
        return wallpapers.stream()
                .filter(w -> category.isEmpty() || w[1].equals(category))
                .sorted(Comparator.comparingInt((String[] w) -> -Integer.parseInt(w[4])).thenComparing(w -> w[0]))
                .collect(Collectors.toList());
    }

    /** All wallpapers, newest first. */
    List<String[]> recent() {
        return wallpapers.stream()
                .sorted(Comparator.comparing((String[] w) -> w[5]).thenComparing(w -> w[0]).reversed())
                .collect(Collectors.toList());
    }

    private static String[] at(List<String[]> list, String offset) {
        int position = Integer.parseInt(offset);
        return (position >= 1 && position <= list.size()) ? list.get(position - 1) : null;
    }

    private static String[] find(List<String[]> list, String id) {
        for (String[] row : list) {
            if (row[0].equals(id)) {
                return row;
            }
        }
        return null;
    }

    /** Thumbnails, previews and downloads come in the sizes their resolution codes ask for. */
    private static byte[] wallpaperImage(String[] w, String device) throws IOException {
        switch (device) {
            case "14": case "21": case "22": return image(w[6], 160, 120, "jpg");
            case "28": case "29": return image(w[6], 480, 360, "jpg");
            default: return image(w[6], 640, 480, "jpg");
        }
    }

    /** A solid background in the given colour with a lighter block, so that each image differs. */
    private static byte[] image(String rgb, int width, int height, String format) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color color = new Color(Integer.parseInt(rgb, 16));
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.setColor(color.brighter());
        g.fillRect(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private static byte[] xml(String body) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The text of the first element of that name, or "" when there is none. */
    private static String text(Element request, String name) {
        NodeList nodes = request.getElementsByTagName(name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, byte[] body, String type) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
