// Stand-in for the game and its loader (not the real one): only what the mod calls.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /** Takes this argument from the start of the remaining input; returns {value, rest}. */
    Object[] parse(String input);
}
