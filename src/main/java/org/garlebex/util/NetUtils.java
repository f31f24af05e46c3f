/*
 * Sends a string as a UTF-8 HTTP POST and returns the whole reply as a UTF-8 string, blocking
 * until it arrives. Each call opens its own connection, writes the body, checks the status,
 * buffers the reply and always disconnects, so no connection state outlives a call.
 */
package org.garlebex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class NetUtils {
    /**
     * Posts body as UTF-8 with each header as a request property and returns the reply body. An
     * error status or an I/O failure throws.
     */
    public static String post(String url, Map<String, String> headers, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            // Closing the stream ends the request body; getResponseCode below then sends the
            // request and waits for the reply.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Only 400 and above count as errors; any lower status falls through and its body is
            // returned.
            if (code >= 400) {
                throw new IOException("post -> error status: " + code);
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream is = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                // Copies in 4096-byte chunks until read returns -1, so an empty reply gives an
                // empty string.
                for (int n; (n = is.read(buf)) != -1; ) {
                    reply.write(buf, 0, n);
                }
            }
            return reply.toString("UTF-8");
        } finally {
            // Runs on success, on the error-status throw and on any I/O failure alike.
            conn.disconnect();
        }
    }
}
