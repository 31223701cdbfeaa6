// Stand-in for Minecraft's BuiltInRegistries (net.minecraft.core.registries), written for this mod's tests and example; not the real class.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Block> BLOCK = new DefaultedRegistry<>(
            Identifier.withDefaultNamespace("block"), Identifier.withDefaultNamespace("air"), Blocks::bootstrap);
    public static final DefaultedRegistry<Item> ITEM = new DefaultedRegistry<>(
            Identifier.withDefaultNamespace("item"), Identifier.withDefaultNamespace("air"), Items::bootstrap);
}
