/*
 * Changes how the targeted presence class sets up its RPC connection by replacing two
 * configuration field reads inside setupRPC. Because the mixin is @Pseudo with require = 0, it
 * applies only when that class is on the classpath, and a missing target or field is skipped
 * without an error.
 */
package ru.soldavik.cerberus.mixin.presence;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

import ru.soldavik.cerberus.client.presence.CraftPresenceAdapter;

@Pseudo
@Mixin(targets = "com.gitlab.cdagaming.craftpresence.utils.CommandUtils", remap = false)
public abstract class CraftPresenceRpcMixin {

    @Redirect(
            method = "setupRPC()V",
            at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
                    target = "Lcom/gitlab/cdagaming/craftpresence/core/config/category/General;clientId:Ljava/lang/String;"),
            require = 0, remap = false
    )
    private static String cerberus$applicationId(@Coerce final Object configuration) {
        return CraftPresenceAdapter.applicationId();
    }

    /**
     * Every read of allowDuplicatePackets inside setupRPC yields false, whatever the configuration
     * holds.
     */
    @Redirect(
            method = "setupRPC()V",
            at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
                    target = "Lcom/gitlab/cdagaming/craftpresence/core/config/category/Advanced;allowDuplicatePackets:Z"),
            require = 0, remap = false
    )
    private static boolean cerberus$deduplicate(@Coerce final Object configuration) {
        return false;
    }
}
