/*
 * Stand-in for the online catalog server that luck.technology.litres.LitresNetwork talks to (sign-in,
 * genres, the user's folders, the catalog search, purchases and downloads), which can't be had
 * here. A small HTTP server on 127.0.0.1 with a free port; every answer is computed from the request
 * and the data files in stubs/server/data. Nobody owns a book until a test calls grant().
 */
package catalogstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CatalogServer {
    private static final String AUTH_FAIL = "<catalit-authorization-failed/>";
    private final File data;
    private final HttpServer server;
    private final Map<String, String> passwords = new HashMap<>();
    private final List<String[]> books = new ArrayList<>();
    private final List<String[]> genres = new ArrayList<>();
    private final List<String[]> folders = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Set<String> owned = new HashSet<>();

    private CatalogServer(File data) throws IOException {
        this.data = data;
        for (String[] user : table("users.txt")) passwords.put(user[0], user[1]);
        books.addAll(table("books.txt"));
        genres.addAll(table("genres.txt"));
        folders.addAll(table("folders.txt"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on a free port with the data in stubs/server/data. */
    public static CatalogServer start() throws IOException {
        return new CatalogServer(new File("stubs/server/data"));
    }

    /** The base URL to give LitresNetwork as the litres.server property. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Only tests call this: the user now owns the book (as if bought). */
    public synchronized void grant(String login, String hubId) {
        owned.add(login + "/" + hubId);
    }

    private List<String[]> table(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\t", -1));
        }
        return rows;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
        String user = sessions.get(first(query, "sid"));
        if (path.startsWith("/covers/")) {
            File file = new File(data, path.substring(1));
            if (file.isFile()) {
                send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.equals("/pages/catalit_authorise/")) {
            String login = first(query, "login");
            if (login != null && passwords.containsKey(login) && passwords.get(login).equals(first(query, "pwd"))) {
                String sid = UUID.randomUUID().toString().replace("-", "");
                sessions.put(sid, login);
                xml(exchange, "<catalit-authorization-ok sid=\"" + sid + "\" login=\"" + esc(login) + "\"/>");
            } else {
                xml(exchange, AUTH_FAIL);
            }
        } else if (path.equals("/pages/catalit_genres/")) {
            StringBuilder sb = new StringBuilder("<catalit-genres>");
            String folder = null;
            for (String[] g : genres) {
                if (!g[0].equals(folder)) {
                    if (folder != null) sb.append("</genre>");
                    folder = g[0];
                    sb.append("<genre title=\"").append(esc(folder)).append("\">");
                }
                sb.append("<genre id=\"").append(g[1]).append("\" title=\"").append(esc(g[2]))
                        .append("\" token=\"").append(esc(g[3])).append("\"/>");
            }
            if (folder != null) sb.append("</genre>");
            xml(exchange, sb.append("</catalit-genres>").toString());
        } else if (path.equals("/pages/catalit_user_folders/")) {
            xml(exchange, user == null ? AUTH_FAIL : "<catalit-folders>" + folders(user, "") + "</catalit-folders>");
        } else if (path.equals("/pages/catalit_browser/")) {
            boolean my = "1".equals(first(query, "my"));
            if (my && user == null) {
                xml(exchange, AUTH_FAIL);
                return;
            }
            StringBuilder sb = new StringBuilder("<catalit-fb2-books>");
            for (String[] b : books) {
                if (matches(b, first(query, "search"), query.get("genre")) && (!my || owns(user, b[0]))) {
                    sb.append(book(b, owns(user, b[0])));
                }
            }
            xml(exchange, sb.append("</catalit-fb2-books>").toString());
        } else if (path.equals("/pages/catalit_download_book/")) {
            String[] b = find(first(query, "art"));
            if (b != null && owns(user, b[0])) {
                send(exchange, 200, "application/zip", zip(b));
            } else {
                send(exchange, 200, "text/plain", "Access to the book is denied".getBytes(StandardCharsets.UTF_8));
            }
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private boolean owns(String user, String hubId) {
        return user != null && owned.contains(user + "/" + hubId);
    }

    private String[] find(String hubId) {
        for (String[] b : books) if (b[0].equals(hubId)) return b;
        return null;
    }

    /** Every search word in the title or the author's name (any case), and every genre id given. */
    private boolean matches(String[] b, String search, List<String> genreIds) {
        String text = (b[2] + " " + b[3] + " " + b[4] + " " + b[5]).toLowerCase(Locale.ROOT);
        if (search != null) {
            for (String word : search.toLowerCase(Locale.ROOT).split("\\s+")) {
                if (!text.contains(word)) return false;
            }
        }
        if (genreIds != null) {
            List<String> bookGenres = java.util.Arrays.asList(b[7].split(","));
            for (String id : genreIds) if (!bookGenres.contains(id)) return false;
        }
        return true;
    }

    private String book(String[] b, boolean mine) {
        String host = "http://127.0.0.1:" + server.getAddress().getPort() + "/covers/";
        StringBuilder sb = new StringBuilder("<fb2-book hub_id=\"").append(b[0])
                .append("\" cover_preview=\"").append(host).append(b[15])
                .append("\" cover=\"").append(host).append(b[15])
                .append("\" price=\"").append(b[11]).append("\" in_folder=\"").append(mine ? 1 : 0)
                .append("\" in_gifts=\"0\" has_trial=\"").append(b[13]).append("\" rating=\"").append(b[12])
                .append("\"><text_description><hidden><title-info>");
        for (String id : b[7].split(",")) {
            for (String[] g : genres) if (g[1].equals(id)) sb.append("<genre>").append(esc(g[3])).append("</genre>");
        }
        sb.append("<author><first-name>").append(esc(b[3])).append("</first-name><middle-name>").append(esc(b[4]))
                .append("</middle-name><last-name>").append(esc(b[5])).append("</last-name><id>").append(b[6])
                .append("</id></author><book-title>").append(esc(b[2])).append("</book-title><annotation>")
                .append(esc(b[8])).append("</annotation><date>").append(b[9]).append("</date><lang>").append(b[10])
                .append("</lang></title-info><document-info><id>").append(b[1])
                .append("</id></document-info></hidden></text_description></fb2-book>");
        return sb.toString();
    }

    /** The user's folders under the given parent, each holding its sub-folders. */
    private String folders(String user, String parent) {
        StringBuilder sb = new StringBuilder();
        for (String[] f : folders) {
            if (f[0].equals(user) && f[2].equals(parent)) {
                sb.append("<folder id=\"").append(f[1]).append("\" title=\"").append(esc(f[3]))
                        .append("\" books=\"").append(f[4]).append("\">").append(folders(user, f[1])).append("</folder>");
            }
        }
        return sb.toString();
    }

    private byte[] zip(String[] b) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            zos.putNextEntry(new ZipEntry(b[1] + ".fb2"));
            zos.write(Files.readAllBytes(new File(data, "books/" + b[14]).toPath()));
            zos.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static Map<String, List<String>> query(String raw) throws UnsupportedEncodingException {
        Map<String, List<String>> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            result.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return result;
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null || values.get(0).isEmpty() ? null : values.get(0);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void xml(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "text/xml; charset=utf-8",
                ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
