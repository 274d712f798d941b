// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraftforge.eventbus.api;

public class Event {
}
