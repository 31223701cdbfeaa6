// Stand-in for Minecraft's BooleanProperty (net.minecraft.world.level.block.state.properties), written for this mod's tests and example; not the real class.
package net.minecraft.world.level.block.state.properties;

/** A yes/no trait of a block state; the stand-in knows only {@link BlockStateProperties#WATERLOGGED}. */
public final class BooleanProperty {
}
