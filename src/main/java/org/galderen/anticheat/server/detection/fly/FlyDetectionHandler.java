/*
 * Judges whether a player's movement looks like suspicious flight, using two independent counters
 * kept in static maps keyed by player UUID, so every instance shares the same state.
 * isFlyingSuspicious is fed one speed sample per call and counts consecutive abnormal samples.
 * Once a warn threshold is reached it reports and starts a 30-second silence for that player.
 * handleMovedTooQuickly counts events against kick and ban thresholds instead. Both methods ignore
 * a player for a grace window after recordTeleport stamps the time.
 */
package org.galderen.anticheat.server.detection.fly;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;

import org.galderen.anticheat.core.config.ConfigManager;
import org.galderen.anticheat.core.environment.ADMEnvironment;

/**
 * Handles fly hack detection logic for the anti-cheat mod.
 *
 * Manages various scenarios that could trigger false positives
 * and determines if a player is actually flying suspiciously.
 */
public class FlyDetectionHandler {
    private final ConfigManager.Config config;
    /**
     * Time of each player's last positive report; isFlyingSuspicious returns false while less than
     * DETECTION_COOLDOWN_MS has passed since then.
     */
    private static final Map<UUID, Long> lastDetectionTime = new HashMap<>();
    private static final long DETECTION_COOLDOWN_MS = 30000; // 30 sec

    /**
     * Consecutive abnormal samples per player; set to zero by any normal sample and by a report,
     * while early returns leave it unchanged.
     */
    private static final Map<UUID, Integer> abnormalTicks = new HashMap<>();

    /**
     * Written only by recordTeleport and read by both detection methods to apply the grace window.
     */
    private static final Map<UUID, Long> lastTeleportTime = new HashMap<>();

    /**
     * Unlike abnormalTicks, this count has no time decay and no reset on normal movement; it
     * returns to zero only when handleMovedTooQuickly returns true.
     */
    private static final Map<UUID, Integer> movedTooQuicklyCounter = new HashMap<>();

    public FlyDetectionHandler(ConfigManager.Config config) {
        this.config = config;
    }

    public void recordTeleport(ServerPlayer player) {
        lastTeleportTime.put(player.m_20148_(), System.currentTimeMillis());
    }

    public boolean isFlyingSuspicious(ServerPlayer player, double verticalSpeed, double horizontalSpeed, long airTime) {
        if (ADMEnvironment.isLANServer()) {
            return false;
        }

        if (!ADMEnvironment.shouldRunESPDetection()) {
            return false;
        }
        if (config == null || !config.enableFlyAnticheat) {
            return false;
        }
        UUID uuid = player.m_20148_();
        long now = System.currentTimeMillis();
        // Strict comparison: with a report at time t, a call at t+29,999 ms still returns false
        // and one at t+30,000 ms goes on.
        if (lastDetectionTime.containsKey(uuid)) {
            long last = lastDetectionTime.get(uuid);
            if (now - last < DETECTION_COOLDOWN_MS) {
                return false;
            }
        }

        // A non-positive configured value falls back to 5 seconds; a value of 3 gives a 3,000 ms
        // window after the last teleport.
        int grace = config.flyGracePeriodSeconds > 0 ? config.flyGracePeriodSeconds : 5;
        if (lastTeleportTime.containsKey(uuid)) {
            long lastTp = lastTeleportTime.get(uuid);
            if (now - lastTp < (grace * 1000L)) {
                return false;
            }
        }

        // If any of these five player-state checks is true, the sample is skipped without
        // resetting abnormalTicks, so the streak resumes afterwards.
        if (player.m_21255_() || player.m_6069_() || player.m_20069_() || player.m_5833_() || player.m_150110_().f_35935_) {
            return false;
        }

        BlockPos pos = player.m_20183_();
        // Only the block at the player's own position is compared, against four fixed block types;
        // blocks below or beside it are not considered.
        if (player.m_9236_().m_8055_(pos).m_60734_() == Blocks.f_50155_ ||
            player.m_9236_().m_8055_(pos).m_60734_() == Blocks.f_50191_ ||
            player.m_9236_().m_8055_(pos).m_60734_() == Blocks.f_50616_ ||
            player.m_9236_().m_8055_(pos).m_60734_() == Blocks.f_50033_) {
            return false;
        }

        if (player.m_21023_(MobEffects.f_19620_) ||
            player.m_21023_(MobEffects.f_19591_) ||
            player.m_21023_(MobEffects.f_19603_) ||
            player.m_21023_(MobEffects.f_19593_)) {
            return false;
        }

        // The mount is exempt when its lowercased m_6095_ string or its class simple name contains
        // one of four fragments. If m_6095_ throws, only the class name is tested, and any name
        // containing "jet" as a substring matches.
        Entity mount = player.m_20202_();
        if (mount != null) {
            String regName = "";
            try { regName = mount.m_6095_().toString().toLowerCase(); } catch (Throwable ignored) {}
            String className = mount.getClass().getSimpleName().toLowerCase();
            if (regName.contains("plane") || regName.contains("helicopter") || regName.contains("jet") || regName.contains("airship") ||
                className.contains("plane") || className.contains("helicopter") || className.contains("jet") || className.contains("airship")) {
                return false;
            }
        }

        double maxAllowedSpeed = config.maxAllowedSpeed;
        double flyVerticalSpeedThreshold = config.flyVerticalSpeedThreshold;
        // A non-positive configured warn threshold falls back to 4 samples.
        int flyWarnThreshold = config.flyWarnThreshold > 0 ? config.flyWarnThreshold : 4;

        // Both strict conditions must hold: with a threshold of 0.5 and a max of 0.8, vertical
        // -0.6 with horizontal 1.0 is abnormal, but vertical 0.6 with horizontal 0.5 is not.
        boolean abnormal = Math.abs(verticalSpeed) > flyVerticalSpeedThreshold && horizontalSpeed > maxAllowedSpeed;
        if (abnormal) {
            int ticks = abnormalTicks.getOrDefault(uuid, 0) + 1;
            abnormalTicks.put(uuid, ticks);
            // With a threshold of 4, the first three abnormal samples return false and the fourth
            // returns true, zeroes the streak and starts the cooldown.
            if (ticks >= flyWarnThreshold) {
                lastDetectionTime.put(uuid, now);
                abnormalTicks.put(uuid, 0);
                return true;
            }
        } else {
            abnormalTicks.put(uuid, 0);
        }
        return false;
    }

    /**
     * Skips the LAN, environment and cooldown checks that isFlyingSuspicious applies; each call
     * outside the grace window and exempt states counts as one event.
     */
    public boolean handleMovedTooQuickly(ServerPlayer player) {
        if (config == null || !config.enableFlyAnticheat) {
            return false;
        }
        UUID uuid = player.m_20148_();
        long now = System.currentTimeMillis();

        int grace = config.flyGracePeriodSeconds > 0 ? config.flyGracePeriodSeconds : 5;
        if (lastTeleportTime.containsKey(uuid)) {
            long lastTp = lastTeleportTime.get(uuid);
            if (now - lastTp < (grace * 1000L)) {
                return false;
            }
        }

        if (player.m_21255_() || player.m_6069_() || player.m_20069_() || player.m_5833_() || player.m_150110_().f_35935_) {
            return false;
        }

        int count = movedTooQuicklyCounter.getOrDefault(uuid, 0) + 1;
        movedTooQuicklyCounter.put(uuid, count);
        // These thresholds get no default, so a zero or negative value makes the first counted
        // event return true.
        int kickThreshold = config.flyKickThreshold;
        int banThreshold = config.flyBanThreshold;

        // The ban branch is tried first and only when enableFlyBan is set; both branches reset the
        // count and return true, so the return value alone does not tell kick from ban.
        if (config.enableFlyBan && count >= banThreshold) {
            movedTooQuicklyCounter.put(uuid, 0);
            return true;
        }
        if (count >= kickThreshold) {
            movedTooQuicklyCounter.put(uuid, 0);
            return true;
        }
        return false;
    }
}
