// Stand-in for the office app on the PC, a host program that can't be had here: a small working
// replacement for the two calls that the phone's ShareActivity makes. Its own program, not part
// of the app. Start it with
//     java stubs/office/OfficeApp.java <port 4788x> <targets.json> <folder to store files in>
// It prints the pairing link and the app address, with a fresh token.
//   GET  /app/<token>/targets        the targets file as it is: [{"id", "ref", "name", "current"}]
//   POST /app/<token>/file?to=<id>   stores the body under <folder>/<id>/<X-File-Name>, and the
//                                    X-Caption beside it as <name>.caption.txt
// An unknown token or target gets 404 with a short message as its body.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OfficeApp {
    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path targets = Paths.get(args[1]);
        Path store = Paths.get(args[2]);
        StringBuilder token = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 32; i++) token.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        String app = "/app/" + token;

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (!path.startsWith(app + "/")) {
                    answer(exchange, 404, "unknown token");
                } else if (path.equals(app + "/targets") && exchange.getRequestMethod().equals("GET")) {
                    answer(exchange, 200, Files.readString(targets));
                } else if (path.equals(app + "/file") && exchange.getRequestMethod().equals("POST")) {
                    receive(exchange, targets, store);
                } else {
                    answer(exchange, 404, "no such call");
                }
            } catch (Exception e) {
                answer(exchange, 500, String.valueOf(e.getMessage()));
            }
        });
        server.start();
        String address = "http://127.0.0.1:" + port;
        System.out.println("pairing link: " + address + "/pair/" + token);
        System.out.println("app address: " + address + app);
    }

    private static void receive(HttpExchange exchange, Path targets, Path store) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String to = query != null && query.startsWith("to=") ? decode(query.substring(3)) : "";
        if (!targetIds(Files.readString(targets)).contains(to)) {
            answer(exchange, 404, "unknown target " + to);
            return;
        }
        String header = exchange.getRequestHeaders().getFirst("X-File-Name");
        // Only the last part of the name counts, so that a file stays in its target's folder.
        String name = Paths.get(decode(header == null ? "file" : header)).getFileName().toString();
        Path folder = Files.createDirectories(store.resolve(to));
        try (InputStream body = exchange.getRequestBody()) {
            Files.copy(body, folder.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        String caption = exchange.getRequestHeaders().getFirst("X-Caption");
        if (caption != null) Files.writeString(folder.resolve(name + ".caption.txt"), decode(caption));
        answer(exchange, 200, "ok");
    }

    private static Set<String> targetIds(String json) {
        Set<String> ids = new HashSet<>();
        Matcher m = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        while (m.find()) ids.add(m.group(1));
        return ids;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
