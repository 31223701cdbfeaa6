// Stand-in for Minecraft's ServerPlayer (net.minecraft.server.level), written for this mod's tests and example; not the real class.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A player on the server: connection, chat, permission level, menus and the block deeds of the game mode. */
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final List<Component> systemMessages = new ArrayList<>();
    private int permissionLevel;
    private boolean spectator;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl();
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    @Override
    public int permissionLevel() {
        return permissionLevel;
    }

    public void sendSystemMessage(Component message) {
        systemMessages.add(message);
    }

    /** The live list of every system message received. */
    public List<Component> getSystemMessages() {
        return systemMessages;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, permissionLevel, this::sendSystemMessage);
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    public boolean isSpectator() {
        return spectator;
    }

    /** Closes the open menu, then opens the provider's menu with the next container id (1..100). */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    /** Closes the open menu once it is no longer valid for this player. */
    public void tick() {
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) {
            closeContainer();
        }
        containerMenu.broadcastChanges();
    }

    /** Moves the player, into another level if given one. */
    public void teleportTo(ServerLevel level, double x, double y, double z) {
        setPos(x, y, z);
        if (level != level()) {
            level().removeEntity(this);
            level.addFreshEntity(this);
        }
    }

    /** The player's own death; the mod's mixin hooks its head. */
    @Override
    public void die(DamageSource source) {
        super.die(source);
    }

    /** Alive again with full health at the overworld spawn. */
    public void respawn() {
        ServerLevel overworld = server.overworld();
        BlockPos spawn = overworld.getSharedSpawnPos();
        dead = false;
        setHealth(getMaxHealth());
        teleportTo(overworld, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
    }

    /** Right-click on a block face with the main hand: UseBlockCallback first, then the held block or bucket. */
    public InteractionResult useItemOn(BlockPos pos, Direction face) {
        BlockHitResult hit = new BlockHitResult(face, pos);
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(this, level(), InteractionHand.MAIN_HAND, hit);
        if (result != InteractionResult.PASS || isSpectator()) {
            return result;
        }
        ItemStack stack = getMainHandItem();
        if (stack.getItem() instanceof BlockItem blockItem) {
            return blockItem.place(new BlockPlaceContext(this, InteractionHand.MAIN_HAND, stack, hit));
        }
        if (stack.getItem() instanceof BucketItem bucketItem) {
            return bucketItem.useOnBlock(this, hit);
        }
        return InteractionResult.PASS;
    }

    /** Left-click on a block: false when AttackBlockCallback answers FAIL. */
    public boolean attackBlock(BlockPos pos, Direction face) {
        return AttackBlockCallback.EVENT.invoker().interact(this, level(), InteractionHand.MAIN_HAND, pos, face) != InteractionResult.FAIL;
    }

    /** Breaks the block unless PlayerBlockBreakEvents.BEFORE refuses it. */
    public boolean destroyBlock(BlockPos pos) {
        BlockState state = level().getBlockState(pos);
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level(), this, pos, state, null)) {
            return false;
        }
        return level().removeBlock(pos, false);
    }

    @Override
    public String toString() {
        return "ServerPlayer[" + getGameProfile().name() + "]";
    }
}
