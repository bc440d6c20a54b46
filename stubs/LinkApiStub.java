// Stand-in for the link API that API_URL names, which can't be reached here: an HTTP server on 127.0.0.1 that
// serves the files of DIR and answers /process/?url=U&type=json from the <video> and <source> tags of page U.
// Run: java stubs/LinkApiStub.java PORT DIR
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkApiStub {

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    public static HttpServer start(int port, File dir) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(dir, exchange.getRequestURI().getPath());
            send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
        });
        server.createContext("/process/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery(), page = "";
            for (String param : query == null ? new String[0] : query.split("&"))
                if (param.startsWith("url="))
                    page = URLDecoder.decode(param.substring(4), "UTF-8");
            send(exchange, 200, links(page).getBytes(StandardCharsets.UTF_8));
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static String links(String page) {
        if (page.isEmpty())
            return "{\"error\":\"miss\"}";
        try (InputStream in = new URL(page).openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8), urls = "";
            URL base = new URL(page);
            Matcher tag = Pattern.compile("<(video|source)\\b[^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
            while (tag.find()) {
                String src = find("\\ssrc=\"([^\"]*)\"", tag.group()), type = find("\\stype=\"([^\"]*)\"", tag.group());
                String height = find("\\sheight=\"([^\"]*)\"", tag.group());
                int dot = src.lastIndexOf('.');
                String format = dot > src.lastIndexOf('/') ? src.substring(dot + 1) : type.substring(type.indexOf('/') + 1);
                String label = type.startsWith("audio") ? "(audio - no video) " + format
                        : "(video) " + (height.isEmpty() ? "" : height + "p - ") + format;
                if (!src.isEmpty())
                    urls += (urls.isEmpty() ? "" : ",") + "{\"id\":" + quote(new URL(base, src).toString()) + ",\"label\":" + quote(label) + "}";
            }
            if (urls.isEmpty())
                return "{\"error\":\"no_media_found\"}";
            String poster = find("<video\\b[^>]*\\sposter=\"([^\"]*)\"", html);
            return "{\"title\":" + quote(find("<title>(.*?)</title>", html).trim()) + ",\"thumbnail\":"
                    + quote(poster.isEmpty() ? "" : new URL(base, poster).toString()) + ",\"urls\":[" + urls + "]}";
        } catch (Exception e) {
            return "{\"error\":\"not-supported\"}";
        }
    }

    private static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text);
        return m.find() ? m.group(1) : "";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
