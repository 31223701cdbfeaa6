// Stand-in for Minecraft's Items (net.minecraft.world.item), written for this mod's tests and example; not the real class.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item STONE = block(Blocks.STONE);
    public static final Item GRASS_BLOCK = block(Blocks.GRASS_BLOCK);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item BEDROCK = block(Blocks.BEDROCK);
    public static final Item OBSIDIAN = block(Blocks.OBSIDIAN);
    public static final Item CACTUS = block(Blocks.CACTUS);
    public static final Item PISTON = block(Blocks.PISTON);
    public static final Item BARREL = block(Blocks.BARREL);
    public static final Item CAMPFIRE = block(Blocks.CAMPFIRE);
    public static final Item SOUL_CAMPFIRE = block(Blocks.SOUL_CAMPFIRE);
    public static final Item MAGMA_BLOCK = block(Blocks.MAGMA_BLOCK);
    public static final Item POLISHED_BLACKSTONE_BRICKS = block(Blocks.POLISHED_BLACKSTONE_BRICKS);
    public static final Item POLISHED_BLACKSTONE_WALL = block(Blocks.POLISHED_BLACKSTONE_WALL);
    /**
     * A plain BlockItem here, whereas in Minecraft the player head has its own item class.
     */
    public static final Item PLAYER_HEAD = block(Blocks.PLAYER_HEAD);
    public static final Item BUCKET = register("bucket", new BucketItem(Fluids.EMPTY, new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(Fluids.WATER, new Item.Properties().stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new BucketItem(Fluids.LAVA, new Item.Properties().stacksTo(1)));
    /**
     * COMPASS and EXPERIENCE_BOTTLE are plain Items with no behaviour in this stub, unlike
     * Minecraft's CompassItem and ExperienceBottleItem. GOLDEN_APPLE also lacks the food component
     * it has in Minecraft.
     */
    public static final Item COMPASS = item("compass", new Item.Properties());
    public static final Item DIAMOND = item("diamond", new Item.Properties());
    public static final Item EMERALD = item("emerald", new Item.Properties());
    public static final Item EXPERIENCE_BOTTLE = item("experience_bottle", new Item.Properties());
    public static final Item GOLDEN_APPLE = item("golden_apple", new Item.Properties());
    /**
     * These tools and armour have only a durability here, with none of the tool, armour or shield
     * behaviour they have in Minecraft.
     */
    public static final Item DIAMOND_PICKAXE = item("diamond_pickaxe", new Item.Properties().durability(1561));
    public static final Item DIAMOND_HELMET = item("diamond_helmet", new Item.Properties().durability(363));
    public static final Item DIAMOND_CHESTPLATE = item("diamond_chestplate", new Item.Properties().durability(528));
    public static final Item DIAMOND_LEGGINGS = item("diamond_leggings", new Item.Properties().durability(495));
    public static final Item DIAMOND_BOOTS = item("diamond_boots", new Item.Properties().durability(429));
    public static final Item IRON_BOOTS = item("iron_boots", new Item.Properties().durability(195));
    public static final Item SHIELD = item("shield", new Item.Properties().durability(336));

    private static Item item(String name, Item.Properties properties) {
        return register(name, new Item(properties));
    }

    private static Item block(Block block) {
        return BuiltInRegistries.ITEM.register(BuiltInRegistries.BLOCK.getKey(block), new BlockItem(block, new Item.Properties()));
    }

    private static Item register(String name, Item item) {
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(name), item);
    }

    /** Loads this class so every item above is registered. */
    public static void bootstrap() {
    }
}
