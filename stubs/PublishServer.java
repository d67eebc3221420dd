/*
 * Stand-in for the publishing server and the release feed, which can't be had here.
 * Not the real server: a small program that keeps published free times in memory.
 *
 *   java stubs/PublishServer.java PORT KEY [FEED_FILE]
 *
 * Listens on 127.0.0.1:PORT only. Any path prefix is the base address that the app is given
 * (for instance http://127.0.0.1:PORT/free/):
 *   POST <base>/publish  the app's JSON; stored under its "id" when its "key" is KEY
 *   POST <base>/remove   {key, id}; removes that entry under the same rule
 *   GET  <base>/feed     the FEED_FILE, when one is given
 *   GET  <base>/         an HTML page listing every entry's free, busy and off times
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes every request through one root handler, which branches on method and path suffix; any
 * RuntimeException there, such as from malformed JSON, a missing field or a bad cast, becomes a
 * 400 JSON reply. POST bodies pass through the nested Json reader, which gives maps, lists,
 * strings and Doubles. The key is checked before the path, so a wrong key gets the wrong-key reply
 * on any POST path. ENTRIES is shared by handle and page under its own lock and keeps
 * first-insertion order, so republishing an id replaces it in place. Any non-POST request not
 * ending in /feed gets the page, which shows minutes as HH:MM, 570 as 09:30.
 */
public class PublishServer {

  private static final Map<String, Map<String, Object>> ENTRIES = new LinkedHashMap<>();

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    String key = args[1];
    Path feed = args.length > 2 ? Path.of(args[2]) : null;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", ex -> {
      try {
        handle(ex, key, feed);
      } catch (RuntimeException e) {
        answer(ex, 400, "application/json", "{\"ok\":false,\"error\":\"bad request\"}");
      }
    });
    server.start();
    System.out.println("listening on 127.0.0.1:" + port);
  }

  private static void handle(HttpExchange ex, String key, Path feed) throws IOException {
    String path = ex.getRequestURI().getPath();
    if (ex.getRequestMethod().equals("POST")) {
      @SuppressWarnings("unchecked")
      Map<String, Object> in = (Map<String, Object>) new Json(
          new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
      String ok = "{\"ok\":true}";
      if (!key.equals(in.get("key"))) {
        answer(ex, 200, "application/json", "{\"ok\":false,\"error\":\"wrong key\"}");
      } else if (path.endsWith("/publish")) {
        synchronized (ENTRIES) { ENTRIES.put(String.valueOf(in.get("id")), in); }
        answer(ex, 200, "application/json", ok);
      } else if (path.endsWith("/remove")) {
        synchronized (ENTRIES) { ENTRIES.remove(String.valueOf(in.get("id"))); }
        answer(ex, 200, "application/json", ok);
      } else {
        answer(ex, 404, "text/plain", "not found");
      }
    } else if (path.endsWith("/feed")) {
      if (feed == null) answer(ex, 404, "text/plain", "no feed");
      else answer(ex, 200, "application/json", Files.readString(feed));
    } else {
      answer(ex, 200, "text/html; charset=utf-8", page());
    }
  }

  @SuppressWarnings("unchecked")
  private static String page() {
    StringBuilder h = new StringBuilder("<!doctype html><meta charset=utf-8><title>Free times</title><h1>Free times</h1>");
    synchronized (ENTRIES) {
      if (ENTRIES.isEmpty()) h.append("<p>Nobody has published yet.</p>");
      for (Map<String, Object> e : ENTRIES.values()) {
        h.append("<h2>").append(esc(e.get("label"))).append(" (").append(esc(e.get("zone"))).append(")</h2>");
        Map<String, Object> days = (Map<String, Object>) e.get("days");
        for (String week : new String[] {"now", "usual"}) {
          h.append("<h3>").append(week.equals("now") ? "This week" : "Usual week").append("</h3><ul>");
          for (Object o : (List<Object>) days.get(week)) {
            Map<String, Object> day = (Map<String, Object>) o;
            h.append("<li>").append(esc(day.get("date"))).append(':');
            for (Object b : (List<Object>) day.get("blocks")) {
              Map<String, Object> bl = (Map<String, Object>) b;
              h.append(' ').append(esc(bl.get("k"))).append(' ')
                  .append(hm(bl.get("s"))).append('-').append(hm(bl.get("e")));
            }
            h.append("</li>");
          }
          h.append("</ul>");
        }
      }
    }
    return h.toString();
  }

  private static String hm(Object minutes) {
    int m = ((Number) minutes).intValue();
    return String.format("%02d:%02d", m / 60, m % 60);
  }

  private static String esc(Object o) {
    return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private static void answer(HttpExchange ex, int code, String type, String body) throws IOException {
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, b.length);
    try (OutputStream out = ex.getResponseBody()) { out.write(b); }
  }

  /** A small JSON reader: objects, arrays, strings, numbers, true, false and null. */
  private static final class Json {
    private final String s;
    private int i;

    Json(String s) { this.s = s; }

    Object value() {
      skip();
      char c = s.charAt(i);
      if (c == '{') {
        Map<String, Object> m = new LinkedHashMap<>();
        i++;
        skip();
        if (s.charAt(i) == '}') { i++; return m; }
        do {
          skip();
          String k = (String) value();
          skip();
          expect(':');
          m.put(k, value());
          skip();
        } while (s.charAt(i++) == ',');
        if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("expected }");
        return m;
      }
      if (c == '[') {
        List<Object> l = new ArrayList<>();
        i++;
        skip();
        if (s.charAt(i) == ']') { i++; return l; }
        do { l.add(value()); skip(); } while (s.charAt(i++) == ',');
        if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("expected ]");
        return l;
      }
      if (c == '"') return string();
      for (String w : new String[] {"true", "false", "null"}) {
        if (s.startsWith(w, i)) {
          i += w.length();
          return w.equals("null") ? null : Boolean.valueOf(w);
        }
      }
      int start = i;
      while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
      return Double.valueOf(s.substring(start, i));
    }

    private String string() {
      StringBuilder b = new StringBuilder();
      i++;
      for (char c; (c = s.charAt(i++)) != '"';) {
        if (c != '\\') { b.append(c); continue; }
        char e = s.charAt(i++);
        switch (e) {
          case 'n': b.append('\n'); break;
          case 't': b.append('\t'); break;
          case 'r': b.append('\r'); break;
          case 'b': b.append('\b'); break;
          case 'f': b.append('\f'); break;
          case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
          default: b.append(e);
        }
      }
      return b.toString();
    }

    private void skip() {
      while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private void expect(char c) {
      if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c);
    }
  }
}
