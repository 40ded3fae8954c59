/*
 * Stand-in for the learning portal's app update endpoint, GET /api/app-version/android, which this
 * machine can't reach. It answers the fields MainActivity.requestAppUpdateInfo reads, computed from
 * the release data file it is given (read anew on each request) and the request's channel and
 * versionCode. It serves HTTPS on 127.0.0.1:443 with the self-signed certificate for
 * www.learning-portal.example that the build makes with keytool (build/resources.sh).
 *
 * Run: java stubs/UpdateServer.java stubs/releases.properties target/stub-keystore.p12
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        Path releases = Path.of(args[0]);
        Path keystore = Path.of(args[1]);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(keystore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/app-version/android", exchange -> answer(exchange, releases));
        server.start();
        System.out.println("Update stub serving https://www.learning-portal.example on 127.0.0.1:443 from " + releases);
    }

    private static void answer(HttpExchange exchange, Path releases) throws IOException {
        int status = 200;
        String body;
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String channel = query.getOrDefault("channel", "");
        Properties data = new Properties();
        try (Reader reader = Files.newBufferedReader(releases, StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        String latest = data.getProperty(channel + ".latestVersionCode");
        if (!"GET".equals(exchange.getRequestMethod())) {
            status = 405;
            body = "{\"error\":\"method not allowed\"}";
        } else if (latest == null) {
            status = 404;
            body = "{\"error\":\"unknown channel\"}";
        } else {
            try {
                int versionCode = Integer.parseInt(query.getOrDefault("versionCode", ""));
                int latestVersionCode = Integer.parseInt(latest);
                int minSupported = Integer.parseInt(data.getProperty(channel + ".minSupportedVersionCode", "0"));
                List<String> notes = new ArrayList<>();
                for (int i = 1; data.containsKey(channel + ".releaseNotes." + i); i++) {
                    notes.add(quote(data.getProperty(channel + ".releaseNotes." + i)));
                }
                body = "{\"appName\":" + quote(data.getProperty(channel + ".appName", ""))
                        + ",\"latestVersionCode\":" + latestVersionCode
                        + ",\"latestVersionName\":" + quote(data.getProperty(channel + ".latestVersionName", ""))
                        + ",\"updateAvailable\":" + (versionCode < latestVersionCode)
                        + ",\"forceUpdate\":" + (versionCode < minSupported)
                        + ",\"apkUrl\":" + quote(data.getProperty(channel + ".apkUrl", ""))
                        + ",\"releaseNotes\":[" + String.join(",", notes) + "]}";
            } catch (NumberFormatException error) {
                status = 400;
                body = "{\"error\":\"bad versionCode\"}";
            }
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String quote(String value) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.append('"').toString();
    }
}
