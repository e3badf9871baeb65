package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

/** Stand-in for Minecraft's AbstractClientPlayerEntity: a player's profile and vanilla skin. */
public class class_742 {
  private static final class_2960 STEVE = class_2960.method_60656("textures/entity/player/wide/steve.png");
  private final GameProfile profile;

  public class_742(GameProfile profile) {
    this.profile = profile;
  }

  public UUID method_5667() {
    return profile.id();
  }

  public GameProfile method_7334() {
    return profile;
  }

  /** The vanilla skin textures; the mod's AbstractClientPlayerMixin is woven at its return. */
  public class_8685 method_52814() {
    return new class_8685(new class_12079.class_10726(STEVE, STEVE), null, null, "wide", false);
  }
}
