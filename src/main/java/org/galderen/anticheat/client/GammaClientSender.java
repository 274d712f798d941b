/*
 * Reports the client's gamma setting to the server at login and then every ten seconds while a
 * level is loaded and a connection exists. A static lastSent timestamp, shared by the tick and
 * login handlers, limits how often it sends; a value of 0 means send on the next eligible tick.
 */
package org.galderen.anticheat.client;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.galderen.anticheat.anticheatmod;
import org.galderen.anticheat.core.network.GammaValidationPacket;

@Mod.EventBusSubscriber(modid = "admanticheat", value = Dist.CLIENT)
public class GammaClientSender {
    private static long lastSent = 0;

    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {

        // Only the END phase counts, so each tick is handled once, not twice.
        if (event.phase != TickEvent.Phase.END) return;

        if (FMLEnvironment.dist != Dist.CLIENT) return;

        if (Minecraft.m_91087_().f_91073_ == null) return;

        // A sent packet needs both a loaded level and a connection.
        if (Minecraft.m_91087_().m_91403_() == null) return;
        long now = System.currentTimeMillis();

        // For example, with lastSent at 5000, now at 14999 gives 9999 ms and waits; at 15000 it
        // sends.
        if (lastSent == 0 || now - lastSent >= 10_000) {
            sendCurrentGamma();
            // lastSent advances even when sendCurrentGamma failed and only logged, so the next try
            // comes ten seconds later.
            lastSent = now;
        }
    }

    @OnlyIn(Dist.CLIENT)
    private static void sendCurrentGamma() {
        try {
            var mc = Minecraft.m_91087_();
            if (mc == null || mc.f_91066_ == null) return;

            double currentGamma = mc.f_91066_.m_231927_().m_231551_();
            anticheatmod.CHANNEL.sendToServer(
                new GammaValidationPacket(currentGamma));

            anticheatmod.LOGGER.debug("[Anticheat] [Client] Sent gamma setting to server: {}", currentGamma);
        } catch (Exception e) {

            anticheatmod.LOGGER.warn("[Anticheat] [Client] Failed to send gamma setting: {}", e.getMessage());
        }
    }

    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void onClientLoggedIn(ClientPlayerNetworkEvent.LoggingIn event) {
        anticheatmod.LOGGER.debug("[Anticheat] [Client] Client logged in, sending gamma setting immediately");
        lastSent = 0;
        sendCurrentGamma();
        // Resetting the timer after the login send stops the tick handler from sending again right
        // away.
        lastSent = System.currentTimeMillis();
    }
}
