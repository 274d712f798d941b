// Stand-in for the game and its loader (not the real one): only what the mod calls.
package com.mojang.brigadier.builder;

import java.util.Map;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) { this.literal = literal; }
    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }

    @Override protected LiteralArgumentBuilder<S> getThis() { return this; }

    @Override
    protected String match(String input, Map<String, Object> args) {
        if (input.equals(literal)) return "";
        return input.startsWith(literal + " ") ? input.substring(literal.length() + 1) : null;
    }
}
