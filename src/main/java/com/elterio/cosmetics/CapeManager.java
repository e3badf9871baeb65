/*
 * Finds which cape texture to show for each player without blocking the caller. capeFor reads
 * cached results and queues players that are unknown or stale. Every two seconds a daemon worker
 * posts up to 100 queued players to the cosmetics API and records each player's cape id, falling
 * back to an official texture hash. Missing textures are downloaded once per id on the same
 * worker, registered in an execute callback, and cached together with an elytra texture, which is
 * the cape itself when the cape's elytra area has visible pixels.
 */
package com.elterio.cosmetics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_12079;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CapeManager {
  private static final Logger LOGGER = LoggerFactory.getLogger("bsg-cosmetics");
  private static final String API = System.getProperty("bsg.api", "https://accounts.example");
  /**
   * capeFor queues cached entries older than five minutes again, and keeps the previous cape in
   * use meanwhile.
   */
  private static final long REFRESH_MS = TimeUnit.MINUTES.toMillis(5);

  /**
   * Upper limit on players per lookup request; any others stay queued for the next run.
   */
  private static final int BATCH = 100;

  /**
   * Prefix that marks a cape id as an official texture hash; download fetches these from the
   * public texture host instead of the API.
   */
  private static final String OFFICIAL = "mojang:";
  /**
   * A null capeId means the player has no cape; checkedAt is the time of the last lookup attempt,
   * whether it succeeded or failed.
   */
  private record Entry(String capeId, long checkedAt) {}
  public record CapeTextures(
      class_12079.class_12081 cape,
      class_12079.class_12081 elytra) {}

  private static final class_2960 DEFAULT_ELYTRA_ID =
      class_2960.method_60656("textures/entity/equipment/wings/elytra.png");
  /**
   * Used as the elytra texture when nothing is drawn in a cape's elytra region.
   */
  private static final class_12079.class_12081 DEFAULT_ELYTRA =
      new class_12079.class_10726(DEFAULT_ELYTRA_ID, DEFAULT_ELYTRA_ID);
  private static final HttpClient HTTP = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(5)).build();
  private static final ScheduledExecutorService WORKER = Executors.newSingleThreadScheduledExecutor(runnable -> {
    Thread thread = new Thread(runnable, "BSG Cosmetics");
    thread.setDaemon(true);
    return thread;
  });
  private static final Map<UUID, Entry> PLAYERS = new ConcurrentHashMap<>();
  /**
   * Players waiting for lookup, keyed by UUID with the name sent to the API; putIfAbsent keeps the
   * first name given.
   */
  private static final Map<UUID, String> QUEUE = new ConcurrentHashMap<>();
  private static final Map<String, CapeTextures> TEXTURES = new ConcurrentHashMap<>();
  /**
   * Marks cape ids whose download has started, so each id is fetched only once until a failure
   * clears it a minute later.
   */
  private static final Map<String, Boolean> DOWNLOADING = new ConcurrentHashMap<>();

  private CapeManager() {}

  public static void start() {
    // The first run comes after one second, then two seconds after each run finishes.
    WORKER.scheduleWithFixedDelay(CapeManager::lookupQueued, 1, 2, TimeUnit.SECONDS);
  }

  /** Usa apenas a textura ja conhecida e agenda a busca sem travar a renderizacao. */
  public static CapeTextures capeFor(UUID uuid, String name) {
    // Returns null until both the lookup and the texture download have finished; the first call
    // for a new player only queues it.
    Entry entry = PLAYERS.get(uuid);
    if (entry == null || System.currentTimeMillis() - entry.checkedAt > REFRESH_MS) {
      QUEUE.putIfAbsent(uuid, name);
    }
    if (entry == null || entry.capeId == null) return null;

    CapeTextures texture = TEXTURES.get(entry.capeId);
    // Only the caller whose putIfAbsent succeeds starts the download for that id.
    if (texture == null && DOWNLOADING.putIfAbsent(entry.capeId, true) == null) {
      WORKER.execute(() -> download(entry.capeId));
    }
    return texture;
  }

  private static void lookupQueued() {
    if (QUEUE.isEmpty()) return;

    JsonArray players = new JsonArray();
    for (UUID uuid : QUEUE.keySet()) {
      if (players.size() >= BATCH) break;
      // Each taken player is removed from the queue, and skipped if already gone.
      String name = QUEUE.remove(uuid);
      if (name == null) continue;

      JsonObject player = new JsonObject();
      player.addProperty("uuid", uuid.toString());
      player.addProperty("name", name);
      players.add(player);
    }

    JsonObject body = new JsonObject();
    body.add("players", players);
    long now = System.currentTimeMillis();

    try {
      HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(API + "/v1/capes/lookup"))
          .timeout(Duration.ofSeconds(10))
          .header("Content-Type", "application/json")
          .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
          .build(), HttpResponse.BodyHandlers.ofString());
      if (response.statusCode() != 200) throw new IllegalStateException("HTTP " + response.statusCode());

      JsonObject result = JsonParser.parseString(response.body()).getAsJsonObject();
      JsonObject capes = result.getAsJsonObject("capes");
      JsonObject official = result.has("official") ? result.getAsJsonObject("official") : new JsonObject();
      for (JsonElement element : players) {
        UUID uuid = UUID.fromString(element.getAsJsonObject().get("uuid").getAsString());
        // Response keys are the UUID without dashes. A cape from the API wins over an official
        // one, and an official value is used only if it is 32 to 128 lowercase hex characters.
        String key = uuid.toString().replace("-", "");
        String capeId = capes.has(key) ? capes.get(key).getAsString() : null;
        if (capeId == null && official.has(key) && official.get(key).getAsString().matches("[0-9a-f]{32,128}")) {
          capeId = OFFICIAL + official.get(key).getAsString();
        }
        // Every requested player gets an entry stamped now, including players missing from the
        // response (no cape), so they are not queued again for five minutes.
        PLAYERS.put(uuid, new Entry(capeId, now));
      }
    } catch (Exception error) {
      LOGGER.warn("Não foi possível consultar as capas BSG: {}", error.toString());
      for (JsonElement element : players) {
        UUID uuid = UUID.fromString(element.getAsJsonObject().get("uuid").getAsString());
        // On failure the old cape id is kept and only the time is renewed, so the batch is retried
        // after five minutes, not two seconds.
        PLAYERS.compute(uuid, (key, old) -> new Entry(old == null ? null : old.capeId, now));
      }
    }
  }

  /** Verifica se a area da elytra na textura tem algum pixel nao transparente. */
  private static boolean hasElytra(class_1011 image) {
    // Scales a 64x32 layout to the image size: a 128x64 image gives scale 2 and checks x 44 to 91
    // and y 0 to 43. Any pixel value with a nonzero top byte counts.
    int scaleX = image.method_4307() / 64;
    int scaleY = image.method_4323() / 32;
    for (int y = 0; y < 22 * scaleY; y++) {
      for (int x = 22 * scaleX; x < 46 * scaleX; x++) {
        if ((image.method_61940(x, y) >>> 24) != 0) return true;
      }
    }
    return false;
  }

  private static void download(String capeId) {
    try {
      // Official ids fetch the hash from textures.minecraft.net; all other ids fetch
      // API/capes/<id>.png.
      HttpResponse<byte[]> response = HTTP.send(HttpRequest.newBuilder(URI.create(
              capeId.startsWith(OFFICIAL)
                  ? "https://textures.minecraft.net/texture/" + capeId.substring(OFFICIAL.length())
                  : API + "/capes/" + capeId + ".png"))
          .timeout(Duration.ofSeconds(10))
          .build(), HttpResponse.BodyHandlers.ofByteArray());
      if (response.statusCode() != 200) throw new IllegalStateException("HTTP " + response.statusCode());

      class_1011 image = class_1011.method_49277(response.body());
      boolean hasElytra = hasElytra(image);
      // Lowercases the cape id and replaces each character outside a-z, 0-9, _, . and - with _, so
      // "mojang:AbC" becomes "mojang_abc".
      class_2960 id = class_2960.method_60655("bsg-cosmetics",
          "capes/" + capeId.toLowerCase().replaceAll("[^a-z0-9_.-]", "_"));
      // The TEXTURES entry is put only after the texture is registered inside this callback, so
      // capeFor never returns an unregistered cape.
      class_310.method_1551().execute(() -> {
        class_310.method_1551().method_1531()
            .method_4616(id, new class_1043(() -> "BSG cape " + capeId, image));
        class_12079.class_12081 cape =
            new class_12079.class_10726(id, id);
        TEXTURES.put(capeId, new CapeTextures(cape, hasElytra ? cape : DEFAULT_ELYTRA));
      });
    } catch (Exception error) {
      LOGGER.warn("Não foi possível baixar a capa {}: {}", capeId, error.toString());
      // Clearing the marker after a minute lets the next capeFor call retry this id.
      WORKER.schedule(() -> DOWNLOADING.remove(capeId), 1, TimeUnit.MINUTES);
    }
  }
}
