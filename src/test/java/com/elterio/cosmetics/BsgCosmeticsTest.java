/*
 * Runs the mod as Example.launch starts it, once for the whole class, with capes for three of four
 * players and a random launcher secret. Services and registered receivers carry over from test to
 * test, so the refusing-launcher test restores the secret in finally to let later tests still get
 * tickets. The cape test asks CapeManager as frames would, and the login tests drive connections
 * through Example's connect, ask and open.
 */
package com.elterio.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bsg.BsgServices;
import bsg.Example;

import com.elterio.cosmetics.mixin.AbstractClientPlayerMixin;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_310;
import net.minecraft.class_8710;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod as Fabric Loader starts it from fabric.mod.json, once for all tests, on the stand-ins of stubs/. */
class BsgCosmeticsTest {
  /**
   * LOST has a cape name but no PNG on the service, WINGS and PLAIN have both, and NONE has
   * neither.
   */
  private static final UUID LOST = UUID.randomUUID(), WINGS = UUID.randomUUID(), PLAIN = UUID.randomUUID(),
      NONE = UUID.randomUUID();
  private static final String SECRET = UUID.randomUUID().toString();
  private static BsgServices services;

  @BeforeAll
  static void start() throws Exception {
    services = Example.launch(Map.of(LOST, "lost", WINGS, "wings", PLAIN, "plain"), SECRET);
  }

  @Test
  void startRegistersTicketPayloadAndMixinConfigNamesBothMixins() throws Exception {
    for (PayloadTypeRegistry registry : List.of(PayloadTypeRegistry.configurationC2S(),
        PayloadTypeRegistry.configurationS2C(), PayloadTypeRegistry.playC2S(), PayloadTypeRegistry.playS2C())) {
      // The same codec instance must be registered under bsg:auth for both directions of both the
      // configuration phase and the play phase.
      assertSame(AutoLogin.TicketPayload.CODEC, registry.codec(Example.AUTH));
    }
    try (InputStreamReader mixins = new InputStreamReader(
        getClass().getResourceAsStream("/bsg-cosmetics.mixins.json"), StandardCharsets.UTF_8)) {
      JsonObject config = JsonParser.parseReader(mixins).getAsJsonObject();
      assertEquals(AbstractClientPlayerMixin.class.getPackageName(), config.get("package").getAsString());
      // This compares the JSON array's text, so the order and spelling of the mixins must match
      // exactly.
      assertEquals("[\"AbstractClientPlayerMixin\",\"ConnectScreenMixin\"]", config.get("client").toString());
    }
  }

  /** Asks the skins each frame, as Minecraft does, until both capes are there; LOST's download ends first. */
  private static Map<UUID, CapeManager.CapeTextures> awaitCapes() throws InterruptedException {
    Map<UUID, CapeManager.CapeTextures> skins = new HashMap<>();
    // The wait is up to 300 frames of 50 ms, about 15 s; LOST and NONE are asked as well, but only
    // WINGS and PLAIN end the wait.
    for (int frame = 0; frame < 300 && (skins.get(WINGS) == null || skins.get(PLAIN) == null); frame++) {
      for (UUID player : List.of(LOST, WINGS, PLAIN, NONE)) {
        skins.put(player, CapeManager.capeFor(player, "player"));
      }
      Thread.sleep(50);
    }
    return skins;
  }

  @Test
  void capeReplacesCapeAndElytraOnlyWhenItHasElytraPixelsAndMissingCapeLeavesVanilla() throws Exception {
    Map<UUID, CapeManager.CapeTextures> skins = awaitCapes();
    assertEquals("bsg-cosmetics:capes/wings", skins.get(WINGS).cape().id().toString());
    // WINGS's cape has elytra pixels, so one texture serves as both cape and elytra.
    assertEquals(skins.get(WINGS).cape(), skins.get(WINGS).elytra());
    assertNotNull(class_310.method_1551().method_1531().method_4619(skins.get(WINGS).cape().id()));
    assertEquals("bsg-cosmetics:capes/plain", skins.get(PLAIN).cape().id().toString());
    // PLAIN's cape lacks elytra pixels, so the elytra falls back to the vanilla texture id.
    assertEquals("minecraft:textures/entity/equipment/wings/elytra.png", skins.get(PLAIN).elytra().id().toString());
    assertNull(skins.get(NONE));
    assertNull(CapeManager.capeFor(LOST, "player")); // assigned, but missing on the service
  }

  @Test
  void bsgServerAskingDuringLoginGetsLauncherTicket() throws Exception {
    // Mixed case and a trailing dot still count as the BSG host.
    Example.connect("Play.BSG.test.");
    assertTrue(services.issued(Example.ask()));
  }

  @Test
  void otherServerAskingDuringLoginGetsNothing() throws Exception {
    Example.connect("other.server.test");
    assertNull(Example.ask());
  }

  @Test
  void ticketSentAtConfigurationStartWhenNotAskedAndNotAgainAtPlayJoin() throws Exception {
    // Both server ends are opened before connect, so the mod's sends land in queues rather than
    // throwing in Connection.send.
    BlockingQueue<class_8710> configuration =
        Example.open(ClientConfigurationNetworking.HOST, PayloadTypeRegistry.configurationC2S());
    BlockingQueue<class_8710> play = Example.open(ClientPlayNetworking.HOST, PayloadTypeRegistry.playC2S());
    Example.connect(Example.BSG_HOST);
    ClientConfigurationConnectionEvents.START.fire(listener -> listener.onConfigurationStart(null, class_310.method_1551()));
    AutoLogin.TicketPayload sent = (AutoLogin.TicketPayload) configuration.poll(15, TimeUnit.SECONDS);
    assertTrue(services.issued(sent.value()));
    ClientPlayConnectionEvents.JOIN.fire(listener -> listener.onPlayReady(null, null, class_310.method_1551()));
    // One second with nothing in the play queue shows that the ticket was not sent again at join.
    assertNull(play.poll(1, TimeUnit.SECONDS));
  }

  @Test
  void launcherRefusingLeavesLoginQueryUnanswered() throws Exception {
    // The launcher now answers 403, so no fresh ticket can be issued until the finally block
    // restores SECRET.
    services.secret("another secret");
    try {
      Example.connect(Example.BSG_HOST);
      // The first ask may still be answered with a ticket fetched under the old secret, so only
      // the second must be null.
      Example.ask(); // may still take the ticket kept ready before
      assertNull(Example.ask());
    } finally {
      services.secret(SECRET);
    }
  }
}
