package com.elterio.cosmetics.mixin;

import com.elterio.cosmetics.CapeManager;

import net.minecraft.class_742;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the cape and elytra textures in the player's computed skin while leaving the body texture, model and
 * secure flag untouched. Players with no active cosmetic fall through to the vanilla result.
 */
@Mixin(class_742.class)
public abstract class AbstractClientPlayerMixin {

    /**
     * Runs at RETURN so vanilla computes the skin first; cancellable is required for
     * setReturnValue.
     */
    @Inject(method = "method_52814", at = @At("RETURN"), cancellable = true)
    private void bsg$applyCape(CallbackInfoReturnable<class_8685> cir) {
        class_742 player = (class_742) (Object) this;
        CapeManager.CapeTextures cape = CapeManager.capeFor(player.method_5667(), player.method_7334().name());
        // Null means no active cosmetic; the vanilla skin stands.
        if (cape == null) {
            return;
        }
        class_8685 skin = cir.getReturnValue();
        // The other three components are copied from the vanilla skin unchanged.
        cir.setReturnValue(new class_8685(skin.comp_1626(), cape.cape(), cape.elytra(), skin.comp_1629(),
                skin.comp_1630()));
    }
}
