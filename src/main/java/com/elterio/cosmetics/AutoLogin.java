/*
 * Fetches a login ticket over HTTP from a launcher address set in system properties, and hands it
 * to a server only when the chosen host matches the configured host. One daemon worker keeps a
 * single prefetched ticket in READY and refreshes it on a fixed delay. takeTicket either uses that
 * ticket or fetches a new one. The ticket is sent in the login-query reply if the server asks for
 * it, or otherwise at configuration start or play join. Two volatile flags, cleared at each login
 * init, stop a second send, and server replies on the same channel are only logged.
 */
package com.elterio.cosmetics;

import com.google.gson.JsonParser;

import io.netty.buffer.Unpooled;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientLoginConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entrega automatica do ticket de login ao servidor BSG.
 *
 * <p>O ticket e obtido do launcher local e enviado apenas quando a conexao se
 * destina ao servidor BSG configurado.</p>
 */
public final class AutoLogin {
  private static final Logger LOGGER = LoggerFactory.getLogger("bsg-cosmetics");

  /**
   * Both launcher properties must be set; if either is null, register stops right after
   * registering the payload types, so no ticket is ever fetched or sent.
   */
  private static final String LAUNCHER = System.getProperty("bsg.launcher");
  private static final String SECRET = System.getProperty("bsg.launcherSecret");
  /** Servidor destino escolhido no multijogador para o qual mandaremos o ticket. */
  private static volatile String target;
  /** O ticket so e enviado para este host. */
  private static final String BSG_HOST = hostOf(System.getProperty("bsg.server", "play.game-server.example"));
  /**
   * Only the connect timeout is set here; each request adds its own 10-second overall timeout.
   */
  private static final HttpClient HTTP =
      HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();
  /**
   * takeTicket discards a prefetched ticket older than this and requests a fresh one instead.
   */
  private static final long TICKET_MAX_AGE_MS = TimeUnit.SECONDS.toMillis(90);
  private record Ticket(String value, long fetchedAt) {}

  /**
   * Holds at most one prefetched ticket; takeTicket empties it with getAndSet, so each stored
   * ticket is handed out once.
   */
  private static final AtomicReference<Ticket> READY = new AtomicReference<>();
  /**
   * One daemon thread runs the periodic refresh, the on-demand fetches and the refills in queue
   * order, so launcher requests never overlap and this thread does not keep the JVM alive.
   */
  private static final ScheduledExecutorService WORKER =
      Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BSG Login");
        thread.setDaemon(true);
        return thread;
      });

  /** Impede duplicacao caso o servidor ativo tambem solicite o canal. */
  private static volatile boolean sentDuringLogin;
  /**
   * Set when the configuration-start handler claims the send; the configuration and join handlers
   * both check it.
   */
  private static volatile boolean sentDuringConfiguration;

  /**
   * Carries the ticket out and the server's reply back. The codec maps only the single string
   * value, on the channel built from "bsg" and "auth".
   */
  public record TicketPayload(String value) implements class_8710 {
    public static final class_8710.class_9154<TicketPayload> TYPE =
        new class_8710.class_9154<>(class_2960.method_60655("bsg", "auth"));

    public static final class_9139<class_2540, TicketPayload> CODEC =
        class_9139.method_56434(class_9135.field_48554, TicketPayload::value, TicketPayload::new);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
      return TYPE;
    }
  }

  private AutoLogin() {}

  /** Regista o servidor escolhido. */
  public static void connectingTo(String host) {
    // Normalized so it compares equal to BSG_HOST; for example " Play.Example.NET. " becomes
    // "play.example.net".
    target = hostOf(host);
  }

  private static String hostOf(String host) {
    // A null host becomes "". Only one trailing dot is removed, so "host.example.." still ends in
    // a dot.
    String value = host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
    return value.endsWith(".") ? value.substring(0, value.length() - 1) : value;
  }

  /** So age quando a conexao se destina ao servidor BSG oficial. */
  private static boolean toBsg() {
    // A null target, meaning connectingTo was never called, also fails here and logs the warning.
    boolean bsg = BSG_HOST.equals(target);
    if (!bsg) {
      LOGGER.warn("Servidor {} pediu o ticket BSG; n\u00e3o enviado (s\u00f3 vai para {}).", target, BSG_HOST);
    }
    return bsg;
  }

  public static void register() {
    /*
     * Registra o payload nos dois sentidos, tanto na configuracao quanto no jogo.
     */
    List.of(PayloadTypeRegistry.configurationC2S(), PayloadTypeRegistry.configurationS2C())
        .forEach(registry -> registry.register(TicketPayload.TYPE, TicketPayload.CODEC));
    List.of(PayloadTypeRegistry.playC2S(), PayloadTypeRegistry.playS2C())
        .forEach(registry -> registry.register(TicketPayload.TYPE, TicketPayload.CODEC));

    // Past this check, the refresh task runs at once and then 60 seconds after each previous run
    // ends.
    if (LAUNCHER == null || SECRET == null) {
      return;
    }

    /*
     * Mantem um ticket pronto antes mesmo do botao de conexao.
     */
    WORKER.scheduleWithFixedDelay(AutoLogin::refreshReadyTicket, 0, 60, TimeUnit.SECONDS);

    /*
     * O servidor pede o canal durante o login. Fora do BSG nao responde nada.
     */
    ClientLoginNetworking.registerGlobalReceiver(TicketPayload.TYPE.comp_2242(), (client, handler, buf, listenerAdder) -> {
      // A future completed with null answers the login query without a ticket, so another server
      // receives no ticket data.
      if (!toBsg()) return CompletableFuture.completedFuture(null);

      // The reply is built when the ticket future completes, possibly on the worker after an HTTP
      // fetch; a null ticket from a failed fetch also gives no reply.
      return takeTicket().thenApply(ticket -> {
        if (ticket == null) return null;
        // Marking the login send stops the configuration and join handlers from sending the ticket
        // a second time.
        sentDuringLogin = true;
        class_2540 response = new class_2540(Unpooled.buffer());
        response.method_10814(ticket);
        LOGGER.info("Ticket de login automático BSG enviado no login.");
        return response;
      });
    });
    ClientLoginConnectionEvents.INIT.register((handler, client) -> {
      // Clearing both flags at each new login stops the previous connection's sends from
      // suppressing this one.
      sentDuringLogin = false;
      sentDuringConfiguration = false;
    });

    /*
     * Envio na configuracao ou ao entrar no jogo, quando o ticket nao foi
     * pedido durante o login.
     */
    ClientConfigurationConnectionEvents.START.register((handler, client) -> {
      // Same host check as toBsg, but without logging. The flag is set before the asynchronous
      // fetch, so a later join on this connection skips sending even if the fetch returns null.
      if (sentDuringLogin || sentDuringConfiguration || !BSG_HOST.equals(target)) return;
      sentDuringConfiguration = true;
      takeTicket().thenAccept(ticket -> {
        // The send runs through client.execute rather than on the thread that completed the fetch,
        // and trySend logs any failure instead of throwing it.
        if (ticket != null) client.execute(() -> trySend(() -> ClientConfigurationNetworking.send(new TicketPayload(ticket))));
      });
    });
    ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
      // Sends only if neither the login query nor configuration start claimed the send; this
      // handler sets no flag itself.
      if (sentDuringLogin || sentDuringConfiguration || !BSG_HOST.equals(target)) return;
      takeTicket().thenAccept(ticket -> {
        if (ticket != null) client.execute(() -> trySend(() -> ClientPlayNetworking.send(new TicketPayload(ticket))));
      });
    });

    // Any server message on this channel counts as a confirmation and is only logged.
    ClientConfigurationNetworking.registerGlobalReceiver(TicketPayload.TYPE, AutoLogin::onConfigurationConfirmation);
    ClientPlayNetworking.registerGlobalReceiver(TicketPayload.TYPE, AutoLogin::onPlayConfirmation);
  }

  private static CompletableFuture<String> takeTicket() {
    // A prefetched ticket younger than 90 seconds is returned at once; one fetched 100 seconds ago
    // is dropped and a fetch is queued on the worker. The future completes with null if that fetch
    // fails.
    Ticket ready = READY.getAndSet(null);
    long now = System.currentTimeMillis();
    CompletableFuture<String> result = ready != null && now - ready.fetchedAt() < TICKET_MAX_AGE_MS
        ? CompletableFuture.completedFuture(ready.value())
        : CompletableFuture.supplyAsync(AutoLogin::requestTicket, WORKER);
    // Queued after any on-demand fetch on the single worker, so the refill runs once that fetch
    // has finished.
    WORKER.execute(AutoLogin::refreshReadyTicket);
    return result;
  }

  private static void refreshReadyTicket() {
    Ticket ready = READY.get();
    // A stored ticket is kept while it is younger than 60 seconds (90 minus 30), which leaves it
    // at least 30 seconds before takeTicket rejects it; at age 45 s this returns, and at 65 s it
    // fetches.
    if (ready != null
        && System.currentTimeMillis() - ready.fetchedAt() < TICKET_MAX_AGE_MS - TimeUnit.SECONDS.toMillis(30)) {
      return;
    }

    String ticket = requestTicket();
    // A failed fetch leaves READY as it was.
    if (ticket != null) READY.set(new Ticket(ticket, System.currentTimeMillis()));
  }

  private static void onConfigurationConfirmation(TicketPayload payload, ClientConfigurationNetworking.Context context) {
    onConfirmation(payload, context.client());
  }

  private static void onPlayConfirmation(TicketPayload payload, ClientPlayNetworking.Context context) {
    onConfirmation(payload, context.client());
  }

  /** Registra no log a confirmacao enviada pelo servidor. */
  private static void onConfirmation(TicketPayload payload, class_310 client) {
    // Only the exact value "ok" is logged; any other value is ignored.
    if ("ok".equals(payload.value())) {
      LOGGER.info("Login automático BSG confirmado pelo servidor.");
    }
  }

  private static void trySend(Runnable send) {
    // Catches any exception from the send, so a failure inside the client's execute callback is
    // logged instead of propagated.
    try {
      send.run();
      LOGGER.info("Ticket de login automático BSG enviado.");
    } catch (Exception error) {
      LOGGER.warn("Não foi possível enviar o ticket BSG: {}", error.toString());
    }
  }

  private static String requestTicket() {
    try {
      // Sends a GET to LAUNCHER + "/ticket" with the secret in a header and reads the "ticket"
      // string from a JSON object body. A non-200 status, network error, timeout or missing field
      // all end in a warning and a null result, and every caller treats null as no ticket.
      HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(LAUNCHER + "/ticket"))
          .timeout(Duration.ofSeconds(10))
          .header("X-BSG-Secret", SECRET)
          .GET()
          .build(), HttpResponse.BodyHandlers.ofString());
      if (response.statusCode() != 200) throw new IllegalStateException("HTTP " + response.statusCode());
      return JsonParser.parseString(response.body()).getAsJsonObject().get("ticket").getAsString();
    } catch (Exception error) {
      LOGGER.warn("Login automático indisponível: {}", error.toString());
      return null;
    }
  }
}
