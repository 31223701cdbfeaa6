// Stand-in for Brigadier's LiteralCommandNode (com.mojang.brigadier.tree), written for this mod's tests and example; not the real class.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(literal, command, requirement);
    }
}
