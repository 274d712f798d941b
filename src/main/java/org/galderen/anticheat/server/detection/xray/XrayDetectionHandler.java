/*
 * Checks, when a player is nearly still, whether the line of sight passes through solid blocks to
 * a deep ore. It steps from the eye position along the look vector one unit at a time, looking for
 * an ore-named block below Y 32, more than 12 steps away, with at least 3 solid samples in
 * between. Positive calls are counted per player in a static map, and the sixth consecutive one
 * reports, zeroes the count and starts a 30-second silence. Any negative call zeroes the count.
 */
package org.galderen.anticheat.server.detection.xray;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.galderen.anticheat.core.config.ConfigManager;
import org.galderen.anticheat.core.environment.ADMEnvironment;

/** Server-side X-Ray detection based on sustained staring through solid blocks at deep ore blocks. */
public class XrayDetectionHandler {
    private final ConfigManager.Config config;

    /**
     * Both maps are static, so all handler instances share each player's cooldown and streak.
     */
    private static final Map<UUID, Long> lastDetectionTime = new HashMap<>();
    private static final long DETECTION_COOLDOWN_MS = 30_000;
    private static final Map<UUID, Integer> suspiciousTicks = new HashMap<>();

    public XrayDetectionHandler(ConfigManager.Config config) {
        this.config = config;
    }

    public boolean isXraySuspicious(ServerPlayer player) {
        if (ADMEnvironment.isLANServer()) {
            return false;
        }
        if (!ADMEnvironment.shouldRunXRayDetection()) {
            return false;
        }
        if (config == null || !config.enableXrayAnticheat) {
            return false;
        }

        UUID uuid = player.m_20148_();
        long now = System.currentTimeMillis();
        if (lastDetectionTime.containsKey(uuid)) {
            long last = lastDetectionTime.get(uuid);
            if (now - last < DETECTION_COOLDOWN_MS) {
                return false;
            }
        }

        // If either state check is true, the call returns early without touching suspiciousTicks.
        if (player.m_5833_() || player.m_150110_().f_35937_) {
            return false;
        }

        // When m_82556_ of m_20184_ exceeds 0.05, the sample is skipped and the streak is left
        // unchanged.
        if (player.m_20184_().m_82556_() > 0.05) {
            return false;
        }

        Vec3 eyePos = player.m_146892_();
        Vec3 lookVec = player.m_20154_();

        // A non-positive configured distance falls back to 20, and the value is rounded, so 15.6
        // gives 16 steps.
        int maxDistance = (int) Math.round(config.espMinSuspiciousDistance > 0 ? config.espMinSuspiciousDistance : 20.0);

        int minOreDistance = 12;
        int deepY = 32;
        int solidBlocksRequired = 3;

        boolean foundSuspicious = false;

        // Step i samples the eye position plus i times the look vector, for i from 1 up to
        // maxDistance.
        for (int i = 1; i <= maxDistance; i++) {
            Vec3 checkPos = eyePos.m_82549_(lookVec.m_82490_(i));
            BlockPos blockPos = BlockPos.m_274561_(checkPos.f_82479_, checkPos.f_82480_, checkPos.f_82481_);

            // The walk stops entirely at the first sample that fails m_46749_, so nothing beyond
            // it is considered.
            if (!player.m_9236_().m_46749_(blockPos)) break;

            BlockState state = player.m_9236_().m_8055_(blockPos);

            if (state == null || state.m_60795_()) continue;

            ClipContext ctx = new ClipContext(eyePos, checkPos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player);
            BlockHitResult hit = player.m_9236_().m_45547_(ctx);
            // A MISS or ENTITY result from the clip between the eye and the sample skips this
            // step; any other result goes on to the ore test.
            if (hit.m_6662_() == HitResult.Type.MISS || hit.m_6662_() == HitResult.Type.ENTITY) {
                continue;
            }

            // For example, an ore at step 15 with Y 10 qualifies, while one at step 12 does not,
            // since the step must be strictly greater than 12.
            if (isOreBlock(state) && blockPos.m_123342_() < deepY && (i > minOreDistance)) {
                int solidBlocks = 0;
                // Re-walks the normalised direction at distances 1 to i-1 and counts samples whose
                // state passes m_60815_. Two samples can land in the same block, so the count is
                // of samples rather than distinct blocks, and a lookup that throws counts as not
                // solid.
                Vec3 dir = checkPos.m_82546_(eyePos).m_82541_();
                for (double d = 1.0; d < i; d += 1.0) {
                    Vec3 pos = eyePos.m_82549_(dir.m_82490_(d));
                    BlockPos bpos = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
                    if (player.m_9236_().m_46749_(bpos)) {
                        try {
                            if (player.m_9236_().m_8055_(bpos).m_60815_()) {
                                solidBlocks++;
                            }
                        } catch (Throwable ignored) {}
                    }
                }
                // The first ore that meets the requirement ends the walk, and later blocks along
                // the ray are not examined.
                if (solidBlocks >= solidBlocksRequired) {
                    foundSuspicious = true;
                    break;
                }
            }
            // The ray goes on through solid blocks, since an ore behind them is what it looks for.
        }

        if (foundSuspicious) {
            int ticks = suspiciousTicks.getOrDefault(uuid, 0) + 1;
            suspiciousTicks.put(uuid, ticks);
            // Six consecutive positive calls are needed; any negative call in between starts the
            // count again from zero.
            int requiredTicks = 6;
            if (ticks >= requiredTicks) {
                lastDetectionTime.put(uuid, now);
                suspiciousTicks.put(uuid, 0);
                return true;
            }
        } else {
            suspiciousTicks.put(uuid, 0);
        }
        return false;
    }

    /**
     * Substring match on the lowercased name, so every name containing one of these fragments
     * matches, deepslate ore variants included. If the name lookup throws, the name stays empty and
     * the result is false.
     */
    private boolean isOreBlock(BlockState state) {
        if (state == null) return false;
        String name = "";
        try {
            name = state.m_60734_().m_7705_().toLowerCase();
        } catch (Throwable ignored) {}
        return name.contains("ore") || name.contains("diamond_block") || name.contains("ancient_debris") || name.contains("netherite");
    }
}
