// Stand-in for Minecraft's ServerExplosion (net.minecraft.world.level), written for this mod's tests and example; not the real class.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** A plain explosion: every non-air block whose centre lies within the radius is destroyed. */
public class ServerExplosion {
    private final ServerLevel level;
    private final Vec3 center;
    private final float radius;

    public ServerExplosion(ServerLevel level, Entity source, Vec3 center, float radius) {
        this.level = level;
        this.center = center;
        this.radius = radius;
    }

    public void explode() {
        List<BlockPos> blocks = new ArrayList<>();
        int reach = (int) Math.ceil(radius);
        int cx = (int) Math.floor(center.x), cy = (int) Math.floor(center.y), cz = (int) Math.floor(center.z);
        for (int x = cx - reach; x <= cx + reach; x++) {
            for (int y = cy - reach; y <= cy + reach; y++) {
                for (int z = cz - reach; z <= cz + reach; z++) {
                    double dx = x + 0.5 - center.x, dy = y + 0.5 - center.y, dz = z + 0.5 - center.z;
                    BlockPos pos = new BlockPos(x, y, z);
                    if (dx * dx + dy * dy + dz * dz <= radius * radius && !level.getBlockState(pos).isAir()) {
                        blocks.add(pos);
                    }
                }
            }
        }
        interactWithBlocks(blocks);
    }

    /** Destroys the listed blocks; the list is mutable so a mixin may filter it first. */
    private void interactWithBlocks(List<BlockPos> blocks) {
        for (BlockPos pos : blocks) {
            level.removeBlock(pos, false);
        }
    }
}
