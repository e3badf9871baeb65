/*
 * Runs before the connect screen's static connection-starting method, so AutoLogin receives the
 * host before any connection work begins.
 */
package com.elterio.cosmetics.mixin;

import com.elterio.cosmetics.AutoLogin;

import net.minecraft.class_310;
import net.minecraft.class_412;
import net.minecraft.class_437;
import net.minecraft.class_639;
import net.minecraft.class_642;
import net.minecraft.class_9112;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the start of a server connection to pass the target host to {@link AutoLogin}.
 */
@Mixin(class_412.class)
public abstract class ConnectScreenMixin {

    /**
     * HEAD injection without cancellable leaves the original method to run unchanged; the
     * parameters must match the target's in order, followed by CallbackInfo, for Mixin to apply
     * it.
     */
    @Inject(method = "method_36877", at = @At("HEAD"))
    private static void bsg$rememberTarget(class_437 screen, class_310 minecraft, class_639 address, class_642 data,
            boolean quickPlay, class_9112 transfer, CallbackInfo ci) {
        AutoLogin.connectingTo(address.method_2952());
    }
}
