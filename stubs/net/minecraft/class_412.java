package net.minecraft;

/** Stand-in for Minecraft's ConnectScreen, target of the mod's ConnectScreenMixin. */
public class class_412 {}
