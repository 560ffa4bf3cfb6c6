/*
 * Stand-in for the video pages that the app downloads from, which can't be reached here: a small
 * HTTP server on this machine, given a port and a folder of video files.
 *
 *   java stubs/pages/videopages/VideoPages.java 8000 /path/to/videos
 *
 * For each file NAME.EXT it serves a page at /stub/videos/NAME/ whose markup gives the file's
 * address as sd_src:"..." (slashes escaped), and hd_src:"..." when NAME_hd.EXT is in the folder
 * too, else hd_src:null. The files themselves are served at /files/NAME.EXT, and / lists the pages
 * (a page with no video). Anything else is 404. Addresses are built from the request's Host.
 */
package videopages;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

public class VideoPages {

    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if (path.equals("/")) {
            StringBuilder list = new StringBuilder("<html><body>");
            for (String page : pages(folder).keySet()) {
                list.append("<p><a href=\"").append(base).append("/stub/videos/").append(page).append("/\">")
                        .append(page).append("</a></p>");
            }
            send(exchange, 200, "text/html", list.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.startsWith("/files/")) {
            File file = new File(folder, path.substring("/files/".length()));
            if (file.isFile() && file.getParentFile().equals(folder)) {
                send(exchange, 200, "video/mp4", Files.readAllBytes(file.toPath()));
                return;
            }
        }
        if (path.matches("/stub/videos/[^/]+/?")) {
            String page = path.replaceAll("^/stub/videos/|/$", "");
            File sd = pages(folder).get(page);
            if (sd != null) {
                String name = sd.getName();
                String ext = name.substring(name.lastIndexOf('.'));
                File hd = new File(folder, page + "_hd" + ext);
                String files = (base + "/files/").replace("/", "\\/");
                String markup = "<html><body><script>var video = {"
                        + "hd_src:" + (hd.isFile() ? "\"" + files + hd.getName() + "\"" : "null")
                        + ",sd_src:\"" + files + name + "\"};</script></body></html>";
                send(exchange, 200, "text/html", markup.getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    /** The files that have a page, by page name: every file but the HD copies. */
    private static Map<String, File> pages(File folder) {
        Map<String, File> pages = new TreeMap<>();
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            if (file.isFile() && dot > 0 && !name.substring(0, dot).endsWith("_hd")) {
                pages.put(name.substring(0, dot), file);
            }
        }
        return pages;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/pages/videopages/VideoPages.java PORT FOLDER");
            System.exit(2);
        }
        File folder = new File(args[1]).getCanonicalFile();
        start(Integer.parseInt(args[0]), folder);
        System.out.println("Serving " + folder + " on port " + args[0] + "; links to paste:");
        for (String page : pages(folder).keySet()) {
            System.out.println("  http://127.0.0.1:" + args[0] + "/stub/videos/" + page + "/");
        }
    }
}
