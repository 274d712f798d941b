/*
 * Checks that a player's reported ID list contains every mod and resource-pack entry of the server
 * list. Each entry is compared by its id or filename joined with its SHA-256, as one key.
 */
package org.galderen.anticheat.server;

import java.util.HashSet;
import java.util.Set;

import org.galderen.anticheat.core.IdManager;

/**
 * Compares client-reported ID list vs. server-stored ID list
 * Returns true if valid, false if not
 */

public class ComplianceChecker {
    private final IdManager.IdList serverIdList;

    public ComplianceChecker(IdManager.IdList serverIdList) {
        this.serverIdList = serverIdList;
    }

    /**
     * Builds the set of required keys and removes each key the player reports. Anything left is
     * missing or has another hash, while extra player entries are ignored. Example: server {a:h1,
     * b:h2} and player {a:h1, b:h9} leave b:h2, so the result is false.
     */
    public boolean isCompliant(IdManager.IdList playerIdList) {
        // Check mods
        Set<String> requiredMods = new HashSet<>();
        for (IdManager.ModIdEntry entry : serverIdList.modIds) {
            requiredMods.add(entry.id + ":" + entry.sha256);
        }
        for (IdManager.ModIdEntry entry : playerIdList.modIds) {
            requiredMods.remove(entry.id + ":" + entry.sha256);
        }
        if (!requiredMods.isEmpty()) return false;

        // Check resource packs
        Set<String> requiredPacks = new HashSet<>();
        for (IdManager.ResourcePackIdEntry entry : serverIdList.resourcePackIds) {
            requiredPacks.add(entry.filename + ":" + entry.sha256);
        }
        for (IdManager.ResourcePackIdEntry entry : playerIdList.resourcePackIds) {
            requiredPacks.remove(entry.filename + ":" + entry.sha256);
        }
        return requiredPacks.isEmpty();
    }
}
