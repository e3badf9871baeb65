package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** Stand-in for Fabric API's PayloadTypeRegistry: the codec of each payload id, per phase and direction. */
public final class PayloadTypeRegistry {
  private static final PayloadTypeRegistry CONFIGURATION_C2S = new PayloadTypeRegistry(),
      CONFIGURATION_S2C = new PayloadTypeRegistry(), PLAY_C2S = new PayloadTypeRegistry(),
      PLAY_S2C = new PayloadTypeRegistry();
  private final Map<class_2960, class_9139<?, ?>> codecs = new ConcurrentHashMap<>();

  public static PayloadTypeRegistry configurationC2S() {
    return CONFIGURATION_C2S;
  }

  public static PayloadTypeRegistry configurationS2C() {
    return CONFIGURATION_S2C;
  }

  public static PayloadTypeRegistry playC2S() {
    return PLAY_C2S;
  }

  public static PayloadTypeRegistry playS2C() {
    return PLAY_S2C;
  }

  /**
   * Fabric throws for an id registered twice and returns a payload type; here a later codec
   * silently replaces the earlier one.
   */
  public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super class_2540, T> codec) {
    codecs.put(id.comp_2242(), codec);
  }

  /** Host side: the codec registered for a payload id. */
  @SuppressWarnings("unchecked")
  public class_9139<class_2540, class_8710> codec(class_2960 id) {
    return (class_9139<class_2540, class_8710>) codecs.get(id);
  }
}
