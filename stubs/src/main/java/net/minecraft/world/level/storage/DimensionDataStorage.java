// Stand-in for Minecraft's DimensionDataStorage (net.minecraft.world.level.storage), written for this mod's tests and example; not the real class.
package net.minecraft.world.level.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Saved data of one dimension: one JSON file per type in the folder, one instance per type. */
public class DimensionDataStorage {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Path folder;
    private final Map<String, Entry<?>> loaded = new LinkedHashMap<>();

    private record Entry<T extends SavedData>(SavedDataType<T> type, T data) {
        JsonElement encode() {
            return type.codec().encode(data);
        }
    }

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    /** The file of a type: "<namespace>_<path with '/' as '_'>.json". */
    public Path fileOf(SavedDataType<?> type) {
        return folder.resolve(type.id().getNamespace() + "_" + type.id().getPath().replace('/', '_') + ".json");
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        String key = type.id().toString();
        Entry<?> entry = loaded.get(key);
        if (entry == null) {
            entry = new Entry<>(type, load(type));
            loaded.put(key, entry);
        }
        return (T) entry.data();
    }

    private <T extends SavedData> T load(SavedDataType<T> type) {
        Path file = fileOf(type);
        if (!Files.exists(file)) {
            return type.constructor().get();
        }
        try {
            // Decodes the file's JSON as it stands and ignores the type's dataFixType. Minecraft
            // instead reads compressed NBT .dat files and runs old data through its data fixer
            // first.
            return type.codec().decode(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)));
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not read saved data " + file, exception);
        } catch (RuntimeException exception) {
            throw new IllegalStateException("Could not decode saved data " + file + ": " + exception.getMessage(), exception);
        }
    }

    /** Writes every dirty data file and marks it clean. */
    public void save() {
        for (Entry<?> entry : loaded.values()) {
            if (!entry.data().isDirty()) {
                continue;
            }
            Path file = fileOf(entry.type());
            try {
                Files.createDirectories(folder);
                Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
                // Writes pretty-printed JSON text, unlike Minecraft, which saves compressed NBT
                // .dat files.
                Files.writeString(temporary, GSON.toJson(entry.encode()), StandardCharsets.UTF_8);
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException exception) {
                throw new UncheckedIOException("Could not write saved data " + file, exception);
            }
            entry.data().setDirty(false);
        }
    }
}
