// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class PlayerInteractEvent extends PlayerEvent {
    public PlayerInteractEvent(Player player) { super(player); }

    public static class RightClickItem extends PlayerInteractEvent {
        public RightClickItem(Player player) { super(player); }
    }
}
