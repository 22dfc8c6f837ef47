/*
 * Gates the CraftPresence presence mixins on a one-time detection, and lets every other mixin
 * apply unchanged. Detection first requires exact CraftPresence and UniLib versions in Forge's
 * loading mod list. It then reads two CraftPresence classes through Mixin's bytecode provider and
 * checks the methods, field reads and fields the adapter depends on. The result is cached,
 * forwarded to CraftPresenceAdapter.compatibility, and, when negative, logged once with a short
 * reason.
 */
package ru.soldavik.cerberus.client.presence;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

import org.apache.logging.log4j.LogManager;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.MixinService;

/** Targets CraftPresence only after exact version checks and ObjectWeb structural verification succeed. */
public final class CraftPresenceMixinPlugin implements IMixinConfigPlugin {
    /**
     * Null until the first matching mixin is checked. After that it holds the detection result for
     * all later calls.
     */
    private Boolean supported;
    /**
     * Set by detect() when detection fails, and shown in the log message.
     */
    private String inactiveReason = "not_checked";

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public synchronized boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Mixins outside the presence prefix are never gated.
        if (!mixinClassName.startsWith("ru.soldavik.cerberus.mixin.presence.CraftPresence")) return true;
        // Together with the synchronized method, this null check runs detection at most once.
        if (supported == null) {
            supported = detect();
            CraftPresenceAdapter.compatibility(supported);
            if (!supported) {
                LogManager.getLogger("CerberusPresence").info(
                        "Cerberus Discord integration inactive: requires the reviewed CraftPresence 2.7.1 and UniLib 1.2.1 API ({})",
                        inactiveReason);
            }
        }
        return supported;
    }

    /**
     * Each failing step records its own reason and returns false. Any exception or linkage error
     * becomes "api_read_failed_" followed by the exception's simple class name.
     */
    private boolean detect() {
        try {
            LoadingModList mods = FMLLoader.getLoadingModList();
            if (mods == null) {
                inactiveReason = "loading_metadata_unavailable";
                return false;
            }
            String craftPresence = null;
            String uniLib = null;
            // If a mod id is absent, its version stays null, and supportsVersions rejects null. If
            // an id occurs twice, the later entry wins.
            for (ModInfo mod : mods.getMods()) {
                if (mod.getModId().equals("craftpresence")) craftPresence = mod.getVersion().toString();
                if (mod.getModId().equals("unilib")) uniLib = mod.getVersion().toString();
            }
            if (!supportsVersions(craftPresence, uniLib)) {
                inactiveReason = "version_mismatch";
                return false;
            }
            boolean valid = checkBytecode(MixinService.getService().getBytecodeProvider());
            if (!valid) inactiveReason = "structural_mismatch";
            return valid;
        } catch (Exception | LinkageError e) {
            inactiveReason = "api_read_failed_" + e.getClass().getSimpleName();
            return false;
        }
    }

    static boolean checkBytecode(IClassBytecodeProvider provider) throws ClassNotFoundException, IOException {
        return hasExpectedMethods(provider.getClassNode("com.gitlab.cdagaming.craftpresence.utils.CommandUtils"),
                provider.getClassNode("com.gitlab.cdagaming.craftpresence.core.integrations.discord.DiscordUtils"));
    }

    /**
     * An exact string match, so a version with any suffix, such as "2.7.1-beta", is rejected.
     */
    static boolean supportsVersions(String craftPresence, String uniLib) {
        return "2.7.1".equals(craftPresence) && "1.2.1".equals(uniLib);
    }

    /**
     * Requires a static no-argument void setupRPC that reads General.clientId and
     * Advanced.allowDuplicatePackets exactly once each. Two reads of either field fail the check.
     * It also requires the DiscordUtils methods and the two writable secret fields that Binding
     * uses. A null class node makes method() return null, so the check fails before the field
     * scan.
     */
    static boolean hasExpectedMethods(ClassNode commands, ClassNode discord) {
        MethodNode setup = method(commands, "setupRPC", "()V");
        if (setup == null || (setup.access & Opcodes.ACC_STATIC) == 0) return false;
        int clientIdReads = 0;
        int duplicateReads = 0;
        for (AbstractInsnNode instruction : setup.instructions) {
            if (instruction instanceof FieldInsnNode field && field.getOpcode() == Opcodes.GETFIELD
                    && field.owner.equals("com/gitlab/cdagaming/craftpresence/core/config/category/General")
                    && field.name.equals("clientId") && field.desc.equals("Ljava/lang/String;")) clientIdReads++;
            if (instruction instanceof FieldInsnNode field && field.getOpcode() == Opcodes.GETFIELD
                    && field.owner.equals("com/gitlab/cdagaming/craftpresence/core/config/category/Advanced")
                    && field.name.equals("allowDuplicatePackets") && field.desc.equals("Z")) duplicateReads++;
        }
        return clientIdReads == 1 && duplicateReads == 1
                && method(discord, "getPresenceData", "()Lcom/gitlab/cdagaming/craftpresence/core/config/element/PresenceData;") != null
                && method(discord, "compilePresence", "(Lcom/gitlab/cdagaming/craftpresence/core/config/element/PresenceData;Z)Lio/github/cdagaming/unicore/impl/Pair;") != null
                && method(discord, "isClosed", "()Z") != null && method(discord, "clearPartyData", "()V") != null
                && mutableStringField(discord, "MATCH_SECRET") && mutableStringField(discord, "SPECTATE_SECRET");
    }

    /**
     * Public, non-static and non-final are required because Binding writes these fields on the
     * instance by reflection.
     */
    private static boolean mutableStringField(ClassNode type, String name) {
        return type.fields.stream().anyMatch(field -> field.name.equals(name) && field.desc.equals("Ljava/lang/String;")
                && (field.access & Opcodes.ACC_PUBLIC) != 0 && (field.access & (Opcodes.ACC_STATIC | Opcodes.ACC_FINAL)) == 0);
    }

    /**
     * Matches both name and descriptor, so an overload with another signature does not count.
     */
    private static MethodNode method(ClassNode type, String name, String descriptor) {
        if (type == null) return null;
        return type.methods.stream().filter(value -> value.name.equals(name) && value.desc.equals(descriptor)).findFirst().orElse(null);
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
