package net.minecraft;

/** Stand-in for Minecraft's ServerInfo. */
public class class_642 {}
