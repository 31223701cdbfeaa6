// Stand-in for Minecraft's MinecraftServer (net.minecraft.server), written for this mod's tests and example; not the real class.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;

/** A small in-memory server: two flat levels, a player list, commands and saved data under the game directory. */
public class MinecraftServer {
    private final Path gameDirectory;
    private final Map<String, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final GameRules gameRules = new GameRules();
    private final List<Component> consoleMessages = new ArrayList<>();
    private int tickCount;

    public MinecraftServer(Path gameDirectory) {
        this.gameDirectory = gameDirectory;
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER)) {
            levels.put(key.identifier().toString(), new ServerLevel(this, key));
        }
    }

    /** Lets the mods register their commands. */
    public void start() {
        // The build context is passed as null here, where a real server passes one, so a mod that
        // reads it gets null.
        CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), null, Commands.CommandSelection.DEDICATED);
    }

    public void tick() {
        tickCount++;
        for (ServerPlayer player : playerList.getPlayers()) {
            player.tick();
        }
        // Only players tick and only END_SERVER_TICK fires; a real server also fires
        // START_SERVER_TICK first and ticks every level.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public int getTickCount() {
        return tickCount;
    }

    public void saveAll() {
        for (ServerLevel level : levels.values()) {
            level.getDataStorage().save();
            level.saveBlocks();
        }
    }

    public void stop() {
        for (ServerPlayer player : playerList.getPlayers()) {
            leavePlayer(player);
        }
        saveAll();
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.copyOf(levels.values());
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD.identifier().toString());
    }

    /** Accepts "minecraft:the_nether" or "the_nether". */
    public ServerLevel getLevel(String id) {
        return levels.get(id.contains(":") ? id : "minecraft:" + id);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public Path getGameDirectory() {
        return gameDirectory;
    }

    /** The console source: permission level 4, replies land in getConsoleMessages(). */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4, consoleMessages::add);
    }

    public List<Component> getConsoleMessages() {
        return consoleMessages;
    }

    /** Logs in an offline player at the overworld spawn; an online player of that name is returned as is. */
    public ServerPlayer joinPlayer(String name, int permissionLevel) {
        ServerPlayer online = playerList.getPlayerByName(name);
        if (online != null) {
            return online;
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerLevel level = overworld();
        ServerPlayer player = new ServerPlayer(this, level, new GameProfile(id, name));
        player.setPermissionLevel(permissionLevel);
        BlockPos spawn = level.getSharedSpawnPos();
        player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        level.addFreshEntity(player);
        playerList.addPlayer(player);
        return player;
    }

    /** The player closes any open menu and leaves the server and its level. */
    public void leavePlayer(ServerPlayer player) {
        if (player.containerMenu != player.inventoryMenu) {
            player.closeContainer();
        }
        playerList.removePlayer(player);
        player.level().removeEntity(player);
    }
}
