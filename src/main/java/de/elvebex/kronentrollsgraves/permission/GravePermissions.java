/*
 * Builds the permission checks for grave commands and player actions on the Fabric permission API,
 * each node in the kronentrollsgraves namespace. The owner and admin nodes grant everything the
 * narrower nodes grant; each narrow node adds a single ability and falls back to its own vanilla
 * permission level when no permission provider decides it. Predicate factories serve command
 * requirements, while the boolean methods serve direct checks on command sources or players.
 */
package de.elvebex.kronentrollsgraves.permission;

import java.util.function.Predicate;

import net.fabricmc.fabric.api.permission.v1.PermissionPredicates;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;

public final class GravePermissions {
    /**
     * Each node is a namespaced identifier; ACCESS_BYPASS, for example, becomes
     * kronentrollsgraves:access/bypass.
     */
    public static final Identifier OWNER = permissionId("owner");
    public static final Identifier ADMIN = permissionId("admin");
    public static final Identifier INSPECT = permissionId("inspect");
    public static final Identifier RESTORE = permissionId("restore");
    public static final Identifier REMOVE = permissionId("remove");
    public static final Identifier RELOCATE = permissionId("relocate");
    public static final Identifier ACCESS_BYPASS = permissionId("access/bypass");

    private GravePermissions() {
    }

    /**
     * Each returned predicate re-checks the source every time it is tested, so later permission
     * changes take effect without rebuilding commands.
     */
    public static Predicate<CommandSourceStack> requireOwner() {
        return GravePermissions::hasOwnerPermission;
    }

    public static Predicate<CommandSourceStack> requireAdmin() {
        return source -> hasOwnerPermission(source) || hasAdminPermission(source);
    }

    public static Predicate<CommandSourceStack> requireInspect() {
        // Inspect, restore, remove and relocate follow one pattern: owner or admin suffices,
        // otherwise the specific node with its own fallback level decides.
        return source -> hasOwnerPermission(source) || hasAdminPermission(source) || hasInspectPermission(source);
    }

    public static Predicate<CommandSourceStack> requireRestore() {
        return source -> hasOwnerPermission(source) || hasAdminPermission(source) || hasRestorePermission(source);
    }

    public static Predicate<CommandSourceStack> requireRemove() {
        return source -> hasOwnerPermission(source) || hasAdminPermission(source) || hasRemovePermission(source);
    }

    public static Predicate<CommandSourceStack> requireRelocate() {
        return source -> hasOwnerPermission(source) || hasAdminPermission(source) || hasRelocatePermission(source);
    }

    /**
     * The bypass node falls back to GAMEMASTERS, while admin falls back to ADMINS, so
     * gamemaster-level sources may bypass access without holding admin rights.
     */
    public static boolean mayBypassAccess(CommandSourceStack source) {
        if (source == null) {
            return false;
        }
        return hasOwnerPermission(source)
                || hasAdminPermission(source)
                || PermissionPredicates.require(ACCESS_BYPASS, PermissionLevel.GAMEMASTERS).test(source);
    }

    /**
     * Mirrors the source overload for checks made on a player outside command parsing.
     */
    public static boolean mayBypassAccess(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        return hasOwnerPermission(player)
                || hasAdminPermission(player)
                || PermissionPredicates.require(ACCESS_BYPASS, PermissionLevel.GAMEMASTERS).test(player);
    }

    /**
     * Follows the same rules as requireInspect for a player instead of a command source.
     */
    public static boolean mayInspect(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        return hasOwnerPermission(player)
                || hasAdminPermission(player)
                || PermissionPredicates.require(INSPECT, PermissionLevel.GAMEMASTERS).test(player);
    }

    public static boolean hasOwnerPermission(CommandSourceStack source) {
        if (source == null) {
            return false;
        }
        // The boolean default means no operator level grants the owner node; it holds only when a
        // permission provider grants it.
        return PermissionPredicates.require(OWNER, false).test(source);
    }

    public static boolean hasOwnerPermission(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        return PermissionPredicates.require(OWNER, false).test(player);
    }

    public static boolean hasAdminPermission(CommandSourceStack source) {
        if (source == null) {
            return false;
        }
        // Falls back to the ADMINS level when no provider decides the admin node.
        return PermissionPredicates.require(ADMIN, PermissionLevel.ADMINS).test(source);
    }

    public static boolean hasAdminPermission(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        return PermissionPredicates.require(ADMIN, PermissionLevel.ADMINS).test(player);
    }

    public static boolean hasInspectPermission(CommandSourceStack source) {
        // The null test short-circuits, so a null source yields false without reaching the
        // predicate.
        return source != null && PermissionPredicates.require(INSPECT, PermissionLevel.GAMEMASTERS).test(source);
    }

    public static boolean hasRestorePermission(CommandSourceStack source) {
        // Restore, remove and relocate fall back to ADMINS, unlike inspect, which falls back to
        // GAMEMASTERS.
        return source != null && PermissionPredicates.require(RESTORE, PermissionLevel.ADMINS).test(source);
    }

    public static boolean hasRemovePermission(CommandSourceStack source) {
        return source != null && PermissionPredicates.require(REMOVE, PermissionLevel.ADMINS).test(source);
    }

    public static boolean hasRelocatePermission(CommandSourceStack source) {
        return source != null && PermissionPredicates.require(RELOCATE, PermissionLevel.ADMINS).test(source);
    }

    /**
     * All nodes share one fixed namespace, so renaming it changes every permission node at once.
     */
    private static Identifier permissionId(String path) {
        return Identifier.fromNamespaceAndPath("kronentrollsgraves", path);
    }
}
