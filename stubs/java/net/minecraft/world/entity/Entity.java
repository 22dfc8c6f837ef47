// Stand-in for Minecraft's Entity (host class, not rebuilt): an id, a world and a view direction.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class Entity {
    private final UUID uuid;
    private final Level level;

    protected Entity(UUID uuid, Level level) {
        this.uuid = uuid;
        this.level = level;
    }

    public UUID m_20148_() { return uuid; }
    public Level m_9236_() { return level; }
    public float m_146908_() { return 0; }
    public float m_146909_() { return 0; }
    public boolean m_6084_() { return true; }
}
