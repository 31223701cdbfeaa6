/*
 * Turns a menu slot into a restore button: it rejects any inserted item, and when enabled, each
 * pickup check runs the restore action while refusing the pickup, so the button item stays in
 * place.
 */
package de.elvebex.kronentrollsgraves.menu;

import java.util.Objects;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class GraveRestoreButtonSlot extends Slot {
    private final Runnable restoreAction;
    /**
     * Fixed at construction; a disabled slot still blocks pickup but runs nothing.
     */
    private final boolean enabled;

    public GraveRestoreButtonSlot(final Container container,
                                  final int containerSlot,
                                  final int x,
                                  final int y,
                                  final Runnable restoreAction,
                                  final boolean enabled) {
        super(container, containerSlot, x, y);

        this.restoreAction = Objects.requireNonNull(restoreAction, "Die Wiederherstellungsaktion darf nicht null sein.");
        this.enabled = enabled;
    }

    @Override
    public boolean mayPlace(final ItemStack stack) {
        // No stack can be placed in the button slot.
        return false;
    }

    // A pickup attempt acts as the button press; the button item itself never leaves the slot
    @Override
    public boolean mayPickup(final Player player) {
        if (this.enabled) {
            this.restoreAction.run();
        }

        return false;
    }
}
