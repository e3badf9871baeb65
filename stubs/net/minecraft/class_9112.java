package net.minecraft;

/** Stand-in for Minecraft's CookieStorage. */
public class class_9112 {}
