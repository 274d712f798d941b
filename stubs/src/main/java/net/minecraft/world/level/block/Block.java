// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String id;
    private final boolean solid;
    private final BlockState state;

    Block(String id, boolean solid) { this.id = id; this.solid = solid; this.state = new BlockState(this); }
    public String m_7705_() { return "block.minecraft." + id; }
    public BlockState m_49966_() { return state; }
    public boolean isSolid() { return solid; }
}
