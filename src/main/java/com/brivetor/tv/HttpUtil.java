/*
 * Opens HTTP connections with connect and read timeouts and redirect following, and turns error
 * statuses into a SourceException. It also reads a response body into a UTF-8 string with a size
 * cap. Callers open first, then pass the connection's stream to readAll.
 */
package com.brivetor.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Requêtes HTTP simples : ouverture avec délais, statut vérifié, lecture bornée. */
final class HttpUtil {
    private HttpUtil() {}

    /** Ouvre l'URL ; un statut HTTP d'erreur lève une SourceException portant le code. */
    static HttpURLConnection open(String url, int connectMs, int readMs) throws IOException, SourceException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(connectMs);
        c.setReadTimeout(readMs);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", "HermesTV");
        // getResponseCode sends the request and waits for the status, so the timeouts set above
        // apply here. Any status of 400 or more closes the connection before throwing.
        int code = c.getResponseCode();
        if (code >= 400) {
            c.disconnect();
            throw new SourceException(typeOf(code), code);
        }
        return c;
    }

    /**
     * For example, 403 gives BAD_CREDENTIALS and 500 falls through to LOAD_ERROR.
     */
    private static SourceException.Type typeOf(int code) {
        if (code == 401 || code == 403) return SourceException.Type.BAD_CREDENTIALS;
        if (code == 404) return SourceException.Type.INVALID_URL;
        if (code == 408 || code == 504) return SourceException.Type.TIMEOUT;
        return SourceException.Type.LOAD_ERROR;
    }

    /** Lit tout le flux en UTF-8 ; au-delà de maxBytes, IOException. */
    static String readAll(InputStream in, int maxBytes) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = is.read(buf)) >= 0) {
                out.write(buf, 0, n);
                // The size is checked after each chunk, so the limit trips once the running total
                // passes maxBytes. Try-with-resources closes the stream on both paths.
                if (out.size() > maxBytes) throw new IOException("réponse trop grande");
            }
            return out.toString("UTF-8");
        }
    }
}
