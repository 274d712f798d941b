// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

import java.util.function.Consumer;
import java.util.function.Supplier;

/** Who runs a command: the console (level 4) or a player, with where its feedback goes. */
public class CommandSourceStack {
    private final int permissionLevel;
    private final Consumer<String> output;

    public CommandSourceStack(int permissionLevel, Consumer<String> output) {
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public boolean m_6761_(int level) { return permissionLevel >= level; }
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) { output.accept(message.get().getString()); }
    public void m_81352_(Component message) { output.accept("\u00a7c" + message.getString()); }
}
