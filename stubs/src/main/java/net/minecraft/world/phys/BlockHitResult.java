// Stand-in for Minecraft's BlockHitResult (net.minecraft.world.phys), written for this mod's tests and example; not the real class.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult {
    private final Vec3 location;
    private final Direction direction;
    private final BlockPos pos;
    private final boolean inside;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos pos, boolean inside) {
        this.location = location;
        this.direction = direction;
        this.pos = pos;
        this.inside = inside;
    }

    public Vec3 getLocation() {
        return location;
    }

    public Direction getDirection() {
        return direction;
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    public boolean isInside() {
        return inside;
    }

    @Override
    public String toString() {
        return "BlockHitResult{pos=" + pos + ", direction=" + direction + ", location=" + location + "}";
    }
}
