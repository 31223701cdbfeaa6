// Stand-in for Minecraft's WorldBorder (net.minecraft.world.level.border), written for this mod's tests and example; not the real class.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** A square border around x = z = 0; the default reaches +-29,999,984 blocks. */
public class WorldBorder {
    private double size = 59_999_968;

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    /** True when the whole block lies inside the border. */
    public boolean isWithinBounds(BlockPos pos) {
        double half = size / 2;
        return pos.getX() >= -half && pos.getX() + 1 <= half && pos.getZ() >= -half && pos.getZ() + 1 <= half;
    }
}
