/*
 * Overrides the skin texture and model name that a client-side player reports, using ClientSkins
 * lookups keyed on the player's m_20148_() value. Players with no entry keep the game's normal
 * result, because a null lookup leaves the original method to run.
 */
package ru.soldavik.cerberus.mixin;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.soldavik.cerberus.client.ClientSkins;

@Mixin(AbstractClientPlayer.class)
public abstract class ClientSkinMixin {

    @Inject(method = "getSkinTextureLocation", at = @At("HEAD"), cancellable = true)
    private void cerberus$skin(final CallbackInfoReturnable<ResourceLocation> returnable) {
        // The cast through Object is needed because the mixin class does not extend the target
        // type; at runtime this is the player instance.
        final ResourceLocation location = ClientSkins.texture(((AbstractClientPlayer) (Object) this).m_20148_());
        // Only a non-null lookup sets a return value. A set return value cancels the original
        // method.
        if (location != null) {
            returnable.setReturnValue(location);
        }
    }

    /**
     * Same pattern as the texture override. ClientSkins.model answers for the same key, so the
     * texture and the model name can be overridden independently.
     */
    @Inject(method = "getModelName", at = @At("HEAD"), cancellable = true)
    private void cerberus$model(final CallbackInfoReturnable<String> returnable) {
        final String model = ClientSkins.model(((AbstractClientPlayer) (Object) this).m_20148_());
        if (model != null) {
            returnable.setReturnValue(model);
        }
    }
}
