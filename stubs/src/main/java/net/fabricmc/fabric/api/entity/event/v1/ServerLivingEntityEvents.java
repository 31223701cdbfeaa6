// Stand-in for Fabric API's ServerLivingEntityEvents (net.fabricmc.fabric.api.entity.event.v1), written for this mod's tests and example; not the real class.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class ServerLivingEntityEvents {
    /** false as soon as one listener says false (the entity then does not die). */
    public static final Event<AllowDeath> ALLOW_DEATH = EventFactory.createArrayBacked(AllowDeath.class,
            (entity, damageSource, damageAmount) -> true,
            listeners -> (entity, damageSource, damageAmount) -> {
                for (AllowDeath listener : listeners) {
                    if (!listener.allowDeath(entity, damageSource, damageAmount)) {
                        return false;
                    }
                }
                return true;
            });

    @FunctionalInterface
    public interface AllowDeath {
        boolean allowDeath(LivingEntity entity, DamageSource damageSource, float damageAmount);
    }
}
