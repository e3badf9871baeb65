package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

/** Stand-in for Fabric API's ClientConfigurationConnectionEvents. */
public final class ClientConfigurationConnectionEvents {
  public static final Event<Start> START = new Event<>();

  public interface Start {
    /**
     * Fabric passes a ClientConfigurationNetworkHandler here.
     */
    void onConfigurationStart(Object handler, class_310 client);
  }
}
