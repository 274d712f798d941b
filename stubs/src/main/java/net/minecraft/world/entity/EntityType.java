// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.world.entity;

public class EntityType {
    public static final EntityType PLAYER = new EntityType("minecraft:player");
    private final String id;

    public EntityType(String id) { this.id = id; }
    @Override public String toString() { return id; }
}
