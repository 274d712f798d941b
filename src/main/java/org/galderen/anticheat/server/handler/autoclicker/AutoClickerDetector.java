/*
 * Judges each player's clicking for auto-clicker signs and escalates from a warning to a
 * disconnect. Each recordClick appends a timestamp to per-player stats, prunes it to the analysis
 * window and computes clicks per second. When advanced detection is on and enough clicks exist, it
 * also computes three timing measures. Any check that trips marks the click suspicious: suspicious
 * clicks raise a violation count, while any normal click resets it to zero. Stats live in a static
 * map keyed by UUID and are dropped at logout.
 */
package org.galderen.anticheat.server.handler.autoclicker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.galderen.anticheat.core.config.ConfigManager;
import org.slf4j.Logger;

public class AutoClickerDetector {
    /**
     * Per-player stats are created lazily on the first recorded click and removed only by
     * onPlayerLogout.
     */
    private static final Map<UUID, ClickStats> clickStats = new ConcurrentHashMap<>();
    
    // Per-player click history and violation count
    private static class ClickStats {
        /**
         * Timestamps are appended in call order, and the backward scan in calculateBurstMultiplier
         * relies on this ascending order.
         */
        List<Long> clickTimestamps = new ArrayList<>();
        int violations = 0;
        
        void pruneOldClicks(long now, long maxAgeMs) {
            long cutoff = now - maxAgeMs;
            // A click exactly at the cutoff is kept; only strictly older ones are removed.
            clickTimestamps.removeIf(ts -> ts < cutoff);
        }
        
        double getCps(long now, long windowMs) {
            pruneOldClicks(now, windowMs);
            if (clickTimestamps.isEmpty()) return 0;
            
            // Calculate CPS based on actual time span of clicks
            long oldest = clickTimestamps.get(0);
            double timeSpanSeconds = (now - oldest) / 1000.0;
            // The span runs from the oldest click to now, floored at 1 s so that a quick double-click
            // is not read as a huge rate. A lone click at now has a zero span and yields 0.
            // Example: 6 clicks, oldest 2 s ago, gives 3 CPS.
            return timeSpanSeconds > 0 ? clickTimestamps.size() / Math.max(timeSpanSeconds, 1.0) : 0;
        }
    }

    // Records a click and evaluates the player's clicking for auto-clicker patterns
    public static void recordClick(ServerPlayer player, ConfigManager.Config config, Logger logger) {
        if (player == null || config == null) {
            if (logger != null) {
                logger.debug("[Anticheat] [AutoClicker] recordClick ignored: player or config is null");
            }
            return;
        }
        
        if (!config.enableAutoClickerDetection) {
            if (logger != null && logger.isDebugEnabled()) {
                logger.debug("[Anticheat] [AutoClicker] recordClick ignored: feature disabled in config");
            }
            return;
        }
        
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug("[Anticheat] [AutoClicker] recordClick called for {}", player.m_7755_().getString());
        }
        
        UUID id = player.m_20148_();
        long now = System.currentTimeMillis();
        
        ClickStats stats = clickStats.computeIfAbsent(id, k -> new ClickStats());
        // Pruning before the add keeps the list bounded to the analysis window; getCps prunes
        // again with the same window.
        stats.pruneOldClicks(now, config.autoClickerAnalysisWindowSeconds * 1000L);
        stats.clickTimestamps.add(now);
        
        // With a 10 s window and 30 clicks whose oldest is 5 s old, CPS is 30 / 5 = 6.
        double cps = stats.getCps(now, config.autoClickerAnalysisWindowSeconds * 1000L);
        boolean isSuspicious = false;
        // Later checks overwrite this, so the reported reason is the last one tripped, in the
        // order high_cps, robotic_pattern, burst_clicking, statistical_anomaly.
        String detectionReason = "";
        
        // Basic CPS check
        if (cps > config.autoClickerMaxCps) {
            isSuspicious = true;
            detectionReason = "high_cps";
        }
        
        // Advanced detection patterns (if enabled)
        if (config.enableAdvancedAutoClickerDetection && stats.clickTimestamps.size() >= config.autoClickerMinClicksForPattern) {
            // Pattern 1: Too consistent timing (robotic clicking)
            double patternConsistency = calculatePatternConsistency(stats.clickTimestamps);
            if (patternConsistency > config.autoClickerPatternThreshold) {
                isSuspicious = true;
                detectionReason = "robotic_pattern";
                if (logger != null && logger.isDebugEnabled()) {
                    logger.debug("[Anticheat] [AutoClicker] {} robotic pattern detected: consistency {}", player.m_7755_().getString(), patternConsistency);
                }
            }
            
            // Pattern 2: Burst clicking detection, the last second against the average of the
            // analysis window the list is pruned to
            double burstMultiplier = calculateBurstMultiplier(stats.clickTimestamps, 1000L);
            if (burstMultiplier > config.autoClickerBurstMultiplier) {
                isSuspicious = true;
                detectionReason = "burst_clicking";
                if (logger != null && logger.isDebugEnabled()) {
                    logger.debug("[Anticheat] [AutoClicker] {} burst clicking detected: multiplier {}", player.m_7755_().getString(), burstMultiplier);
                }
            }
            
            // Pattern 3: Statistical anomaly detection
            double variance = calculateClickVariance(stats.clickTimestamps);
            // A variance of 50 ms² means a standard deviation between clicks below about 7.07 ms.
            if (variance < 50.0) { // Very low variance indicates artificial clicking
                isSuspicious = true;
                detectionReason = "statistical_anomaly";
                if (logger != null && logger.isDebugEnabled()) {
                    logger.debug("[Anticheat] [AutoClicker] {} statistical anomaly detected: variance {}", player.m_7755_().getString(), variance);
                }
            }
        }
        
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug("[Anticheat] [AutoClicker] {} CPS calculated: {} (threshold {})", 
                        player.m_7755_().getString(), cps, config.autoClickerMaxCps);
        }
        
        if (isSuspicious) {
            stats.violations++;
            
            // The first violation always takes the warning branch, so even a violation limit of 1
            // only disconnects on the second suspicious click.
            if (stats.violations == 1) {
                // First violation - warn
                player.m_213846_(Component.m_237113_("Unusually fast clicking detected. If you continue, you will be kicked.").m_130940_(ChatFormatting.YELLOW));
                logger.info("[Anticheat] [AutoClicker] Warning sent to {} (CPS: {}, Reason: {})", 
                           player.m_7755_().getString(), cps, detectionReason);
                if (logger.isDebugEnabled()) {
                    logger.debug("[Anticheat] [AutoClicker] {} violation count now {}",
                            player.m_7755_().getString(), stats.violations);
                }
            } else if (stats.violations >= config.autoClickerViolationLimit) {
                // Kick player
                logger.info("[Anticheat] [AutoClicker] Kicking {} for auto-clicker (CPS: {}, Reason: {})", 
                           player.m_7755_().getString(), cps, detectionReason);
                
                // Send detailed kick message
                String serverName = (config.serverName != null && !config.serverName.isBlank()) ? config.serverName : "ADM Anticheat";
                StringBuilder kickMsg = new StringBuilder();
                kickMsg.append("§c§lKicked for suspected auto-clicker usage").append("\n");
                kickMsg.append("§7(").append(serverName).append(")").append("\n\n");
                if (config.autoClickerKickReason != null && !config.autoClickerKickReason.isBlank()) {
                    kickMsg.append("§8").append(config.autoClickerKickReason);
                }
                // Stats are not cleared on disconnect; the logout handler removes them.
                player.f_8906_.m_9942_(Component.m_237113_(kickMsg.toString()));
            }
        } else {
            // Clicking normalized - reset violations
            if (stats.violations > 0 && logger != null && logger.isDebugEnabled()) {
                logger.debug("[Anticheat] [AutoClicker] {} clicking normalized, resetting violations (was {})", 
                            player.m_7755_().getString(), stats.violations);
            }
            // A single non-suspicious click wipes the whole violation count, including an earlier
            // warning.
            stats.violations = 0;
        }
    }

    // Calculate consistency of click timing patterns (higher = more robotic)
    private static double calculatePatternConsistency(List<Long> timestamps) {
        // Returns 1 / (1 + stdDev / mean) of the intervals, in (0, 1]: intervals 100 and 150 give
        // mean 125, stdDev 25 and a consistency of 1 / 1.2, about 0.83.
        if (timestamps.size() < 3) return 0.0;
        
        List<Long> intervals = new ArrayList<>();
        for (int i = 1; i < timestamps.size(); i++) {
            intervals.add(timestamps.get(i) - timestamps.get(i - 1));
        }
        
        if (intervals.isEmpty()) return 0.0;
        
        double avgInterval = intervals.stream().mapToLong(Long::longValue).average().orElse(0);
        // Every click in the same millisecond gives a zero mean; returning 1.0 avoids dividing by
        // zero.
        if (avgInterval == 0) return 1.0; // All same time = robotic
        
        double variance = 0;
        for (long interval : intervals) {
            variance += Math.pow(interval - avgInterval, 2);
        }
        variance /= intervals.size();
        
        double stdDev = Math.sqrt(variance);
        // Lower coefficient = more consistent = more robotic
        double consistency = 1.0 / (1.0 + (stdDev / avgInterval));
        
        return consistency;
    }
    
    // Detect burst clicking patterns (intensive clicking for short periods)
    private static double calculateBurstMultiplier(List<Long> timestamps, long windowMs) {
        // Below five clicks the neutral value 1.0 is returned, and it only trips when the
        // configured multiplier is below 1.
        if (timestamps.size() < 5) return 1.0;
        
        // This reads the clock again, so "now" can be slightly later than the one recordClick
        // used.
        long now = System.currentTimeMillis();
        long windowStart = now - windowMs;
        
        // Count clicks in recent window
        int recentClicks = 0;
        // Scanning from the newest click backward stops at the first click older than the window.
        for (int i = timestamps.size() - 1; i >= 0; i--) {
            if (timestamps.get(i) >= windowStart) {
                recentClicks++;
            } else {
                break;
            }
        }
        
        // Calculate expected vs actual clicks
        int totalClicks = timestamps.size();
        double totalTimeSeconds = (now - timestamps.get(0)) / 1000.0;
        // The 1 s floor matches getCps: 20 clicks with the oldest 4 s ago give 5 CPS, so 5 clicks
        // are expected per second, and 10 recent clicks yield 2.0.
        double avgCps = totalClicks / Math.max(totalTimeSeconds, 1.0);
        double expectedClicksInWindow = avgCps * (windowMs / 1000.0);
        
        return expectedClicksInWindow > 0 ? recentClicks / expectedClicksInWindow : 1.0;
    }
    
    // Calculate statistical variance in click intervals
    private static double calculateClickVariance(List<Long> timestamps) {
        // With fewer than three clicks, MAX_VALUE keeps the below-50 check in recordClick from
        // firing.
        if (timestamps.size() < 3) return Double.MAX_VALUE;
        
        List<Long> intervals = new ArrayList<>();
        for (int i = 1; i < timestamps.size(); i++) {
            intervals.add(timestamps.get(i) - timestamps.get(i - 1));
        }
        
        double mean = intervals.stream().mapToLong(Long::longValue).average().orElse(0);
        double variance = 0;
        for (long interval : intervals) {
            variance += Math.pow(interval - mean, 2);
        }
        // This is a population variance of the intervals, in ms².
        variance /= intervals.size();
        
        return variance;
    }

    // Cleanup when player logs out
    public static void onPlayerLogout(ServerPlayer player) {
        if (player != null) {
            clickStats.remove(player.m_20148_());
        }
    }
}
