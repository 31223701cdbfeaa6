// Stand-in for Minecraft's EntityTypes (net.minecraft.world.entity), written for this mod's tests and example; not the real class.
package net.minecraft.world.entity;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public final class EntityTypes {
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = new EntityType<>("minecraft:block_display", Display.BlockDisplay::new);
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = new EntityType<>("minecraft:text_display", Display.TextDisplay::new);
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("minecraft:item", ItemEntity::new);
    public static final EntityType<Player> PLAYER = new EntityType<>("minecraft:player", null);
}
