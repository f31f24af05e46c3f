// Stand-in for the stats server behind DataUploader.DATA_UPLOAD_URL, which can't be had here. It
// records each uploaded event and answers with what it recorded. Start: java stubs/StatsServer.java [port]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StatsServer {
    private static final Map<String, Integer> eventCounts = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/data/v2/android/upload", StatsServer::upload);
        server.start();
        System.out.println("StatsServer listening on http://127.0.0.1:" + port + "/data/v2/android/upload");
    }

    private static void upload(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = "POST".equals(exchange.getRequestMethod()) ? topLevelFields(body) : null;
        String reply = "";
        int status = 400;
        if (fields != null && fields.containsKey("appId") && fields.containsKey("event")
                && fields.get("event").matches("-?\\d+")) {
            String appId = fields.get("appId");
            String duration = fields.getOrDefault("duration", "0");
            String extra = fields.containsKey("billing") ? " billing=" + fields.get("billing")
                    : fields.containsKey("adInfo") ? " adInfo=" + fields.get("adInfo") : "";
            int count;
            synchronized (eventCounts) {
                count = eventCounts.merge(appId, 1, Integer::sum);
            }
            System.out.println("event appId=" + appId + " event=" + fields.get("event") + " duration=" + duration + "s" + extra);
            reply = "{\"stored\":{\"appId\":" + quote(appId) + ",\"event\":" + fields.get("event")
                    + ",\"duration\":" + duration + "},\"events\":" + count + "}";
            status = 200;
        } else {
            System.out.println("rejected: " + body);
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * Splits a JSON object into its top-level members: string values unquoted, any other value as
     * its JSON text. Null when the body is not an object.
     */
    private static Map<String, String> topLevelFields(String json) {
        String s = json.trim();
        if (!s.startsWith("{") || !s.endsWith("}")) {
            return null;
        }
        Map<String, String> fields = new HashMap<>();
        int depth = 0;
        int start = 1;
        boolean inString = false;
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (depth > 0 && (c == '}' || c == ']')) {
                depth--;
            } else if (depth == 0 && (c == '}' || c == ',')) {
                String member = s.substring(start, i).trim();
                start = i + 1;
                int colon = member.indexOf("\":");
                if (member.isEmpty()) {
                    continue;
                } else if (!member.startsWith("\"") || colon < 0) {
                    return null;
                }
                fields.put(member.substring(1, colon), unquote(member.substring(colon + 2).trim()));
            }
        }
        return fields;
    }

    private static String unquote(String value) {
        if (value.length() < 2 || !value.startsWith("\"")) {
            return value;
        }
        return value.substring(1, value.length() - 1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\");
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
