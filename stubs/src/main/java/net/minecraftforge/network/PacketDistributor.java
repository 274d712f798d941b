// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

import java.util.function.Supplier;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();

    public record PacketTarget(ServerPlayer player) {}

    public PacketTarget with(Supplier<T> target) { return new PacketTarget((ServerPlayer) target.get()); }
}
