// Stand-in for Minecraft's BlockStateProperties (net.minecraft.world.level.block.state.properties), written for this mod's tests and example; not the real class.
package net.minecraft.world.level.block.state.properties;

/** The block state properties the stand-in knows: only WATERLOGGED. */
public final class BlockStateProperties {
    public static final BooleanProperty WATERLOGGED = new BooleanProperty();

    private BlockStateProperties() {
    }
}
