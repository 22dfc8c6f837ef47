/*
 * Steers which presence data the targeted presence utilities use. The value returned by
 * getPresenceData is replaced with CraftPresenceAdapter's choice, and compilePresence returns null
 * straight away when given null data. Like the RPC mixin, both injections are optional and do
 * nothing when the target class is absent.
 */
package ru.soldavik.cerberus.mixin.presence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.soldavik.cerberus.client.presence.CraftPresenceAdapter;

@Pseudo
@Mixin(targets = "com.gitlab.cdagaming.craftpresence.core.integrations.discord.DiscordUtils", remap = false)
public abstract class CraftPresenceSelectionMixin {

    /**
     * This runs at RETURN, so select receives the original result together with the target
     * instance and its answer becomes the method's result. The raw cast lets an arbitrary Object
     * be set on the callback.
     */
    @Inject(method = "getPresenceData()Lcom/gitlab/cdagaming/craftpresence/core/config/element/PresenceData;",
            at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private void cerberus$select(final CallbackInfoReturnable<Object> returnable) {
        ((CallbackInfoReturnable) returnable)
                .setReturnValue(CraftPresenceAdapter.select(this, returnable.getReturnValue()));
    }

    @Inject(method = "compilePresence(Lcom/gitlab/cdagaming/craftpresence/core/config/element/PresenceData;Z)Lio/"
            + "github/cdagaming/unicore/impl/Pair;", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void cerberus$disabledPreview(@Coerce final Object data, final boolean previewMode,
                                          final CallbackInfoReturnable<Object> returnable) {
        // Null data makes compilePresence return null before its body runs. Non-null data lets the
        // original method proceed as usual.
        if (data == null) {
            returnable.setReturnValue(null);
        }
    }
}
