// Stand-in for the game and its loader (not the real one): only what the mod calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** A node of the command tree: a literal word or an argument, with its children. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    protected final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    protected Predicate<S> requirement = s -> true;
    protected Command<S> command;

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> child) { children.add(child); return getThis(); }
    public T requires(Predicate<S> requirement) { this.requirement = requirement; return getThis(); }
    public T executes(Command<S> command) { this.command = command; return getThis(); }

    /** Takes this node's part of the input; returns the rest, or null when it does not match. */
    protected abstract String match(String input, Map<String, Object> args);

    /** Runs the input against this node and its children; returns null when nothing matched. */
    public Integer run(S source, String input, Map<String, Object> args) throws CommandSyntaxException {
        Map<String, Object> mine = new HashMap<>(args);
        String rest = match(input, mine);
        if (rest == null) return null;
        if (!requirement.test(source)) throw new CommandSyntaxException("You do not have permission to use this command");
        if (rest.isEmpty()) {
            if (command == null) throw new CommandSyntaxException("Unknown or incomplete command");
            return command.run(new CommandContext<>(source, mine));
        }
        for (ArgumentBuilder<S, ?> child : children) {
            Integer result = child.run(source, rest, mine);
            if (result != null) return result;
        }
        throw new CommandSyntaxException("Incorrect argument for command: " + rest);
    }
}
