package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

/** Stand-in for Fabric API's ClientLoginConnectionEvents. */
public final class ClientLoginConnectionEvents {
  public static final Event<Init> INIT = new Event<>();

  public interface Init {
    /**
     * Fabric passes a ClientLoginNetworkHandler here.
     */
    void onLoginStart(Object handler, class_310 client);
  }
}
