/*
 * Decides whether a player's reported mods and resource packs include every one the server lists,
 * matching each entry by both its name and its SHA-256.
 */
package org.galderen.anticheat.server.handler.events;

import java.util.HashSet;
import java.util.Set;

import org.galderen.anticheat.core.utils.IdManager;

public class ComplianceChecker {
    private final IdManager.IdList serverIdList;

    public ComplianceChecker(IdManager.IdList serverIdList) {
        this.serverIdList = serverIdList;
    }

    /**
     * Builds the server's name:hash keys, then removes each key the player reports; anything left
     * is missing. Player extras are ignored and duplicate entries collapse. Example: server
     * {a:h1}, player {a:h2, b:h3} leaves {a:h1}, so false. Packs are checked only when every mod
     * matched.
     */
    public boolean isCompliant(IdManager.IdList playerIdList) {
        Set<String> requiredMods = new HashSet<>();
        for (IdManager.ModIdEntry entry : serverIdList.modIds) {
            requiredMods.add(entry.id + ":" + entry.sha256);
        }
        for (IdManager.ModIdEntry entry : playerIdList.modIds) {
            requiredMods.remove(entry.id + ":" + entry.sha256);
        }
        if (!requiredMods.isEmpty()) {
            return false;
        }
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
