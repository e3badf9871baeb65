/*
 * Drives the mod end to end without a game. launch starts the loopback BSG services, sets the
 * bsg.* system properties and runs each client entrypoint listed in fabric.mod.json. main then
 * polls capes for three players and plays three login scenes. connect calls the ConnectScreenMixin
 * hook by reflection and fires login start, ask puts a bsg:auth login query to the client, and
 * open captures what the client sends in a phase. launch must run first, and open must come before
 * the event whose send it is meant to capture.
 */
package bsg;

import com.elterio.cosmetics.AutoLogin;
import com.elterio.cosmetics.CapeManager;
import com.elterio.cosmetics.mixin.ConnectScreenMixin;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientLoginConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.fabricmc.fabric.api.client.networking.v1.Connection;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_639;
import net.minecraft.class_642;
import net.minecraft.class_742;
import net.minecraft.class_8710;
import net.minecraft.class_9112;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The start: the launcher's, Fabric Loader's, Minecraft's and the game server's part, on the stand-ins. */
public final class Example {
  public static final String BSG_HOST = "play.bsg.test";
  /**
   * The channel bsg:auth is the login query channel in ask, the confirmation's id in scene a, and
   * the id that the test looks up in every payload registry.
   */
  public static final class_2960 AUTH = class_2960.method_60655("bsg", "auth");

  public static void main(String[] args) throws Exception {
    List<class_742> players = List.of(new class_742(new GameProfile(UUID.randomUUID(), "Wings")),
        new class_742(new GameProfile(UUID.randomUUID(), "Plain")),
        new class_742(new GameProfile(UUID.randomUUID(), "Nobody")));
    BsgServices services = launch(Map.of(players.get(0).method_5667(), "wings",
        players.get(1).method_5667(), "plain"), UUID.randomUUID().toString());

    System.out.println("Capes: Minecraft asks each player's skin every frame");
    // The 31 frames, 100 ms apart, span about three seconds; printing only when frame % 10 == 0
    // shows frames 0, 10, 20 and 30 as 0 s to 3 s.
    for (int frame = 0; frame <= 30; frame++) {
      for (class_742 player : players) {
        String skin = skin(player);
        if (frame % 10 == 0) System.out.printf("  %d s  %s: %s%n", frame / 10, player.method_7334().name(), skin);
      }
      Thread.sleep(100);
    }

    System.out.println("a. The BSG server asks during login, then confirms");
    connect(BSG_HOST);
    String ticket = ask();
    System.out.println("  answer: " + ticket + ", issued: " + services.issued(ticket));
    // No configuration server end is open yet, so Connection.send would throw if the mod sent its
    // ticket again here after answering the login query.
    ClientConfigurationConnectionEvents.START.fire(listener -> listener.onConfigurationStart(null, client()));
    // This is the server's confirmation: the string ok, decoded with the configurationS2C codec
    // for AUTH and passed to the mod's receiver, with Example::client serving as the Context.
    ClientConfigurationNetworking.HOST.deliver(AUTH, new class_2540(Unpooled.buffer()).method_10814("ok"),
        Example::client);

    System.out.println("b. The BSG server does not ask during login");
    // This end is opened before the configuration start event, since the client's send goes
    // through it and Connection.send throws when none is open.
    BlockingQueue<class_8710> server = open(ClientConfigurationNetworking.HOST, PayloadTypeRegistry.configurationC2S());
    connect(BSG_HOST);
    ClientConfigurationConnectionEvents.START.fire(listener -> listener.onConfigurationStart(null, client()));
    // poll gives null after 15 s without a send, and sent.value() would then throw.
    AutoLogin.TicketPayload sent = (AutoLogin.TicketPayload) server.poll(15, TimeUnit.SECONDS);
    System.out.println("  sent at configuration start: " + sent + ", issued: " + services.issued(sent.value()));

    System.out.println("c. Another server asks during login");
    connect("other.server.test");
    System.out.println("  answer: " + ask());
    services.stop();
  }

  private static class_310 client() {
    return class_310.method_1551();
  }

  /** The cape and elytra where the woven class_742.method_52814 asks them. */
  private static String skin(class_742 player) {
    CapeManager.CapeTextures cape = CapeManager.capeFor(player.method_5667(), player.method_7334().name());
    // class_742.method_52814 gives a null cape component, so the vanilla path prints cape null.
    if (cape == null) return "vanilla, cape " + player.method_52814().comp_1627();
    return "cape " + cape.cape().id() + ", elytra " + cape.elytra().id()
        + ", registered: " + client().method_1531().method_4619(cape.cape().id());
  }

  /** Starts the stand-ins, sets the launcher's settings, runs fabric.mod.json's client entrypoints. */
  public static BsgServices launch(Map<UUID, String> capes, String secret) throws Exception {
    // One loopback server answers both the cape lookup path and the ticket path, so bsg.api and
    // bsg.launcher get the same URL.
    BsgServices services = new BsgServices(capes, Path.of("stubs", "capes"), secret);
    System.setProperty("bsg.api", services.url());
    System.setProperty("bsg.launcher", services.url());
    System.setProperty("bsg.launcherSecret", secret);
    System.setProperty("bsg.server", BSG_HOST);
    // The properties are set above so that they are in place when each entrypoint's
    // onInitializeClient runs.
    try (InputStreamReader mod = new InputStreamReader(
        Example.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
      for (JsonElement entrypoint : JsonParser.parseReader(mod).getAsJsonObject()
          .getAsJsonObject("entrypoints").getAsJsonArray("client")) {
        ((ClientModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance())
            .onInitializeClient();
        System.out.println("Started " + entrypoint.getAsString() + " from fabric.mod.json");
      }
    }
    return services;
  }

  /** Begins a connection as the woven class_412.method_36877 does, then the login starts. */
  public static void connect(String host) throws ReflectiveOperationException {
    // The hook is invoked with a null receiver, so it must be static; the CallbackInfo is built
    // non-cancellable.
    Method hook = ConnectScreenMixin.class.getDeclaredMethod("bsg$rememberTarget", class_437.class,
        class_310.class, class_639.class, class_642.class, boolean.class, class_9112.class, CallbackInfo.class);
    hook.setAccessible(true);
    hook.invoke(null, null, client(), new class_639(host), null, false, null, new CallbackInfo("method_36877", false));
    ClientLoginConnectionEvents.INIT.fire(listener -> listener.onLoginStart(null, client()));
  }

  /** The server asks on bsg:auth during login: the client's answer, null when it sends none. */
  public static String ask() throws Exception {
    // This throws TimeoutException after 15 s; a future completed with null, as when no receiver
    // is registered, yields null.
    class_2540 answer = ClientLoginNetworking.query(AUTH, new class_2540(Unpooled.buffer())).get(15, TimeUnit.SECONDS);
    return answer == null ? null : answer.method_19772();
  }

  /** Opens a phase's server end: what the client sends, decoded with the registered codec. */
  public static BlockingQueue<class_8710> open(Connection<?> phase, PayloadTypeRegistry clientToServer) {
    BlockingQueue<class_8710> received = new LinkedBlockingQueue<>();
    // This replaces any earlier server end; an id with no codec in clientToServer fails with
    // NullPointerException.
    phase.server = (id, buf) -> received.add(clientToServer.codec(id).decode(buf));
    return received;
  }
}
