// Stand-in for Minecraft's ItemStack (net.minecraft.world.item), written for this mod's tests and example; not the real class.
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import java.util.LinkedHashMap;
import java.util.Map;

/** An item, a count and the item's data components. EMPTY is shared and never changes. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    /** JSON form {"id": "minecraft:dirt", "count": 3, "components": {"minecraft:custom_name": .., ..}}; empty stacks are refused. */
    public static final Codec<ItemStack> CODEC = Codec.of(ItemStack::toJson, ItemStack::fromJson);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return copyWithCount(count);
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, newCount);
        copy.components.putAll(components);
        return copy;
    }

    /**
     * Reads only the item's default here, unlike Minecraft, which uses the stack's max stack size
     * component, so a stack given its own limit does not get it in this stub.
     */
    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    /**
     * Also comes from the item alone, whereas Minecraft reads the stack's max damage component; a
     * stack-level maximum is therefore never seen, and getDamageValue and setDamageValue clamp
     * against the item's value.
     */
    public int getMaxDamage() {
        return getItem().getMaxDamage();
    }

    public int getDamageValue() {
        Integer damage = get(DataComponents.DAMAGE);
        return damage == null ? 0 : Math.max(0, Math.min(damage, getMaxDamage()));
    }

    /** Damage 0 is the default and is not stored, so a fresh stack and a repaired one are alike. */
    public void setDamageValue(int damage) {
        int clamped = Math.max(0, Math.min(damage, getMaxDamage()));
        if (clamped == 0) {
            remove(DataComponents.DAMAGE);
        } else {
            set(DataComponents.DAMAGE, clamped);
        }
    }

    /**
     * Without a custom name this stub shows the registry id as literal text, such as
     * "minecraft:dirt"; Minecraft instead falls back to the item's own display name.
     */
    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : Component.literal(getItem().toString());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    /** Stores the value (null removes it) and returns the previous one. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) {
            return null;
        }
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return this == EMPTY ? null : (T) components.remove(type);
    }

    public static boolean isSameItem(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        if (first.isEmpty() || second.isEmpty()) {
            return first.isEmpty() && second.isEmpty();
        }
        return isSameItem(first, second) && first.components.equals(second.components);
    }

    public static boolean matches(ItemStack first, ItemStack second) {
        return first.getCount() == second.getCount() && isSameItemSameComponents(first, second);
    }

    /**
     * Only JSON is produced here, while Minecraft's ItemStack codec encodes through any
     * DynamicOps.
     */
    private static JsonElement toJson(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            throw new IllegalStateException("Empty ItemStack not allowed");
        }
        JsonObject json = new JsonObject();
        json.addProperty("id", BuiltInRegistries.ITEM.getKey(stack.item).toString());
        json.addProperty("count", stack.count);
        if (!stack.components.isEmpty()) {
            JsonObject components = new JsonObject();
            stack.components.forEach((type, value) -> components.add(type.id().toString(), type.encodeValue(value)));
            json.add("components", components);
        }
        return json;
    }

    private static ItemStack fromJson(JsonElement json) {
        if (json == null || !json.isJsonObject()) {
            throw new IllegalArgumentException("Item stack is not an object: " + json);
        }
        JsonObject object = json.getAsJsonObject();
        JsonElement idElement = object.get("id");
        if (idElement == null || !idElement.isJsonPrimitive()) {
            throw new IllegalArgumentException("Item stack has no id: " + json);
        }
        Identifier id = Identifier.tryParse(idElement.getAsString());
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id) || BuiltInRegistries.ITEM.getValue(id) == Items.AIR) {
            throw new IllegalArgumentException("Unknown or empty item: " + idElement.getAsString());
        }
        int count = 1;
        if (object.has("count")) {
            JsonElement countElement = object.get("count");
            if (!countElement.isJsonPrimitive() || !countElement.getAsJsonPrimitive().isNumber()) {
                throw new IllegalArgumentException("Item count is not a number: " + countElement);
            }
            count = countElement.getAsInt();
        }
        if (count < 1 || count > 99) {
            throw new IllegalArgumentException("Item count out of range 1..99: " + count);
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(id), count);
        if (object.has("components")) {
            JsonElement components = object.get("components");
            if (!components.isJsonObject()) {
                throw new IllegalArgumentException("Item components are not an object: " + components);
            }
            for (Map.Entry<String, JsonElement> entry : components.getAsJsonObject().entrySet()) {
                Identifier typeId = Identifier.tryParse(entry.getKey());
                DataComponentType<?> type = typeId == null ? null : DataComponents.byId(typeId);
                if (type == null) {
                    throw new IllegalArgumentException("Unknown item component: " + entry.getKey());
                }
                try {
                    stack.components.put(type, type.decodeValue(entry.getValue()));
                } catch (RuntimeException exception) {
                    throw new IllegalArgumentException("Bad value for item component " + entry.getKey() + ": " + exception.getMessage(), exception);
                }
            }
        }
        return stack;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
