/*
 * Cancels FlowingFluid.spreadTo on server levels when lava or water would flow into a position the
 * protection service reports as inside a protected grave area, unless that fluid is allowed in the
 * config. Only the flow into the target block is stopped, and the fluid's source is left as it is.
 * Fluids that are neither lava nor water are never affected.
 */
package de.elvebex.kronentrollsgraves.mixin;

import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.protection.NearbyPlacementProtectionService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FlowingFluid.class)
public abstract class FlowingFluidMixin {

    /**
     * spreadTo returns nothing, so a plain cancel is enough to keep the fluid out of
     * targetPosition.
     */
    @Inject(method = "spreadTo", at = @At("HEAD"), cancellable = true)
    private void kronentrollsGraves$stopLavaFlowNearGrave(
        LevelAccessor level,
        BlockPos targetPosition,
        BlockState targetState,
        Direction direction,
        FluidState fluidState,
        CallbackInfo callbackInfo
    ) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // The allow checks run before the area lookup, so an allowed fluid never costs a lookup;
        // lava with allowLava true returns here even right beside a grave.
        if (fluidState.is(FluidTags.LAVA) && GraveConfig.get().nearbyPlacementProtection.allowLava) {
            return;
        }
        if (fluidState.is(FluidTags.WATER) && GraveConfig.get().nearbyPlacementProtection.allowWater) {
            return;
        }
        if (!fluidState.is(FluidTags.LAVA) && !fluidState.is(FluidTags.WATER)) {
            return;
        }

        // Only the target position is tested, so fluid already inside the area can still spread
        // outward.
        if (NearbyPlacementProtectionService.isInsideProtectedGraveArea(serverLevel, targetPosition)) {
            callbackInfo.cancel();
        }
    }
}
