/*
 * Flags players who aim precisely at hidden players or mobs through several blocks, and kicks or
 * temporarily bans them once this repeats on enough consecutive checks. isESPSuspicious is the
 * entry point. It first checks the environment, the config and two time windows. It then gathers
 * nearby candidates and, for each one, samples points on its bounding box, combining stepped block
 * counts with a collider ray cast before calling isPreciselyAimingThroughWall. The per-player maps
 * and the visibility cache are static, so all instances share them while each keeps its own
 * config. recordLegitimateAction feeds a one-second suppression window that the main check reads.
 */
package org.galderen.anticheat.server.detection.esp;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.galderen.anticheat.core.config.ConfigManager;
import org.galderen.anticheat.core.config.WebhookConfigManager;
import org.galderen.anticheat.core.environment.ADMEnvironment;
import org.galderen.anticheat.server.handler.bans.TempBanManager;
import org.galderen.anticheat.server.util.DiscordWebhook;

public class EspDetectionHandler {
    /**
     * May be null, in which case isESPSuspicious returns false.
     */
    private final transient ConfigManager.Config config;
    /**
     * Time of the last confirmed detection per player; it starts a 30-second window in which the
     * player is not checked.
     */
    private static final Map<UUID, Long> lastDetectionTime = new ConcurrentHashMap<>();
    /**
     * Counts consecutive checks that found a suspicious target. A check that finds none sets it to
     * 0, and so does a confirmed detection.
     */
    private static final Map<UUID, Integer> suspiciousTicks = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> lastLegitimateAction = new ConcurrentHashMap<>();
    /**
     * Keyed by a two-element list of the object from player.m_9236_() and the block position. The
     * whole map is cleared at once rather than entry by entry.
     */
    private static final Map<List<Object>, Boolean> blockVisibilityCache = new ConcurrentHashMap<>(64);
    private static final long CACHE_DURATION_MS = 5000;
    /**
     * Shared by all instances and read only by clearOldCache.
     */
    private static long lastCacheClear = System.currentTimeMillis();
    private static final long DETECTION_COOLDOWN_MS = 30000;
    private static final int REQUIRED_SOLID_BLOCKS = 3;
    private static final double MIN_DISTANCE = 12.0;
    private static final double MAX_DISTANCE = 32.0;
    /**
     * Compared against the dot product of two unit vectors, so 0.99 allows roughly 8.1 degrees
     * between the look direction and the target.
     */
    private static final double AIM_THRESHOLD = 0.99;
    private static final int RAY_SAMPLES = 5;

    public EspDetectionHandler(ConfigManager.Config config) {
        this.config = config;
    }

    /**
     * Clearing happens only when a lookup runs more than 5000 ms after the last clear, so entries
     * stay until the next lookup after that point.
     */
    private void clearOldCache() {
        long now = System.currentTimeMillis();
        if (now - lastCacheClear > CACHE_DURATION_MS) {
            blockVisibilityCache.clear();
            lastCacheClear = now;
        }
    }

    /**
     * Returns true when the state check m_60815_ is false for that block.
     */
    private boolean isBlockVisible(ServerPlayer player, BlockPos pos) {
        clearOldCache();

        // The cached value comes from whichever player first asks about that position in that
        // level within the cache period.
        return blockVisibilityCache.computeIfAbsent(List.of(player.m_9236_(), pos.m_7949_()), k ->
            !player.m_9236_().m_8055_(pos.m_7949_()).m_60815_()
        );
    }

    /**
     * Returns true only on the call that reaches the required count, after the player has already
     * been kicked or banned.
     */
    public boolean isESPSuspicious(ServerPlayer player) {
        // Never run ESP detection on LAN servers
        if (ADMEnvironment.isLANServer()) {
            return false;
        }

        // Additional safety check
        if (!ADMEnvironment.shouldRunESPDetection()) {
            return false;
        }
        if (config == null || !config.enableEspAnticheat) return false;

        UUID uuid = player.m_20148_();
        long now = System.currentTimeMillis();

        // A player with no entries defaults to 0, which never falls inside either window. Example:
        // after a detection at time T, every call before T + 30000 ms returns here.
        if (lastDetectionTime.getOrDefault(uuid, 0L) > now - DETECTION_COOLDOWN_MS ||
            lastLegitimateAction.getOrDefault(uuid, 0L) > now - 1000) {
            return false;
        }

        boolean foundSuspicious = false;
        Vec3 eyePos = player.m_20299_(1.0f);

        // The filter drops the player itself and anything that is neither a Player nor a Mob. It
        // also drops entities excluded by the listed checks and those outside the eye-to-position
        // distance range.
        List<Entity> nearbyEntities = player.m_9236_().m_6249_(player,
            player.m_20191_().m_82400_(MAX_DISTANCE),
            e -> {
                if (e == player || e.m_20145_()) {
                    return false;
                }

                if (!(e instanceof Player) && !(e instanceof Mob)) {
                    return false;
                }

                if (e instanceof Player && ((Player) e).m_5833_()) {
                    return false;
                }

                // An exception from m_146886_ is swallowed so the entity stays a candidate.
                try {
                    if (e.m_146886_()) return false;
                } catch (Throwable t) {
                    // Ignore failures and continue with the other checks
                }

                // This tests the candidate entity itself; only a mob or a player carries effects.
                if ((e instanceof Mob mob && mob.m_21023_(MobEffects.f_19611_)) || (e instanceof Player p && p.m_21023_(MobEffects.f_19611_))) {
                    return false;
                }

                if (player.m_7307_(e)) {
                    return false;
                }

                // The filter measures to the entity's position, while the loop below measures
                // again to a point raised by half of m_20206_. An entity near either distance
                // bound can therefore pass one test and fail the other.
                double eyeDistance = eyePos.m_82554_(e.m_20182_());
                return eyeDistance >= (config.espMinSuspiciousDistance > 0 ? config.espMinSuspiciousDistance : MIN_DISTANCE) && eyeDistance <= MAX_DISTANCE;
            });

        for (Entity entity : nearbyEntities) {
            Vec3 targetPos = entity.m_20182_().m_82520_(0, entity.m_20206_() / 2, 0);
            double distance = eyePos.m_82554_(targetPos);

            // Use config min distance instead of hardcoded MIN_DISTANCE
            if (distance < (config.espMinSuspiciousDistance > 0 ? config.espMinSuspiciousDistance : MIN_DISTANCE) || distance > MAX_DISTANCE) continue;

            boolean hasDirectLineOfSight = false;
            int solidBlocksBetween = 0;

            // solidBlocksBetween counts samples, not blocks. Each sample can add 1 from the
            // stepped check and 1 from a blocked ray, up to 10 over 5 samples. Example: two
            // samples, each stepped-blocked and each hitting a block whose visibility check fails,
            // give 4, which meets the threshold of 3.
            for (int i = 0; i < RAY_SAMPLES; i++) {
                Vec3 samplePoint = getSamplePointOnEntity(entity, i, RAY_SAMPLES);
                if (isBlockedByMultipleSolidBlocks(player, eyePos, samplePoint, REQUIRED_SOLID_BLOCKS)) {
                    solidBlocksBetween++;
                }

                ClipContext ctx = new ClipContext(eyePos, samplePoint,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    player);

                BlockHitResult hit = player.m_9236_().m_45547_(ctx);

                // One sample with a clear ray is enough to clear this entity.
                if (hit.m_6662_() == HitResult.Type.MISS || hit.m_6662_() == HitResult.Type.ENTITY) {
                    hasDirectLineOfSight = true;
                    break;
                }

                if (hit.m_6662_() == HitResult.Type.BLOCK) {
                    BlockPos hitPos = hit.m_82425_();
                    if (!isBlockVisible(player, hitPos)) {
                        solidBlocksBetween++;
                    }
                }
            }

            if (!hasDirectLineOfSight && solidBlocksBetween >= REQUIRED_SOLID_BLOCKS) {
                if (isPreciselyAimingThroughWall(player, entity)) {
                    foundSuspicious = true;
                    // A single suspicious entity is enough for this call.
                    break;
                }
            }
        }

        if (foundSuspicious) {
            // With the default of 5, the fifth consecutive suspicious call triggers action, and
            // the count restarts at 0.
            int ticks = suspiciousTicks.getOrDefault(uuid, 0) + 1;
            suspiciousTicks.put(uuid, ticks);
            int requiredDetections = config.espRequiredConsistentDetections > 0 ? config.espRequiredConsistentDetections : 5;
            if (ticks >= requiredDetections) {
                lastDetectionTime.put(uuid, now);
                suspiciousTicks.put(uuid, 0);

                if (config.logToConsole) {
                    System.out.println("[Anticheat] ESP detected for " + player.m_7755_().getString());
                }

                if (config.debug) {
                    System.out.println("[Anticheat][DEBUG] ESP details: " + player.m_7755_().getString() + " suspicious ticks: " + ticks);
                }

                String reason = config.kickReason != null ? config.kickReason : "Kicked for ESP/Wallhack cheating.";
                // A value of 0 or less means a kick only. Example: 600 gives banEnd = now + 600000
                // ms.
                int banTimeSeconds = config.flyBanTimeSeconds > 0 ? config.flyBanTimeSeconds : 0;

                if (banTimeSeconds > 0) {
                    long banEnd = now + banTimeSeconds * 1000L;
                    TempBanManager.addBan(
                        player.m_20148_(),
                        player.m_7755_().getString(),
                        reason,
                        now,
                        banEnd
                    );
                    StringBuilder kickMsg = new StringBuilder();
                    // The § sequences are Minecraft text formatting codes, and "\n" splits the
                    // message into lines.
                    kickMsg.append("§c§lTemporarily banned for ESP/Wallhack\n");
                    kickMsg.append("§7").append(config.serverName).append("\n");
                    kickMsg.append("§8").append(reason);
                    player.f_8906_.m_9942_(Component.m_237113_(kickMsg.toString()));
                } else {
                    StringBuilder kickMsg = new StringBuilder();
                    kickMsg.append("§c§lESP/Wallhack detected\n");
                    kickMsg.append("§7").append(config.serverName).append("\n");
                    kickMsg.append("§8").append(reason);
                    player.f_8906_.m_9942_(Component.m_237113_(kickMsg.toString()));
                }
                // The webhook is sent only when its config exists, is enabled and has a non-empty
                // URL.
                if (WebhookConfigManager.WEBHOOK_CONFIG != null &&
                    WebhookConfigManager.WEBHOOK_CONFIG.webhookEnabled &&
                    WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl != null &&
                    !WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl.isEmpty()) {
                    DiscordWebhook.send(
                        player,
                        "ESP/Wallhack detected: " + player.m_7755_().getString(),
                        config,
                        null,
                        null
                    );
                }
                return true;
            }
        } else {
            // Early returns above leave the counter untouched; only a full check that finds
            // nothing resets it.
            suspiciousTicks.put(uuid, 0);
        }

        return false;
    }

    /**
     * Samples the line from the start point at distances 1, 2, 3 and so on, stopping before the
     * end. For a distance of 12.5 that is 12 points. A point counts only when m_46749_ is true and
     * the state check m_60815_ is true, and the method returns as soon as minBlocks is reached.
     */
    private boolean isBlockedByMultipleSolidBlocks(ServerPlayer player, Vec3 from, Vec3 to, int minBlocks) {
        int solidBlocks = 0;
        Vec3 dir = to.m_82546_(from).m_82541_();
        double dist = from.m_82554_(to);

        for (double d = 1.0; d < dist; d += 1.0) {
            Vec3 check = from.m_82549_(dir.m_82490_(d));
            BlockPos pos = BlockPos.m_274561_(check.f_82479_, check.f_82480_, check.f_82481_);
            if (player.m_9236_().m_46749_(pos)) {
                if (player.m_9236_().m_8055_(pos).m_60815_()) {
                    solidBlocks++;
                    if (solidBlocks >= minBlocks) return true;
                }
            }
        }

        return false;
    }

    /**
     * Splits the box into a grid of samplesPerDimension cells per axis and returns cell centres.
     * For 5 samples, ceil(cbrt(5)) = 2, so indices 0 to 4 map to (0,0,0), (1,0,0), (0,1,0),
     * (1,1,0) and (0,0,1), at 25% or 75% of each extent.
     */
    private Vec3 getSamplePointOnEntity(Entity entity, int sampleIndex, int totalSamples) {
        AABB bb = entity.m_20191_();
        int samplesPerDimension = (int) Math.ceil(Math.cbrt(totalSamples));
        int x = sampleIndex % samplesPerDimension;
        int y = (sampleIndex / samplesPerDimension) % samplesPerDimension;
        int z = (sampleIndex / (samplesPerDimension * samplesPerDimension)) % samplesPerDimension;
        double xPos = bb.f_82288_ + (bb.f_82291_ - bb.f_82288_) * (x + 0.5) / samplesPerDimension;
        double yPos = bb.f_82289_ + (bb.f_82292_ - bb.f_82289_) * (y + 0.5) / samplesPerDimension;
        double zPos = bb.f_82290_ + (bb.f_82293_ - bb.f_82290_) * (z + 0.5) / samplesPerDimension;
        return new Vec3(xPos, yPos, zPos);
    }

    /**
     * Points are taken along the look vector, not along the line to the target, scaled to the
     * distance to the target's raised centre.
     */
    private boolean isPreciselyAimingThroughWall(ServerPlayer player, Entity entity) {
        Vec3 eyePos = player.m_20299_(1.0f);
        Vec3 lookVec = player.m_20154_();
        Vec3 targetPos = entity.m_20182_().m_82520_(0, entity.m_20206_() / 2, 0);
        Vec3 toTarget = targetPos.m_82546_(eyePos).m_82541_();
        double dot = lookVec.m_82526_(toTarget);

        if (dot < AIM_THRESHOLD) {
            return false;
        }

        int samples = 10;
        double distance = eyePos.m_82554_(targetPos);
        int wallHits = 0;

        for (int i = 0; i < samples; i++) {
            // t runs from 0 to 1 in ninths, so the first point is the eye and the last lies at the
            // full distance.
            double t = (double) i / (samples - 1);
            Vec3 checkPos = eyePos.m_82549_(lookVec.m_82490_(distance * t));
            BlockPos blockPos = new BlockPos(
                (int) Math.floor(checkPos.f_82479_),
                (int) Math.floor(checkPos.f_82480_),
                (int) Math.floor(checkPos.f_82481_)
            );

            if (player.m_9236_().m_46749_(blockPos)) {
                BlockState state = player.m_9236_().m_8055_(blockPos);
                if (state.m_60815_()) {
                    wallHits++;
                }
            }
        }

        // 10 * 0.3 = 3.0, so at least 3 of the 10 points must pass the state check.
        return wallHits >= samples * 0.3;
    }

    /**
     * A null player is ignored. Otherwise isESPSuspicious returns false for this player during the
     * next 1000 ms.
     */
    public void recordLegitimateAction(ServerPlayer player) {
        if (player != null) {
            lastLegitimateAction.put(player.m_20148_(), System.currentTimeMillis());
        }
    }
}
