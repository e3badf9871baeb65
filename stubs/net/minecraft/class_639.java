package net.minecraft;

/** Stand-in for Minecraft's ServerAddress: method_2952 is the host. */
public record class_639(String method_2952) {}
