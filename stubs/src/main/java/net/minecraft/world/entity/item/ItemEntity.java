// Stand-in for Minecraft's ItemEntity (net.minecraft.world.entity.item), written for this mod's tests and example; not the real class.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A dropped item stack lying in the world. */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private boolean unlimitedLifetime;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack == null ? ItemStack.EMPTY : stack;
    }

    /** The item then never despawns. */
    public void setUnlimitedLifetime() {
        this.unlimitedLifetime = true;
    }
}
