// Stand-in for Minecraft's Blocks (net.minecraft.world.level.block), written for this mod's tests and example; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluids;

/**
 * Registers only a few blocks, each a plain Block built from a few flags. Minecraft's Blocks
 * registers hundreds of blocks and gives these ones their own subclasses, such as ChestBlock,
 * CampfireBlock, FireBlock and PistonBaseBlock.
 */
public final class Blocks {
    public static final Block AIR = register("air", Block.Properties.of().air());
    public static final Block STONE = register("stone", Block.Properties.of());
    public static final Block GRASS_BLOCK = register("grass_block", Block.Properties.of());
    public static final Block DIRT = register("dirt", Block.Properties.of());
    public static final Block COBBLESTONE = register("cobblestone", Block.Properties.of());
    public static final Block BEDROCK = register("bedrock", Block.Properties.of());
    public static final Block WATER = register("water", Block.Properties.of().liquid(() -> Fluids.WATER));
    public static final Block LAVA = register("lava", Block.Properties.of().liquid(() -> Fluids.LAVA));
    public static final Block OBSIDIAN = register("obsidian", Block.Properties.of());
    public static final Block FIRE = register("fire", Block.Properties.of().replaceable().noCollision());
    public static final Block SOUL_FIRE = register("soul_fire", Block.Properties.of().replaceable().noCollision());
    public static final Block CACTUS = register("cactus", Block.Properties.of().notFull());
    public static final Block PISTON = register("piston", Block.Properties.of());
    public static final Block BARREL = register("barrel", Block.Properties.of());
    public static final Block CHEST = register("chest", Block.Properties.of().notFull());
    public static final Block CAMPFIRE = register("campfire", Block.Properties.of().notFull());
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", Block.Properties.of().notFull());
    public static final Block MAGMA_BLOCK = register("magma_block", Block.Properties.of());
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", Block.Properties.of());
    public static final Block POLISHED_BLACKSTONE_WALL = register("polished_blackstone_wall", Block.Properties.of().notFull());
    public static final Block POWDER_SNOW = register("powder_snow", Block.Properties.of().noCollision());
    public static final Block PLAYER_HEAD = register("player_head", Block.Properties.of().notFull());

    private static Block register(String name, Block.Properties properties) {
        return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(name), new Block(properties));
    }

    /** Loads this class so every block above is registered. */
    public static void bootstrap() {
    }
}
