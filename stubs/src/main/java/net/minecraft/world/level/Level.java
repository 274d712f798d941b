// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** A flat world: solid below y=0, air above. */
public class Level {
    public final boolean f_46443_;
    private final Supplier<List<? extends Entity>> entities;

    public Level(boolean clientSide, Supplier<List<? extends Entity>> entities) { this.f_46443_ = clientSide; this.entities = entities; }

    public BlockState m_8055_(BlockPos pos) {
        return (pos.m_123342_() < 0 ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_();
    }

    public boolean m_46749_(BlockPos pos) { return true; }

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.get()) if (e != except && e.m_20191_().m_82381_(box) && filter.test(e)) out.add(e);
        return out;
    }

    /**
     * Samples the ray every 0.1 blocks and tests only solidity, ignoring the block and fluid
     * modes; the game checks every block the ray crosses against its shape.
     */
    public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 dir = ctx.to.m_82546_(ctx.from);
        double len = Math.sqrt(dir.m_82556_());
        for (double d = 0; d <= len; d += 0.1) {
            Vec3 p = ctx.from.m_82549_(dir.m_82541_().m_82490_(d));
            BlockPos pos = BlockPos.m_274561_(p.f_82479_, p.f_82480_, p.f_82481_);
            if (m_8055_(pos).m_60815_()) return new BlockHitResult(HitResult.Type.BLOCK, pos);
        }
        return new BlockHitResult(HitResult.Type.MISS, BlockPos.m_274561_(ctx.to.f_82479_, ctx.to.f_82480_, ctx.to.f_82481_));
    }
}
