package ru.soldavik.cerberus.client.presence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodNode;

class PresenceTest {
    private static ClassNode node(String name) throws Exception {
        try (InputStream input = PresenceTest.class.getResourceAsStream("/" + name.replace('.', '/') + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(input).accept(node, 0);
            return node;
        }
    }

    @Test
    void textIsCleanedAndBoundedAndOneChangePassesPerInterval() {
        assertEquals("Alice рыбачит", PresenceModel.describe(new PresenceModel.Observation(PresenceModel.Context.SOLDAVIK,
                PresenceModel.Action.FISHING, "§aAlice\u0007", null, 5)).details());
        assertEquals("Рыбачит", PresenceModel.describe(new PresenceModel.Observation(PresenceModel.Context.SOLDAVIK,
                PresenceModel.Action.FISHING, " \n", "", 5)).details());
        assertEquals("ab cd", PresenceModel.text("  ab \t\n cd{}`", 5));
        assertEquals("ab", PresenceModel.text("ab cd", 3));
        var card = new CraftPresenceAdapter.Card("a\u0000b", "x".repeat(500), "other", "", "", "", -4);
        assertEquals("ab", card.details());
        assertEquals(120, card.state().length());
        assertEquals("soldavik_large", card.largeImage());
        assertEquals("", card.smallImage());
        assertEquals(0, card.startedAtEpochSeconds());

        PresenceBudget budget = new PresenceBudget();
        var menu = PresenceModel.describe(new PresenceModel.Observation(PresenceModel.Context.MENU, PresenceModel.Action.PLAYING, "", "", 1));
        var account = PresenceModel.describe(new PresenceModel.Observation(PresenceModel.Context.ACCOUNT, PresenceModel.Action.PLAYING, "", "", 1));
        assertTrue(budget.sample(menu, 0).isPresent());
        assertFalse(budget.sample(menu, 20_000).isPresent());
        assertFalse(budget.sample(account, 14_999).isPresent());
        assertTrue(budget.sample(account, 15_000).isPresent());
    }

    @Test
    void pluginChecksVersionsAndBytecodeAndAFailedApiHidesThePresence() throws Exception {
        assertTrue(CraftPresenceMixinPlugin.supportsVersions("2.7.1", "1.2.1"));
        assertFalse(CraftPresenceMixinPlugin.supportsVersions("2.7.1+build", "1.2.1"));
        assertFalse(CraftPresenceMixinPlugin.supportsVersions("2.7.1", null));
        ClassNode commands = node("com.gitlab.cdagaming.craftpresence.utils.CommandUtils");
        ClassNode discord = node("com.gitlab.cdagaming.craftpresence.core.integrations.discord.DiscordUtils");
        assertTrue(CraftPresenceMixinPlugin.hasExpectedMethods(commands, discord));
        MethodNode setup = commands.methods.stream().filter(method -> method.name.equals("setupRPC")).findFirst().orElseThrow();
        FieldInsnNode read = (FieldInsnNode) java.util.stream.StreamSupport.stream(setup.instructions.spliterator(), false)
                .filter(instruction -> instruction instanceof FieldInsnNode field && field.name.equals("clientId")).findFirst().orElseThrow();
        setup.instructions.insert(read, new FieldInsnNode(read.getOpcode(), read.owner, read.name, read.desc));
        assertFalse(CraftPresenceMixinPlugin.hasExpectedMethods(commands, discord));

        CraftPresenceAdapter.compatibility(false);
        Object own = new Object();
        assertEquals(own, CraftPresenceAdapter.select(new Object(), own));
        CraftPresenceAdapter.compatibility(true);
        assertNull(CraftPresenceAdapter.select(new Object(), own));
        assertEquals("incompatible", CraftPresenceAdapter.status());
    }
}
