// Stand-in for Minecraft's Level (net.minecraft.world.level), written for this mod's tests and example; not the real class.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.gamerules.GameRules;

/** The world type seen by blocks, items and entities; ServerLevel is the only kind. */
public abstract class Level implements LevelAccessor, BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = dimensionKey("overworld");
    public static final ResourceKey<Level> NETHER = dimensionKey("the_nether");

    private static ResourceKey<Level> dimensionKey(String path) {
        return ResourceKey.create(Identifier.fromNamespaceAndPath("minecraft", "dimension"), Identifier.fromNamespaceAndPath("minecraft", path));
    }

    public abstract ResourceKey<Level> dimension();

    public abstract boolean isOutsideBuildHeight(BlockPos pos);

    public abstract boolean removeBlock(BlockPos pos, boolean isMoving);

    public abstract boolean addFreshEntity(Entity entity);

    public abstract GameRules getGameRules();
}
