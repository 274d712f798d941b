/*
 * Signs outgoing client packets with HMAC-SHA256 under a stored session key and sends the payload
 * and its signature together. setSessionKey must run first; until it does, signPacket and
 * sendAnticheatPacket throw IllegalStateException.
 */
package org.galderen.anticheat.client;

import io.netty.buffer.Unpooled;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.simple.SimpleChannel;

public class ClientPacketIntegrity {
    private static byte[] sessionKey;

    public static void setSessionKey(byte[] key) {
        // Stores a copy, so later changes to the caller's array do not change the key; a null key
        // throws NullPointerException here.
        sessionKey = Arrays.copyOf(key, key.length);
    }

    public static byte[] getSessionKey() {
        // Returns the stored array itself, not a copy.
        return sessionKey;
    }

    public static byte[] signPacket(byte[] packetData) {
        if (sessionKey == null) {
            throw new IllegalStateException("Session key not set");
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(sessionKey, "HmacSHA256");
            mac.init(secretKey);
            // The result is a 32-byte HMAC-SHA256 tag computed over the whole payload.
            return mac.doFinal(packetData);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Packet signing failed", e);
        }
    }

    public static void sendAnticheatPacket(SimpleChannel channel, byte[] packetData) {
        byte[] signature = signPacket(packetData);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // Each block is preceded by its length, written through m_130130_, so the payload and the
        // signature can be told apart.
        buf.m_130130_(packetData.length);
        buf.writeBytes(packetData);
        buf.m_130130_(signature.length);
        buf.writeBytes(signature);
        channel.sendToServer(buf);
    }
}
