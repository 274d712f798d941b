// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

import java.util.UUID;

public class Mob extends Entity {
    public Mob(UUID uuid, Level level) { super(uuid, level); }
}
