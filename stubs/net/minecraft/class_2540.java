package net.minecraft;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

/** Stand-in for Minecraft's PacketByteBuf: strings over a Netty buffer, each a VarInt length and UTF-8. */
public class class_2540 {
  private final ByteBuf buf;

  public class_2540(ByteBuf buf) {
    this.buf = buf;
  }

  /**
   * Unlike Minecraft's PacketByteBuf, no 32767-character limit is checked when writing or reading.
   */
  public class_2540 method_10814(String value) {
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    int length = bytes.length;
    for (; (length & ~0x7F) != 0; length >>>= 7) {
      buf.writeByte(length & 0x7F | 0x80);
    }
    buf.writeByte(length);
    buf.writeBytes(bytes);
    return this;
  }

  public String method_19772() {
    int length = 0;
    for (int shift = 0, part = 0x80; (part & 0x80) != 0; shift += 7) {
      part = buf.readByte();
      length |= (part & 0x7F) << shift;
    }
    return buf.readCharSequence(length, StandardCharsets.UTF_8).toString();
  }
}
