/*
 * Stand-in for the IPTV panel and its update check, servers that can't be had here: a small working replacement,
 * JDK only. Start: java stubs/server/PanelServer.java <port> <data folder>
 * The data folder holds settings.txt (Key=value lines of the update answer), accounts.txt
 * (username|password|status|expiry in epoch seconds, empty for none), channels.txt
 * (stream_id|name|icon file|category_id|category_name|live 1 or 0|container_extension) and the icon files,
 * served under /icons/.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PanelServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path data = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/update", exchange -> send(exchange, 200, update(data, port).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/panel_api.php", exchange -> send(exchange, 200, panel(data, exchange).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/icons/", exchange -> {
            Path icon = data.resolve(Path.of(exchange.getRequestURI().getPath()).getFileName().toString());
            if (Files.isRegularFile(icon))
                send(exchange, 200, Files.readAllBytes(icon));
            else
                send(exchange, 404, new byte[0]);
        });
        server.start();
        System.out.println("PanelServer on http://localhost:" + port);
    }

    static String update(Path data, int port) throws IOException {
        StringBuilder json = new StringBuilder("{\"DATA\":[{\"MainURL\":" + quote("http://localhost:" + port));
        for (String line : lines(data, "settings.txt")) {
            String[] pair = line.split("=", 2);
            json.append(',').append(quote(pair[0])).append(':')
                    .append(pair[0].equals("Version") ? pair[1] : quote(pair[1]));
        }
        return json.append("}]}").toString();
    }

    static String panel(Path data, HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String[] account = null;
        for (String line : lines(data, "accounts.txt")) {
            String[] fields = line.split("\\|", -1);
            if (fields[0].equals(query.get("username")) && fields[1].equals(query.get("password")))
                account = fields;
        }
        if (account == null)
            return "{\"user_info\":{\"auth\":0}}";

        String status = account[2];
        if (!account[3].isEmpty() && Long.parseLong(account[3]) * 1000 < System.currentTimeMillis())
            status = "Expired";
        String host = exchange.getRequestHeaders().getFirst("Host");
        StringBuilder json = new StringBuilder("{\"user_info\":{\"auth\":1,\"status\":" + quote(status)
                + ",\"username\":" + quote(account[0]) + ",\"password\":" + quote(account[1]) + "},"
                + "\"server_info\":{\"url\":" + quote(host.replaceAll(":\\d+$", "")) + ",\"port\":"
                + quote(String.valueOf(exchange.getLocalAddress().getPort())) + "},\"available_channels\":{");
        String separator = "";
        for (String line : lines(data, "channels.txt")) {
            String[] c = line.split("\\|", -1);
            String icon = c[2].isEmpty() ? "" : "http://" + host + "/icons/" + c[2];
            json.append(separator).append(quote(c[0])).append(":{\"stream_id\":").append(quote(c[0]))
                    .append(",\"name\":").append(quote(c[1])).append(",\"stream_icon\":").append(quote(icon))
                    .append(",\"category_id\":").append(quote(c[3])).append(",\"category_name\":").append(quote(c[4]))
                    .append(",\"live\":").append(quote(c[5])).append(",\"container_extension\":").append(quote(c[6]))
                    .append('}');
            separator = ",";
        }
        return json.append("}}").toString();
    }

    static List<String> lines(Path data, String name) throws IOException {
        List<String> lines = Files.readAllLines(data.resolve(name), StandardCharsets.UTF_8);
        lines.removeIf(String::isBlank);
        return lines;
    }

    static String quote(String value) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char ch : value.toCharArray()) {
            if (ch == '"' || ch == '\\')
                quoted.append('\\').append(ch);
            else if (ch < ' ')
                quoted.append(String.format("\\u%04x", (int) ch));
            else
                quoted.append(ch);
        }
        return quoted.append('"').toString();
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
