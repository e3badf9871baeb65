package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

/** Stand-in for Fabric API's ClientPlayConnectionEvents. */
public final class ClientPlayConnectionEvents {
  public static final Event<Join> JOIN = new Event<>();

  public interface Join {
    /**
     * Fabric passes ClientPlayNetworkHandler and PacketSender here.
     */
    void onPlayReady(Object handler, Object sender, class_310 client);
  }
}
