package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/** Stand-in for Fabric API's ClientLoginNetworking; query is the host side. */
public final class ClientLoginNetworking {
  private static final Map<class_2960, LoginQueryRequestHandler> RECEIVERS = new ConcurrentHashMap<>();

  public interface LoginQueryRequestHandler {
    CompletableFuture<class_2540> receive(class_310 client, Object handler, class_2540 buf,
        Consumer<Object> callbacksAdder);
  }

  public static void registerGlobalReceiver(class_2960 channel, LoginQueryRequestHandler handler) {
    // Replaces an earlier handler; Fabric API keeps it and returns false.
    RECEIVERS.put(channel, handler);
  }

  /** Delivers the server's login query on a channel: the client's answer, null when it sends none. */
  public static CompletableFuture<class_2540> query(class_2960 channel, class_2540 buf) {
    LoginQueryRequestHandler handler = RECEIVERS.get(channel);
    return handler == null ? CompletableFuture.completedFuture(null)
        : handler.receive(class_310.method_1551(), null, buf, callbacks -> {});
  }
}
