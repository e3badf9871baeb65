package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Stand-in for Minecraft's NativeImage: a decoded PNG, read pixel by pixel in ARGB. */
public final class class_1011 {
  /**
   * The pixels are heap-backed here, while Minecraft's NativeImage holds native memory that must
   * be closed.
   */
  private final BufferedImage image;

  private class_1011(BufferedImage image) {
    this.image = image;
  }

  public static class_1011 method_49277(byte[] png) throws IOException {
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
    if (image == null) throw new IOException("Not an image");
    return new class_1011(image);
  }

  public int method_4307() {
    return image.getWidth();
  }

  public int method_4323() {
    return image.getHeight();
  }

  public int method_61940(int x, int y) {
    return image.getRGB(x, y);
  }
}
