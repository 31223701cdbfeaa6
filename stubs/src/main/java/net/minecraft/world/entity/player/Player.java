// Stand-in for Minecraft's Player (net.minecraft.world.entity.player), written for this mod's tests and example; not the real class.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;

/** A player: profile, inventory, menus and experience. */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public float experienceProgress;
    public int totalExperience;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
        this.inventory = new Inventory(this);
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    protected float getBbWidth() {
        return 0.6F;
    }

    @Override
    protected float getBbHeight() {
        return 1.8F;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return inventory.getItem(inventorySlot(slot));
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        inventory.setItem(inventorySlot(slot), stack);
    }

    private int inventorySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelectedSlot();
            case OFFHAND -> Inventory.SLOT_OFFHAND;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
        };
    }

    /** Points from this level to the next: 2*level+7 for 0-15, 5*level-38 for 16-30, then 9*level-158. */
    public int getXpNeededForNextLevel() {
        if (experienceLevel > 30) {
            return 9 * experienceLevel - 158;
        }
        return experienceLevel > 15 ? 5 * experienceLevel - 38 : 2 * experienceLevel + 7;
    }

    /** Adds (or with a negative amount takes) points, moving through levels as they fill or empty. */
    public void giveExperiencePoints(int points) {
        totalExperience = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, (long) totalExperience + points));
        long inLevel = Math.round(experienceProgress * getXpNeededForNextLevel()) + (long) points;
        while (inLevel >= getXpNeededForNextLevel()) {
            inLevel -= getXpNeededForNextLevel();
            experienceLevel++;
        }
        while (inLevel < 0 && experienceLevel > 0) {
            experienceLevel--;
            inLevel += getXpNeededForNextLevel();
        }
        experienceProgress = Math.max(0L, inLevel) / (float) getXpNeededForNextLevel();
    }

    /** Closes the open menu (if any): the player is back on the inventory menu, then the old menu is told. */
    public void closeContainer() {
        AbstractContainerMenu menu = containerMenu;
        if (menu == inventoryMenu) {
            return;
        }
        containerMenu = inventoryMenu;
        menu.removed(this);
    }

    /** Drops the stack as an item entity at the player's feet. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity entity = new ItemEntity(level(), getX(), getY(), getZ(), stack);
        level().addFreshEntity(entity);
        return entity;
    }

    /** Unless keepInventory is on: every stack becomes an item entity, the inventory is cleared and the XP reset. */
    @Override
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        if (level.getGameRules().get(GameRules.KEEP_INVENTORY)) {
            return;
        }
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                level.addFreshEntity(new ItemEntity(level, getX(), getY(), getZ(), stack));
            }
        }
        inventory.clearContent();
        experienceLevel = 0;
        experienceProgress = 0.0F;
        totalExperience = 0;
    }
}
