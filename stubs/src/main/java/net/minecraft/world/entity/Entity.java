// Stand-in for Minecraft's Entity (net.minecraft.world.entity), written for this mod's tests and example; not the real class.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.fabricmc.fabric.api.permission.v1.PermissionContextOwner;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Something with a type, a level, a position, a UUID and tags. */
public abstract class Entity implements PermissionContextOwner {
    private final EntityType<?> type;
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private final Set<String> tags = new HashSet<>();
    private boolean removed;
    private boolean noGravity;
    private boolean silent;
    private boolean shiftKeyDown;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /**
     * Fixed at 1 unless overridden here; the real entity takes its size from its type's
     * dimensions.
     */
    protected float getBbWidth() {
        return 1.0F;
    }

    protected float getBbHeight() {
        return 1.0F;
    }

    /** The box around the feet position: width x height x width. */
    public AABB getBoundingBox() {
        // Computed fresh from the position on each call; the real entity keeps a stored box that
        // setPos updates.
        double half = getBbWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** The live tag set. */
    public Set<String> entityTags() {
        return tags;
    }

    /**
     * Adds with no cap; the real Entity refuses a new tag once 1024 are held.
     */
    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    /** Marks the entity removed and takes it out of its level. */
    public void discard() {
        if (removed) {
            return;
        }
        removed = true;
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.removeEntity(this);
        }
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isAlive() {
        return !removed;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    @Override
    public int permissionLevel() {
        return 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type + " " + uuid + " at " + x + ", " + y + ", " + z + "]";
    }
}
