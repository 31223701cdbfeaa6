// The example: a stand-in for the host's server console (one deed per stdin line, done through the stand-in's own paths); not part of the mod.
package net.minecraft.server.console;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.standin.StandInLauncher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.phys.Vec3;

/** Reads one deed per line until {@code stop} or the end of input; prints every new chat line and console reply after each. */
public final class StandInServerConsole {
    private static Path gameDir;
    private static MinecraftServer server;
    private static final Map<ServerPlayer, Integer> printed = new IdentityHashMap<>();
    private static int consolePrinted;

    public static void main(String[] args) throws Exception {
        gameDir = FabricLoader.getInstance().getGameDir();
        StandInLauncher.launch();
        startServer();
        System.out.println("Stand-in server running in " + gameDir + "; one deed per line, 'stop' ends.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("stop")) break;
            try {
                deed(line, line.split("\\s+"));
            } catch (IndexOutOfBoundsException e) {
                System.out.println("error: too few arguments");
            } catch (IllegalArgumentException e) {
                System.out.println("error: " + e.getMessage());
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
                e.printStackTrace();
            }
            flush();
        }
        server.stop();
        flush();
        System.out.println("Server stopped.");
    }

    private static void startServer() {
        server = new MinecraftServer(gameDir);
        server.start();
        printed.clear();
        consolePrinted = 0;
    }

    private static void deed(String line, String[] words) throws InterruptedException {
        switch (words[0]) {
            case "join" -> {
                ServerPlayer p = server.joinPlayer(words[1], words.length > 2 && words[2].equals("op") ? 4 : 0);
                printed.putIfAbsent(p, 0);
                System.out.println(name(p) + " joined at " + where(p) + (p.permissionLevel() > 0 ? " (op)" : ""));
            }
            case "leave" -> {
                ServerPlayer p = player(words[1]);
                server.leavePlayer(p);
                System.out.println(name(p) + " left");
            }
            case "tp" -> {
                ServerPlayer p = player(words[1]);
                p.teleportTo(words.length > 5 ? level(words[5]) : p.level(), num(words[2]), num(words[3]), num(words[4]));
                System.out.println(name(p) + " is at " + where(p));
            }
            case "give" -> {
                ServerPlayer p = player(words[1]);
                Item item = item(words[2]);
                boolean all = p.getInventory().add(new ItemStack(item, words.length > 3 ? Integer.parseInt(words[3]) : 1));
                for (int slot = 0; slot < Inventory.SELECTION_SIZE; slot++) {
                    if (p.getInventory().getItem(slot).is(item)) {
                        p.getInventory().setSelectedSlot(slot);
                        break;
                    }
                }
                System.out.println(all ? "given; " + name(p) + " holds " + p.getMainHandItem() : "inventory full: not all given");
            }
            case "equip" -> {
                ServerPlayer p = player(words[1]);
                EquipmentSlot slot = EquipmentSlot.valueOf(words[2].toUpperCase(Locale.ROOT));
                p.setItemSlot(slot, new ItemStack(item(words[3])));
                System.out.println(name(p) + " wears " + p.getItemBySlot(slot) + " on " + words[2]);
            }
            case "xp" -> {
                ServerPlayer p = player(words[1]);
                p.giveExperiencePoints(Integer.parseInt(words[2]));
                System.out.println(name(p) + ": " + xp(p));
            }
            case "sneak" -> {
                ServerPlayer p = player(words[1]);
                p.setShiftKeyDown(words[2].equals("on"));
                System.out.println(name(p) + (p.isShiftKeyDown() ? " sneaks" : " stands"));
            }
            case "setblock" -> {
                Block block = block(words[4]);
                BlockPos pos = pos(words, 1);
                level(words, 5).setBlock(pos, block.defaultBlockState(), 3);
                System.out.println(pos(pos) + " is " + level(words, 5).getBlockState(pos));
            }
            case "block" -> System.out.println(pos(pos(words, 1)) + " is " + level(words, 4).getBlockState(pos(words, 1)));
            case "gamerule" -> {
                GameRule<?> rule = GameRules.byName(words[1].replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT));
                if (rule == null || rule.getDefaultValue().getClass() != Boolean.class) throw new IllegalArgumentException("unknown rule " + words[1]);
                @SuppressWarnings("unchecked") GameRule<Boolean> bool = (GameRule<Boolean>) rule;
                if (words.length > 2) server.getGameRules().set(bool, Boolean.parseBoolean(words[2]));
                System.out.println(words[1] + " = " + server.getGameRules().get(bool));
            }
            case "kill" -> {
                ServerPlayer p = player(words[1]);
                p.hurtServer(p.level(), new DamageSource(words.length > 2 ? words[2] : "generic"), p.getHealth() + 1000.0F);
                System.out.println(name(p) + (p.isAlive() ? " survived, health " + p.getHealth() : " died at " + where(p)));
            }
            case "respawn" -> {
                ServerPlayer p = player(words[1]);
                p.respawn();
                System.out.println(name(p) + " respawned at " + where(p));
            }
            case "use" -> System.out.println("use: " + player(words[1]).useItemOn(pos(words, 2), Direction.UP));
            case "attack" -> System.out.println("attack: " + (player(words[1]).attackBlock(pos(words, 2), Direction.UP) ? "allowed" : "refused"));
            case "break" -> {
                ServerPlayer p = player(words[1]);
                System.out.println("break: " + (p.destroyBlock(pos(words, 2)) ? "broken" : "refused") + "; now " + p.level().getBlockState(pos(words, 2)));
            }
            case "place", "bucket" -> {
                ServerPlayer p = player(words[1]);
                String held = p.getMainHandItem().toString();
                System.out.println(words[0] + " " + held + ": " + p.useItemOn(pos(words, 2), words[0].equals("place") ? direction(words[5]) : Direction.UP));
            }
            case "flow" -> {
                ServerLevel level = server.overworld();
                BlockPos from = pos(words, 1);
                if (!(level.getFluidState(from).getType() instanceof FlowingFluid fluid)) throw new IllegalArgumentException("no fluid at " + pos(from));
                BlockPos to = from.relative(direction(words[4]));
                fluid.spreadFrom(level, from, direction(words[4]));
                System.out.println("flow: " + pos(to) + " is " + level.getBlockState(to));
            }
            case "push" -> System.out.println("push: " + (PistonBaseBlock.push(server.overworld(), pos(words, 1), direction(words[4])) ? "moved" : "blocked"));
            case "explode" -> {
                new ServerExplosion(server.overworld(), null, new Vec3(num(words[1]), num(words[2]), num(words[3])), (float) num(words[4])).explode();
                System.out.println("exploded");
            }
            case "click" -> {
                ServerPlayer p = player(words[1]);
                if (p.containerMenu == p.inventoryMenu) throw new IllegalArgumentException(name(p) + " has no menu open");
                p.containerMenu.clicked(Integer.parseInt(words[2]), 0, words.length > 3 && words[3].equals("shift") ? ClickType.QUICK_MOVE : ClickType.PICKUP, p);
                System.out.println("clicked; cursor holds " + p.containerMenu.getCarried());
            }
            case "close" -> {
                player(words[1]).closeContainer();
                System.out.println("closed");
            }
            case "menu" -> menu(player(words[1]));
            case "inv" -> inv(player(words[1]));
            case "entities" -> entities();
            case "tick" -> {
                int n = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < n; i++) server.tick();
                System.out.println("tick " + server.getTickCount());
            }
            case "sleep" -> Thread.sleep((long) (num(words[1]) * 1000));
            case "restart" -> {
                server.stop();
                flush();
                startServer();
                System.out.println("restarted; players must join again");
            }
            default -> {
                if (words[0].startsWith("/")) {
                    server.getCommands().performCommand(server.createCommandSourceStack(), line);
                } else if (words.length > 1 && words[1].startsWith("/")) {
                    ServerPlayer p = player(words[0]);
                    server.getCommands().performCommand(p.createCommandSourceStack(), line.substring(line.indexOf('/')));
                } else {
                    System.out.println("error: unknown line (see README, section Example)");
                }
            }
        }
    }

    /** Prints every chat line and console reply not printed yet. */
    private static void flush() {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) printed.putIfAbsent(p, 0);
        for (Map.Entry<ServerPlayer, Integer> entry : printed.entrySet()) {
            List<Component> messages = entry.getKey().getSystemMessages();
            for (int i = entry.getValue(); i < messages.size(); i++) System.out.println("[" + name(entry.getKey()) + "] " + render(messages.get(i)));
            entry.setValue(messages.size());
        }
        List<Component> console = server.getConsoleMessages();
        for (; consolePrinted < console.size(); consolePrinted++) System.out.println("[console] " + render(console.get(consolePrinted)));
    }

    /** Plain text; a clickable part is followed by its action, e.g. [run: /grave list]. */
    private static String render(Component c) {
        StringBuilder text = new StringBuilder(c.contents());
        for (Component sibling : c.getSiblings()) text.append(render(sibling));
        ClickEvent click = c.getStyle().getClickEvent();
        if (click instanceof ClickEvent.RunCommand run) text.append(" [run: ").append(run.command().startsWith("/") ? "" : "/").append(run.command()).append("]");
        else if (click instanceof ClickEvent.CopyToClipboard copy) text.append(" [copy: ").append(copy.value()).append("]");
        return text.toString().replace("\n", "\n    ");
    }

    private static void menu(ServerPlayer p) {
        AbstractContainerMenu menu = p.containerMenu;
        if (menu == p.inventoryMenu) {
            System.out.println(name(p) + " has no menu open");
            return;
        }
        System.out.println(menu.getClass().getSimpleName() + " #" + menu.containerId + ", " + menu.slots.size() + " slots; cursor: " + menu.getCarried());
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot slot = menu.slots.get(i); // mayPickup is not asked: a menu may act on that call
            if (slot.hasItem()) System.out.println("  slot " + i + ": " + slot.getItem() + named(slot.getItem()) + (slot.container instanceof Inventory ? " (player inventory)" : ""));
        }
    }

    private static void inv(ServerPlayer p) {
        Inventory inv = p.getInventory();
        System.out.println(name(p) + " at " + where(p) + ", health " + p.getHealth() + ", " + xp(p) + ", holds slot " + inv.getSelectedSlot());
        List<String> items = new ArrayList<>();
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            if (!inv.getItem(slot).isEmpty()) items.add(slot + ": " + inv.getItem(slot) + named(inv.getItem(slot)));
        }
        System.out.println("  main: " + (items.isEmpty() ? "empty" : String.join(", ", items)));
        for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.OFFHAND)) {
            if (!p.getItemBySlot(slot).isEmpty()) System.out.println("  " + slot.name().toLowerCase(Locale.ROOT) + ": " + p.getItemBySlot(slot) + named(p.getItemBySlot(slot)));
        }
    }

    private static void entities() {
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity e : level.getEntities()) {
                String what;
                if (e instanceof Display.BlockDisplay d) what = "block display " + d.getBlockState();
                else if (e instanceof Display.TextDisplay d) what = "text display \"" + d.getText().getString().replace("\n", " | ") + "\"";
                else if (e instanceof ItemEntity i) what = "item " + i.getItem() + named(i.getItem());
                else continue;
                System.out.printf(Locale.ROOT, "  %s at %.2f %.2f %.2f %s tags %s%n", what, e.getX(), e.getY(), e.getZ(), level.dimension().identifier(), e.entityTags());
            }
        }
    }

    private static String named(ItemStack stack) {
        String name = stack.getHoverName().getString();
        return name.equals(stack.getItem().toString()) ? "" : " \"" + name + "\"";
    }

    private static String xp(ServerPlayer p) {
        return String.format(Locale.ROOT, "xp level %d + %.2f (total %d)", p.experienceLevel, p.experienceProgress, p.totalExperience);
    }

    private static ServerPlayer player(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) throw new IllegalArgumentException("no player online named " + name);
        return p;
    }

    private static String name(ServerPlayer p) {
        return p.getGameProfile().name();
    }

    private static String where(ServerPlayer p) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f in %s", p.getX(), p.getY(), p.getZ(), p.level().dimension().identifier());
    }

    private static Item item(String name) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(name));
        if (item == Items.AIR) throw new IllegalArgumentException("unknown item " + name);
        return item;
    }

    private static Block block(String name) {
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(name));
        if (block == Blocks.AIR && !Identifier.parse(name).getPath().equals("air")) throw new IllegalArgumentException("unknown block " + name);
        return block;
    }

    private static Direction direction(String name) {
        Direction direction = Direction.byName(name.toLowerCase(Locale.ROOT));
        if (direction == null) throw new IllegalArgumentException("unknown direction " + name + " (up, down, north, south, west, east)");
        return direction;
    }

    private static ServerLevel level(String id) {
        ServerLevel level = server.getLevel(id);
        if (level == null) throw new IllegalArgumentException("unknown dimension " + id);
        return level;
    }

    private static ServerLevel level(String[] words, int index) {
        return words.length > index ? level(words[index]) : server.overworld();
    }

    private static BlockPos pos(String[] words, int first) {
        return new BlockPos(Integer.parseInt(words[first]), Integer.parseInt(words[first + 1]), Integer.parseInt(words[first + 2]));
    }

    private static String pos(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    private static double num(String text) {
        return Double.parseDouble(text);
    }
}
