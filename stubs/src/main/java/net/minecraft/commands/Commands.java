// Stand-in for Minecraft's Commands (net.minecraft.commands), written for this mod's tests and example; not the real class.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;

public class Commands {
    /**
     * Only DEDICATED exists here, while Minecraft's CommandSelection also has ALL and INTEGRATED.
     */
    public enum CommandSelection { DEDICATED }

    /**
     * The dispatcher starts empty here, whereas Minecraft's Commands registers the vanilla
     * commands into it when constructed.
     */
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs one command line; any failure is reported to the source and gives 0. */
    public int performCommand(CommandSourceStack source, String line) {
        String input = line.startsWith("/") ? line.substring(1) : line;
        try {
            return dispatcher.execute(input, source);
        } catch (CommandSyntaxException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
        } catch (RuntimeException exception) {
            String message = exception.getMessage();
            source.sendFailure(Component.literal(message != null ? message : exception.toString()));
        }
        return 0;
    }
}
