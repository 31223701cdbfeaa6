// Stand-in for Minecraft's ResolvableProfile (net.minecraft.world.item.component), written for this mod's tests and example; not the real class.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;
import java.util.Objects;

/** The profile a player head shows; here only ever made from a known GameProfile. */
public abstract class ResolvableProfile {
    private final GameProfile profile;

    private ResolvableProfile(GameProfile profile) {
        this.profile = profile;
    }

    public static ResolvableProfile createResolved(GameProfile profile) {
        return new ResolvableProfile(profile) {
        };
    }

    /** The stand-in's own accessor, read by the PROFILE component's codec. */
    public GameProfile profile() {
        return profile;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResolvableProfile resolvable && Objects.equals(profile, resolvable.profile);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(profile);
    }
}
