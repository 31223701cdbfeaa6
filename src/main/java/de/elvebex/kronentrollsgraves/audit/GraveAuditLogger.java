/*
 * Records grave-related audit events as single pipe-separated lines in a size-rotated log file
 * under the game directory. Each public log method checks its arguments and the matching audit
 * category, then writeEntry builds the line on the calling thread and queues it on one writer
 * thread, which rotates the file if needed and appends. readRecentEntries scans the rotated files
 * from oldest to newest and then the live file, returning the most recent lines that contain a
 * query. Audit settings come from GraveConfig on every entry.
 */
package de.elvebex.kronentrollsgraves.audit;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;
import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class GraveAuditLogger {

    /**
     * The path is resolved once, when the class loads. Rotated copies sit beside it with the
     * suffixes .1 to .4.
     */
    private static final Path AUDIT_LOG_FILE = FabricLoader.getInstance()
            .getGameDir()
            .resolve("logs")
            .resolve("kronentrollsgraves-audit.log");

    /**
     * A single thread keeps entries in the order they were queued. It is a daemon so it never
     * holds the JVM open; the shutdown hook gives it time to drain.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "kronentrollsgraves-audit-writer");
        thread.setDaemon(true);
        return thread;
    });

    static {
        // shutdown rejects new tasks but lets queued ones finish. Entries still queued after five
        // seconds may be lost, because the daemon thread ends with the JVM.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            WRITER.shutdown();
            try {
                WRITER.awaitTermination(5, TimeUnit.SECONDS);
            } catch (final InterruptedException exception) {
                // Restores the interrupt flag, since the hook cannot rethrow the exception.
                Thread.currentThread().interrupt();
            }
        }, "kronentrollsgraves-audit-shutdown"));
    }

    private GraveAuditLogger() {
    }

    /**
     * The null checks throw before the config is read, so a bad call fails even when auditing is
     * off. This category falls under logAdministrativeActions.
     */
    public static void logBypassAccess(final ServerPlayer administrator, final GraveRecord grave) {
        Objects.requireNonNull(administrator, "Administrator must not be null.");
        Objects.requireNonNull(grave, "Grave must not be null.");
        if (categoryEnabled("ACCESS_BYPASS")) {
            writeEntry("ACCESS_BYPASS", administrator, grave, "SUCCESS", "Administrative inspection access granted");
        }
    }

    /**
     * This goes to the same administrative switch as bypass access, with a DENIED result.
     */
    public static void logDeniedBypassRestore(final ServerPlayer administrator, final GraveRecord grave) {
        Objects.requireNonNull(administrator, "Administrator must not be null.");
        Objects.requireNonNull(grave, "Grave must not be null.");
        if (categoryEnabled("BYPASS_RESTORE_BLOCKED")) {
            writeEntry("BYPASS_RESTORE_BLOCKED", administrator, grave, "DENIED", "Automatic restoration of another player's grave was blocked");
        }
    }

    /**
     * The caller picks the action. An action starting with ADMIN_ goes to
     * logAdministrativeActions. A null result or details is logged as an empty field by sanitize.
     */
    public static void logAdministrativeAction(
            final String action,
            final ServerPlayer administrator,
            final GraveRecord grave,
            final String result,
            final String details
    ) {
        Objects.requireNonNull(action, "Action must not be null.");
        Objects.requireNonNull(administrator, "Administrator must not be null.");
        Objects.requireNonNull(grave, "Grave must not be null.");
        if (categoryEnabled(action)) {
            writeEntry(action, administrator, grave, result, details);
        }
    }

    /**
     * There is no null check here. A null actor is logged as SYSTEM, but action and grave are
     * dereferenced by categoryEnabled and writeEntry, so they must be non-null.
     */
    public static void logGraveEvent(
            final String action,
            final ServerPlayer actor,
            final GraveRecord grave,
            final String result,
            final String details
    ) {
        if (!categoryEnabled(action)) {
            return;
        }
        writeEntry(action, actor, grave, result, details);
    }

    /**
     * The actor is always logged as SYSTEM in both the name and UUID fields.
     */
    public static void logSystemGraveEvent(final String action, final GraveRecord grave, final String result, final String details) {
        if (!categoryEnabled(action)) {
            return;
        }
        writeEntry(action, null, grave, result, details);
    }

    /**
     * Null arguments and empty stacks are ignored rather than rejected. The remaining counts are
     * read from the grave at call time, so they show the state after removal only if the caller
     * removes the stack first.
     */
    public static void logItemTransfer(final ServerPlayer player, final GraveRecord grave, final ItemStack stack, final String method) {
        if (player == null || grave == null || stack == null || stack.isEmpty() || !categoryEnabled("ITEM_TAKEN")) {
            return;
        }
        writeEntry(
                "ITEM_TAKEN",
                player,
                grave,
                "SUCCESS",
                "method=" + method
                        + " item=" + BuiltInRegistries.ITEM.getKey(stack.getItem())
                        + " amount=" + stack.getCount()
                        + " remaining_items=" + grave.inventory().countAllItems()
                        + " remaining_stacks=" + grave.inventory().countNonEmptyStacks()
                        + " remaining_xp=" + grave.storedExperiencePoints()
        );
    }

    /**
     * A zero or negative amount is skipped, so only real transfers are logged.
     */
    public static void logExperienceTransfer(final ServerPlayer player, final GraveRecord grave, final int amount) {
        if (player == null || grave == null || amount <= 0 || !categoryEnabled("EXPERIENCE_TAKEN")) {
            return;
        }
        writeEntry(
                "EXPERIENCE_TAKEN",
                player,
                grave,
                "SUCCESS",
                "amount=" + amount
                        + " remaining_xp=" + grave.storedExperiencePoints()
                        + " remaining_items=" + grave.inventory().countAllItems()
                        + " remaining_stacks=" + grave.inventory().countNonEmptyStacks()
        );
    }

    private static void writeEntry(
            final String action,
            final ServerPlayer actor,
            final GraveRecord grave,
            final String result,
            final String details
    ) {
        if (!GraveConfig.get().audit.enabled) {
            return;
        }

        // The line is built before queueing, so the timestamp and grave fields reflect the moment
        // of the call, not the time it is written. Free-text fields go through sanitize, while
        // UUIDs, ids and status are inserted as they are.
        final String line = Instant.now()
                + " | action=" + sanitize(action)
                + " | actor_name=" + sanitize(actor == null ? "SYSTEM" : actor.getGameProfile().name())
                + " | actor_uuid=" + (actor == null ? "SYSTEM" : actor.getUUID())
                + " | grave_id=" + grave.graveId()
                + " | grave_owner_name=" + sanitize(grave.ownerName())
                + " | grave_owner_uuid=" + grave.ownerUuid()
                + " | grave_number=" + grave.ownerGraveNumber()
                + " | grave_status=" + grave.status().serializedName()
                + " | result=" + sanitize(result)
                + " | details=" + sanitize(details)
                + System.lineSeparator();

        WRITER.execute(() -> appendLine(line));
    }

    /**
     * This runs on the writer thread. Creating the directory every time means the logs folder can
     * be recreated if it is removed while the server runs. On an IOException the entry is dropped
     * and only logged.
     */
    private static synchronized void appendLine(final String line) {
        try {
            Files.createDirectories(AUDIT_LOG_FILE.getParent());
            // Rotation runs before the append, so the new line starts a fresh file once the limit
            // is reached. The live file can exceed the limit by one line.
            rotateAuditLogIfRequired();
            Files.writeString(
                    AUDIT_LOG_FILE,
                    line,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.APPEND
            );
        } catch (final IOException exception) {
            KronentrollsGraves.LOGGER.error("The audit entry could not be written to {}.", AUDIT_LOG_FILE, exception);
        }
    }

    private static void rotateAuditLogIfRequired() {
        try {
            // The threshold is 10 * 1024 * 1024 = 10,485,760 bytes. A missing file needs no
            // rotation.
            if (!Files.exists(AUDIT_LOG_FILE) || Files.size(AUDIT_LOG_FILE) < 10L * 1024L * 1024L) {
                return;
            }

            // Shifting from the highest index down keeps any file from being overwritten before it
            // moves: .3 to .4 (replacing the oldest), .2 to .3, .1 to .2, then the live file to
            // .1. At most four rotated files remain.
            for (int index = 3; index >= 1; index--) {
                final Path source = AUDIT_LOG_FILE.resolveSibling(AUDIT_LOG_FILE.getFileName() + "." + index);
                final Path target = AUDIT_LOG_FILE.resolveSibling(AUDIT_LOG_FILE.getFileName() + "." + (index + 1));
                if (Files.exists(source)) {
                    Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }

            Files.move(AUDIT_LOG_FILE, AUDIT_LOG_FILE.resolveSibling(AUDIT_LOG_FILE.getFileName() + ".1"),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (final IOException exception) {
            // A partial rotation is left as it is, and the append still goes to the live path.
            KronentrollsGraves.LOGGER.warn("The audit log could not be rotated.", exception);
        }
    }

    /**
     * This reads on the caller's thread, so entries still queued for the writer are not included.
     * Read errors propagate to the caller.
     */
    public static List<String> readRecentEntries(final String query, final int limit) throws IOException {
        if (query == null || query.isBlank() || limit < 1) {
            return List.of();
        }

        final List<String> matches = new ArrayList<>();
        // Reading from index 4 down to 0 goes from oldest to newest, so the list ends with the
        // latest matches.
        for (int index = 4; index >= 0; index--) {
            final Path file = index == 0
                    ? AUDIT_LOG_FILE
                    : AUDIT_LOG_FILE.resolveSibling(AUDIT_LOG_FILE.getFileName() + "." + index);
            if (!Files.exists(file)) {
                continue;
            }
            try (Stream<String> lines = Files.lines(file, StandardCharsets.UTF_8)) {
                lines
                        .filter(line -> line.contains(query))
                        .forEach(line -> {
                            matches.add(line);
                            // A sliding window keeps only the last limit matches. With limit 2 and
                            // matches A, B, C, the list becomes [A, B], then [A, B, C], then [B,
                            // C].
                            if (matches.size() > limit) {
                                matches.remove(0);
                            }
                        });
            }
        }
        // Returns an unmodifiable list, oldest first.
        return List.copyOf(matches);
    }

    /**
     * Order matters: ACCESS_BYPASS is checked before the ACCESS_ prefix, so it uses
     * logAdministrativeActions, not logAccessDecisions. An ITEM_ action containing TRANSFER still
     * matches ITEM_ first. Unmatched actions are logged whenever auditing is on.
     */
    private static boolean categoryEnabled(final String action) {
        final GraveConfig.GraveAudit audit = GraveConfig.get().audit;
        if (!audit.enabled) {
            return false;
        }
        if (action.startsWith("ADMIN_") || action.equals("ACCESS_BYPASS") || action.equals("BYPASS_RESTORE_BLOCKED")) {
            return audit.logAdministrativeActions;
        }
        if (action.startsWith("GRAVE_")) {
            return audit.logGraveLifecycle;
        }
        if (action.startsWith("ITEM_")) {
            return audit.logItemTransfers;
        }
        if (action.startsWith("EXPERIENCE_")) {
            return audit.logExperienceTransfers;
        }
        if (action.startsWith("RESTORE_") || action.contains("TRANSFER")) {
            return audit.logRecoveryResults;
        }
        if (action.startsWith("COMPASS_")) {
            return audit.logCompassActions;
        }
        if (action.startsWith("ACCESS_")) {
            return audit.logAccessDecisions;
        }
        if (action.startsWith("EXPIRATION_")) {
            return audit.logExpiration;
        }
        return true;
    }

    /**
     * Replacing CR and LF keeps each entry on one line for readRecentEntries. Turning | into /
     * keeps the field separators unambiguous.
     */
    private static String sanitize(final String value) {
        if (value == null) {
            return "";
        }
        return value
                .replace("\r", " ")
                .replace("\n", " ")
                .replace("|", "/")
                .trim();
    }
}
