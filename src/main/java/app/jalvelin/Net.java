package app.jalvelin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Plain HTTP: a JSON POST and a GET, each returning the answer's body. Call off the main thread. */
final class Net {

  private Net() {}

  /** Posts the JSON body and returns the answer; a failed connection or a status outside 2xx throws. */
  static String post(String url, String json) throws IOException {
    return request(url, "POST", json);
  }

  /** Fetches the address and returns the answer, with the same errors as post. */
  static String get(String url) throws IOException {
    return request(url, "GET", null);
  }

  private static String request(String url, String method, String body) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    try {
      c.setConnectTimeout(10_000);
      c.setReadTimeout(20_000);
      c.setRequestMethod(method);
      if (body != null) {
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }
      int code = c.getResponseCode();
      if (code < 200 || code > 299) {
        throw new IOException("HTTP " + code + " from " + url);
      }
      try (InputStream in = c.getInputStream()) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
          out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
      }
    } finally {
      c.disconnect();
    }
  }
}
