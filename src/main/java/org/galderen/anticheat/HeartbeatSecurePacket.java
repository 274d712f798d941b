/*
 * Carries a single millisecond timestamp, either taken from the system clock by the no-argument
 * constructor or given explicitly. It travels as exactly one long, written by encode and read back
 * in the same form by decode.
 */
package org.galderen.anticheat;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class HeartbeatSecurePacket {
    private long timestamp;

    public HeartbeatSecurePacket() {
        this.timestamp = System.currentTimeMillis();
    }

    public HeartbeatSecurePacket(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public static void encode(HeartbeatSecurePacket msg, FriendlyByteBuf buf) {
        buf.writeLong(msg.timestamp);
    }

    public static HeartbeatSecurePacket decode(FriendlyByteBuf buf) {
        return new HeartbeatSecurePacket(buf.readLong());
    }

    public static void handle(HeartbeatSecurePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
        });
        ctx.get().setPacketHandled(true);
    }
}
