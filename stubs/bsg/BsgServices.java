package bsg;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for BSG's accounts service (capes given to it, PNGs from a folder) and launcher, on loopback. */
public final class BsgServices {
  private final HttpServer server;
  private final Set<String> issued = ConcurrentHashMap.newKeySet();
  private volatile String secret;

  public BsgServices(Map<UUID, String> capes, Path capeFolder, String secret) throws IOException {
    this.secret = secret;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/v1/capes/lookup", exchange -> {
      JsonObject found = new JsonObject();
      JsonObject asked = JsonParser.parseReader(
          new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
      for (JsonElement player : asked.getAsJsonArray("players")) {
        UUID uuid = UUID.fromString(player.getAsJsonObject().get("uuid").getAsString());
        if (capes.containsKey(uuid)) found.addProperty(uuid.toString().replace("-", ""), capes.get(uuid));
      }
      JsonObject body = new JsonObject();
      body.add("capes", found);
      reply(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8));
    });
    server.createContext("/capes/", exchange -> {
      Path png = capeFolder.resolve(exchange.getRequestURI().getPath().substring("/capes/".length()));
      boolean found = Files.isRegularFile(png);
      reply(exchange, found ? 200 : 404, found ? Files.readAllBytes(png) : new byte[0]);
    });
    server.createContext("/ticket", exchange -> {
      if (!this.secret.equals(exchange.getRequestHeaders().getFirst("X-BSG-Secret"))) {
        reply(exchange, 403, new byte[0]);
        return;
      }
      String ticket = UUID.randomUUID().toString();
      issued.add(ticket);
      JsonObject body = new JsonObject();
      body.addProperty("ticket", ticket);
      reply(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8));
    });
    server.start();
  }

  private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  public String url() {
    return "http://localhost:" + server.getAddress().getPort();
  }

  /** Whether the launcher issued this ticket. */
  public boolean issued(String ticket) {
    return issued.contains(ticket);
  }

  /** The secret the launcher takes from now on. */
  public void secret(String secret) {
    this.secret = secret;
  }

  public void stop() {
    server.stop(0);
  }
}
