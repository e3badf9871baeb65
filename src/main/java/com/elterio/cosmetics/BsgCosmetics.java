/*
 * Client entry point: starts cape lookups, then registers login-ticket handling.
 */
package com.elterio.cosmetics;

import net.fabricmc.api.ClientModInitializer;

public class BsgCosmetics implements ClientModInitializer {

  @Override
  public void onInitializeClient() {
    CapeManager.start();
    AutoLogin.register();
  }
}
