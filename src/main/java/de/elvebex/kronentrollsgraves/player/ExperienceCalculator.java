/*
 * Converts between a player's level-plus-progress form and total experience points, using a
 * level-start formula in three ranges: up to 16, 17 to 31, and above 31. getExactTotalExperience
 * adds the fractional progress to the start of the current level. calculateLevelProgress inverts
 * the formula by searching for the highest level whose start does not exceed a total. All results
 * are clamped into 0 to Integer.MAX_VALUE.
 */
package de.elvebex.kronentrollsgraves.player;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

public final class ExperienceCalculator {

    private ExperienceCalculator() {
    }

    public static int getExactTotalExperience(ServerPlayer player) {
        Objects.requireNonNull(player, "Der Spieler darf nicht null sein.");

        int level = Math.max(0, player.experienceLevel);
        float progress = Math.max(0.0F, Math.min(1.0F, player.experienceProgress));

        int levelStart = experienceRequiredForLevelStart(level);
        int next = Math.max(0, player.getXpNeededForNextLevel());

        // Example: level 2 starts at 4 + 12 = 16 points; with progress 0.5 and 11 points needed,
        // round(5.5) = 6 gives 22. Long arithmetic keeps the sum from overflowing before the
        // clamp.
        long total = (long) levelStart + Math.round(progress * next);

        if (total > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }

        return Math.max(0, (int) total);
    }

    /**
     * Worked values: level 16 gives 256 + 96 = 352, level 17 gives (1445 - 1377 + 720) / 2 = 394,
     * and level 32 gives (9216 - 10400 + 4440) / 2 = 1628. Long math keeps large levels from
     * overflowing before the clamp.
     */
    public static int experienceRequiredForLevelStart(int level) {
        int safe = Math.max(0, level);

        long value;

        if (safe <= 16) {
            value = (long) safe * safe + 6L * safe;
        } else if (safe <= 31) {
            value = (5L * safe * safe - 81L * safe + 720L) / 2L;
        } else {
            value = (9L * safe * safe - 325L * safe + 4440L) / 2L;
        }

        if (value > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }

        return Math.max(0, (int) value);
    }

    public static ExperienceLevelProgress calculateLevelProgress(int totalExperiencePoints) {
        int total = Math.max(0, totalExperiencePoints);

        int low = 0;
        int high = 1;

        // Doubles high until its level start exceeds the total or high reaches the 100,000 cap,
        // which gives an upper bound for the binary search.
        while (high < 100_000 && experienceRequiredForLevelStart(high) <= total) {
            high *= 2;
        }

        high = Math.min(100_000, high);

        while (low < high) {
            // Rounding middle up is needed because low = middle must make progress; with high =
            // low + 1, rounding down would loop forever. Example for total 30: high grows to 4,
            // then the search moves low to 2, then to 3, and rejects 4 (start 40), so the level is
            // 3.
            int middle = low + ((high - low + 1) / 2);

            if (experienceRequiredForLevelStart(middle) <= total) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }

        int start = experienceRequiredForLevelStart(low);
        int nextStart = experienceRequiredForLevelStart(low + 1);

        // Clamping to at least 1 rules out division by zero. For total 30, start 27 and next 40
        // give 3 of 13 points, which rounds to 23 percent.
        int needed = Math.max(1, nextStart - start);
        int progressXp = Math.max(0, total - start);

        // Kept within 0 to 99, so a rounded 100, such as 199 of 200 points, is shown as 99.
        int percent = Math.min(99, Math.max(0, Math.round((progressXp * 100.0F) / needed)));

        return new ExperienceLevelProgress(low, percent, progressXp, needed);
    }

    public static void clearExperience(ServerPlayer player) {
        Objects.requireNonNull(player, "Der Spieler darf nicht null sein.");

        player.experienceLevel = 0;
        player.experienceProgress = 0.0F;
        player.totalExperience = 0;
    }

    public record ExperienceLevelProgress(
            int level,
            int progressPercent,
            int progressExperience,
            int experienceForNextLevel
    ) {
    }
}
