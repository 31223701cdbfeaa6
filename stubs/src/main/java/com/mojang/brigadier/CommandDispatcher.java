// Stand-in for Brigadier's CommandDispatcher (com.mojang.brigadier), written for this mod's tests and example; not the real class.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

/** Parses a typed line word by word: literal children first, then argument children in registration order. */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null) {
    };

    /** A literal registered again under the same name merges with the first one. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        return (LiteralCommandNode<S>) root.getChild(command.getLiteral());
    }

    /** input comes without a leading '/'. */
    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.strip();
        if (line.isEmpty()) {
            throw new CommandSyntaxException("Unknown command: empty input");
        }
        // Each argument here is exactly one space-separated word. In Brigadier, argument types
        // read from a shared cursor, and some, such as quoted or greedy strings, can span spaces.
        String[] words = line.split(" +");
        CommandNode<S> node = root;
        Map<String, Object> arguments = new LinkedHashMap<>();
        for (String word : words) {
            String where = " at '" + word + "' in: " + line;
            if (node.getChildren().isEmpty()) {
                throw new CommandSyntaxException("Unexpected extra argument" + where);
            }
            CommandNode<S> literal = node.getChild(word);
            if (literal instanceof LiteralCommandNode<S>) {
                if (!literal.canUse(source)) {
                    throw new CommandSyntaxException("Not permitted" + where);
                }
                node = literal;
                continue;
            }
            CommandNode<S> next = null;
            CommandSyntaxException argumentError = null;
            boolean denied = false;
            // The first permitted argument child that parses the word wins. Brigadier parses every
            // candidate child and then picks the best result.
            for (CommandNode<S> child : node.getChildren()) {
                if (!(child instanceof ArgumentCommandNode<S, ?> argument)) {
                    continue;
                }
                if (!child.canUse(source)) {
                    denied = true;
                    continue;
                }
                try {
                    arguments.put(argument.getName(), argument.getType().parse(word));
                    next = child;
                    break;
                } catch (CommandSyntaxException e) {
                    argumentError = e;
                }
            }
            if (next == null) {
                if (argumentError != null) {
                    throw new CommandSyntaxException(argumentError.getMessage() + where);
                }
                throw new CommandSyntaxException((denied ? "Not permitted" : node == root ? "Unknown command" : "Unknown or incorrect argument") + where);
            }
            node = next;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Incomplete command, more arguments expected: " + line);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
