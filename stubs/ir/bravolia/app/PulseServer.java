/*
 * Stand-in for the site's GET /api/mobile/pulse, which can't be had here: a small HTTP server on
 * loopback, at the address that the tests' capacitor.config.json names. It answers 401 unless the
 * Cookie header carries a session it holds, else 200 with the notifications it was given for that
 * session, or the status a test sets.
 */
package ir.bravolia.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PulseServer implements AutoCloseable {
  public static final int PORT = 18765;
  public static final String URL = "http://127.0.0.1:" + PORT;
  public static final String COOKIE = "session";

  private final HttpServer server;
  private final Map<String, List<JSONObject>> sessions = new ConcurrentHashMap<>();
  public volatile int status = 200;

  public PulseServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
    server.createContext("/api/mobile/pulse", this::pulse);
    server.start();
  }

  /** Holds the session, with the notifications the site has for it. */
  public void give(String session, JSONObject... notifications) {
    sessions.computeIfAbsent(session, s -> new ArrayList<>()).addAll(Arrays.asList(notifications));
  }

  private void pulse(HttpExchange exchange) throws IOException {
    List<JSONObject> items = null;
    String cookies = exchange.getRequestHeaders().getFirst("Cookie");
    for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
      String[] pair = cookie.trim().split("=", 2);
      if (pair.length == 2 && pair[0].equals(COOKIE) && sessions.containsKey(pair[1])) {
        items = sessions.get(pair[1]);
      }
    }
    int code = items == null ? 401 : status;
    byte[] body = new byte[0];
    if (code == 200) {
      try {
        body = new JSONObject().put("notifications", new JSONArray(items)).toString()
            .getBytes(StandardCharsets.UTF_8);
      } catch (JSONException e) {
        throw new IOException(e);
      }
    }
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
