package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;

/** Stand-in for Fabric API's host side of a phase: the client's receivers and the open connection. */
public final class Connection<C> {
  private final PayloadTypeRegistry clientToServer;
  private final PayloadTypeRegistry serverToClient;
  private final Map<class_2960, BiConsumer<class_8710, C>> receivers = new ConcurrentHashMap<>();
  /** The open connection's server end, given what the client sends, encoded; null when none is open. */
  public volatile BiConsumer<class_2960, class_2540> server;

  Connection(PayloadTypeRegistry clientToServer, PayloadTypeRegistry serverToClient) {
    this.clientToServer = clientToServer;
    this.serverToClient = serverToClient;
  }

  @SuppressWarnings("unchecked")
  <T extends class_8710> void register(class_8710.class_9154<T> type, BiConsumer<T, C> receiver) {
    receivers.put(type.comp_2242(), (BiConsumer<class_8710, C>) receiver);
  }

  void send(class_8710 payload) {
    BiConsumer<class_2960, class_2540> end = server;
    if (end == null) throw new IllegalStateException("No connection is open");
    class_2960 id = payload.method_56479().comp_2242();
    class_2540 buf = new class_2540(Unpooled.buffer());
    clientToServer.codec(id).encode(buf, payload);
    end.accept(id, buf);
  }

  /** Delivers the server's payload, decoded with the registered codec, to the client's receiver. */
  public void deliver(class_2960 id, class_2540 buf, C context) {
    receivers.get(id).accept(serverToClient.codec(id).decode(buf), context);
  }
}
