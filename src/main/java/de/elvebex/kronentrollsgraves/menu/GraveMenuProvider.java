/*
 * Opens the grave menu through Minecraft's MenuProvider mechanism. It captures the viewing player,
 * level, grave block position, grave record and storage, together with a read-only flag. The title
 * uses a localized key chosen by that flag. Each createMenu call builds a fresh
 * GraveMenuContainer, which loads the grave's contents at once, and wraps it in a
 * GraveContainerMenu.
 */
package de.elvebex.kronentrollsgraves.menu;

import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.language.PlayerLanguageService;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public final class GraveMenuProvider implements MenuProvider {
    private final ServerPlayer player;
    private final ServerLevel level;
    private final BlockPos graveBlockPosition;
    private final GraveRecord grave;
    private final GraveSavedData savedData;
    private final boolean readOnly;

    public GraveMenuProvider(final ServerPlayer player,
                             final ServerLevel level,
                             final BlockPos graveBlockPosition,
                             final GraveRecord grave,
                             final GraveSavedData savedData,
                             final boolean readOnly) {
        this.player = Objects.requireNonNull(player, "Der Spieler darf nicht null sein.");
        this.level = Objects.requireNonNull(level, "Die Welt darf nicht null sein.");
        // immutable() keeps the stored position fixed even if the caller later mutates a mutable
        // BlockPos it passed in.
        this.graveBlockPosition = Objects.requireNonNull(graveBlockPosition, "Die Grabposition darf nicht null sein.").immutable();
        this.grave = Objects.requireNonNull(grave, "Das Grab darf nicht null sein.");
        this.savedData = Objects.requireNonNull(savedData, "Die Saved Data darf nicht null sein.");
        this.readOnly = readOnly;
    }

    @Override
    public Component getDisplayName() {
        // The read-only view uses its own title key; both keys get the owner's grave number
        // followed by the owner's name.
        return PlayerLanguageService.message(
                this.player,
                this.readOnly ? "menu.title.read_only" : "menu.title",
                this.grave.ownerGraveNumber(),
                this.grave.ownerName()
        );
    }

    /**
     * The container is built with the ServerPlayer captured in the constructor. The read-only flag
     * goes to the menu, not to the container.
     */
    @Override
    public AbstractContainerMenu createMenu(final int containerId,
                                            final Inventory playerInventory,
                                            final Player player) {
        final GraveMenuContainer container = new GraveMenuContainer(this.player, this.grave, this.savedData);

        return new GraveContainerMenu(
                containerId,
                playerInventory,
                container,
                this.level,
                this.graveBlockPosition,
                this.readOnly
        );
    }
}
