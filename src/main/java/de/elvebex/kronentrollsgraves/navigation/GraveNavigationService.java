/*
 * Sends a player chat lines that lead to one grave: its per-owner number, its dimension, clickable
 * coordinates and, only when the player is in that same dimension, distance, compass direction and
 * height. The target is the grave's own position, or the death position when no grave position is
 * set. The language is looked up once per call, and every helper takes that choice as a plain
 * boolean, so all lines of one reply share a language.
 */
package de.elvebex.kronentrollsgraves.navigation;

import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.language.GraveLanguage;
import de.elvebex.kronentrollsgraves.language.PlayerLanguageService;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;

public final class GraveNavigationService {
    private GraveNavigationService() {
    }

    /**
     * Returns silently when the player or the grave is null, so callers need no checks of their
     * own.
     */
    public static void sendNavigationInformation(ServerPlayer player, GraveRecord grave) {
        if (player == null || grave == null) {
            return;
        }

        GravePosition destination = grave.gravePosition() != null ? grave.gravePosition() : grave.deathPosition();
        boolean german = PlayerLanguageService.getLanguage(player) == GraveLanguage.GERMAN;

        player.sendSystemMessage(Component.literal(german ? "Grab #" + grave.ownerGraveNumber() : "Grave #" + grave.ownerGraveNumber())
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        player.sendSystemMessage(Component.literal((german ? "Dimension: " : "Dimension: ") + destination.dimension()));
        player.sendSystemMessage(createCoordinatesComponent(destination, german));

        // Both sides are compared as identifier strings, so the stored dimension must use the same
        // text form. When they differ, only number, dimension and coordinates are sent, because
        // positions from another dimension give no meaningful distance.
        String currentDimension = player.level().dimension().identifier().toString();
        if (!currentDimension.equals(destination.dimension())) {
            player.sendSystemMessage(Component.literal(german
                    ? "Dieses Grab befindet sich in einer anderen Dimension. Entfernung und Richtung können erst dort berechnet werden."
                    : "This grave is in another dimension. Distance and direction can only be calculated after entering it.")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }

        // Half a block is added to X and Z to aim at the block centre, while Y is left unchanged,
        // so height runs from the block's bottom face to the player's feet. With grave X 10 and
        // player X 10.5, differenceX is 0.
        double differenceX = destination.x() + 0.5D - player.getX();
        double differenceY = destination.y() - player.getY();
        double differenceZ = destination.z() + 0.5D - player.getZ();
        // Horizontal distance ignores Y and the complete one includes it; both are rounded to
        // whole blocks only when printed.
        double horizontalDistance = Math.sqrt((differenceX * differenceX) + (differenceZ * differenceZ));
        double completeDistance = Math.sqrt((differenceX * differenceX) + (differenceY * differenceY) + (differenceZ * differenceZ));
        String direction = directionName(differenceX, differenceZ, german);

        player.sendSystemMessage(Component.literal(german
                ? "Entfernung: etwa " + Math.round(completeDistance) + " Blöcke"
                : "Distance: approximately " + Math.round(completeDistance) + " blocks"));
        player.sendSystemMessage(Component.literal(german
                ? "Horizontale Entfernung: etwa " + Math.round(horizontalDistance) + " Blöcke"
                : "Horizontal distance: approximately " + Math.round(horizontalDistance) + " blocks"));
        player.sendSystemMessage(Component.literal(german ? "Richtung: " + direction : "Direction: " + direction)
                .withStyle(ChatFormatting.AQUA));
        player.sendSystemMessage(Component.literal(heightDescription(differenceY, german)));
    }

    public static Component createCoordinatesComponent(GravePosition position, boolean german) {
        String coordinates = position.x() + " " + position.y() + " " + position.z();
        String visibleText = german
                ? "Koordinaten: X " + position.x() + ", Y " + position.y() + ", Z " + position.z()
                : "Coordinates: X " + position.x() + ", Y " + position.y() + ", Z " + position.z();
        String hoverText = german
                ? "Klicken, um die Koordinaten zu kopieren"
                : "Click to copy the coordinates";

        // The clipboard gets the bare "x y z" form, which differs from the labelled text shown in
        // chat.
        return Component.literal(visibleText).withStyle(style -> style.withColor(ChatFormatting.AQUA)
                .withUnderlined(true)
                .withClickEvent(new ClickEvent.CopyToClipboard(coordinates))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(hoverText))));
    }

    private static String directionName(double differenceX, double differenceZ, boolean german) {
        // Closer than one block on both axes reports "right here" instead of going through atan2,
        // which at 0,0 would give 0 and read as east.
        if (Math.abs(differenceX) < 1.0D && Math.abs(differenceZ) < 1.0D) {
            return german ? "direkt hier" : "right here";
        }

        // 0 degrees points east (+X); angles grow towards south (+Z).
        double angle = Math.toDegrees(Math.atan2(differenceZ, differenceX));
        // atan2 yields -180 to 180, and adding 360 maps that to 0 up to 360. Example: dx -1 and dz
        // -1 give -135, then 225, which is northwest.
        if (angle < 0.0D) {
            angle += 360.0D;
        }
        // Eight 45-degree sectors are centred on the compass points; only east wraps across 0, so
        // it needs the OR test.
        if (angle >= 337.5D || angle < 22.5D) {
            return german ? "Osten" : "east";
        }
        if (angle < 67.5D) {
            return german ? "Südosten" : "southeast";
        }
        if (angle < 112.5D) {
            return german ? "Süden" : "south";
        }
        if (angle < 157.5D) {
            return german ? "Südwesten" : "southwest";
        }
        if (angle < 202.5D) {
            return german ? "Westen" : "west";
        }
        if (angle < 247.5D) {
            return german ? "Nordwesten" : "northwest";
        }
        if (angle < 292.5D) {
            return german ? "Norden" : "north";
        }
        return german ? "Nordosten" : "northeast";
    }

    private static String heightDescription(double differenceY, boolean german) {
        // Rounding comes before the test, so 1.4 becomes 1 and reads as level, while 1.6 becomes 2
        // and reads as two blocks away.
        long heightDifference = Math.round(Math.abs(differenceY));
        if (heightDifference <= 1L) {
            return german ? "Höhe: ungefähr auf deiner Höhe" : "Height: approximately level with you";
        }
        // A positive difference means the grave lies higher than the player's feet.
        if (differenceY > 0.0D) {
            return german
                    ? "Höhe: etwa " + heightDifference + " Blöcke über dir"
                    : "Height: approximately " + heightDifference + " blocks above you";
        }
        return german
                ? "Höhe: etwa " + heightDifference + " Blöcke unter dir"
                : "Height: approximately " + heightDifference + " blocks below you";
    }
}
