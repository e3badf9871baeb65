package net.minecraft;

/** Stand-in for Minecraft's AssetInfo: a texture asset, its id and its texture path. */
public interface class_12079 {
  interface class_12081 {
    class_2960 id();
  }

  record class_10726(class_2960 id, class_2960 texturePath) implements class_12081 {}
}
