// Stand-in for the homegrid API server (https://homegrid.example/php/...), which can't be had here. It serves the
// two endpoints the app calls, over HTTPS on 127.0.0.1:443: POST /php/save_token.php (TokenUploader) and
// GET /php/get_dashboard_data.php?user_id=N (ThresholdAlertWorker).
//
// Usage: java stubs/HomegridServer.java <key.p12 made by stubs/make-key.sh> <data dir>
// The data dir holds users.csv (user_id,monthly_threshold) and readings.csv (user_id,time,kwh), read again on every
// request so that a tester can edit them; the registrations it is sent are written to registrations.tsv there.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HomegridServer {

    /** The worker counts the month in Manila time, and so does the sum of readings. */
    static final ZoneId MONTH_ZONE = ZoneId.of("Asia/Manila");
    static final List<String> FIELDS =
        List.of("device_id", "token", "user_id", "mac", "platform", "package", "app_version");
    static final Pattern JSON_MEMBER =
        Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");
    static final Map<String, Map<String, String>> registrations = new LinkedHashMap<>();
    static Path data;

    public static void main(String[] args) throws Exception {
        char[] password = "homegrid".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[0]))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(managers.getKeyManagers(), null, null);
        data = Path.of(args[1]);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/php/save_token.php", HomegridServer::saveToken);
        server.createContext("/php/get_dashboard_data.php", HomegridServer::dashboardData);
        server.start();
        System.out.println("homegrid stand-in: https://homegrid.example/ on 127.0.0.1:443, data in " + data);
    }

    static synchronized void saveToken(HttpExchange exchange) throws IOException {
        Map<String, String> body = new HashMap<>();
        Matcher m = JSON_MEMBER.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) {
            String value = m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3);
            body.put(m.group(1), value);
        }
        if (!"POST".equals(exchange.getRequestMethod()) || blank(body.get("token")) || blank(body.get("device_id"))) {
            reply(exchange, 400, "{\"ok\":false}");
            return;
        }
        registrations.put(body.get("device_id"), body);
        StringBuilder table = new StringBuilder(String.join("\t", FIELDS)).append('\n');
        for (Map<String, String> registration : registrations.values()) {
            table.append(String.join("\t", FIELDS.stream().map(f -> registration.getOrDefault(f, "")).toList()))
                .append('\n');
        }
        Files.writeString(data.resolve("registrations.tsv"), table);
        reply(exchange, 200, "{\"ok\":true}");
    }

    static void dashboardData(HttpExchange exchange) throws IOException {
        String userId = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("user_id=")) userId = URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8);
        }
        Double threshold = null;
        for (String[] user : rows("users.csv")) {
            if (user[0].equals(userId)) threshold = Double.parseDouble(user[1]);
        }
        if (threshold == null) {
            reply(exchange, 200, "{\"ok\":false}");
            return;
        }
        YearMonth month = YearMonth.now(MONTH_ZONE);
        double monthKwh = 0;
        for (String[] reading : rows("readings.csv")) {
            OffsetDateTime time = OffsetDateTime.parse(reading[1]);
            if (reading[0].equals(userId) && YearMonth.from(time.atZoneSameInstant(MONTH_ZONE)).equals(month)) {
                monthKwh += Double.parseDouble(reading[2]);
            }
        }
        reply(exchange, 200, String.format(Locale.ROOT,
            "{\"ok\":true,\"monthly_threshold\":%s,\"month_kwh\":%s}", threshold, monthKwh));
    }

    /** The rows of a CSV file in the data dir, without its header, blank lines and # comments. */
    static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(file))) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.trim().split("\\s*,\\s*"));
        }
        return rows.subList(1, rows.size());
    }

    static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
