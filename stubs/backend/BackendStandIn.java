// Stand-in for the app's backend, which is not here: a small HTTP server on 127.0.0.1 that takes
// the requests the app sends to checkin_url (/checkin) and to request_url (questionnaire answers at
// /answers, booking reminders at /bookings/<id>). Every request must carry "Authorization: JWT
// <token>" with the token it was started with, or it gets 401; each reply is computed from what the
// request sent.
package backend;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendStandIn {

  private interface Route {
    /** The reply for a request, or null for a bad request (400). */
    Object answer(String method, String path, JSONObject body) throws JSONException;
  }

  private final HttpServer server;
  private final String token;
  private int nextCheckinId = 1;
  /** The check-ins it holds, one per check-in type. */
  public final Map<String, JSONObject> checkins = new LinkedHashMap<>();
  /** The questionnaire answers it has recorded. */
  public final List<JSONObject> answers = new ArrayList<>();
  /** Bookings by id: true once confirmed, false once cancelled. */
  public final Map<String, Boolean> bookings = new LinkedHashMap<>();

  /** Starts the server; port 0 takes a free one. */
  public BackendStandIn(String token, int port) throws IOException {
    this.token = token;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/checkin", handler(this::checkin));
    server.createContext("/answers", handler(this::answer));
    server.createContext("/bookings/", handler(this::booking));
    server.start();
  }

  public String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  public void stop() {
    server.stop(0);
  }

  private HttpHandler handler(Route route) {
    return exchange -> {
      int status = 200;
      String reply;
      try {
        if (!("JWT " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
          status = 401;
          reply = "{\"detail\": \"Authentication credentials were not valid.\"}";
        } else {
          String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
          Object answer = route.answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
              text.isEmpty() ? new JSONObject() : new JSONObject(text));
          if (answer == null) {
            status = 400;
            reply = "{\"detail\": \"Bad request.\"}";
          } else {
            reply = answer.toString();
          }
        }
      } catch (JSONException e) {
        status = 400;
        reply = JSONObject.quote(String.valueOf(e.getMessage()));
      }
      byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    };
  }

  /** Checks in at the strongest posted beacon, for the posted type; replies with all check-ins held. */
  private synchronized Object checkin(String method, String path, JSONObject body) throws JSONException {
    JSONArray beacons = body.optJSONArray("beacons");
    if (!"POST".equals(method) || beacons == null || beacons.length() == 0) {
      return null;
    }
    JSONObject strongest = beacons.getJSONObject(0);
    for (int i = 1; i < beacons.length(); i++) {
      if (beacons.getJSONObject(i).getInt("rssi_med") > strongest.getInt("rssi_med")) {
        strongest = beacons.getJSONObject(i);
      }
    }
    String type = body.optString("selected_type");
    JSONObject beacon = new JSONObject()
        .put("uuid", strongest.getString("uuid"))
        .put("major", strongest.getInt("major"))
        .put("minor", strongest.getInt("minor"));
    checkins.put(type, new JSONObject().put("id", nextCheckinId++).put("type", type).put("beacon", beacon));
    return new JSONArray(checkins.values());
  }

  private synchronized Object answer(String method, String path, JSONObject body) throws JSONException {
    if (!"POST".equals(method) || !body.has("question_id") || !body.has("answer_id")) {
      return null;
    }
    JSONObject recorded = new JSONObject()
        .put("id", answers.size() + 1)
        .put("question_id", body.getInt("question_id"))
        .put("answer_id", body.getInt("answer_id"))
        .put("custom_text", body.opt("custom_text"));
    answers.add(recorded);
    return recorded;
  }

  /** POST confirms the booking in the path, DELETE cancels it. */
  private synchronized Object booking(String method, String path, JSONObject body) throws JSONException {
    String id = path.substring("/bookings/".length());
    boolean confirm = "POST".equals(method);
    if (id.isEmpty() || !(confirm || "DELETE".equals(method))) {
      return null;
    }
    bookings.put(id, confirm);
    return new JSONObject().put("id", id).put("confirmed", confirm);
  }
}
