package net.minecraft;

/** Stand-in for Minecraft's PacketCodecs: the string codec. */
public interface class_9135 {
  class_9139<class_2540, String> field_48554 = new class_9139<>() {
    public String decode(class_2540 buf) {
      return buf.method_19772();
    }

    public void encode(class_2540 buf, String value) {
      buf.method_10814(value);
    }
  };
}
