package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_310;
import net.minecraft.class_8710;

/** Stand-in for Fabric API's ClientConfigurationNetworking; HOST is the host side of the configuration phase. */
public final class ClientConfigurationNetworking {
  public static final Connection<Context> HOST =
      new Connection<>(PayloadTypeRegistry.configurationC2S(), PayloadTypeRegistry.configurationS2C());

  public interface Context {
    class_310 client();
  }

  public interface ConfigurationPayloadHandler<T extends class_8710> {
    void receive(T payload, Context context);
  }

  /**
   * Unlike Fabric, there is no check for a registered payload type or an existing handler.
   */
  public static <T extends class_8710> void registerGlobalReceiver(class_8710.class_9154<T> type,
      ConfigurationPayloadHandler<T> handler) {
    HOST.register(type, handler::receive);
  }

  public static void send(class_8710 payload) {
    HOST.send(payload);
  }
}
