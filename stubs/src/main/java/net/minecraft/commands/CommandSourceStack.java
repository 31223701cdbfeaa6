// Stand-in for Minecraft's CommandSourceStack (net.minecraft.commands), written for this mod's tests and example; not the real class.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.fabricmc.fabric.api.permission.v1.PermissionContextOwner;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack implements PermissionContextOwner {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;
    private final Consumer<Component> output;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel, Consumer<Component> output) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** The player behind this source, or null for the console. */
    public ServerPlayer getPlayer() {
        return player;
    }

    @Override
    public int permissionLevel() {
        return permissionLevel;
    }

    /**
     * The broadcastToAdmins flag is ignored, so the message only reaches this source's own output,
     * whereas Minecraft also relays it to other operators when that flag is true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        output.accept(message.get());
    }

    public void sendFailure(Component message) {
        output.accept(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
