package net.minecraft;

import java.util.function.Supplier;

/** Stand-in for Minecraft's NativeImageBackedTexture: a texture made from an image, under a debug name. */
public class class_1043 {
  private final Supplier<String> name;

  /**
   * Ignores the image, which Minecraft uploads to the GPU.
   */
  public class_1043(Supplier<String> name, class_1011 image) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name.get();
  }
}
