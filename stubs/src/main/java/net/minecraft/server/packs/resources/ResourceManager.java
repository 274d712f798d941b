// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.util.Optional;

/** The stand-in has no assets: no resource is found. */
public class ResourceManager {
    public Optional<Object> m_213713_(ResourceLocation location) { return Optional.empty(); }
}
