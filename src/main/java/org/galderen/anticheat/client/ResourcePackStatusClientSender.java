/*
 * Sends the set of selected resource pack ids to the server. It checks at most every three seconds
 * while a level is loaded and id validation is active, and also on demand through
 * onResourcePackChanged. A packet goes out only when the set differs from lastSentPacks, so
 * repeated checks with no change send nothing. Login clears both the timer and the remembered set,
 * which forces a fresh send.
 */
package org.galderen.anticheat.client;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.galderen.anticheat.anticheatmod;
import org.galderen.anticheat.core.environment.ADMEnvironment;
import org.galderen.anticheat.core.network.ResourcePackStatusPacket;

@Mod.EventBusSubscriber(modid = "admanticheat", value = Dist.CLIENT)
public class ResourcePackStatusClientSender {
    private static long lastSent = 0;
    private static Set<String> lastSentPacks = new HashSet<>();

    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {

        if (event.phase != TickEvent.Phase.END) return;
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        if (Minecraft.m_91087_().f_91073_ == null) return;

        // When id validation should not run, the periodic checks stop, but onResourcePackChanged
        // and login still send.
        if (!ADMEnvironment.shouldRunIdValidation()) return;

        long now = System.currentTimeMillis();
        if (lastSent == 0 || now - lastSent >= 3000) {
            sendCurrentResourcePacks();
            // The timer advances even when nothing was sent because the set had not changed.
            lastSent = now;
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static void onResourcePackChanged() {

        sendCurrentResourcePacks();
        lastSent = System.currentTimeMillis();
    }

    @OnlyIn(Dist.CLIENT)
    private static void sendCurrentResourcePacks() {
        Set<String> packs = anticheatmod.getSelectedResourcePackIds();
        // Set equality ignores order, so the same packs in a different order are not sent again.
        if (!packs.equals(lastSentPacks)) {
            // A copy is kept, so later changes to the returned set cannot make a later comparison
            // match wrongly.
            lastSentPacks = new HashSet<>(packs);
            anticheatmod.CHANNEL.sendToServer(new ResourcePackStatusPacket(packs));

            System.out.println("[ADM Anticheat Debug] Sent resource pack list to server: " + packs);
        }
    }

    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void onClientLoggedIn(ClientPlayerNetworkEvent.LoggingIn event) {
        System.out.println("[ADM Anticheat Debug] Client logged in, sending resource packs immediately");
        lastSent = 0;
        // Clearing the remembered set forces the next send, even if the packs match what an
        // earlier session sent.
        lastSentPacks.clear();

        // If m_91099_ returns null, the login send is skipped. With lastSent at 0, the tick
        // handler then sends on its first eligible tick.
        if (Minecraft.m_91087_() != null &&
            Minecraft.m_91087_().m_91099_() != null) {
            sendCurrentResourcePacks();
            lastSent = System.currentTimeMillis();
        }
    }

}
