// Stand-in for Fabric API's PermissionPredicates (net.fabricmc.fabric.api.permission.v1), written for this mod's tests and example; not the real class.
package net.fabricmc.fabric.api.permission.v1;

import java.util.function.Predicate;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.PermissionLevel;

/** No permission plugin here: a named permission falls back to the operator level, or to the given default. */
public final class PermissionPredicates {
    public static <T extends PermissionContextOwner> Predicate<T> require(Identifier permission, PermissionLevel level) {
        return owner -> owner.permissionLevel() >= level.level();
    }

    public static <T extends PermissionContextOwner> Predicate<T> require(Identifier permission, boolean defaultValue) {
        return owner -> defaultValue;
    }
}
