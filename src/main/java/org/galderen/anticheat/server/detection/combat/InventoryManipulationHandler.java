package org.galderen.anticheat.server.detection.combat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.galderen.anticheat.anticheatmod;
import org.galderen.anticheat.core.config.ConfigManager;
import org.slf4j.Logger;

/**
 * Handles detection of inventory manipulation cheats including invalid item stacks,
 * rapid inventory changes, and other inventory-based exploits.
 */
public class InventoryManipulationHandler {
    /**
     * Per-player state keyed by UUID. Entries stay until resetViolations or clearAllViolations
     * removes them, and violationCounts is also dropped after a clean check.
     */
    private final ConfigManager.Config config;
    private final Logger logger;
    private final Map<UUID, Integer> violationCounts = new HashMap<>();
    private final Map<UUID, Long> lastInventoryChange = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> inventoryChangeCount = new ConcurrentHashMap<>();

    public InventoryManipulationHandler(ConfigManager.Config config) {
        this.config = config;
        this.logger = anticheatmod.LOGGER;
    }

    /**
     * Checks if an item stack is invalid or impossible.
     * @param stack The item stack to validate
     * @return true if the item stack appears to be tampered with
     */
    public boolean isItemStackInvalid(ItemStack stack) {
        // When disabled, every stack passes, so validatePlayerInventory counts nothing.
        if (!config.checkItemStackValidity) {
            return false;
        }

        // Check for negative stack size
        if (stack.m_41613_() < 0) {
            return true;
        }

        // Check for stack size exceeding the maximum for the item
        if (stack.m_41613_() > stack.m_41741_()) {
            return true;
        }

        // Check for damage values out of range
        if (stack.m_41763_()) {
            // The damage range is checked only when the preceding condition holds. Valid damage
            // runs from 0 to maxDamage inclusive.
            int damage = stack.m_41773_();
            int maxDamage = stack.m_41776_();
            if (damage < 0 || damage > maxDamage) {
                return true;
            }
        }

        // Check for oversized custom NBT
        if (stack.m_41782_() && stack.m_41783_().toString().length() > 32767) {
            // The limit is on the character length of the tag's string form, 32767, not its byte
            // size.
            return true;
        }

        return false;
    }

    /**
     * Checks if inventory changes are happening too rapidly (potential inventory hack).
     * @param player The player to check
     * @return true if inventory changes are suspiciously fast
     */
    public boolean isInventoryChangeTooRapid(Player player) {
        if (!config.checkInventoryChanges) {
            return false;
        }

        UUID playerId = player.m_20148_();
        long now = System.currentTimeMillis();
        long lastChange = lastInventoryChange.getOrDefault(playerId, 0L);

        // The gap is measured from the start of the window, which only a reset moves. A change
        // every 500 ms therefore counts at most 3 in a window. The first call sees lastChange 0
        // and starts at 1.
        if (now - lastChange > 1000) { // Reset counter every second
            inventoryChangeCount.put(playerId, 1);
            lastInventoryChange.put(playerId, now);
            return false;
        }

        int changes = inventoryChangeCount.getOrDefault(playerId, 0) + 1;
        inventoryChangeCount.put(playerId, changes);

        // Strictly greater. With a limit of 10, the 11th change without a one-second pause returns
        // true.
        return changes > config.maxInventoryChangesPerSecond;
    }

    /**
     * Validates a player's entire inventory for tampered items.
     * @param player The player to check
     * @return number of invalid item stacks found
     */
    public int validatePlayerInventory(Player player) {
        if (!config.enableInventoryManipulationDetection) {
            return 0;
        }

        Inventory inventory = player.m_150109_();
        int invalidCount = 0;

        // Stacks for which m_41619_ is true are not validated. Each invalid slot is logged and
        // counted once.
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_41619_() && isItemStackInvalid(stack)) {
                invalidCount++;
                logger.warn("[Anticheat] [Inventory] ⚠ Invalid item stack detected in slot {} for {}: {}", i, player.m_7755_().getString(), stack.toString());
            }
        }

        return invalidCount;
    }

    /**
     * Determines if inventory manipulation warrants intervention.
     * @param player The player to check
     * @param invalidStacks number of invalid item stacks found
     * @param rapidChanges true if inventory changes are too rapid
     * @return true if intervention is needed
     */
    public boolean isInventoryManipulationSuspicious(Player player, int invalidStacks, boolean rapidChanges) {
        if (!config.enableInventoryManipulationDetection) {
            return false;
        }

        UUID playerId = player.m_20148_();
        boolean suspicious = false;
        // Check for invalid item stacks
        if (invalidStacks > config.maxInvalidItemStacks) {
            // Only counts above maxInvalidItemStacks add a violation; a count equal to the limit
            // is tolerated.
            int violations = violationCounts.getOrDefault(playerId, 0) + 1;
            violationCounts.put(playerId, violations);
            suspicious = true;
            logger.warn("[Anticheat] [Inventory] ⚠ Too many invalid item stacks for {}: {} (max: {}) - violation {}/{}", player.m_7755_().getString(), invalidStacks, config.maxInvalidItemStacks, violations, config.inventoryViolationLimit);
        }

        // Check for rapid inventory changes
        if (rapidChanges) {
            // A call where both conditions hold adds two violations at once.
            int violations = violationCounts.getOrDefault(playerId, 0) + 1;
            violationCounts.put(playerId, violations);
            suspicious = true;
            logger.warn("[Anticheat] [Inventory] ⚠ Rapid inventory changes detected for {} - violation {}/{}", player.m_7755_().getString(), violations, config.inventoryViolationLimit);
        }

        // Check if player has exceeded violation limit
        if (suspicious && violationCounts.getOrDefault(playerId, 0) >= config.inventoryViolationLimit) {
            // Once the limit is reached, every suspicious call returns true, because the count is
            // not reset here.
            return true;
        }

        // If no violations this check, clear the violation count
        if (!suspicious) {
            // Any clean call wipes the count, so the limit is reached only through consecutive
            // suspicious calls.
            violationCounts.remove(playerId);
        }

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
        // Also drops the rate window, so the next change starts a fresh count of 1.
        violationCounts.remove(playerId);
        inventoryChangeCount.remove(playerId);
        lastInventoryChange.remove(playerId);
    }

    /**
     * Clears all violation data.
     */
    public void clearAllViolations() {
        violationCounts.clear();
        inventoryChangeCount.clear();
        lastInventoryChange.clear();
    }
}
