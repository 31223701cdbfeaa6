package de.elvebex.kronentrollsgraves.grave;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;
import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;

/**
 * Lässt den Kopf des Spielers einmal pro Grab am Grab fallen.
 */
public final class GraveHeadDropService {
    private GraveHeadDropService() {
    }

    /**
     * Runs inside death handling after the grave is stored but before the inventory is cleared,
     * so every failure is logged here and never thrown to the caller.
     */
    public static void dropPlayerHead(
            ServerPlayer player,
            ServerLevel level,
            BlockPos gravePosition,
            GraveRecord grave,
            GraveSavedData savedData
    ) {
        if (player == null || level == null || gravePosition == null || grave == null || savedData == null) {
            return;
        }

        GraveConfig.GraveAppearance appearance = GraveConfig.get().appearance;

        // The stored flag keeps a grave from dropping a second head, also after a restart.
        if (!appearance.dropPlayerHead || grave.playerHeadDropped()) {
            return;
        }

        try {
            ItemStack head = new ItemStack(Items.PLAYER_HEAD);
            head.set(DataComponents.PROFILE, ResolvableProfile.createResolved(player.getGameProfile()));

            // Spawned on top of the grave block, at the centre of the block.
            ItemEntity headEntity = new ItemEntity(
                    level,
                    gravePosition.getX() + 0.5D,
                    gravePosition.getY() + 1.0D,
                    gravePosition.getZ() + 0.5D,
                    head
            );

            if (!appearance.headCanDespawn) {
                headEntity.setUnlimitedLifetime();
            }

            if (!level.addFreshEntity(headEntity)) {
                KronentrollsGraves.LOGGER.warn(
                        "The player head for grave {} could not be spawned.",
                        grave.graveId()
                );
                return;
            }

            grave.markPlayerHeadDropped();
            savedData.updateGrave(grave);
        } catch (RuntimeException exception) {
            KronentrollsGraves.LOGGER.error(
                    "The player head for grave {} could not be dropped.",
                    grave.graveId(),
                    exception
            );
        }
    }
}
