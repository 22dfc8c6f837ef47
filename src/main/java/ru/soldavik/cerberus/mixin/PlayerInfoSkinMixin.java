/*
 * Overrides the skin texture and model name reported by a player list entry, looking them up in
 * ClientSkins by the id of the object that m_105312_() returns. Entries without an override fall
 * back to the game's own values.
 */
package ru.soldavik.cerberus.mixin;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.soldavik.cerberus.client.ClientSkins;

@Mixin(PlayerInfo.class)
public abstract class PlayerInfoSkinMixin {

    @Inject(method = "getSkinLocation", at = @At("HEAD"), cancellable = true)
    private void cerberus$skin(final CallbackInfoReturnable<ResourceLocation> returnable) {
        // The cast through Object reaches the target instance. A null result from ClientSkins
        // means no override, and the original method then runs.
        final ResourceLocation location = ClientSkins.texture(((PlayerInfo) (Object) this).m_105312_().getId());
        if (location != null) {
            returnable.setReturnValue(location);
        }
    }

    @Inject(method = "getModelName", at = @At("HEAD"), cancellable = true)
    private void cerberus$model(final CallbackInfoReturnable<String> returnable) {
        // The model name uses the same id key as the texture, so both come from one per-player
        // entry when one exists.
        final String model = ClientSkins.model(((PlayerInfo) (Object) this).m_105312_().getId());
        if (model != null) {
            returnable.setReturnValue(model);
        }
    }
}
