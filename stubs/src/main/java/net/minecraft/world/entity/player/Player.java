// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    public boolean creative, spectator;

    public Player(Level level, GameProfile profile) {
        super(profile.getId(), level);
        this.profile = profile;
        this.type = EntityType.PLAYER;
    }

    public GameProfile m_36316_() { return profile; }
    @Override public Component m_7755_() { return Component.m_237113_(profile.getName()); }
    public Inventory m_150109_() { return inventory; }
    public Abilities m_150110_() { return abilities; }
    /**
     * Reads a field set by hand; in the game both checks follow the player's game mode.
     */
    public boolean m_7500_() { return creative; }
    public boolean m_5833_() { return spectator; }
}
