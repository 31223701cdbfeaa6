// Stand-in for Minecraft's DataComponents (net.minecraft.core.component), written for this mod's tests and example; not the real class.
package net.minecraft.core.component;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.item.component.ResolvableProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

/**
 * Only seven component types exist here, and they are kept in a plain map rather than Minecraft's
 * data component registry, with JSON encoders in place of the game's codecs.
 */
public final class DataComponents {
    private static final Map<Identifier, DataComponentType<?>> BY_ID = new LinkedHashMap<>();

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
            data -> data.copyTag().toJson(), json -> CustomData.of(CompoundTag.fromJson(json)));
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", Component::toJson, Component::fromJson);
    public static final DataComponentType<ItemLore> LORE = register("lore", DataComponents::encodeLore, DataComponents::decodeLore);
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override",
            Codec.BOOL::encode, Codec.BOOL::decode);
    public static final DataComponentType<LodestoneTracker> LODESTONE_TRACKER = register("lodestone_tracker",
            DataComponents::encodeTracker, DataComponents::decodeTracker);
    /**
     * Plain Codec.INT accepts negative damage, whereas Minecraft's damage component rejects values
     * below zero.
     */
    public static final DataComponentType<Integer> DAMAGE = register("damage", Codec.INT::encode, Codec.INT::decode);
    public static final DataComponentType<ResolvableProfile> PROFILE = register("profile",
            profile -> encodeProfile(profile.profile()), json -> ResolvableProfile.createResolved(decodeProfile(json)));

    private static <T> DataComponentType<T> register(String name, Function<T, JsonElement> encoder, Function<JsonElement, T> decoder) {
        DataComponentType<T> type = new DataComponentType<>(Identifier.withDefaultNamespace(name), encoder, decoder);
        BY_ID.put(type.id(), type);
        return type;
    }

    public static DataComponentType<?> byId(Identifier id) {
        return BY_ID.get(id);
    }

    private static JsonElement encodeLore(ItemLore lore) {
        JsonArray lines = new JsonArray();
        lore.lines().forEach(line -> lines.add(Component.toJson(line)));
        return lines;
    }

    /**
     * No limit on the number of lines is enforced here, unlike Minecraft's lore codec, which caps
     * it at 256.
     */
    private static ItemLore decodeLore(JsonElement json) {
        if (!json.isJsonArray()) {
            throw new IllegalArgumentException("Lore is not a list: " + json);
        }
        List<Component> lines = new ArrayList<>();
        json.getAsJsonArray().forEach(line -> lines.add(Component.fromJson(line)));
        return new ItemLore(lines);
    }

    private static JsonElement encodeTracker(LodestoneTracker tracker) {
        JsonObject json = new JsonObject();
        tracker.target().ifPresent(target -> {
            JsonObject pos = new JsonObject();
            pos.addProperty("dimension", target.dimension().identifier().toString());
            pos.addProperty("dimension_registry", target.dimension().registry().toString());
            JsonArray xyz = new JsonArray();
            xyz.add(target.pos().getX());
            xyz.add(target.pos().getY());
            xyz.add(target.pos().getZ());
            pos.add("pos", xyz);
            json.add("target", pos);
        });
        json.addProperty("tracked", tracker.tracked());
        return json;
    }

    private static LodestoneTracker decodeTracker(JsonElement json) {
        JsonObject object = json.getAsJsonObject();
        Optional<GlobalPos> target = Optional.empty();
        if (object.has("target")) {
            JsonObject pos = object.getAsJsonObject("target");
            JsonArray xyz = pos.getAsJsonArray("pos");
            if (xyz == null || xyz.size() != 3 || !pos.has("dimension")) {
                throw new IllegalArgumentException("Bad lodestone target: " + pos);
            }
            Identifier registry = pos.has("dimension_registry")
                    ? Identifier.parse(pos.get("dimension_registry").getAsString()) : Identifier.withDefaultNamespace("dimension");
            target = Optional.of(GlobalPos.of(ResourceKey.create(registry, Identifier.parse(pos.get("dimension").getAsString())),
                    new BlockPos(Codec.INT.decode(xyz.get(0)), Codec.INT.decode(xyz.get(1)), Codec.INT.decode(xyz.get(2)))));
        }
        // A missing "tracked" field decodes as false here, whereas Minecraft's lodestone tracker
        // codec defaults it to true.
        return new LodestoneTracker(target, object.has("tracked") && Codec.BOOL.decode(object.get("tracked")));
    }

    private static JsonElement encodeProfile(GameProfile profile) {
        JsonObject json = new JsonObject();
        if (profile.id() != null) {
            json.addProperty("id", profile.id().toString());
        }
        if (profile.name() != null) {
            json.addProperty("name", profile.name());
        }
        return json;
    }

    private static GameProfile decodeProfile(JsonElement json) {
        JsonObject object = json.getAsJsonObject();
        return new GameProfile(object.has("id") ? UUID.fromString(object.get("id").getAsString()) : null,
                object.has("name") ? object.get("name").getAsString() : null);
    }
}
