// Stand-in for the game and its loader (not the real one): only what the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    /**
     * Returns the builder itself, where Brigadier returns the built command node.
     */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) { roots.add(command); return command; }

    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.trim();
        for (LiteralArgumentBuilder<S> root : roots) {
            Integer result = root.run(source, line, new HashMap<>());
            if (result != null) return result;
        }
        throw new CommandSyntaxException("Unknown command: " + line);
    }
}
