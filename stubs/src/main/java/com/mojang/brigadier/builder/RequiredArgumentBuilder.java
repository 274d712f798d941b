// Stand-in for the game and its loader (not the real one): only what the mod calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;

import java.util.Map;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;

    private RequiredArgumentBuilder(String name, ArgumentType<T> type) { this.name = name; this.type = type; }
    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) { return new RequiredArgumentBuilder<>(name, type); }

    @Override protected RequiredArgumentBuilder<S, T> getThis() { return this; }

    @Override
    protected String match(String input, Map<String, Object> args) {
        // Brigadier's real builder has no such matcher; in this stub each node parses its own
        // input, and empty input never matches.
        if (input.isEmpty()) return null;
        Object[] parsed = type.parse(input);
        args.put(name, parsed[0]);
        return (String) parsed[1];
    }
}
