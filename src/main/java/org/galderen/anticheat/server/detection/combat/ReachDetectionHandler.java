package org.galderen.anticheat.server.detection.combat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.galderen.anticheat.anticheatmod;
import org.galderen.anticheat.core.config.ConfigManager;
import org.slf4j.Logger;

/**
 * Handles detection of suspicious reach/range attacks in combat.
 * Checks for attacks that occur from an impossible distance.
 */
public class ReachDetectionHandler {
    private final ConfigManager.Config config;
    private final Logger logger;
    private final Map<UUID, Integer> violationCounts = new HashMap<>();

    public ReachDetectionHandler(ConfigManager.Config config) {
        this.config = config;
        this.logger = anticheatmod.LOGGER;
    }

    /**
     * Checks if the distance between attacker and target is suspicious.
     * @param attacker The player attacking
     * @param target The entity being attacked
     * @return true if reach is suspiciously far
     */
    public boolean isReachSuspicious(Player attacker, Entity target) {
        if (!config.enableReachDetection) {
            return false;
        }

        // Skip check if attacker is in creative mode and config says so
        if (!config.reachCheckCreativeMode && attacker.m_7500_()) {
            // Only the creative exemption is configurable; every other player is always measured.
            return false;
        }

        // Calculate distance between attacker and target
        Vec3 attackerPos = attacker.m_20182_();
        Vec3 targetPos = target.m_20182_();
        // Measured between the two m_20182_ positions, not hitbox edges. A large target can
        // therefore be flagged while part of its box is within range.
        double distance = attackerPos.m_82554_(targetPos);

        // Strictly greater, so a distance exactly equal to maxReachDistance passes.
        if (distance > config.maxReachDistance) {
            // Record violation
            UUID playerId = attacker.m_20148_();
            int violations = violationCounts.getOrDefault(playerId, 0) + 1;
            violationCounts.put(playerId, violations);

            logger.warn("[Anticheat] [Reach] ⚠ Suspicious reach detected for {}: {} blocks (max: {}) - violation {}/{}", attacker.m_7755_().getString(), String.format("%.2f", distance), config.maxReachDistance, violations, config.reachViolationLimit);

            // Once the limit is reached, every further over-reach returns true, because the count
            // is not reset here.
            return violations >= config.reachViolationLimit;
        }

        // Reset violation count on valid attacks
        violationCounts.remove(attacker.m_20148_());
        // One in-range attack has already cleared the count, so flagging needs consecutive
        // over-reach attacks.
        return false;
    }

    /**
     * Gets the current violation count for a player.
     * @param playerId The player UUID
     * @return number of violations
     */
    public int getViolationCount(UUID playerId) {
        return violationCounts.getOrDefault(playerId, 0);
    }

    /**
     * Resets violation count for a player.
     * @param playerId The player UUID
     */
    public void resetViolations(UUID playerId) {
        violationCounts.remove(playerId);
    }

    /**
     * Clears all violation data.
     */
    public void clearAllViolations() {
        violationCounts.clear();
    }
}
